/*
 * Shows the captured invoice image, hands its path to OcrRequest, then polls for the result on a
 * one-second timer while the elapsed seconds show on screen. Results arrive as OCR_RESULT
 * broadcasts to mReceiver. A job_status of Done makes getLastInfos copy the best_res fields into a
 * map and open Invoice_detail_OCR. Reaching 60 seconds opens the same screen with empty fields.
 * The timer, receiver and sound pool start in onCreate and are released in onDestroy.
 */
package dh.invoice.camera.cView;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dh.invoice.Util.DebugSetting;
import dh.invoice.Util.FileUtil;
import dh.invoice.activity.Invoice_detail_OCR;
import dh.invoice.camera.cUtil.StringUtil;
import dh.invoice.dialogs.MyDialogYes;
import dh.invoice.project.R;
import dh.request.OcrRequest;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_OCR_V3 extends Activity {
	
	private Button btnMian;
	private ImageView imgReturn;
	private TextView txtTime;
	private ImageView img_invoice;
	
	private String filePath = "";
	private int times = 0;
	/**
	 * Countdown between polls, reset to 3 after each query.
	 */
	private int requestTimes = 3;
	
	private Handler handler = new Handler();
	
	private SoundPool soundPool;
	
	private OcrRequest request;
	
	/**
	 * onDestroy also runs when onCreate ended early without registering, and unregistering a
	 * receiver that was never registered throws IllegalArgumentException, so this flag guards that
	 * call.
	 */
	private boolean receiverRegistered = false;
	
	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.imgReturn:
					finish();
					break;
				case R.id.btnMian:
					finish();
					break;
	
				default:
					break;
			}
		}
	};
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				case "OCR_RESULT":
					String result = intent.getStringExtra("result");
					if(!StringUtil.isEmpty(result)){
						try {
							// Expects a body shaped like {"data":{"job_status":...,
							// "res":{"best_res":{...}}}}. Any status other than Done is left for
							// the next poll, and a body that fails to parse is logged.
							String status = new JSONObject(result).getJSONObject("data").getString(JOB_STATUS);
							if(!StringUtil.isEmpty(status)){
								if(status.equals("Done")){
									getLastInfos(result);		
								}else if(status.equals("Doing")){
									//识别中，等待下一次查询
								}
							}
						} catch (Exception e) {
							DebugSetting.printException(e);
							final MyDialogYes dialog = new MyDialogYes(Activity_OCR_V3.this);
							dialog.setTitle("提示");
							dialog.setMessage("识别失败,请重新选择操作");
							dialog.setPositiveButton("确定", new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
						}
					}else{
						final MyDialogYes dialog = new MyDialogYes(Activity_OCR_V3.this);
						dialog.setTitle("提示");
						dialog.setMessage("识别失败,请重新选择操作");
						dialog.setPositiveButton("确定", new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
					}
					break;
	
				default:
					break;
			}
		}
	};
	
	public static final String JOB_STATUS = "job_status";
	public static final String RES = "res";
	public static final String BEST_RES = "best_res";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ocr_v3);
		filePath = FileUtil.path();
		// Without an image path the activity ends before initView, so no receiver, timer or sound
		// pool is set up.
		if(StringUtil.isEmpty(filePath)){
			Toast.makeText(this, "获取图片路径失败", Toast.LENGTH_LONG).show();
			finish();
		}else{
			initView();
			try {
				soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 5);
				soundPool.load(this, R.raw.finish, 1);
			} catch (Exception e) {
				DebugSetting.printException(e);
			}
		}
	}

	/**
	 * 初始化view
	 */
	private void initView(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("OCR_RESULT");	
		// From API 33 a runtime-registered receiver takes an export flag; RECEIVER_NOT_EXPORTED
		// limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
		receiverRegistered = true;
		
		btnMian = (Button) findViewById(R.id.btnMian);
		imgReturn = (ImageView) findViewById(R.id.imgReturn);
		txtTime = (TextView) findViewById(R.id.txtTime);
		img_invoice = (ImageView) findViewById(R.id.img_invoice);
		Bitmap bm = BitmapFactory.decodeFile(filePath);
		img_invoice.setImageBitmap(bm);
		
		request = new OcrRequest(Activity_OCR_V3.this);
		request.updateImageStep0(filePath);
		
		// Starts the timer; its first tick runs at once, not after a second.
		handler.post(myRunnable);
		
		btnMian.setOnClickListener(listener);
		imgReturn.setOnClickListener(listener);
	}
	
	/**
	 * 计时器
	 */
	private Runnable myRunnable = new Runnable() {

		@Override
		public void run() {
			// Rescheduling comes first, so the timer keeps ticking after finish() until onDestroy
			// removes it.
			handler.postDelayed(this, 1000);
			times ++;
			// With requestTimes starting at 3, ticks 1 to 3 count it down to 0, and tick 4 calls
			// getInfosRes and resets it. Queries therefore go out at 4, 8, 12 seconds and so on.
			if(requestTimes > 0){
				requestTimes--;
			}else {
				request.getInfosRes();
				requestTimes = 3;
			}
			txtTime.setText(times + "s");
			// Tested with == so the timeout hand-off runs once, on the 60th tick.
			if(times == 60){
				HashMap<String, String> OCRResult = new HashMap<String, String>();
				OCRResult.put("fapiaojinexiaoxie", "");
				OCRResult.put("fapiaodaima", "");
				OCRResult.put("fapiaohaoma", "");
				OCRResult.put("kaipiaoriqi", "");
				Intent intent = new Intent();
				intent.setClass(Activity_OCR_V3.this, Invoice_detail_OCR.class);
				intent.putExtra("ocrResult", OCRResult);
				startActivity(intent);
				finish();
				Toast.makeText(Activity_OCR_V3.this, "识别超时", Toast.LENGTH_LONG).show();
				playSound();
			}
		}
	};
	
	private void getLastInfos(String result){
		try {
			JSONObject resObj = new JSONObject(result).getJSONObject("data").getJSONObject(RES);
			JSONObject invoiceInfo = resObj.getJSONObject(BEST_RES);
			HashMap<String, String> OCRResult = new HashMap<String, String>();
		    // getString turns numbers and booleans into text, so every value reaches the map as a
		    // String.
		    Iterator<String> iterator = invoiceInfo.keys();//该迭代器可以依次取出每一个json对象所有的key  
		    while(iterator.hasNext()){
		        String key = iterator.next();
		        String value = invoiceInfo.getString(key);
		        OCRResult.put(key, value);
		    }
			Intent intent = new Intent();
			intent.setClass(Activity_OCR_V3.this, Invoice_detail_OCR.class);
			intent.putExtra("ocrResult", OCRResult);
			startActivity(intent);
			finish();
			playSound();
		} catch (JSONException e) {
			DebugSetting.printException(e);
		}
	}
	
	private void playSound(){
		try {
			// The catch also covers a soundPool left null when its creation failed in onCreate.
			soundPool.play(1, 1, 1, 0, 0, 1);
		} catch (Exception e) {
			DebugSetting.printException(e);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the callback ends the self-rescheduling timer.
		handler.removeCallbacks(myRunnable);
		if(receiverRegistered){
			unregisterReceiver(mReceiver);
		}
		if(soundPool != null){
			soundPool.release();
		}
	}
}
