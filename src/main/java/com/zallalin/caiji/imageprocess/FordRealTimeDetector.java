/*
 * Detects a document outline in one frame with OpenCV, in three calls that must come in order.
 * initImage turns the bitmap into a shrunk grey Mat kept in a field. fourPointDetector reads that
 * Mat and returns corners scaled back to frame pixels. releaseMat frees the Mat. Because the Mat
 * lives in one field, a detector serves one frame at a time. The public tuning fields are read on
 * every detection, so a change applies from the next call.
 */
package com.zallalin.caiji.imageprocess;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.zallalin.caiji.object.DetectorResult;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;

/**
 * Finds a document's four corners in a frame: median blur, edges, probabilistic Hough lines, the
 * outermost line on each side and their crossings.
 */
public class FordRealTimeDetector {
    static {
        // Loads the OpenCV native library when the class is first used, before any Mat is made.
        nu.pattern.OpenCV.loadLocally();
    }

    /**
     * medianBlur needs an odd kernel size above 1.
     */
    public int medianBlurKSize = 5;
    public int houghLinesThreshold = 50;
    public double houghLinesMinLineLength = 10;
    public double houghLinesMaxLineGap = 20;

    private Mat grey;
    private double scale;

    /** Takes the frame shrunk by scale, in grey. */
    public void initImage(Bitmap bitmap, double scale) {
        this.scale = scale;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] luma = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // BT.601 weights in thousandths: white gives 255, and pure red gives 76245 / 1000 =
            // 76. The byte cast keeps the low 8 bits, which the CV_8UC1 Mat reads back as 0..255.
            luma[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
        }
        Mat full = new Mat(h, w, CvType.CV_8UC1);
        full.put(0, 0, luma);
        grey = new Mat();
        // INTER_AREA averages pixels while shrinking. With scale 2, a 1280x720 frame becomes
        // 640x360; scale must be positive.
        Imgproc.resize(full, grey, new Size(w / scale, h / scale), 0, 0, Imgproc.INTER_AREA);
        full.release();
    }

    /** The four corners, top left first and clockwise, in frame pixels; fourPointList stays null when a side is missing. */
    public DetectorResult fourPointDetector() {
        DetectorResult result = new DetectorResult();
        Mat blurred = new Mat(), edges = new Mat(), lines = new Mat();
        Imgproc.medianBlur(grey, blurred, medianBlurKSize);
        Imgproc.Canny(blurred, edges, 50, 150);
        // Resolution is 1 pixel in distance and 1 degree in angle. Each row of lines holds one
        // segment as x1, y1, x2, y2.
        Imgproc.HoughLinesP(edges, lines, 1, Math.PI / 180, houghLinesThreshold, houghLinesMinLineLength, houghLinesMaxLineGap);
        double[] top = null, bottom = null, left = null, right = null;
        for (int i = 0; i < lines.rows(); i++) {
            double[] l = lines.get(i, 0);
            // A segment wider than tall counts as horizontal. Sides compare by y1 + y2 (or x1 +
            // x2), twice the midpoint, so no halving is needed. Top keeps the smallest sum and
            // bottom the largest, and one segment can be both.
            if (Math.abs(l[2] - l[0]) > Math.abs(l[3] - l[1])) {
                top = top == null || l[1] + l[3] < top[1] + top[3] ? l : top;
                bottom = bottom == null || l[1] + l[3] > bottom[1] + bottom[3] ? l : bottom;
            } else {
                left = left == null || l[0] + l[2] < left[0] + left[2] ? l : left;
                right = right == null || l[0] + l[2] > right[0] + right[2] ? l : right;
            }
        }
        // Freed before the early returns below, so no path leaves these Mats allocated.
        blurred.release();
        edges.release();
        lines.release();
        // top and bottom are always set together, as are left and right, so two null checks cover
        // all four. Sums under 20 apart (midpoints under 10 shrunk pixels apart) also fail. This
        // includes a single segment taken as both opposite sides.
        if (top == null || left == null || bottom[1] + bottom[3] - top[1] - top[3] < 20
                || right[0] + right[2] - left[0] - left[2] < 20) {
            return result;
        }
        ArrayList<PointF> corners = new ArrayList<PointF>();
        // The pairs give the corners in the order top-left, top-right, bottom-right, bottom-left.
        for (double[][] pair : new double[][][]{{top, left}, {top, right}, {bottom, right}, {bottom, left}}) {
            PointF corner = crossing(pair[0], pair[1]);
            // Parallel sides, or a crossing outside the shrunk image, drop the whole result. The
            // bounds test uses grey's size, before scaling.
            if (corner == null || corner.x < 0 || corner.y < 0 || corner.x > grey.cols() || corner.y > grey.rows()) {
                return result;
            }
            // Back to frame pixels: with scale 2, (320, 180) becomes (640, 360).
            corner.set((float) (corner.x * scale), (float) (corner.y * scale));
            corners.add(corner);
        }
        result.fourPointList = corners;
        return result;
    }

    /** Where the lines through segments a and b cross, or null for parallel lines. */
    private static PointF crossing(double[] a, double[] b) {
        // Determinant of the two directions; near zero means the lines are parallel. Example: a
        // from (0,0) to (10,0) and b from (5,-5) to (5,5) give d = 100, p = 0 and q = 50, so x =
        // (0 + 10 * 50) / 100 = 5 and y = 0.
        double d = (a[0] - a[2]) * (b[1] - b[3]) - (a[1] - a[3]) * (b[0] - b[2]);
        if (Math.abs(d) < 1e-6) {
            return null;
        }
        double p = a[0] * a[3] - a[1] * a[2], q = b[0] * b[3] - b[1] * b[2];
        return new PointF((float) ((p * (b[0] - b[2]) - (a[0] - a[2]) * q) / d),
                (float) ((p * (b[1] - b[3]) - (a[1] - a[3]) * q) / d));
    }

    public void releaseMat() {
        // The null check makes repeated calls harmless. Afterwards, fourPointDetector needs a
        // fresh initImage.
        if (grey != null) {
            grey.release();
            grey = null;
        }
    }
}
