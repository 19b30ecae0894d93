/*
 * Geometry helper for turn direction among corner points.
 */
package com.zallalin.caiji.utils;

import android.graphics.PointF;

public class ImageProcess {
    /** The cross product of (b - a) and (c - a): positive when a, b, c turn clockwise on screen. */
    public static float crossProduct(PointF a, PointF b, PointF c) {
        // Example: a = (0,0), b = (1,0), c = (0,1) gives 1 * 1 - 0 * 0 = 1. Swapping b and c gives
        // -1, and collinear points give 0.
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }
}
