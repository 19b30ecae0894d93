/*
 * Holds the format's fields in insertion order and maps them to and from the editing view by
 * index. getUsefulSingleInfos picks the fields whose box reads. getFormatRects gives their
 * rectangles. resetBoundingBox writes edited rectangles back in the same order.
 */
package dh.invoice.camera.cUtil;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One format candidate of the OCR server: img_id and a "format" object of field name to
 * SingleInfo, shaped as UtilMethod.invoiceFormatAdjustStr.
 */
public class InvoiceFormats {
	private final LinkedHashMap<String, SingleInfo> format = new LinkedHashMap<String, SingleInfo>();

	public static InvoiceFormats getInstanceFromJson(JSONObject jsonObject) throws JSONException {
		InvoiceFormats formats = new InvoiceFormats();
		JSONObject format = jsonObject.getJSONObject("format");
		Iterator<String> keys = format.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Each value must be a JSON object, and a missing "format" key throws a JSONException.
			formats.format.put(key, SingleInfo.getInstanceFromJson(format.getJSONObject(key)));
		}
		return formats;
	}

	/** The fields whose box reads, in the format's order. */
	public List<SingleInfo> getUsefulSingleInfos() {
		List<SingleInfo> useful = new ArrayList<SingleInfo>();
		for (SingleInfo info : format.values()) {
			if (info.getBounding_box().getRect() != null) {
				useful.add(info);
			}
		}
		return useful;
	}

	/** The boxes of getUsefulSingleInfos, in image pixels and the same order. */
	public List<RectF> getFormatRects() {
		List<RectF> rects = new ArrayList<RectF>();
		for (SingleInfo info : getUsefulSingleInfos()) {
			// getRect builds a new RectF on every call, so editing these leaves the boxes
			// unchanged until resetBoundingBox.
			rects.add(info.getBounding_box().getRect());
		}
		return rects;
	}

	/** Gives the useful fields these boxes, in the order of getFormatRects. */
	public void resetBoundingBox(List<RectF> rects) {
		List<SingleInfo> useful = getUsefulSingleInfos();
		// Example: fields A, B and C, where B has no top_left, give useful [A, C], so rects [r0,
		// r1] set A to r0 and C to r1. Extra rects are ignored, and missing ones leave the rest
		// unchanged. A box given a rectangle keeps reading, so the order holds between calls.
		for (int i = 0; i < useful.size() && i < rects.size(); i++) {
			useful.get(i).getBounding_box().setRect(rects.get(i));
		}
	}

	/** The format object: field name to SingleInfo. */
	public JSONObject toJSONObject() throws JSONException {
		// Writes every field, including those whose box does not read; img_id is not included.
		JSONObject jsonObject = new JSONObject();
		for (Map.Entry<String, SingleInfo> entry : format.entrySet()) {
			jsonObject.put(entry.getKey(), entry.getValue().toJSONObject());
		}
		return jsonObject;
	}
}
