/*
 * Lets the user check and edit an invoice format's field boxes. resetColorsRects supplies the
 * boxes and resetSingleInfos their labels, matched by index. onTouchEvent moves or resizes the
 * RectF objects in place. The list keeps the caller's RectF objects, and getColorsRects returns
 * the live list, so edits appear in those objects without any copying.
 */
package dh.invoice.camera.cUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The invoice image with boxes over it, each in its own colour and, when SingleInfos are set,
 * with its description. A drag inside a box moves it; a drag at a corner resizes the box whose
 * corner is nearest.
 */
public class ColorsFrameImageView extends ImageView {
	/**
	 * Colours repeat by index, so the eighth box is blue again.
	 */
	private static final int[] COLORS = {Color.BLUE, Color.RED, Color.GREEN, Color.MAGENTA, Color.CYAN,
			0xFFFF8800, 0xFF8800FF};

	private final List<RectF> colorsRects = new ArrayList<RectF>();
	private List<SingleInfo> singleInfos;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Touch reach of a corner on each axis, in pixels: 32 at density 2.
	 */
	private final float cornerSize;
	private RectF touched;
	/** The corner being dragged: bit 1 right instead of left, bit 2 bottom instead of top; -1 moves the box. */
	private int corner;
	private float lastX, lastY;

	public ColorsFrameImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		cornerSize = 16 * density;
		paint.setStrokeWidth(2 * density);
		paint.setTextSize(12 * density);
	}

	public void resetColorsRects(List<RectF> rects) {
		colorsRects.clear();
		colorsRects.addAll(rects);
		invalidate();
	}

	/** The boxes as the user left them. */
	public List<RectF> getColorsRects() {
		return colorsRects;
	}

	public void resetSingleInfos(List<SingleInfo> infos) {
		singleInfos = infos;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < colorsRects.size(); i++) {
			RectF rect = colorsRects.get(i);
			// One Paint serves both outline and label, so its colour and style are reset on every
			// pass.
			paint.setColor(COLORS[i % COLORS.length]);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(rect, paint);
			if (singleInfos != null && i < singleInfos.size()) {
				paint.setStyle(Paint.Style.FILL);
				// The baseline sits 4 pixels above the box, so the label appears just above its
				// outline.
				canvas.drawText(singleInfos.get(i).getDescription(), rect.left, rect.top - 4, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touched = null;
				float nearest = Float.MAX_VALUE;
				// Corners are checked first, over all boxes from the last drawn down. The nearest
				// corner within cornerSize on both axes wins, and strict < keeps the later-drawn
				// box on ties. Example at density 2: a touch at (105, 52) on box (100, 50, 200,
				// 150) matches corner 0 at 25 + 4 = 29.
				for (int i = colorsRects.size() - 1; i >= 0; i--) {
					RectF rect = colorsRects.get(i);
					for (int c = 0; c < 4; c++) {
						float dx = Math.abs(x - ((c & 1) == 0 ? rect.left : rect.right));
						float dy = Math.abs(y - ((c & 2) == 0 ? rect.top : rect.bottom));
						if (dx < cornerSize && dy < cornerSize && dx * dx + dy * dy < nearest) {
							nearest = dx * dx + dy * dy;
							touched = rect;
							corner = c;
						}
					}
				}
				// Runs only when no corner was hit: the topmost box containing the point is moved
				// as a whole.
				for (int i = colorsRects.size() - 1; i >= 0 && touched == null; i--) {
					if (colorsRects.get(i).contains(x, y)) {
						touched = colorsRects.get(i);
						corner = -1;
					}
				}
				lastX = x;
				lastY = y;
				// Returning false on down means this view receives no more events of the gesture.
				return touched != null;
			case MotionEvent.ACTION_MOVE:
				if (touched == null) {
					return false;
				}
				if (corner < 0) {
					touched.offset(x - lastX, y - lastY);
				} else {
					// The corner bits choose which edges follow the finger: c = 3 moves right and
					// bottom.
					if ((corner & 1) == 0) {
						touched.left = x;
					} else {
						touched.right = x;
					}
					if ((corner & 2) == 0) {
						touched.top = y;
					} else {
						touched.bottom = y;
					}
					// sort swaps edges that crossed, keeping left <= right and top <= bottom when
					// a corner is dragged past the opposite side.
					touched.sort();
				}
				lastX = x;
				lastY = y;
				invalidate();
				return true;
			default:
				// Up, cancel and every other action end the drag.
				touched = null;
				return true;
		}
	}
}
