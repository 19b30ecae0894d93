/*
 * Converts a field box between the server's JSON, which has one two-number array per corner, and a
 * RectF for editing.
 */
package dh.invoice.camera.cUtil;

import android.graphics.PointF;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A field's box on the invoice image: its four corners, in image pixels. */
public class BoundingBox {
	private PointF top_left, top_right, low_left, low_right;

	/** Reads the four corner arrays; a corner that does not read is null. */
	public static BoundingBox getInstanceFromJson(JSONObject jsonObject) throws JSONException {
		BoundingBox box = new BoundingBox();
		box.top_left = UtilMethod.getPointFromSpeStr(jsonObject.getJSONArray("top_left"));
		box.top_right = UtilMethod.getPointFromSpeStr(jsonObject.getJSONArray("top_right"));
		box.low_left = UtilMethod.getPointFromSpeStr(jsonObject.getJSONArray("low_left"));
		box.low_right = UtilMethod.getPointFromSpeStr(jsonObject.getJSONArray("low_right"));
		return box;
	}

	public JSONObject toJSONObject() throws JSONException {
		// Every corner must be set, or toArray fails on null; setRect guarantees this.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("top_left", toArray(top_left));
		jsonObject.put("top_right", toArray(top_right));
		jsonObject.put("low_left", toArray(low_left));
		jsonObject.put("low_right", toArray(low_right));
		return jsonObject;
	}

	private static JSONArray toArray(PointF point) throws JSONException {
		// Coordinates go out as doubles; org.json rejects NaN and infinite values with a
		// JSONException.
		return new JSONArray().put((double) point.x).put((double) point.y);
	}

	/** The rectangle from top_left to low_right, or null when either does not read. */
	public RectF getRect() {
		// Only two opposite corners count, so a tilted box becomes the upright rectangle from
		// top_left to low_right.
		return top_left == null || low_right == null ? null : new RectF(top_left.x, top_left.y, low_right.x, low_right.y);
	}

	public void setRect(RectF rect) {
		// All four corners are rewritten, so corners that did not read become set, and the box is
		// upright afterwards.
		top_left = new PointF(rect.left, rect.top);
		top_right = new PointF(rect.right, rect.top);
		low_left = new PointF(rect.left, rect.bottom);
		low_right = new PointF(rect.right, rect.bottom);
	}
}
