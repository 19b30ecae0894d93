/*
 * Exercises saving a bill from Expend_bill_add_detail against a TestServer that answers the
 * SaveBillImg url. FileUtil holds the current photo path, which is handed to the form as the
 * filePath extra. save fills the amount and number fields and clicks imgSave. The tests then wait
 * for an UPDATE_BILL broadcast and inspect the upload logged by the server and the ticket table in
 * ticket.db. Covered: a first save followed by an update of the same row, a save without a photo,
 * two overlapping saves, and an empty answer.
 */
package dh.invoice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dh.TestServer;
import dh.config.IPManager;
import dh.invoice.Util.FileUtil;
import dh.invoice.project.R;

@RunWith(RobolectricTestRunner.class)
public class BillSaveTest {
	/**
	 * The server's answer to a save: data.id is expected as the ticket row's id and data.img_path
	 * as its img_path.
	 */
	private static final String SAVED = "{\"data\":{\"id\":\"B7\",\"img_path\":\"/uploads/B7.jpg\"}}";
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private Expend_bill_add_detail openForm() {
		Intent intent = new Intent().putExtra("filePath", FileUtil.path());
		return Robolectric.buildActivity(Expend_bill_add_detail.class, intent).setup().get();
	}

	private void save(Expend_bill_add_detail form, String amount) {
		((EditText) form.findViewById(R.id.editInvoiceMount)).setText(amount);
		((EditText) form.findViewById(R.id.editInvoiceNom)).setText("08123456");
		form.findViewById(R.id.imgSave).performClick();
	}

	private int updateBillBroadcasts() {
		Application app = RuntimeEnvironment.getApplication();
		// The number of UPDATE_BILL broadcasts so far. The tests use it as the sign that a save
		// completed, one per successful save.
		return (int) shadowOf(app).getBroadcastIntents().stream().filter(i -> "UPDATE_BILL".equals(i.getAction())).count();
	}

	private Cursor tickets() {
		Application app = RuntimeEnvironment.getApplication();
		// Opened read-only straight from the database file, so the test sees what the form
		// committed without going through app code.
		return SQLiteDatabase.openDatabase(app.getDatabasePath("ticket.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)
				.rawQuery("SELECT id, img_path, fapiaojinexiaoxie, fapiaohaoma FROM ticket", null);
	}

	@Test
	public void savingUploadsThePhotoAndStoresTheBillThenUpdatesIt() {
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		FileUtil.saveBitmap(photo);
		server.reply(IPManager.SaveBillImg, SAVED);
		Expend_bill_add_detail form = openForm();
		assertNotNull(((ImageView) form.findViewById(R.id.imgFapiao)).getDrawable());

		save(form, "120.50");
		TestServer.await(() -> updateBillBroadcasts() == 1);
		String upload = server.requests.get(0);
		// The field name arrives quoted as UploadBillImage requires, and the saved photo's file
		// name is expected to start with IMG_.
		assertTrue(upload.contains("name=\"bill\"; filename=\"IMG_"));
		// A successful upload is expected to clear the stored photo path.
		assertEquals("", FileUtil.path());
		Cursor row = tickets();
		assertTrue(row.moveToFirst());
		assertEquals("B7", row.getString(0));
		assertEquals("/uploads/B7.jpg", row.getString(1));
		assertEquals("120.50", row.getString(2));
		assertEquals("08123456", row.getString(3));

		// Second save on the same form. The server again answers id B7, and the existing row must
		// be updated in place, so the count stays 1 and the amount changes.
		FileUtil.saveBitmap(photo);
		save(form, "99.00");
		TestServer.await(() -> updateBillBroadcasts() == 2);
		row = tickets();
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals("99.00", row.getString(2));
	}

	@Test
	public void withoutAPhotoTheUploadStillRunsWithNoFile() {
		FileUtil.clear();
		server.reply(IPManager.SaveBillImg, SAVED);
		save(openForm(), "10");
		TestServer.await(() -> updateBillBroadcasts() == 1);
		// No filename= in the body means the multipart carried only its closing boundary.
		assertFalse(server.requests.get(0).contains("filename="));
		assertEquals(1, tickets().getCount());
	}

	@Test
	public void twoSavesBeforeTheFirstAnswerKeepBothBills() {
		FileUtil.clear();
		// Replies B1 then B2 in the order the requests arrive. Both saves are clicked before
		// either answer is handled.
		server.reply(IPManager.SaveBillImg, "{\"data\":{\"id\":\"B1\"}}", "{\"data\":{\"id\":\"B2\"}}");
		Expend_bill_add_detail form = openForm();
		save(form, "1.00");
		save(form, "2.00");
		TestServer.await(() -> updateBillBroadcasts() == 2);
		Cursor rows = SQLiteDatabase.openDatabase(form.getDatabasePath("ticket.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)
				.rawQuery("SELECT id, fapiaojinexiaoxie FROM ticket ORDER BY id", null);
		assertTrue(rows.moveToFirst());
		// ORDER BY id puts B1 first, so each amount must stay with the answer to the save that
		// sent it.
		assertEquals("B1 1.00", rows.getString(0) + " " + rows.getString(1));
		assertTrue(rows.moveToNext());
		assertEquals("B2 2.00", rows.getString(0) + " " + rows.getString(1));
	}

	@Test
	public void aFailedUploadSaysSo() {
		FileUtil.clear();
		// An empty body is also what UploadBillImage returns on failure, so this reads as a failed
		// upload, and no broadcast may follow.
		server.reply(IPManager.SaveBillImg, "");
		save(openForm(), "10");
		TestServer.await(() -> "票据上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, updateBillBroadcasts());
	}
}
