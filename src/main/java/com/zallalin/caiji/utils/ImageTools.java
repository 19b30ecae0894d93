/*
 * Deep-copies point lists: PointF is mutable, so a kept list must not share objects with the
 * caller's list.
 */
package com.zallalin.caiji.utils;

import android.graphics.PointF;

import java.util.ArrayList;

public class ImageTools {
    /** A copy of the list with copies of its points. */
    public static ArrayList<PointF> copyPointFList(ArrayList<PointF> points) {
        ArrayList<PointF> copy = new ArrayList<PointF>(points.size());
        for (PointF point : points) {
            copy.add(new PointF(point.x, point.y));
        }
        return copy;
    }
}
