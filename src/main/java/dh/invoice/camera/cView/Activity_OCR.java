/*
 * Drives a staged invoice recognition exchange with a server. The captured image is uploaded to
 * get an image id, then the server is asked where the paper lies, and that box is shown on a
 * ColorsFrameImageView for the user to adjust. The adjusted box is submitted as a format job and
 * polled until done, and the returned per-field boxes are shown for adjusting. On button press an
 * info job is submitted and polled, and the final key/value map is handed to Invoice_detail_OCR.
 * Each request writes its JSON body to a cache file and sends it with HttpTaskWithFile, whose
 * per-stage callback calls the next method. The step field, the saved request bodies and
 * rateW/rateH for converting between image and view coordinates are shared across stages.
 */
package dh.invoice.camera.cView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dh.config.IPManager;
import dh.invoice.Interface.HttpReturnData;
import dh.invoice.Interface.ProgressView;
import dh.invoice.Util.DebugSetting;
import dh.invoice.Util.FileUtil;
import dh.invoice.activity.Invoice_detail_OCR;
import dh.invoice.camera.cUtil.ColorsFrameImageView;
import dh.invoice.camera.cUtil.InvoiceFormats;
import dh.invoice.camera.cUtil.SingleInfo;
import dh.invoice.camera.cUtil.StringUtil;
import dh.invoice.camera.cUtil.UtilMethod;
import dh.invoice.dialogs.MyDialogYes;
import dh.invoice.project.R;
import dh.invoice.widgets.HttpTaskWithFile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ProgressView so a busy dialog can be shown around each request, and OnClickListener
 * for the single upload button.
 */
public class Activity_OCR extends Activity implements ProgressView,View.OnClickListener {	
	/**当没有结果时，距离下次请求的等待秒数*/
	private static final int REQUEST_DIST_TIME_STEP2=3;
	/**
	 * Seconds to wait between polls of the step-3 info job result; step 2 waits
	 * REQUEST_DIST_TIME_STEP2 instead.
	 */
	private static final int REQUEST_DIST_TIME_STEP3=5;
	/**
	 * Message code sent once a countdown reaches zero, asking the handler to poll again.
	 */
	private static final int REQUEST_RESULT=1001;
	/**剩余距离下次请求的时间*/
	private static final int CHANGE_TIME_LEFT=1000;
	private TextView txtTimeLeft,txtTimeAll;
	/**
	 * timeLeft is counted down by the polling thread; timeAll only grows, so it totals the waiting
	 * time of every poll in this activity.
	 */
	private int timeLeft,timeAll;
	private ProgressDialog progressDialog;//进度条
	private HttpTaskWithFile mTask;
	private String filePath="";
	/**显示框宽高和真实宽高的比率*/
	private float rateW,rateH;
	private ColorsFrameImageView colorsFrameImageView;
	private TextView noticeText;
	/**
	 * Whole response of the upload request, which becomes the body of the paper search request.
	 */
	private String step0Result=null;
	private Button uploadAdjustResult;
	/**
	 * Whole paper search response, used as the base body of the step-2 format job.
	 */
	private String step1Result=null;
	/** 1-上传图片处理后，调口1搜寻发票位置接口;2-上传调整后，调用接口2定位发票各项信息;3-上传调整后，调用接口3定位发票各项信息并获取内容*/
	private int step=1;
	private String imgId;
	public final static String STATUS="status";
	private String dialogMsg;
	/**
	 * Request bodies saved when a job is submitted and sent unchanged with every result poll of
	 * that job.
	 */
	private String step2SubJobParams,step3SubJobParams;
	/**
	 * Messages from the countdown thread go through this handler so the TextViews are updated and
	 * the next request is started on the main thread.
	 */
	private @SuppressLint("HandlerLeak") Handler handler=new MainHandler(this);	
	/**
	 * Holds the activity only weakly, so queued messages do not keep a finished activity alive.
	 */
	private static class MainHandler extends Handler{
		WeakReference<Activity_OCR> weakReference;
		MainHandler(Activity_OCR mActivity) {
			weakReference = new WeakReference<Activity_OCR>(mActivity);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Activity_OCR activity = weakReference.get();
			// Once the activity has been collected, late countdown messages are dropped.
			if (activity == null) {
				return;
			}
            switch (msg.what) {
			case CHANGE_TIME_LEFT:
				activity.txtTimeLeft.setText("离下次请求" +activity.timeLeft+"s");
				activity.txtTimeAll.setText("已耗时" +activity.timeAll+"s");
				break;
			case REQUEST_RESULT:
				activity.txtTimeLeft.setVisibility(View.INVISIBLE);
				// The current step picks which job result to poll: 2 for the format job, 3 for the
				// info job.
				if (activity.step == 2) {
					activity.findFormatsRes();
				} else if (activity.step == 3) {
					activity.getInfosRes();
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Countdown run on a new thread each time a job reports Doing; it sleeps one second per tick
	 * and decrements timeLeft.
	 */
	private Runnable runnable=new Runnable() {		
		public void run() {
			while(timeLeft>0){
				try {
					Thread.sleep(CHANGE_TIME_LEFT);
				} catch (Exception e) {
					DebugSetting.printException(e);
				}
				timeLeft--;
				timeAll++;
				// The zero tick posts no text update. For timeLeft 3, ticks leave 2 and 1 with
				// updates, then 0, after which the poll message is sent about three seconds after
				// the start.
				if (timeLeft > 0) {
					handler.sendEmptyMessage(CHANGE_TIME_LEFT);
				}
			}
			// Sent once per countdown, so every Doing answer leads to exactly one further poll.
			handler.sendEmptyMessage(REQUEST_RESULT);
		}
	};

	// 初始变量
	private RelativeLayout image_layout;
	private InvoiceFormats invoiceFormats;
	private int srcImgWidth, srcImgHeight;// 原始发票长宽
	private SoundPool soundPool;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ocr);
		
		// Without external storage the activity closes at once, because the image path comes from
		// FileUtil.
		if (!UtilMethod.ifHaveSD()) {
			Toast.makeText(this.getBaseContext(), "未检测到SD卡，不能使用此功能。", 
					Toast.LENGTH_SHORT).show();
			finish();
		} else {			
			filePath=FileUtil.path();
			if (StringUtil.isEmpty(filePath)){
				Toast.makeText(this, "获取图片路径失败", Toast.LENGTH_LONG).show();
				finish();
			} else {	
				dialogMsg="上传图片中，请等待....";	
				mTask=new HttpTaskWithFile(this, httpReturnDataStep0);
				// Starts the upload of the image file. The third argument is a quoted name passed
				// through to HttpTaskWithFile, and the response arrives in httpReturnDataStep0.
				mTask.execute(new String[]{filePath, IPManager.http_ocr_stp0_upload_invoice, "\"reco_img\""});			
				// 初始化界面
				initView();
				try {
					// The sound is only played later through playSound, which tolerates a missing
					// pool by catching the exception.
					soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 5);
					soundPool.load(Activity_OCR.this, R.raw.finish, 1);
				} catch (Exception e) {
					DebugSetting.printException(e);
				}
			}
		}
	}

	/**
	 * Binds the views and waits for the image area to be measured before sizing the invoice image.
	 */
	private void initView() {
		colorsFrameImageView=(ColorsFrameImageView) this.findViewById(R.id.img_invoice);
		noticeText=(TextView) this.findViewById(R.id.notice_text);
		uploadAdjustResult=(Button) this.findViewById(R.id.upload_adjust_result);
		uploadAdjustResult.setOnClickListener(this);
		txtTimeLeft=(TextView) this.findViewById(R.id.txtTimeLeft);
		txtTimeAll=(TextView) this.findViewById(R.id.txtTimeAll);
		// Countdown labels stay hidden until a job first answers Doing.
		txtTimeLeft.setVisibility(View.GONE);
		txtTimeAll.setVisibility(View.GONE);
		
		// 初始化图片显示框
		image_layout = (RelativeLayout) this.findViewById(R.id.image_layout);
		ViewTreeObserver vto2 = image_layout.getViewTreeObserver();
		vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removes itself first so the sizing runs once, on the first layout pass that has
				// real sizes.
				image_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				DebugSetting.toLog("\n\n" + image_layout.getHeight() + "," + image_layout.getWidth());
				initInvoiceImageView(image_layout.getWidth(), image_layout.getHeight());
			}
		});
		
		// The button stays inactive until the format boxes of step 2 are shown.
		disableUploadButton();
	}

	/**
	 * Decodes the image file to learn its pixel size and fits the frame view's layout params to
	 * the image aspect ratio inside the layout area.
	 */
	private void initInvoiceImageView(int layoutW, int layoutH) {
		DebugSetting.toLog( getClass().getName() + "initInvoiceImageView");

		// 初始化发票图片, 由发票图片动态判断可显示发票大小
		Bitmap bmp = BitmapFactory.decodeFile(filePath);
		// srcImgWidth and srcImgHeight are the base of every later coordinate conversion.
		srcImgWidth = bmp.getWidth();
		srcImgHeight = bmp.getHeight();
		// 根据图片的宽高比例重新设置该布局大小
		float rateWH = (float) srcImgWidth / srcImgHeight;
		// 显示框宽度和图片宽度的比率
		float ratewTemp = (float) layoutW / srcImgWidth;
		// 显示框高度和图片高度的比率
		float ratehTemp = (float) layoutH / srcImgHeight;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) colorsFrameImageView.getLayoutParams();
		// The axis with the smaller scale limits the fit. For a 1080x1500 area and a 2000x1000
		// image, ratewTemp 0.54 is below ratehTemp 1.5, so the else branch gives width 1080 and
		// height 540.
		if (ratewTemp > ratehTemp) {
			lp.height = layoutH;
			lp.width = (int) (layoutH * rateWH);
			lp.width = lp.width <= layoutW ? lp.width : layoutW;
		} else {
			lp.width = layoutW;
			lp.height = (int) (layoutW / rateWH);
			lp.height = lp.height <= layoutH ? lp.height : layoutW;
		}
		colorsFrameImageView.setImageBitmap(bmp);
	}
	
	/**
	 * Callback of the image upload; success passes the raw response on to read the image id.
	 */
	HttpReturnData<String> httpReturnDataStep0=new HttpReturnData<String>() {
		@Override
		public void onHttpSuccess(int code, String msg, String result) {
			uploadImageSuccess(result);
		}
		
		@Override
		public void onHttpFailure(int code, String msg) {
			MyDialogYes dialog=new MyDialogYes(Activity_OCR.this);
			dialog.setTitle("提示");
			dialog.setMessage("识别发票失败,请重新选择操作");
			dialog.setPositiveButton("确定", new OnClickListener() {						
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});	
		}
	};
	
	/**
	 * Accepts the upload only when the response carries a non-empty img_id, then starts the paper
	 * search with the whole response as its body.
	 */
	private void uploadImageSuccess(String result){
		imgId=null;
		try {
			// A missing key or bad JSON leaves imgId null and lands in the failure dialog below.
			imgId=new JSONObject(result).getString(IMG_ID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!StringUtil.isEmpty(imgId)){
			step0Result=result;
			searchPaperCoordinate();
			DebugSetting.toLog("imgId----"+imgId);
		} else {
			MyDialogYes dialog=new MyDialogYes(this);
			dialog.setTitle("提示");
			dialog.setMessage("识别发票失败,请重新选择操作");
			dialog.setPositiveButton("确定", new OnClickListener() {						
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});					
		}		
	}
	
	/**
	 * Writes the step-0 response to a cache file and posts it to the paper search service,
	 * answered in httpReturnDataStep1SearchPaper.
	 */
	private void searchPaperCoordinate(){
		dialogMsg="获取发票位置";	
		try {
			String url=IPManager.http_ocr_stp1_search_paper;
			String filePath=UtilMethod.getHttpWithFileCache(getBaseContext());
			filePath=filePath+"/step1_searchPaper";
			String params=step0Result;
			UtilMethod.saveStrToFile(filePath, params);
			mTask=new HttpTaskWithFile(this, httpReturnDataStep1SearchPaper);
			mTask.execute(new String[]{filePath, url, "\"job_img\""});
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	HttpReturnData<String> httpReturnDataStep1SearchPaper=new HttpReturnData<String>() {
		@Override
		public void onHttpSuccess(int code, String msg, String result) {
			searchPaperSuccess(result);
		}
		
		@Override
		public void onHttpFailure(int code, String msg) {	
			MyDialogYes dialog=new MyDialogYes(Activity_OCR.this);
			dialog.setTitle("提示");
			dialog.setMessage("识别发票失败,请重新选择操作");
			dialog.setPositiveButton("确定", new OnClickListener() {						
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});	
		}
	};
	
	/**
	 * Reads the two corner points of the detected paper from the response and shows them as an
	 * adjustable frame.
	 */
	private void searchPaperSuccess(String result) {
		DebugSetting.toLog("result=" + result);
		PointF pointTopLeft,pointLowRight;
		JSONArray topLeftPoint,lowRightPoint;
		try {
			JSONObject jsonObject=new JSONObject(result);
			topLeftPoint=jsonObject.getJSONArray(TOP_LEFT);
			lowRightPoint=jsonObject.getJSONArray(LOW_RIGHT);			
			// The value is unused, but getString throws when img_id is absent, so such a response
			// is rejected before step1Result is stored.
			jsonObject.getString(IMG_ID);
			step1Result=result;
			
			//获取top_left与low_right两点的坐标
			pointTopLeft = UtilMethod.getPointFromSpeStr(topLeftPoint);
			pointLowRight = UtilMethod.getPointFromSpeStr(lowRightPoint);
			// Any JSON or point parsing error is only logged, and no frame appears.
			showAdjust(pointTopLeft, pointLowRight);
		} catch (Exception e) {
			DebugSetting.printException(e);
		}
	}
	
	/**
	 * Converts the detected corners into view coordinates, shows them as the single frame and at
	 * once submits that frame as the step-2 format job.
	 */
	private void showAdjust(PointF pointTopLeft,PointF pointLowRight){
		noticeText.setText("请调整蓝框使其恰好包围发票,按住框内拖动可移动蓝框，按住四角拖动可以调整其大小");
		noticeText.setVisibility(View.VISIBLE);
		//将获取的top_left与low_right点的值转换成Rect
		RectF rectTemp=new RectF(pointTopLeft.x, pointTopLeft.y,pointLowRight.x
				,pointLowRight.y);
		// Server corners are image pixels, so they are scaled into the view before drawing.
		RectF rectFrame=getInvoiceChangeRect(rectTemp);
		List<RectF> rectList = new ArrayList<RectF>();
		rectList.add(rectFrame);
		colorsFrameImageView.resetColorsRects(rectList);
		List<RectF> rectListTemp = colorsFrameImageView.getColorsRects();
		// Reads the list back from the view, so the submitted rect is the one the view actually
		// holds.
		if (rectListTemp == null || rectListTemp.size() <= 0) {
			MyDialogYes dialog=new MyDialogYes(Activity_OCR.this);
			dialog.setTitle("提示");
			dialog.setMessage("没有发票坐标数据,请重新选择操作");
			dialog.setPositiveButton("确定", new OnClickListener() {						
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});	
		} else {
			disableUploadButton();
			findFormats(rectListTemp.get(0));
		}
		// Set even when no frame was drawn, so a later poll message runs the step-2 poll.
		this.step = 2;
	}
	
	/**
	 * Builds the step-2 job body from the paper search response, with the corners replaced by the
	 * adjusted box in image pixels.
	 */
	private void findFormats(RectF rect){
		dialogMsg="上传调整后位置";	
		try {
			String url=IPManager.http_ocr_step2_sub_job;
			String filePath=UtilMethod.getHttpWithFileCache(getBaseContext());
			filePath=filePath+"/step2_find_formats_sub_job";
			//获取第一步的params
			JSONObject jsonObject=new JSONObject(step1Result);
			// The frame rect is in view coordinates and is scaled back to image pixels, clamped to
			// the image size.
			RectF invoiceChangeBackRect=getInvoiceChangeBackRect(rect);
			JSONArray pointTopLeft=new JSONArray();
			pointTopLeft.put(0, invoiceChangeBackRect.left);
			pointTopLeft.put(1, invoiceChangeBackRect.top);
			JSONArray pointLowRight=new JSONArray();
			pointLowRight.put(0, invoiceChangeBackRect.right);
			pointLowRight.put(1, invoiceChangeBackRect.bottom);
			// Overwrites the server's own top_left and low_right so the server works on the user's
			// box.
			jsonObject.put(TOP_LEFT, pointTopLeft);
			jsonObject.put(LOW_RIGHT, pointLowRight);
			// Asks for n_best as the string "2".
			jsonObject.put(N_BEST, "2");
			String params=jsonObject.toString();
			// Kept so each result poll in findFormatsRes sends the same body.
			step2SubJobParams=params;
			UtilMethod.saveStrToFile(filePath, params);
			mTask=new HttpTaskWithFile(this, httpReturnDataStep2FindFormats);
			mTask.execute(new String[]{filePath, url, "\"job_img\""});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	HttpReturnData<String> httpReturnDataStep2FindFormats=new HttpReturnData<String>() {
		@Override
		public void onHttpSuccess(int code, String msg, String result) {
			findFormatsSuccess(result);
		}
		
		@Override
		public void onHttpFailure(int code, String msg) {	
			MyDialogYes dialog=new MyDialogYes(Activity_OCR.this);
			dialog.setTitle("提示");
			dialog.setMessage("识别发票失败,请重新选择操作");
			dialog.setPositiveButton("确定", new OnClickListener() {						
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});	
			enableUploadButton();
		}
	};	
	
	/**
	 * Handles the submit answer of the format job; only status Done goes on to ask for its result.
	 */
	private void findFormatsSuccess(String resultStr) {
		DebugSetting.toLog("第二步结果" +resultStr);
		JSONObject jsonObject;
		if (!StringUtil.isEmpty(resultStr)) {
			try {
				jsonObject = new JSONObject(resultStr);
				String status = jsonObject.getString(STATUS);
				DebugSetting.toLog("status" + status);
				// Any other status ends here without a poll or a dialog, while a missing status
				// key throws and shows the failure dialog.
				if (status != null && status.equals("Done")) {
					findFormatsRes();
				}
			} catch (Exception e) {
				MyDialogYes dialog = new MyDialogYes(Activity_OCR.this);
				dialog.setTitle("提示");
				dialog.setMessage("上传发票调整后的坐标失败,请重新选择操作");
				dialog.setPositiveButton("确定",
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
				});
				enableUploadButton();
				DebugSetting.printException(e);
			}
		} else {
			MyDialogYes dialog = new MyDialogYes(Activity_OCR.this);
			dialog.setTitle("提示");
			dialog.setMessage("上传发票调整后的坐标失败,请重新选择操作");
			dialog.setPositiveButton("确定",
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
			});
			enableUploadButton();
		}
	}
	
	/**
	 * Asks the step-2 result service for the format job, sending the saved submit body again; it
	 * is called after submit and after each countdown.
	 */
	private void findFormatsRes() {
		dialogMsg="上传调整后位置";	
		try {
			String url = IPManager.http_ocr_step2_job_res;

			String filePath=UtilMethod.getHttpWithFileCache(getBaseContext());
			filePath=filePath+"/step2_find_formats_job_res";
			String params=step2SubJobParams;
			DebugSetting.toLog("现有数据"+step2SubJobParams);
			UtilMethod.saveStrToFile(filePath, params);
			mTask=new HttpTaskWithFile(this, httpReturnDataStep2FindJobRes);
			mTask.execute(new String[]{filePath, url, "\"job_img\""});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	HttpReturnData<String> httpReturnDataStep2FindJobRes=new HttpReturnData<String>() {
		@Override
		public void onHttpSuccess(int code, String msg, String result) {
			findFormatsJobResSuccess(result);
		}
		
		@Override
		public void onHttpFailure(int code, String msg) {
			MyDialogYes dialog=new MyDialogYes(Activity_OCR.this);
			dialog.setTitle("提示");
			dialog.setMessage("上传发票调整后的坐标失败,请重新选择操作");
			dialog.setPositiveButton("确定", new OnClickListener() {						
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});	
			enableUploadButton();
		}
	};
	
	/**
	 * Reads job_status of the format job result: Done shows the field boxes, Doing starts a
	 * countdown that polls again.
	 */
	private void findFormatsJobResSuccess(String resultStr) {
		DebugSetting.toLog("第二步第四个接口调整结果" +resultStr);
		String status;
		if (!StringUtil.isEmpty(resultStr)) {
			try {
				JSONObject jsonObject=new JSONObject(resultStr);
				status=jsonObject.getString(JOB_STATUS);
				if (!StringUtil.isEmpty(status)) {
					if (status.equals("Done")) {
						showFormatsResInImage(resultStr);
					} else if (status.equals("Doing")) {
						// Three seconds until the next poll; the labels are set here because the
						// thread sends no update for its first second.
						timeLeft = REQUEST_DIST_TIME_STEP2;
						new Thread(runnable).start();
						txtTimeLeft.setText("离下次请求" + timeLeft + "s");
						txtTimeAll.setText("已耗时" + timeAll + "s");
						txtTimeLeft.setVisibility(View.VISIBLE);
						txtTimeAll.setVisibility(View.VISIBLE);
					}
				}

			} catch (Exception e) {
				DebugSetting.printException(e);
				enableUploadButton();
				MyDialogYes dialog = new MyDialogYes(Activity_OCR.this);
				dialog.setTitle("提示");
				dialog.setMessage("转换发票每项信息坐标失败,请重新选择操作");
				dialog.setPositiveButton("确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		} else {
			MyDialogYes dialog = new MyDialogYes(Activity_OCR.this);
			dialog.setTitle("提示");
			dialog.setMessage("转换发票每项信息坐标失败,请重新选择操作");
			dialog.setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			enableUploadButton();
		}
	}
	
	
	/**
	 * Parses the field boxes of the first result and shows them for adjustment; a parse failure
	 * closes the activity after raising a dialog.
	 */
	private void showFormatsResInImage(String result){
		InvoiceFormats invoiceFormats = null;
		try {
			invoiceFormats = getInvoiceInfo(result);
		} catch (Exception e) {
			DebugSetting.printException(e);
		}
		if (invoiceFormats == null) {
			MyDialogYes dialog = new MyDialogYes(Activity_OCR.this);
			dialog.setTitle("提示");
			dialog.setMessage("转换发票每项信息坐标失败,请重新选择操作");
			dialog.setPositiveButton("确定",
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			this.finish();
		} else {
			noticeText.setText("请调整蓝框使其恰好包围各项信息,按住框内拖动可移动蓝框,按住四角拖动可调整大小");
			List<SingleInfo> singleInfos = invoiceFormats.getUsefulSingleInfos();
			List<RectF> rectList = invoiceFormats.getFormatRects();
			// Rects are replaced in place with their view-coordinate versions before the view gets
			// them.
			for (int i = 0; i < rectList.size(); i++) {
				rectList.set(i, getInvoiceChangeRect(rectList.get(i)));
			}
			// 设置缩放后的数据
			colorsFrameImageView.resetSingleInfos(singleInfos);
			colorsFrameImageView.resetColorsRects(rectList);
			// Saved in the field so the button handler can submit these formats in step 3.
			this.invoiceFormats = invoiceFormats;

			enableUploadButton();

			// From here the upload button submits the info job and poll messages run the step-3
			// poll.
			step = 3;
			// 发语音
			playSound();
		}
	}
	
	/**
	 * Takes element 0 of the res array; a missing or empty array throws, which the caller turns
	 * into a null result.
	 */
	private InvoiceFormats getInvoiceInfo(String result) throws Exception{
		JSONObject jsonObject = new JSONObject(result);
		JSONArray resArray = jsonObject.getJSONArray(RES);
		JSONObject firstRes = resArray.getJSONObject(0);
		return InvoiceFormats.getInstanceFromJson(firstRes);
	}
	
	/**
	 * Scales the user's adjusted field boxes back to image pixels, stores them in the formats and
	 * submits img_id with the format JSON as the step-3 job.
	 */
	private void getInfos(InvoiceFormats invoiceFormats){
		List<RectF> rectList = colorsFrameImageView.getColorsRects();
		dialogMsg="上传调整后位置";	
		try {
			String url=IPManager.http_ocr_step3_sub_job;
			String filePath=UtilMethod.getHttpWithFileCache(getBaseContext());
			String params="";
			filePath=filePath+"/step3_get_infos_sub_job";
			// The rect order of the view is kept, so box i is written back to format entry i by
			// resetBoundingBox.
			List<RectF> rectsTemp = new ArrayList<RectF>(rectList.size());
			for (int i = 0; i < rectList.size(); i++) {
				rectsTemp.add(i, getInvoiceChangeBackRect(rectList.get(i)));
			}
			invoiceFormats.resetBoundingBox(rectsTemp);
			try {
				// The body carries only img_id and format, not the earlier step results.
				JSONObject jsonObject = new JSONObject();				
				jsonObject.put(IMG_ID,imgId);
				jsonObject.put(FORMAT, invoiceFormats.toJSONObject());		
				params=jsonObject.toString();
			} catch (Exception e1) {
				MyDialogYes dialog=new MyDialogYes(Activity_OCR.this);
				dialog.setTitle("提示");
				dialog.setMessage("获取发票每项信息失败,请重新选择操作");
				dialog.setPositiveButton("确定", new OnClickListener() {						
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});	
			}		
			// Saved so each result poll in getInfosRes sends the same body.
			step3SubJobParams=params;
			UtilMethod.saveStrToFile(filePath, params);
			mTask=new HttpTaskWithFile(this, httpReturnDataStep3getInfos);
			mTask.execute(new String[]{filePath, url, "\"job_img\""});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	HttpReturnData<String> httpReturnDataStep3getInfos=new HttpReturnData<String>() {
		@Override
		public void onHttpSuccess(int code, String msg, String result) {
			getInfosSuccess(result);
		}
		
		@Override
		public void onHttpFailure(int code, String msg) {
			MyDialogYes dialog=new MyDialogYes(Activity_OCR.this);
			dialog.setTitle("提示");
			dialog.setMessage("识别信息失败,请重新选择操作");
			dialog.setPositiveButton("确定", new OnClickListener() {						
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});	
			enableUploadButton();
		}
	};

	/**
	 * Handles the submit answer of the info job; only status Done goes on to ask for its result.
	 */
	private void getInfosSuccess(String resultStr) {
		DebugSetting.toLog("第五个接口结果" +resultStr);
		JSONObject jsonObject;
		if (!StringUtil.isEmpty(resultStr)) {
			try {
				jsonObject = new JSONObject(resultStr);
				String status = jsonObject.getString(STATUS);
				DebugSetting.toLog("status" + status);
				if (status != null && status.equals("Done")) {
					getInfosRes();
				}
			} catch (Exception e) {
				MyDialogYes dialog = new MyDialogYes(Activity_OCR.this);
				dialog.setTitle("提示");
				dialog.setMessage("上传发票信息调整坐标失败,请重新选择操作");
				dialog.setPositiveButton("确定",
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
				});
				enableUploadButton();
				DebugSetting.printException(e);
			}
		} else {
			MyDialogYes dialog = new MyDialogYes(Activity_OCR.this);
			dialog.setTitle("提示");
			dialog.setMessage("上传发票信息调整坐标失败,请重新选择操作");
			dialog.setPositiveButton("确定",
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
			});
			enableUploadButton();
		}
	}
	
	/**
	 * Asks the step-3 result service for the info job with the saved submit body; it is called
	 * after submit and after each countdown.
	 */
	private void getInfosRes() {
		dialogMsg="上传调整后位置";	
		try {
			String url=IPManager.http_ocr_step3_job_res;
			String filePath=UtilMethod.getHttpWithFileCache(getBaseContext());
			filePath=filePath+"/step3_get_infos_job_res";
			String params=step3SubJobParams;
			UtilMethod.saveStrToFile(filePath, params);
			mTask=new HttpTaskWithFile(this, httpReturnDataStep3getInfoRes);
			mTask.execute(new String[]{filePath, url, "\"job_img\""});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	HttpReturnData<String> httpReturnDataStep3getInfoRes=new HttpReturnData<String>() {
		@Override
		public void onHttpSuccess(int code, String msg, String result) {
			getInfoResSuccess(result);
		}
		
		@Override
		public void onHttpFailure(int code, String msg) {
			MyDialogYes dialog=new MyDialogYes(Activity_OCR.this);
			dialog.setTitle("提示");
			dialog.setMessage("获取识别信息结果失败,请重新选择操作");
			dialog.setPositiveButton("确定", new OnClickListener() {						
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});	
			enableUploadButton();
		}
	};
	
	/**
	 * Reads job_status of the info job result: Done finishes with the recognised values, Doing
	 * starts a countdown that polls again.
	 */
	private void getInfoResSuccess(String resultStr) {
		DebugSetting.toLog("第三步第六个接口调整结果" +resultStr);
		String status;
		if (!StringUtil.isEmpty(resultStr)) {
			try {
				JSONObject jsonObject=new JSONObject(resultStr);
				status=jsonObject.getString(JOB_STATUS);
				if (!StringUtil.isEmpty(status)) {
					if (status.equals("Done")) {
						getLastInfos(resultStr);
					} else if (status.equals("Doing")) {
						// Step-3 polls wait five seconds instead of three.
						timeLeft = REQUEST_DIST_TIME_STEP3;
						new Thread(runnable).start();
						txtTimeLeft.setText("离下次请求" + timeLeft + "s");
						txtTimeAll.setText("已耗时" + timeAll + "s");
						txtTimeLeft.setVisibility(View.VISIBLE);
						txtTimeAll.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				DebugSetting.printException(e);
				MyDialogYes dialog = new MyDialogYes(Activity_OCR.this);
				dialog.setTitle("提示");
				dialog.setMessage("转换发票每项信息坐标失败,请重新选择操作");
				dialog.setPositiveButton("确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				enableUploadButton();
			}
		} else {
			MyDialogYes dialog = new MyDialogYes(Activity_OCR.this);
			dialog.setTitle("提示");
			dialog.setMessage("转换发票每项信息坐标失败,请重新选择操作");
			dialog.setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			enableUploadButton();
		}
	}
	
	/**
	 * Copies every key of res.best_res as a string into a HashMap, opens the detail screen with it
	 * and closes this one.
	 */
	private void getLastInfos(String result){
		JSONObject invoiceInfo;
		try {
			invoiceInfo = new JSONObject(result).getJSONObject(RES)
					.getJSONObject(BEST_RES);
			// A HashMap is serializable, which lets it travel as an Intent extra under ocrResult.
			HashMap<String, String> OCRResult = new HashMap<String, String>();
			Iterator<String> iterator = invoiceInfo.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = invoiceInfo.getString(key);
				OCRResult.put(key, value);
			}
			Intent intent = new Intent();
			intent.setClass(Activity_OCR.this, 
					Invoice_detail_OCR.class);
			intent.putExtra("ocrResult", OCRResult);
			startActivity(intent);
			finish();
			// The sound is played after finish is called; playSound catches any error.
			playSound();
		} catch (JSONException e) {
			DebugSetting.printException(e);
		}	
	}
	

	/**
	 * Shows a single reusable dialog whose text is dialogMsg, set by each request method before
	 * its task starts.
	 */
	@Override
	public void showProgress() {
		try {
			// The first call creates an indeterminate, cancelable dialog; later calls only change
			// its text and show it again.
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(this, null, dialogMsg, true,
						true);
				progressDialog.setCanceledOnTouchOutside(false);
			} else {
				progressDialog.setMessage(dialogMsg);
				progressDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dismisses the dialog if one was created; errors from dismissing are only logged.
	 */
	@Override
	public void closeProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 将发票的真实坐标转化为显示框中的坐标，并且基于发票的长宽转化为屏幕所能显示的大小,
	 * 此函数后的值在colorsFrameImageView需要的显示框中的坐标（界面显示框）
	 */
	private RectF getInvoiceChangeRect(RectF rect){
		// Image to view scaling: with a 1000x500 view over a 2000x1000 image both rates are 0.5,
		// so (200,100,1200,600) becomes (100,50,600,300).
		refreshImageRate();
		float frameWidth=rateW*rect.width();
		float frameHeight=rateH*rect.height();
		float left=rateW*rect.left;
		float top=rateH*rect.top;
		RectF rectTemp=new RectF(left, top, left+frameWidth, top+frameHeight);
		DebugSetting.toLog("画图前换算四边位置--left"+rectTemp.left
				+"--top"+rectTemp.top+"--right"+rectTemp.right+"--bottom"+rectTemp.bottom);
		return rectTemp;
	}
	
	/**
	 * 刷新显示框和图片的比率
	 */
	private void refreshImageRate() {
		// Uses the frame view's current size, so the rates follow any resize of the view between
		// calls.
		float width = colorsFrameImageView.getWidth();
		float height = colorsFrameImageView.getHeight();

		rateW = width / srcImgWidth;
		rateH = height / srcImgHeight;
		DebugSetting.toLog("rateW=" + rateW + "height=" + rateH);
	}
	
	/**
	 * 获得发票的实际空间大小，并将发票的实际空间大小回传到服务器，
	 * 此函数输入的是界面框活动框的数据，返回的是发票的实际空间长宽
	 * @param rect，应该是colorsFrameImageView界面显示框，即colorsRects中的参数
	 */
	private RectF getInvoiceChangeBackRect(RectF rect){
		// The inverse of getInvoiceChangeRect: at rate 0.5, (100,50,600,300) becomes
		// (200,100,1200,600).
		refreshImageRate();
		float frameWidth=rect.width()/rateW;
		float frameHeight=rect.height()/rateH;
		float left=rect.left/rateW;
		float top=rect.top/rateH;
		RectF rectTemp=new RectF(left, top, left+frameWidth, top+frameHeight);
		// Only right and bottom are clamped, to the image width and height, so a box dragged past
		// the image edge is cut back to it.
		rectTemp.right=rectTemp.right<=srcImgWidth?rectTemp.right:srcImgWidth;
		rectTemp.bottom=rectTemp.bottom<=srcImgHeight?rectTemp.bottom:srcImgHeight;
		DebugSetting.toLog("调整后还原四边位置--left"+rectTemp.left+"--top"
				+rectTemp.top+"--right"+rectTemp.right+"--bottom"+rectTemp.bottom);
		return rectTemp;
	}
	
	/**
	 * 将上传按钮置为可点击并显示白色
	 */
	private void enableUploadButton(){
		// The null check covers calls made before initView has bound the button.
		if (uploadAdjustResult != null) {
			uploadAdjustResult.setClickable(true);
			uploadAdjustResult.setTextColor(this.getResources().
					getColor(dh.invoicelibrary.R.color.white));
		}
	}
	
	/**
	 * 将上传按钮置为不可点击并显示红色
	 */
	private void disableUploadButton(){
		if (uploadAdjustResult != null) {
			uploadAdjustResult.setClickable(false);
			uploadAdjustResult.setTextColor(this.getResources().
					getColor(dh.invoicelibrary.R.color.red));
		}
	}

	/**
	 * Only the upload button is handled, and only in step 3 does it submit the adjusted field
	 * boxes.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.upload_adjust_result:
			if (step == 3) {
				List<RectF> rectListTemp = colorsFrameImageView.getColorsRects();
				// An empty frame list shows a dialog and leaves the button state unchanged.
				if (rectListTemp == null || rectListTemp.size() <= 0) {
					MyDialogYes dialog = new MyDialogYes(Activity_OCR.this);
					dialog.setTitle("提示");
					dialog.setMessage("没有发票坐标数据,请重新选择操作");
					dialog.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					break;
				} else {
					// Disabled while the info job runs; failure callbacks enable it again so the
					// user can retry.
					disableUploadButton();
					getInfos(invoiceFormats);
				}
			}
			break;
		default:
			break;
		}
	}

	private void playSound() {
		try {
			// Plays sound id 1 at full left and right volume, priority 0, no loop, normal rate.
			soundPool.play(1, 1, 1, 0, 0, 1);
		} catch (Exception e) {
			DebugSetting.printException(e);
		}
	}

	/**
	 * Frees the SoundPool resources created in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (soundPool != null) {
			soundPool.release();
		}
	}

	/**
	 * JSON key names shared by the request bodies built here and the responses read back.
	 */
	public final static String N_BEST="n_best";
	public final static String RES="res";
	public final static String BEST_RES="best_res";
	public final static String TOP_LEFT="top_left";
	public final static String LOW_RIGHT="low_right";
	public final static String IMG_ID="img_id";
	public final static String JOB_STATUS = "job_status";
	public final static String FORMAT = "format";
}
