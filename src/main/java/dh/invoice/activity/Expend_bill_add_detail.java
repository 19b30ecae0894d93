/*
 * Reuses the parent's layout and photo. The save icon collects the form's text into a map and
 * passes it to SavaBillInfoRequest.
 */
package dh.invoice.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import dh.invoice.project.R;
import dh.request.SavaBillInfoRequest;

import java.util.HashMap;

/**
 * The bill form: the hand form with the photo at the "filePath" extra, whose save icon uploads the
 * photo and stores the bill.
 */
public class Expend_bill_add_detail extends Invoice_detail_hand {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run first: the parent sets the content view that findViewById below searches.
		super.onCreate(savedInstanceState);
		findViewById(R.id.imgSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Values are read at click time, so the latest edits count, and an empty field
				// gives an empty string.
				HashMap<String, String> bill = new HashMap<String, String>();
				bill.put("fapiaojinexiaoxie", text(R.id.editInvoiceMount));
				bill.put("fapiaotaitou", text(R.id.editInvoiceHead));
				bill.put("fapiaodaima", text(R.id.editInvoiceCode));
				bill.put("fapiaohaoma", text(R.id.editInvoiceNom));
				bill.put("kaipiaoriqi", text(R.id.txtInvoiceDate));
				bill.put("kaipiaodanwei", text(R.id.editInvoiceUnit));
				bill.put("jiaoyanma", text(R.id.editCheckCode));
				new SavaBillInfoRequest(Expend_bill_add_detail.this, bill).UploadInvoiceImg();
			}
		});
	}

	/**
	 * The cast fits both the edit fields and the date text, since EditText extends TextView.
	 */
	private String text(int id) {
		return ((TextView) findViewById(id)).getText().toString();
	}
}
