/*
 * Uploads the current bill image and stores the bill locally: UploadInvoiceImg starts an
 * AsyncTaskUploadBillImage, whose callback merges the "data" object of the JSON answer into mBill.
 * WritableDatabase then updates or inserts the row keyed by "id" and broadcasts UPDATE_BILL. An
 * answer that is not valid JSON or lacks "data" goes to onHttpFailure, which shows a toast.
 */
package dh.request;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import dh.config.IPManager;
import dh.invoice.Interface.HttpRequestUpload;
import dh.invoice.Util.FileUtil;
import dh.model.TicketModel;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SavaBillInfoRequest {
    /**
     * The bill of this request; the upload's answer is merged into it.
     */
    public HashMap<String, String> mBill;
    public static String billId = "";
    private Activity mActivity;

    public SavaBillInfoRequest(Activity activity, HashMap<String, String> Bill) {
        mActivity = activity;
        mBill = Bill;
    }

    HttpRequestUpload<String> httpRequestImageUpload = new HttpRequestUpload<String>() {
        @Override
        public void onHttpSuccess(int code, String result) {
            Log.i("TAG", result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONObject obj = jsonObject.getJSONObject("data");
                Iterator<String> iter = obj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = obj.getString(key);
                    // Keys from the answer overwrite existing entries with the same name, and
                    // values are read as strings.
                    mBill.put(key, value);
                }
                // Runs only after every key has been merged, so the saved row holds the server's
                // values.
                WritableDatabase();
            } catch (JSONException e) {
                e.printStackTrace();
                onHttpFailure(code);
            }
        }

        @Override
        public void onHttpFailure(int code) {
            Toast.makeText(mActivity, "票据上传失败", Toast.LENGTH_SHORT).show();
        }
    };

    public void UploadInvoiceImg() {
        //获取图片路径
        String filepath = FileUtil.path();
        //判断照片是否拍照
        if (!filepath.equals("") && !filepath.equals("null")) {
            // No progress view is passed, so nothing is shown while the upload runs.
            AsyncTaskUploadBillImage mTask = new AsyncTaskUploadBillImage(mActivity, null, httpRequestImageUpload);
            mTask.execute(filepath, IPManager.SaveBillImg, "\"bill\"");
            // execute returns at once, so this clears FileUtil's path while the upload is still
            // running; the task already holds the path string.
            FileUtil.clear();
        } else {
            AsyncTaskUploadBillImage mTask = new AsyncTaskUploadBillImage(mActivity, null, httpRequestImageUpload);
            mTask.execute("", IPManager.SaveBillImg, "");
        }

    }

    //写入数据库
    private void WritableDatabase() {
        TicketModel ticketModel = new TicketModel(mActivity);
        if (ticketModel.isExist(mBill.get("id"))) {
            // 单引号转义，防止SQL注入
            String strwhere = " id = '" + String.valueOf(mBill.get("id")).replace("'", "''") + "'";
            ticketModel.update(mBill, strwhere);
        } else {
            // Set only for new rows; an update leaves billId unchanged.
            billId = mBill.get("id");
            ticketModel.add(mBill);
        }
        ticketModel.close();
        //更新UI
        Intent intent = new Intent();
        intent.setAction("UPDATE_BILL");
        // Sent after the database is closed, so receivers see the saved state.
        mActivity.sendBroadcast(intent);
    }
}
