/*
 * Sets the mask's clear rectangle whenever the view's size changes, and redraws on request from
 * the decode loop.
 */
package dh.mining.app.zxing.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import dh.invoice.ImageView.MaskView;

/** The QR tab's viewfinder: a centred square, the preview darkened around it. */
public class ViewfinderView extends MaskView {

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The side is two thirds of the shorter side; a 1080x1920 view gets a 720 square at
		// (180,600,900,1320).
		int side = Math.min(w, h) * 2 / 3;
		setCenterRect(new Rect((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2));
	}

	public void drawViewfinder() {
		invalidate();
	}
}
