/*
 * Builds a signed form for the decision, posts it through AsyncTaskRequestTest without a progress
 * view, and handles the JSON answer in httpRequest.
 */
package dh.request;

import android.app.Activity;
import android.widget.Toast;

import dh.config.IPManager;
import dh.invoice.Interface.HttpRequestUpload;
import dh.invoice.widgets.CreateSign;
import dh.invoice.widgets.GetDate;
import dh.object.LoginAccount;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the approver's decision on a document: status "3" passes it, "4" rejects it with the
 * reason. The server's answer is shown; on success the screen closes.
 */
public class ApproveExpenseRequest {
	private final Activity mActivity;

	public ApproveExpenseRequest(Activity activity) {
		mActivity = activity;
	}

	public void getApproveExpense(String status, String ids, String reason) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", LoginAccount.getInstance().uid);
		map.put("id", ids);
		map.put("status", status);
		map.put("reason", reason);
		map.put("time", GetDate.getLongTime());
		// The sign covers uid, id, status, reason and time; url is put in afterwards, so it is not
		// part of the signed text.
		map.put("sign", CreateSign.GetSign(map));
		map.put("url", IPManager.ApproveExpense);
		new AsyncTaskRequestTest(null, httpRequest).execute(map);
	}

	private HttpRequestUpload<String> httpRequest = new HttpRequestUpload<String>() {
		@Override
		public void onHttpSuccess(int code, String result) {
			try {
				JSONObject answer = new JSONObject(result);
				// The server's msg is shown whatever its code; only code 0 closes the screen.
				Toast.makeText(mActivity, answer.getString("msg"), Toast.LENGTH_SHORT).show();
				if (answer.getInt("code") == 0) {
					mActivity.finish();
				}
			} catch (JSONException e) {
				// An answer without msg or code ends here; when msg was present, its toast is
				// followed by the failure toast.
				onHttpFailure(-1);
			}
		}

		@Override
		public void onHttpFailure(int code) {
			Toast.makeText(mActivity, "审批提交失败", Toast.LENGTH_SHORT).show();
		}
	};
}
