/*
 * Walks Activity_OCR through its server steps against a TestServer with one answer per url. Step 0
 * uploads the photo and gets img_id S1. Step 1 finds the paper outline. Step 2 submits and polls
 * the field-box job. Step 3 submits and reads the field-reading job and opens Invoice_detail_OCR.
 * setUp mounts external storage and saves a 400x300 white photo through FileUtil for the screen to
 * upload. jobImg recovers the JSON each step uploaded as its job_img part, so the tests can check
 * what was sent, including box coordinates after a drag in the view.
 */
package dh.invoice.camera.cView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import dh.TestServer;
import dh.config.IPManager;
import dh.invoice.Util.FileUtil;
import dh.invoice.activity.Invoice_detail_OCR;
import dh.invoice.camera.cUtil.ColorsFrameImageView;
import dh.invoice.project.R;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class OcrStepTest {
	/**
	 * One field box, fapiaohaoma, from (200,60) to (350,90) in photo pixels.
	 */
	private static final String FIELD_BOXES = "{\"job_status\":\"Done\",\"res\":[{\"img_id\":\"S1\",\"format\":{\"fapiaohaoma\":"
			+ "{\"bounding_box\":{\"top_left\":[200,60],\"top_right\":[350,60],\"low_left\":[200,90],\"low_right\":[350,90]},"
			+ "\"description\":\"发票号码\"}}}]}";
	private TestServer server;
	private Activity_OCR activity;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.WHITE);
		FileUtil.saveBitmap(photo);
		server = new TestServer().reply(IPManager.http_ocr_stp0_upload_invoice, "{\"img_id\":\"S1\"}")
				.reply(IPManager.http_ocr_stp1_search_paper, "{\"img_id\":\"S1\",\"top_left\":[40,30],\"low_right\":[360,270]}")
				.reply(IPManager.http_ocr_step2_sub_job, "{\"status\":\"Done\",\"img_id\":\"S1\"}")
				.reply(IPManager.http_ocr_step2_job_res, FIELD_BOXES)
				.reply(IPManager.http_ocr_step3_sub_job, "{\"status\":\"Done\"}")
				.reply(IPManager.http_ocr_step3_job_res, "{\"job_status\":\"Done\",\"res\":{\"best_res\":{\"fapiaohaoma\":\"08123456\"}}}");
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** The JSON that the last request to url uploaded as its "job_img" file. */
	private JSONObject jobImg(String url) throws Exception {
		String last = null;
		synchronized (server.requests) {
			for (String request : server.requests) {
				if (request.startsWith(java.net.URI.create(url).getPath() + "\n")) {
					last = request;
				}
			}
		}
		assertTrue(last.contains("name=\"job_img\""));
		// The body was logged as ISO-8859-1. The text between the first { and the last } is turned
		// back into raw bytes and decoded as UTF-8 to restore non-ASCII values.
		String json = new String(last.substring(last.indexOf('{'), last.lastIndexOf('}') + 1).getBytes("ISO-8859-1"), "UTF-8");
		return new JSONObject(json);
	}

	private ColorsFrameImageView boxes() {
		return (ColorsFrameImageView) activity.findViewById(R.id.img_invoice);
	}

	private String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogMessage)).getText().toString();
	}

	private void drag(View view, float fromX, float fromY, float toX, float toY) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	private void startUntilFieldBoxes() {
		activity = Robolectric.buildActivity(Activity_OCR.class).setup().get();
		// Ready when the step 2 result has been fetched once, the view shows exactly one box, and
		// the adjust button is clickable.
		TestServer.await(() -> server.count(IPManager.http_ocr_step2_job_res) == 1 && boxes().getColorsRects().size() == 1
				&& activity.findViewById(R.id.upload_adjust_result).isClickable());
	}

	@Test
	public void adjustedFieldBoxesAreReadIntoTheDetailScreen() throws Exception {
		startUntilFieldBoxes();
		assertEquals("S1", jobImg(IPManager.http_ocr_stp1_search_paper).getString("img_id"));
		JSONObject outline = jobImg(IPManager.http_ocr_step2_sub_job);
		// The outline sent to step 2 must be the step 1 answer's corners, (40,30) and (360,270),
		// to within one pixel.
		assertEquals(40, outline.getJSONArray("top_left").getDouble(0), 1);
		assertEquals(270, outline.getJSONArray("low_right").getDouble(1), 1);
		assertEquals("2", outline.getString("n_best"));

		// View pixels per photo pixel, assuming the 400-wide photo fills the view's width. The box
		// at x 200 therefore sits at 200*rate.
		float rate = boxes().getWidth() / 400f;
		RectF box = new RectF(boxes().getColorsRects().get(0));
		assertEquals(200 * rate, box.left, 1);
		// Drags the box by its centre 40 photo pixels left and 20 down. Sent back in photo pixels,
		// its top_left should be (200-40, 60+20) = (160, 80).
		drag(boxes(), box.centerX(), box.centerY(), box.centerX() - 40 * rate, box.centerY() + 20 * rate);
		activity.findViewById(R.id.upload_adjust_result).performClick();
		TestServer.await(() -> activity.isFinishing());

		JSONObject sent = jobImg(IPManager.http_ocr_step3_sub_job);
		assertEquals("S1", sent.getString("img_id"));
		JSONArray topLeft = sent.getJSONObject("format").getJSONObject("fapiaohaoma").getJSONObject("bounding_box").getJSONArray("top_left");
		assertEquals(160, topLeft.getDouble(0), 1);
		assertEquals(80, topLeft.getDouble(1), 1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Invoice_detail_OCR.class.getName(), next.getComponent().getClassName());
		// The step 3 best_res map travels to the detail screen as the ocrResult serializable
		// extra.
		assertEquals("08123456", ((HashMap<?, ?>) next.getSerializableExtra("ocrResult")).get("fapiaohaoma"));
	}

	@Test
	public void aDoingAnswerCountsDownAndPollsAgain() {
		// The first poll answers Doing and the second returns the boxes. In between, the screen is
		// expected to show a countdown starting at 3 s.
		server.reply(IPManager.http_ocr_step2_job_res, "{\"job_status\":\"Doing\"}", FIELD_BOXES);
		activity = Robolectric.buildActivity(Activity_OCR.class).setup().get();
		TextView timeLeft = (TextView) activity.findViewById(R.id.txtTimeLeft);
		TestServer.await(() -> timeLeft.getVisibility() == View.VISIBLE);
		assertEquals("离下次请求3s", timeLeft.getText().toString());
		TestServer.await(() -> server.count(IPManager.http_ocr_step2_job_res) == 2 && boxes().getColorsRects().size() == 1);
	}

	@Test
	public void aFailedUploadOrOneWithoutImgIdShowsItsDialog() {
		for (String answer : new String[] {"", "{\"msg\":\"bad image\"}"}) {
			// Kept so the wait below passes only on a newly shown dialog, not on the one left by
			// the previous loop pass.
			android.app.Dialog before = ShadowDialog.getLatestDialog();
			server.reply(IPManager.http_ocr_stp0_upload_invoice, answer);
			activity = Robolectric.buildActivity(Activity_OCR.class).setup().get();
			TestServer.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogMessage) != null);
			assertEquals("识别发票失败,请重新选择操作", dialogMessage());
		}
		// Neither failure may go on to step 1.
		assertEquals(0, server.count(IPManager.http_ocr_stp1_search_paper));
	}

	@Test
	public void aFailedFieldReadingShowsItsDialogAndEnablesTheButtonAgain() {
		server.reply(IPManager.http_ocr_step3_sub_job, "");
		startUntilFieldBoxes();
		activity.findViewById(R.id.upload_adjust_result).performClick();
		// The button is made unclickable while step 3 runs and must become clickable again once
		// the empty answer is handled.
		assertTrue(!activity.findViewById(R.id.upload_adjust_result).isClickable());
		TestServer.await(() -> activity.findViewById(R.id.upload_adjust_result).isClickable());
		assertEquals("识别信息失败,请重新选择操作", dialogMessage());
	}

	@Test
	public void aCornerDragResizesTheBoxWithTheNearestCorner() {
		startUntilFieldBoxes();
		RectF box = new RectF(boxes().getColorsRects().get(0));
		// A second box 6 px below the first and 6 px wider. The first box's bottom-right corner is
		// 0 px from the grab, while the neighbour's top-right is about 8.5 px away, so the first
		// box must win.
		RectF neighbour = new RectF(box.left, box.bottom + 6, box.right + 6, box.bottom + 40);
		boxes().resetColorsRects(java.util.Arrays.asList(boxes().getColorsRects().get(0), new RectF(neighbour)));
		// Dragging that corner by (30,10) must move only the right and bottom edges. The opposite
		// corner stays put and the neighbour is untouched.
		drag(boxes(), box.right, box.bottom, box.right + 30, box.bottom + 10);
		assertEquals(neighbour, boxes().getColorsRects().get(1));
		RectF resized = boxes().getColorsRects().get(0);
		assertEquals(box.left, resized.left, 0.01);
		assertEquals(box.top, resized.top, 0.01);
		assertEquals(box.right + 30, resized.right, 0.01);
		assertEquals(box.bottom + 10, resized.bottom, 0.01);
	}
}
