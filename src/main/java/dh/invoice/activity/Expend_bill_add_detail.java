package dh.invoice.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import dh.invoice.ImageView.TouchImageView;
import dh.invoice.project.R;
import dh.request.SavaBillInfoRequest;

import java.util.HashMap;

/**
 * The bill form: shows the photo at the "filePath" extra; saving uploads it and stores the bill.
 */
public class Expend_bill_add_detail extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invoice_detail);
		((TouchImageView) findViewById(R.id.imgFapiao))
				.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("filePath")));
		findViewById(R.id.imgReturn).setOnClickListener(listener);
		findViewById(R.id.imgSave).setOnClickListener(listener);
	}

	private String text(int id) {
		return ((TextView) findViewById(id)).getText().toString();
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.imgReturn:
					finish();
					break;
				case R.id.imgSave:
					HashMap<String, String> bill = new HashMap<String, String>();
					bill.put("fapiaojinexiaoxie", text(R.id.editInvoiceMount));
					bill.put("fapiaotaitou", text(R.id.editInvoiceHead));
					bill.put("fapiaodaima", text(R.id.editInvoiceCode));
					bill.put("fapiaohaoma", text(R.id.editInvoiceNom));
					bill.put("kaipiaoriqi", text(R.id.txtInvoiceDate));
					bill.put("kaipiaodanwei", text(R.id.editInvoiceUnit));
					bill.put("jiaoyanma", text(R.id.editCheckCode));
					new SavaBillInfoRequest(Expend_bill_add_detail.this, bill).UploadInvoiceImg();
					break;
				default:
					break;
			}
		}
	};
}
