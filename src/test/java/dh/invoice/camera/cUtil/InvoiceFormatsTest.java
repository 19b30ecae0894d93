/*
 * Checks that InvoiceFormats parses the JSON in UtilMethod.invoiceFormatAdjustStr and writes it
 * back. Boxes are read as RectF, shifted, put back with resetBoundingBox and serialised with
 * toJSONObject, and must then read back unchanged with the field order kept. A field whose box
 * cannot be read must be dropped.
 */
package dh.invoice.camera.cUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InvoiceFormatsTest {

	@Test
	public void movedBoxesSurviveTheRoundTrip() throws Exception {
		InvoiceFormats formats = InvoiceFormats.getInstanceFromJson(new JSONObject(UtilMethod.invoiceFormatAdjustStr));
		List<SingleInfo> infos = formats.getUsefulSingleInfos();
		List<RectF> rects = formats.getFormatRects();
		assertEquals(7, infos.size());
		assertEquals("发票代码", infos.get(0).getDescription());
		assertEquals(new RectF(381, 254, 608, 300), rects.get(0));

		List<RectF> moved = new ArrayList<RectF>();
		for (RectF rect : rects) {
			RectF copy = new RectF(rect);
			// Every box moves 10 right and 5 up, so the first one, (381,254,608,300), becomes
			// (391,249,618,295).
			copy.offset(10, -5);
			moved.add(copy);
		}
		formats.resetBoundingBox(moved);
		// Wrapped under "format" beside an img_id, the shape getInstanceFromJson reads. It goes
		// through a string so the result is parsed for real.
		JSONObject again = new JSONObject().put("img_id", "x").put("format", formats.toJSONObject());
		InvoiceFormats reread = InvoiceFormats.getInstanceFromJson(new JSONObject(again.toString()));
		assertEquals(moved, reread.getFormatRects());
		assertEquals("发票号码", reread.getUsefulSingleInfos().get(3).getDescription());
	}

	@Test
	public void aBoxWithACornerThatDoesNotReadIsLeftOut() throws Exception {
		// top_left holds a single number, so that corner cannot be read and getRect is expected to
		// be null.
		JSONObject box = new JSONObject().put("top_left", new JSONArray().put(1)).put("top_right", new JSONArray().put(9).put(1))
				.put("low_left", new JSONArray().put(1).put(9)).put("low_right", new JSONArray().put(9).put(9));
		assertNull(BoundingBox.getInstanceFromJson(box).getRect());
		JSONObject json = new JSONObject(UtilMethod.invoiceFormatAdjustStr);
		json.getJSONObject("format").put("bad", new JSONObject().put("bounding_box", box).put("description", "坏"));
		InvoiceFormats formats = InvoiceFormats.getInstanceFromJson(json);
		// The bad entry is left out entirely: infos and rects both stay at 7, so the two lists
		// keep the same length.
		assertEquals(7, formats.getUsefulSingleInfos().size());
		assertEquals(7, formats.getFormatRects().size());
	}
}
