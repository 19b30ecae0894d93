/*
 * Feeds camera preview frames to border-detection tasks, one at a time for each detector.
 * onPreviewFrame reads tryFoundEdgeByYouD to choose a detector, and starts a task only while that
 * detector's task field is null. Frames that arrive while the field is set are dropped, so
 * something must reset it to null before another frame is examined. Each task gets this instance
 * and one of the two detectors, which are built once. logLastPoint and isSimilarBox compare a new
 * box with the one last logged.
 */
package com.zallalin.caiji.controller.camera;

import android.graphics.PointF;
import android.hardware.Camera;

import com.youdao.note.tool.img.RealTimeDetector;
import com.zallalin.caiji.imageprocess.FordRealTimeDetectTask;
import com.zallalin.caiji.imageprocess.FordRealTimeDetector;
import com.zallalin.caiji.imageprocess.YDRealTimeDetectTask;
import com.zallalin.caiji.utils.ImageTools;

import java.util.ArrayList;

/**
 * The preview callback of a camera: each frame goes to a border detection task when none is
 * running, the Ford detector's until it has missed unFoundEdgeLimitCount frames in a row, the YD
 * detector's from then on. The tasks hand the corners, or null, to every listener.
 */
public class CameraInstance implements Camera.PreviewCallback {

    public interface CameraListener {
        /** The document's four corners in view space, or null when none was found. */
        void onGetRealTimeDetectedBorder(ArrayList<PointF> points);
    }

    /** The corners last found, by either detector. */
    public static ArrayList<PointF> foundFourPoints = new ArrayList<PointF>();

    public final ArrayList<CameraListener> mCameraListeners = new ArrayList<CameraListener>();
    /** How far the preview is turned on the screen, in degrees clockwise. */
    public int mPreviewRotate = 90;
    public int unFoundEdgeCountByFord = 0;
    public int unFoundEdgeLimitCount = 10;
    public boolean tryFoundEdgeByYouD = false;
    public FordRealTimeDetectTask mFordRealTimeDetectTask;
    public YDRealTimeDetectTask mYDRealTimeDetectTask;
    public long detectTaskLastTime;

    private final Camera mCamera;
    /**
     * Made once per instance and handed to every task, so frames reuse one detector and its Mats
     * instead of building new ones.
     */
    private final FordRealTimeDetector fordDetector = new FordRealTimeDetector();
    private final RealTimeDetector ydDetector = new RealTimeDetector();
    /**
     * A deep copy made by logLastPoint. It stays null until the first call, and until then
     * isSimilarBox answers false.
     */
    private ArrayList<PointF> lastPoints;

    public CameraInstance(Camera camera) {
        mCamera = camera;
    }

    public Camera.Size getPreviewSize() {
        // Reads the camera's current parameters on each call, so a preview size set after
        // construction is reported.
        return mCamera.getParameters().getPreviewSize();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The frame bytes go to execute as they are; the task field stays set after execute, which
        // blocks new tasks for that detector.
        if (tryFoundEdgeByYouD) {
            if (mYDRealTimeDetectTask == null) {
                mYDRealTimeDetectTask = new YDRealTimeDetectTask(this, ydDetector);
                mYDRealTimeDetectTask.execute(data);
            }
        } else if (mFordRealTimeDetectTask == null) {
            mFordRealTimeDetectTask = new FordRealTimeDetectTask(this, fordDetector);
            mFordRealTimeDetectTask.execute(data);
        }
    }

    public void logLastPoint(ArrayList<PointF> points) {
        // Copied so that later changes to the caller's PointF objects don't move the logged box.
        lastPoints = ImageTools.copyPointFList(points);
    }

    /** Whether each corner lies within 20 pixels of the same corner of the box last logged. */
    public boolean isSimilarBox(ArrayList<PointF> points) {
        // No logged box, or a different corner count, means not similar. Corners pair by index, so
        // the same box listed from another starting corner is not similar.
        if (lastPoints == null || lastPoints.size() != points.size()) {
            return false;
        }
        for (int i = 0; i < points.size(); i++) {
            // Example: a corner moved by (12, 16) is 20 away, which is not over 20, so it still
            // matches; (12, 17) is about 20.8 and fails.
            if (Math.hypot(points.get(i).x - lastPoints.get(i).x, points.get(i).y - lastPoints.get(i).y) > 20) {
                return false;
            }
        }
        return true;
    }
}
