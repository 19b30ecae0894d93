/*
 * Signs a request carrying only the uid and time, posts it, parses the data array of the answer
 * into ExamineList items and writes them over the local table. Only when all of that succeeds, and
 * the owning activity is the approval screen, does it send message 1 to that screen's mainHandler.
 */
package dh.request;

import android.app.Activity;

import dh.config.IPManager;
import dh.invoice.Interface.HttpRequestUpload;
import dh.invoice.Util.DebugSetting;
import dh.invoice.activity.Activity_examine_examineing;
import dh.invoice.entity.ExamineList;
import dh.invoice.widgets.CreateSign;
import dh.invoice.widgets.GetDate;
import dh.model.ExamineListModel;
import dh.object.LoginAccount;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the documents under approval for the signed-in user, stores them, and tells the
 * approval screen (mainHandler, what 1) to check its approver again.
 */
public class GetExamineList {
	private final Activity mActivity;

	public GetExamineList(Activity activity) {
		mActivity = activity;
	}

	public void getExamine() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", LoginAccount.getInstance().uid);
		map.put("time", GetDate.getLongTime());
		// The sign covers uid and time; url is added afterwards and so is unsigned.
		map.put("sign", CreateSign.GetSign(map));
		map.put("url", IPManager.ExamineList);
		new AsyncTaskRequestTest(null, httpRequest).execute(map);
	}

	private HttpRequestUpload<String> httpRequest = new HttpRequestUpload<String>() {
		@Override
		public void onHttpSuccess(int code, String result) {
			try {
				JSONArray data = new JSONObject(result).getJSONArray("data");
				LinkedList<ExamineList> list = new LinkedList<ExamineList>();
				for (int i = 0; i < data.length(); i++) {
					JSONObject obj = data.getJSONObject(i);
					ExamineList item = new ExamineList();
					// id is required: one item without it aborts the parse and nothing is stored.
					// The other fields fall back to an empty string.
					item.id = obj.getString("id");
					item.title = obj.optString("title");
					item.money = obj.optString("money");
					item.status = obj.optString("status");
					item.handle_next_uid = obj.optString("handle_next_uid");
					list.add(item);
				}
				// The table is replaced whole, so documents the server no longer lists are
				// dropped, and an empty data array empties it.
				ExamineListModel model = new ExamineListModel(mActivity);
				model.replaceAll(list);
				model.close();
			} catch (JSONException e) {
				DebugSetting.printException(e);
				return;
			}
			if (mActivity instanceof Activity_examine_examineing) {
				((Activity_examine_examineing) mActivity).mainHandler.sendEmptyMessage(1);
			}
		}

		@Override
		public void onHttpFailure(int code) {
			// A failed request is only logged; the stored list and the screen stay as they were.
			DebugSetting.toLog("GetExamineList failed: " + code);
		}
	};
}
