/*
 * Smoke test for the invoice and bill detail screens. Each must inflate a layout that holds the
 * amount field and the check button, and clicking the return icon must finish the activity.
 */
package dh.invoice.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dh.invoice.project.R;

@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

	private void opensAndClosesFromReturnIcon(Class<? extends Activity> screen) {
		Activity activity = Robolectric.setupActivity(screen);
		assertNotNull(activity.findViewById(R.id.editInvoiceMount));
		assertNotNull(activity.findViewById(R.id.btnCheck));
		activity.findViewById(R.id.imgReturn).performClick();
		// isFinishing turns true as soon as finish() is called, before Robolectric destroys the
		// activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void invoiceDetailOpensAndReturnIconCloses() {
		opensAndClosesFromReturnIcon(Activity_detail_invoice.class);
	}

	@Test
	public void billDetailOpensAndReturnIconCloses() {
		opensAndClosesFromReturnIcon(Activity_detail_bill.class);
	}
}
