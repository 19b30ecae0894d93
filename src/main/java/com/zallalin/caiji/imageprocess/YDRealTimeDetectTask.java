/*
 * Runs RealTimeDetector on one raw camera preview frame off the UI thread and maps any four-corner
 * result from preview coordinates into the rotated display frame. Back on the UI thread it stores
 * the corners in CameraInstance's static foundFourPoints, logs them and notifies every camera
 * listener. The raw bytes go straight to the detector, and no miss counter is updated here.
 */
package com.zallalin.caiji.imageprocess;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.AsyncTask;

import com.zallalin.caiji.controller.camera.CameraInstance;
import com.zallalin.caiji.utils.ImageProcess;
import com.zallalin.caiji.utils.ImageTools;
import com.youdao.note.tool.img.RealTimeDetector;

import java.util.ArrayList;
import java.util.Date;

public class YDRealTimeDetectTask extends AsyncTask<byte[], Void, ArrayList<PointF>> {

    private final static String TAG = YDRealTimeDetectTask.class.getSimpleName();
    CameraInstance cameraInstance;
    RealTimeDetector mRealTimeDetector;
    public YDRealTimeDetectTask(CameraInstance target, RealTimeDetector mRealTimeDetector){
        cameraInstance = target;
        this.mRealTimeDetector = mRealTimeDetector;
    }

    @Override
    protected ArrayList<PointF> doInBackground(byte[] ... params) {
        // Without a preview size or a listener list the pass ends with null, as it does for any
        // result that is not exactly four points.
        Camera.Size prSize = cameraInstance.getPreviewSize();

        if(prSize == null) {
            return null;
        }

        if(cameraInstance.mCameraListeners == null){
            return null;
        }

        ArrayList<PointF> resultPoints = (ArrayList<PointF>) mRealTimeDetector.
                realTimeDetect(params[0], prSize.width, prSize.height);
        if(resultPoints == null || (resultPoints!=null && resultPoints.size() != 4)){
            return null;
        }

        // The points are flattened to x,y pairs, centred, rotated by mPreviewRotate and shifted
        // back by half the rotated frame. For a 640x480 preview at 270 degrees the shift back is
        // (240,320), because width and height swap.
        float[] buf = new float[resultPoints.size() * 2];
        for (int i = 0; i < resultPoints.size(); i++){
            buf[i * 2] = resultPoints.get(i).x;
            buf[i * 2 + 1] = resultPoints.get(i).y;
        }
        Matrix mMatrix = new Matrix();
        mMatrix.setTranslate(-prSize.width / 2, -prSize.height/ 2);
        mMatrix.postRotate(cameraInstance.mPreviewRotate);
        if(cameraInstance.mPreviewRotate % 180 == 0) {
            mMatrix.postTranslate(prSize.width / 2, prSize.height / 2);
        } else {
            mMatrix.postTranslate(prSize.height / 2, prSize.width / 2);
        }
        mMatrix.mapPoints(buf);
        for (int i = 0; i < resultPoints.size(); i++){
            resultPoints.get(i).x = buf[i * 2];
            resultPoints.get(i).y = buf[i * 2 + 1];
        }

        return resultPoints;
    }

    @Override
    protected void onPostExecute(ArrayList<PointF> resultPoints){
        // Clears the instance's reference to this task and requests a garbage collection before
        // handling the result.
        cameraInstance.mYDRealTimeDetectTask = null;
        System.gc();
        if(resultPoints != null && resultPoints.size() == 4){
            // The old static list is emptied before it is replaced, so any other holder of that
            // list object sees it empty.
            CameraInstance.foundFourPoints.clear();
            CameraInstance.foundFourPoints = (ImageTools.copyPointFList(resultPoints));

            cameraInstance.logLastPoint(resultPoints);

            boolean bSimilarBox = cameraInstance.isSimilarBox(resultPoints);
            ImageProcess.crossProduct(resultPoints.get(0), resultPoints.get(1), resultPoints.get(2));
        }

        // Every listener gets the result, null included, and detectTaskLastTime is stamped
        // afterwards.
        if(cameraInstance.mCameraListeners != null){
            for(int i=0; i<cameraInstance.mCameraListeners.size(); i++){
                cameraInstance.mCameraListeners.get(i).onGetRealTimeDetectedBorder(resultPoints);
            }
        }
        cameraInstance.detectTaskLastTime = (new Date()).getTime();
    }
}
