/*
 * Copies the OCR map into the shared invoice detail layout.
 */
package dh.invoice.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import dh.invoice.project.R;

import java.util.HashMap;

/**
 * The invoice detail layout filled with the fields that OCR read (extra "ocrResult": field name
 * to text), for the user to check.
 */
public class Invoice_detail_OCR extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invoice_detail);
		@SuppressWarnings("unchecked")
		HashMap<String, String> ocrResult = (HashMap<String, String>) getIntent().getSerializableExtra("ocrResult");
		if (ocrResult != null) {
			// Only five fields are filled; the unit and check code keep the layout's text.
			show(R.id.editInvoiceMount, ocrResult.get("fapiaojinexiaoxie"));
			show(R.id.editInvoiceCode, ocrResult.get("fapiaodaima"));
			show(R.id.editInvoiceNom, ocrResult.get("fapiaohaoma"));
			show(R.id.txtInvoiceDate, ocrResult.get("kaipiaoriqi"));
			show(R.id.editInvoiceHead, ocrResult.get("fapiaotaitou"));
		}
		findViewById(R.id.imgReturn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * A missing key shows as empty text.
	 */
	private void show(int id, String text) {
		((TextView) findViewById(id)).setText(text == null ? "" : text);
	}
}
