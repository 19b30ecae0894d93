/*
 * Runs the OCR screen under Robolectric against a local TestServer and checks each way it can end.
 * setUp registers the upload reply and saves a white photo through FileUtil. start() then builds
 * Activity_OCR_V3 and waits for exactly one upload. runSeconds advances the main looper one second
 * at a time, and after each tick it waits until the server's poll count and the number of
 * "OCR_RESULT" broadcasts both match the clock shown in txtTime. Each test registers its poll
 * replies before calling start(), so the first poll already has an answer.
 */
package dh.invoice.camera.cView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dh.TestServer;
import dh.config.IPManager;
import dh.invoice.Util.FileUtil;
import dh.invoice.activity.Invoice_detail_OCR;
import dh.invoice.project.R;

import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class OcrV3Test {
	/**
	 * A poll reply whose job_status is "Doing"; the tests use it for a poll answered before any
	 * result is ready.
	 */
	private static final String DOING = "{\"data\":{\"job_status\":\"Doing\"}}";
	private TestServer server;
	private Activity_OCR_V3 activity;

	@Before
	public void setUp() throws Exception {
		// Registered before any activity exists, because the screen uploads as soon as it is
		// created; recognisedFieldsOpenTheDetailScreen checks that this "J1" comes back in the
		// poll form.
		server = new TestServer().reply(IPManager.http_ocr_upload_invoice, "{\"img_id\":\"J1\"}");
		// A 60x40 white bitmap saved through FileUtil gives the screen a photo to load;
		// noPhotoClosesTheScreen clears it to take the other path.
		Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.WHITE);
		FileUtil.saveBitmap(photo);
	}

	@After
	public void tearDown() {
		server.close();
	}

	private void start() {
		activity = Robolectric.buildActivity(Activity_OCR_V3.class).setup().get();
		// Waiting for the upload before any tick means the poll counts in runSeconds start from
		// zero.
		TestServer.await(() -> server.count(IPManager.http_ocr_upload_invoice) == 1);
	}

	/** Lets the screen's clock run for the given seconds; each poll that falls due (every 4th tick) is answered before the next. */
	private void runSeconds(int seconds) {
		TextView time = (TextView) activity.findViewById(R.id.txtTime);
		// Stops early once the screen is finishing, so a generous seconds value costs nothing
		// after the result is handled.
		for (int i = 0; i < seconds && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// Polls due so far come from the clock text: "9s" gives 9 / 4 = 2 polls, one each at 4
			// s and 8 s.
			int polls = Integer.parseInt(time.getText().toString().replace("s", "")) / 4;
			// Waiting on both counts keeps the next tick from running until each due poll was both
			// received and answered with one broadcast.
			TestServer.await(() -> server.count(IPManager.http_ocr_get_infos_res) == polls && ocrResults() == polls);
		}
	}

	private long ocrResults() {
		return shadowOf(activity.getApplication()).getBroadcastIntents().stream()
				.filter(intent -> "OCR_RESULT".equals(intent.getAction())).count();
	}

	private String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogMessage)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, String> openedFields() {
		// Fails the test unless the next started activity is the detail screen, then returns the
		// field map it carries as "ocrResult".
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Invoice_detail_OCR.class.getName(), next.getComponent().getClassName());
		return (HashMap<String, String>) next.getSerializableExtra("ocrResult");
	}

	@Test
	public void recognisedFieldsOpenTheDetailScreen() {
		// Two poll replies: "Doing" first, then "Done" carrying an invoice number and an amount.
		server.reply(IPManager.http_ocr_get_infos_res, DOING,
				"{\"data\":{\"job_status\":\"Done\",\"res\":{\"best_res\":{\"fapiaohaoma\":\"08123456\",\"fapiaojinexiaoxie\":\"120.50\"}}}}");
		start();
		assertNotNull(((ImageView) activity.findViewById(R.id.img_invoice)).getDrawable());
		// Twenty seconds is more than enough; runSeconds stops as soon as the screen finishes.
		runSeconds(20);
		assertTrue(activity.isFinishing());
		assertEquals(2, server.count(IPManager.http_ocr_get_infos_res));
		assertEquals("J1", server.lastForm(IPManager.http_ocr_get_infos_res).get("img_id"));
		// The clock is expected to stop at 8 s, the second poll (8 / 4 = 2), which is the one that
		// returned "Done".
		assertEquals("8s", ((TextView) activity.findViewById(R.id.txtTime)).getText().toString());
		HashMap<String, String> fields = openedFields();
		assertEquals("08123456", fields.get("fapiaohaoma"));

		// Feeds the same map into the detail screen to check that the amount lands in
		// editInvoiceMount and the number in editInvoiceNom.
		Intent detail = new Intent().putExtra("ocrResult", fields);
		Invoice_detail_OCR screen = Robolectric.buildActivity(Invoice_detail_OCR.class, detail).setup().get();
		assertEquals("120.50", ((TextView) screen.findViewById(R.id.editInvoiceMount)).getText().toString());
		assertEquals("08123456", ((TextView) screen.findViewById(R.id.editInvoiceNom)).getText().toString());
	}

	@Test
	public void aReplyThatIsNotJsonOrEmptyShowsTheFailureDialog() {
		// The first poll gets text that is not JSON, the second an empty body; both are expected
		// to give the same failure dialog.
		server.reply(IPManager.http_ocr_get_infos_res, "busy", "");
		start();
		runSeconds(4);
		assertEquals("识别失败,请重新选择操作", dialogMessage());
		// Dismissing the dialog does not stop polling: the 8 s poll still goes out and shows the
		// dialog again.
		ShadowDialog.getLatestDialog().dismiss();
		runSeconds(4);
		assertEquals(2, server.count(IPManager.http_ocr_get_infos_res));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("识别失败,请重新选择操作", dialogMessage());
	}

	@Test
	public void sixtySecondsWithoutAnAnswerOpenEmptyFields() {
		// Every poll answers "Doing", so only the screen's own time limit can end it.
		server.reply(IPManager.http_ocr_get_infos_res, DOING);
		start();
		// After 58 s the screen must still be open; the next second is expected to close it.
		runSeconds(58);
		assertTrue(!activity.isFinishing());
		runSeconds(1);
		assertTrue(activity.isFinishing());
		assertEquals(15, server.count(IPManager.http_ocr_get_infos_res));
		// On timeout the detail screen still opens, but with empty fields, and a timeout toast is
		// shown.
		assertEquals("", openedFields().get("fapiaohaoma"));
		assertEquals("识别超时", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noPhotoClosesTheScreen() {
		// With the saved photo cleared, the activity is built directly instead of through start(),
		// because no upload is expected and start() would wait for one.
		FileUtil.clear();
		activity = Robolectric.buildActivity(Activity_OCR_V3.class).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals("获取图片路径失败", ShadowToast.getTextOfLatestToast());
	}
}
