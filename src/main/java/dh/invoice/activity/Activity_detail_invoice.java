/*
 * Shows the invoice detail layout and binds its form views. Only the return image reacts to taps,
 * and a tap closes the activity.
 */
package dh.invoice.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import dh.invoice.ImageView.TouchImageView;
import dh.invoice.project.R;

public class Activity_detail_invoice extends Activity{
	// 界面控件初始化
	private ImageView imgReturn, imgSave, imgDelete, addInvoiceImg,imgInvoiceTrueIcon,imgVerifyCode;
	private EditText editInvoiceMount, editInvoiceHead, editInvoiceCode, editInvoiceNom, editInvoiceUnit,editCheckCode,editVerifyCode;
	private TouchImageView imgFapiao;
	private TextView txtInvoiceDate;
	private Button btnLottery,btnCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initUI, because every findViewById lookup there depends on
		// it.
		setContentView(R.layout.activity_invoice_detail);
		initUI();
	}

	/**
	 * Looks up the form views by id, and the casts assume the layout declares each id with the
	 * matching widget type. Only imgReturn gets a click listener.
	 */
	private void initUI(){
		imgReturn = (ImageView) findViewById(R.id.imgReturn);
		imgSave = (ImageView) findViewById(R.id.imgSave);
		imgDelete = (ImageView) findViewById(R.id.imgDelete);
		editInvoiceMount = (EditText) findViewById(R.id.editInvoiceMount);
		editInvoiceHead = (EditText) findViewById(R.id.editInvoiceHead);
		editInvoiceCode = (EditText) findViewById(R.id.editInvoiceCode);
		editInvoiceNom = (EditText) findViewById(R.id.editInvoiceNom);
		txtInvoiceDate = (TextView) findViewById(R.id.txtInvoiceDate);
		editInvoiceUnit = (EditText) findViewById(R.id.editInvoiceUnit);
		editCheckCode = (EditText) findViewById(R.id.editCheckCode);
		editVerifyCode = (EditText) findViewById(R.id.editVerifyCode);
		btnLottery = (Button) findViewById(R.id.btnLottery);
		btnCheck = (Button)findViewById(R.id.btnCheck);
		imgVerifyCode = (ImageView)findViewById(R.id.imgVerifyCode);
		
		imgReturn.setOnClickListener(listener);
		
	}
	/**
	 * One shared listener dispatches by view id. Only imgReturn is registered, so any other id
	 * falls to default and does nothing.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgReturn:
				finish();
				break;

			default:
				break;
			}
		}
	};
}
