/*
 * Draws a translucent shade over everything except centerRect, then a green outline on it. Until a
 * rectangle is set, nothing is drawn. setCenterRect redraws at once, and the rectangle is in view
 * pixels.
 */
package dh.invoice.ImageView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/** Darkens the camera preview around the centre rectangle and outlines it. */
public class MaskView extends View {
	private final Paint shade = new Paint();
	private final Paint frame = new Paint();
	private Rect centerRect;

	public MaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Alpha 150 of 255 keeps the preview visible under the shade.
		shade.setColor(Color.argb(150, 0, 0, 0));
		frame.setColor(Color.GREEN);
		frame.setStyle(Paint.Style.STROKE);
		frame.setStrokeWidth(4);
	}

	public void setCenterRect(Rect rect) {
		centerRect = rect;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (centerRect == null) {
			return;
		}
		int w = getWidth(), h = getHeight();
		canvas.drawRect(0, 0, w, centerRect.top, shade);
		canvas.drawRect(0, centerRect.bottom, w, h, shade);
		// The side bands span only from top to bottom, so no area is shaded twice and the darkness
		// stays even.
		canvas.drawRect(0, centerRect.top, centerRect.left, centerRect.bottom, shade);
		canvas.drawRect(centerRect.right, centerRect.top, w, centerRect.bottom, shade);
		canvas.drawRect(centerRect, frame);
	}
}
