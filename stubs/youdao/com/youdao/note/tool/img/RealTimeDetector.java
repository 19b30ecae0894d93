/*
 * Stand-in for the real-time document detector of an outside library that no registry serves.
 * Written from its one caller (YDRealTimeDetectTask): it finds the largest bright quadrilateral in
 * an NV21 frame, handing the work on to OpenCV.
 */
package com.youdao.note.tool.img;

import android.graphics.PointF;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

public class RealTimeDetector {
    static {
        nu.pattern.OpenCV.loadLocally();
    }

    /**
     * The four corners of the largest bright quadrilateral inside the frame's border, top left first
     * and clockwise, in frame pixels; null when there is none.
     */
    public List<PointF> realTimeDetect(byte[] nv21, int width, int height) {
        Mat luma = new Mat(height, width, CvType.CV_8UC1);
        luma.put(0, 0, nv21, 0, width * height);
        Mat bright = new Mat();
        Imgproc.threshold(luma, bright, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Imgproc.findContours(bright, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        luma.release();
        bright.release();
        Point[] best = null;
        double bestArea = width * height / 20.0;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f polygon = new MatOfPoint2f();
            Imgproc.approxPolyDP(curve, polygon, 0.02 * Imgproc.arcLength(curve, true), true);
            double area = Imgproc.contourArea(polygon);
            // Otsu splits even a frame with no contrast; what it finds then runs along the frame's border
            Rect box = Imgproc.boundingRect(polygon);
            boolean onBorder = box.x <= 1 || box.y <= 1
                    || box.x + box.width >= width - 1 || box.y + box.height >= height - 1;
            if (polygon.rows() == 4 && area > bestArea && !onBorder) {
                bestArea = area;
                best = polygon.toArray();
            }
        }
        if (best == null) {
            return null;
        }
        // top left has the least x + y, low right the most; top right the most x - y, low left the least
        Point topLeft = best[0], topRight = best[0], lowRight = best[0], lowLeft = best[0];
        for (Point p : best) {
            topLeft = p.x + p.y < topLeft.x + topLeft.y ? p : topLeft;
            lowRight = p.x + p.y > lowRight.x + lowRight.y ? p : lowRight;
            topRight = p.x - p.y > topRight.x - topRight.y ? p : topRight;
            lowLeft = p.x - p.y < lowLeft.x - lowLeft.y ? p : lowLeft;
        }
        ArrayList<PointF> corners = new ArrayList<PointF>();
        for (Point p : new Point[]{topLeft, topRight, lowRight, lowLeft}) {
            corners.add(new PointF((float) p.x, (float) p.y));
        }
        return corners;
    }
}
