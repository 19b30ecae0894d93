/*
 * Shows a stored photo next to the invoice fields for manual entry.
 */
package dh.invoice.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import dh.invoice.ImageView.TouchImageView;
import dh.invoice.project.R;

/**
 * The invoice detail layout with the photo at the "filePath" extra, for typing the fields by hand.
 */
public class Invoice_detail_hand extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the photo view is looked up. decodeFile gives null for a
		// missing or unreadable file, leaving the image empty, and decodes at full size.
		setContentView(R.layout.activity_invoice_detail);
		((TouchImageView) findViewById(R.id.imgFapiao))
				.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("filePath")));
		findViewById(R.id.imgReturn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
