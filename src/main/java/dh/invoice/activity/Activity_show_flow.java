/*
 * Builds a signed query from the login uid, the intent extras and the current time, and loads the
 * flow URL into the WebView.
 */
package dh.invoice.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import dh.config.IPManager;
import dh.invoice.project.R;
import dh.invoice.widgets.CreateSign;
import dh.invoice.widgets.GetDate;
import dh.object.LoginAccount;

import java.util.HashMap;

/**
 * Shows the approval flow page of one document (extras "ids" and "status") from the server.
 */
public class Activity_show_flow extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_flow);
		findViewById(R.id.imgReturn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", LoginAccount.getInstance().uid);
		map.put("id", getIntent().getStringExtra("ids"));
		map.put("status", getIntent().getStringExtra("status"));
		map.put("time", GetDate.getLongTime());
		// The sign is computed from the four entries above and added last, so it is not part of
		// its own input. A missing extra puts the text "null" in the query.
		map.put("sign", CreateSign.GetSign(map));
		((WebView) findViewById(R.id.webViewFlow)).loadUrl(IPManager.getShowFlow(map));
	}
}
