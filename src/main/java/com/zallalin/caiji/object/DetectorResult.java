/*
 * A plain result holder that the detector returns even when it fails.
 */
package com.zallalin.caiji.object;

import android.graphics.PointF;

import java.util.ArrayList;

/** What a border detector found: the four corners, or null when it found none. */
public class DetectorResult {
    /**
     * FordRealTimeDetector sets this only after all four corners pass its checks.
     */
    public ArrayList<PointF> fourPointList;
}
