/*
 * Runs one border-detection pass per camera preview frame off the UI thread. doInBackground turns
 * the preview bytes into a bitmap and asks FordRealTimeDetector for four corners. It then rotates
 * any corners it found from preview coordinates into the rotated display frame. The task shares
 * state with CameraInstance: a miss counter that raises tryFoundEdgeByYouD after
 * unFoundEdgeLimitCount misses in a row, the static foundFourPoints list, and the task reference
 * and timestamp set in onPostExecute. Every listener is told the outcome, and gets null when no
 * border was found.
 */
package com.zallalin.caiji.imageprocess;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.AsyncTask;

import com.zallalin.caiji.controller.camera.CameraInstance;
import com.zallalin.caiji.object.DetectorResult;
import com.zallalin.caiji.utils.ImageProcess;
import com.zallalin.caiji.utils.ImageTools;
import com.zallalin.caiji.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Date;

public class FordRealTimeDetectTask extends AsyncTask<byte[], Void, ArrayList<PointF>> {

    private final static String TAG = FordRealTimeDetectTask.class.getSimpleName();
    CameraInstance cameraInstance;
    FordRealTimeDetector mRealTimeDetector;

    public FordRealTimeDetectTask(
            CameraInstance target, FordRealTimeDetector mRealTimeDetector) {
        cameraInstance = target;
        this.mRealTimeDetector = mRealTimeDetector;
    }

    @Override
    protected ArrayList<PointF> doInBackground(byte[]... params) {
        // A missing preview size or listener list ends the pass with null before any decoding, and
        // these exits leave the miss counter untouched.
        Camera.Size prSize = cameraInstance.getPreviewSize();
        if (prSize == null) {
            return null;
        }
        if(cameraInstance.mCameraListeners == null){
            return null;
        }
        Bitmap imgBmp = ImageUtils.CameraPreviewBytes2Bitmap(prSize.width,
                prSize.height, params[0]);
        if (imgBmp == null) {
            return null;
        }

        try {
            // The tuning fields are set after initImage and before fourPointDetector, so every
            // pass runs with these same values.
            mRealTimeDetector.initImage(imgBmp, 4.0);
            mRealTimeDetector.medianBlurKSize = 17;
            mRealTimeDetector.houghLinesThreshold = 50;
            mRealTimeDetector.houghLinesMinLineLength = 10;
            mRealTimeDetector.houghLinesMaxLineGap = 20;
            DetectorResult result = mRealTimeDetector.fourPointDetector();

            // The detector's matrices and the bitmap are released once the result is in hand, and
            // only its point list is used afterwards.
            mRealTimeDetector.releaseMat();

            if (imgBmp != null && !imgBmp.isRecycled()) {
                imgBmp.recycle();
            }

            // Anything other than exactly four corners counts as a miss. With a limit of 5, the
            // fifth miss in a row raises tryFoundEdgeByYouD and restarts the count at zero, and
            // any hit also resets it.
            if (result.fourPointList == null
                    || (result.fourPointList != null && result.fourPointList
                    .size() != 4)) {
                cameraInstance.unFoundEdgeCountByFord++;
                if (cameraInstance.unFoundEdgeCountByFord >= cameraInstance.unFoundEdgeLimitCount) {
                    cameraInstance.tryFoundEdgeByYouD = true;
                    cameraInstance.unFoundEdgeCountByFord = 0;
                }
            } else {
                cameraInstance.unFoundEdgeCountByFord = 0;

                // The points are packed as x0,y0,x1,y1,... so one Matrix.mapPoints call can
                // transform them all in place.
                float[] buf = new float[result.fourPointList.size() * 2];
                for (int i = 0; i < result.fourPointList.size(); i++) {
                    buf[i * 2] = result.fourPointList.get(i).x;
                    buf[i * 2 + 1] = result.fourPointList.get(i).y;
                }
                // Moves the preview centre to the origin, rotates by mPreviewRotate, then shifts
                // back by half the rotated frame, whose width and height swap at 90 or 270
                // degrees. For a 640x480 preview at 90, corner (0,0) becomes (-320,-240), then
                // (240,-320), then (480,0) in the 480x640 frame.
                Matrix mMatrix = new Matrix();
                mMatrix.setTranslate(-prSize.width / 2, -prSize.height / 2);
                mMatrix.postRotate(cameraInstance.mPreviewRotate);
                if (cameraInstance.mPreviewRotate % 180 == 0) {
                    mMatrix.postTranslate(prSize.width / 2, prSize.height / 2);
                } else {
                    mMatrix.postTranslate(prSize.height / 2, prSize.width / 2);
                }
                mMatrix.mapPoints(buf);
                for (int i = 0; i < result.fourPointList.size(); i++) {
                    result.fourPointList.get(i).x = buf[i * 2];
                    result.fourPointList.get(i).y = buf[i * 2 + 1];
                }

                return result.fourPointList;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<PointF> resultPoints) {
        // Runs on the UI thread, and clears the instance's reference to this task before anything
        // else.
        cameraInstance.mFordRealTimeDetectTask = null;
        // Only a four-point result is stored through ImageTools.copyPointFList into the static
        // foundFourPoints and logged.
        if (resultPoints != null && resultPoints.size() == 4) {
            CameraInstance.foundFourPoints = (ImageTools
                    .copyPointFList(resultPoints));

            cameraInstance.logLastPoint(resultPoints);

            boolean bSimilarBox = cameraInstance.isSimilarBox(resultPoints);
            ImageProcess.crossProduct(resultPoints.get(0),
                    resultPoints.get(1), resultPoints.get(2));
        }

        // Listeners are notified even on failure, receiving null, and detectTaskLastTime is
        // stamped last in every case.
        if (cameraInstance.mCameraListeners != null) {
            for (int i = 0; i < cameraInstance.mCameraListeners.size(); i++) {
                cameraInstance.mCameraListeners.get(i)
                        .onGetRealTimeDetectedBorder(resultPoints);
            }
        }
        cameraInstance.detectTaskLastTime = (new Date()).getTime();
    }
}
