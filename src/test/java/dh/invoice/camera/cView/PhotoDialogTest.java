/*
 * Tests the photo preview dialog that Show_Photo.ShowPhotodialog opens over a Fragment_Camera
 * activity. setUp saves a 40x20 red bitmap through FileUtil, remembers its path and keeps the
 * dialog. saveWithRoute stores the "camera" value of the "config" preferences, which chooses what
 * Save does, clicks Rotate a given number of times and then clicks Save. Each test then checks the
 * broadcast action sent, the activity started or the follow-up dialog.
 */
package dh.invoice.camera.cView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import dh.invoice.Util.FileUtil;
import dh.invoice.activity.Expend_bill_add_detail;
import dh.invoice.activity.Invoice_detail_hand;
import dh.invoice.project.R;

@RunWith(RobolectricTestRunner.class)
public class PhotoDialogTest {
	private Fragment_Camera activity;
	private Dialog photoDialog;
	private String photo;

	@Before
	public void setUp() {
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileUtil.saveBitmap(bitmap);
		// Kept to compare later: a full turn and the bill route are both expected to leave this
		// path unchanged.
		photo = FileUtil.path();
		activity = Robolectric.buildActivity(Fragment_Camera.class).setup().get();
		Show_Photo.ShowPhotodialog(activity);
		photoDialog = ShadowDialog.getLatestDialog();
	}

	private void saveWithRoute(String route, int rotations) {
		// commit() writes synchronously, so the route is stored before Save is clicked.
		activity.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("camera", route).commit();
		for (int i = 0; i < rotations; i++) {
			photoDialog.findViewById(R.id.txtRotation).performClick();
		}
		photoDialog.findViewById(R.id.txtSave).performClick();
	}

	private String lastBroadcast() {
		java.util.List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		// Returns the action of the most recent broadcast; it throws if nothing was broadcast,
		// since get(-1) is out of range.
		return sent.get(sent.size() - 1).getAction();
	}

	private String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogMessage)).getText().toString();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rotatedPhotoIsRewrittenThenHandedOnByBroadcast() {
		saveWithRoute("qrCode", 1);
		// One rotation turns the preview by 90°, and the saved file is expected to swap its sides:
		// 40x20 becomes 20 wide and 40 high.
		assertEquals(90f, photoDialog.findViewById(R.id.imgPhoto).getRotation(), 0f);
		Bitmap saved = BitmapFactory.decodeFile(FileUtil.path());
		assertEquals(20, saved.getWidth());
		assertEquals(40, saved.getHeight());
		assertEquals("save_invoice_qrcode_image", lastBroadcast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fullTurnLeavesTheFileAndHandRouteBroadcasts() {
		saveWithRoute("hand", 4);
		// Four rotations make a full 360° turn, so the saved photo keeps its original path.
		assertEquals(photo, FileUtil.path());
		assertEquals("SAVE_INVOICE_HAND_IMAGE", lastBroadcast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void billRouteOpensTheBillForm() {
		saveWithRoute("piaoju", 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Expend_bill_add_detail.class.getName(), next.getComponent().getClassName());
		// The bill route passes the photo path as "filePath", closes the dialog and finishes the
		// camera screen.
		assertEquals(photo, next.getStringExtra("filePath"));
		assertFalse(photoDialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ocrRouteAsksThenOpensOcrOrTheHandForm() {
		saveWithRoute("ocr", 0);
		// The OCR route first asks for confirmation in a second dialog; "Yes" opens the OCR
		// screen.
		assertEquals("OCR识别时间约20秒，是否使用OCR", dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogYes).performClick();
		assertEquals(Activity_OCR_V3.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		saveWithRoute("ocr", 0);
		// Saving again and answering "No" opens the hand-entry form, which is built from that
		// intent to check that it shows the photo and closes on imgReturn.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogNo).performClick();
		Intent hand = shadowOf(activity).getNextStartedActivity();
		assertEquals(Invoice_detail_hand.class.getName(), hand.getComponent().getClassName());
		Invoice_detail_hand form = Robolectric.buildActivity(Invoice_detail_hand.class, hand).setup().get();
		assertNotNull(((ImageView) form.findViewById(R.id.imgFapiao)).getDrawable());
		form.findViewById(R.id.imgReturn).performClick();
		assertTrue(form.isFinishing());
	}

	@Test
	public void ocrRouteWithoutANetworkSaysSo() {
		// A null active network makes the device look offline; the OCR route is then expected to
		// show a dialog and leave the camera screen open.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		saveWithRoute("ocr", 0);
		assertEquals("网络不通,无法提交识别", dialogMessage());
		assertFalse(activity.isFinishing());
	}
}
