/*
 * Shows one expense document under review in a pull-to-refresh WebView, which loads the signed
 * detail page for the id passed as the "ids" extra. The pass and reject buttons are enabled only
 * for the user recorded as the document's next handler. initUI must read that id before loadUrl
 * builds the URL and before GetHandle_next_uid queries the local model. Passing or rejecting goes
 * through a dialog whose confirm button sends ApproveExpenseRequest with status "3" or "4". The
 * public mainHandler lets other code ask for the handler check to run again.
 */
package dh.invoice.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dh.config.IPManager;
import dh.invoice.Interface.JavaScriptinterface;
import dh.invoice.dialogs.MyDialogEditText;
import dh.invoice.dialogs.MyDialogYesNo;
import dh.invoice.entity.ExamineList;
import dh.invoice.project.R;
import dh.invoice.pullRefresh.PullToRefreshBase;
import dh.invoice.pullRefresh.PullToRefreshWebView;
import dh.invoice.widgets.CreateSign;
import dh.invoice.widgets.GetDate;
import dh.model.ExamineListModel;
import dh.object.LoginAccount;
import dh.request.ApproveExpenseRequest;
import dh.request.GetExamineList;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * @ClassName: Activity_examine_examineing
 * @Description: 审核中界面
 */
public class Activity_examine_examineing extends Activity {
	// 界面控件初始化
	private ImageView imgReturn;
	private TextView txtExamineNum, txtFlowShow;
	/**
	 * The document id comes from the launching intent and stays empty until initUI reads it. Every
	 * request, the page URL and the flow screen use it.
	 */
	private String ids = ""; 
	private Button btnPass, btnRejected;
	private PullToRefreshWebView  mPullWebView;
	private WebView webViewProcessing;
	private LinearLayout loding;
	
	private LinkedList<ExamineList> list;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	private String url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: initUI reads ids and sets up the WebView that loadUrl then fills, and
		// GetExamineList starts after the page load has begun.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_examine_examineing);
		initUI();
		loadUrl();
		setLastUpdateTime();
		GetExamineList getExamineList = new GetExamineList(this);
		getExamineList.getExamine();
	}

	private void initUI() {
		loding = (LinearLayout) findViewById(R.id.loding);
		imgReturn = (ImageView) findViewById(R.id.imgReturn);
		txtExamineNum = (TextView) findViewById(R.id.txtExamineNum);
		txtFlowShow = (TextView) findViewById(R.id.txtFlowShow);
		mPullWebView =(PullToRefreshWebView) findViewById(R.id.webViewProcessing);
		btnPass = (Button) findViewById(R.id.btnPass);
		btnRejected = (Button) findViewById(R.id.btnRejected);

		webViewProcessing = mPullWebView.getRefreshableView();
		WebSettings webSettings = webViewProcessing.getSettings();
		// JavaScript is enabled, and a JavaScriptinterface for this activity is exposed to page
		// scripts under the name android.
		webViewProcessing.getSettings().setJavaScriptEnabled(true);
		webViewProcessing.addJavascriptInterface(new JavaScriptinterface(this), "android");

		// The first load prefers cached content. A pull-down refresh switches to LOAD_NO_CACHE for
		// the rest of the activity's life.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// 显示旋转的菊花
		loding.setVisibility(View.VISIBLE);
		ids = getIntent().getStringExtra("ids");
		txtExamineNum.setText("单号：" + ids);
		// This check runs again from loadUrl, so the button state is evaluated twice during
		// creation.
		GetHandle_next_uid();
		
		mPullWebView.setOnRefreshListener(webListener);
		webViewProcessing.setWebViewClient(webViewClient);

		imgReturn.setOnClickListener(listener);
		btnPass.setOnClickListener(listener);
		btnRejected.setOnClickListener(listener);
		txtFlowShow.setOnClickListener(listener);
	}

	// 得到单据当前审核人id，只有当前审核人才能使用通过和驳回按钮
	private void GetHandle_next_uid(){
		// Only the first row is compared with the logged-in uid, and with no rows the buttons keep
		// their layout state. Any exception, such as a null handle_next_uid, is printed and leaves
		// the buttons as they were.
		try {
			ExamineListModel model = new ExamineListModel(this);
			list = model.getHandle_next_uid(ids);
			model.close();
			if (list.size() > 0) {
				String handle_next_uid = list.get(0).handle_next_uid;
				if (!handle_next_uid.equals(LoginAccount.getInstance().uid)) {
					btnPass.setEnabled(false);
					btnRejected.setEnabled(false);
					btnPass.setTextColor(getResources().getColor(dh.invoicelibrary.R.color.grey));
					btnRejected.setTextColor(getResources().getColor(dh.invoicelibrary.R.color.grey));
				} else {
					btnPass.setEnabled(true);
					btnRejected.setEnabled(true);
					btnPass.setTextColor(getResources().getColor(dh.invoicelibrary.R.color.blue));
					btnRejected.setTextColor(getResources().getColor(dh.invoicelibrary.R.color.red));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgReturn:
				finish();
				break;
			case R.id.txtFlowShow:
				Intent intent = new Intent();
				intent.setClass(Activity_examine_examineing.this,Activity_show_flow.class);
				intent.putExtra("ids",ids);
				// Status "2" is passed to the flow screen along with the document id.
				intent.putExtra("status","2");
				startActivity(intent);
				break;
			case R.id.btnPass:
				final MyDialogYesNo dialogPass = new MyDialogYesNo(Activity_examine_examineing.this);
				dialogPass.setMessage("确定审批通过？");
				dialogPass.setNegativeButton("取消", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialogPass.dismiss();
					}
				});
				dialogPass.setPositiveButton("确定", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialogPass.dismiss();
						ApproveExpenseRequest approveExpense = new ApproveExpenseRequest(Activity_examine_examineing.this);
						// Confirming sends status "3" with an empty reason, after the dialog is
						// dismissed.
						approveExpense.getApproveExpense("3", ids,"");
					}
				});
				break;
			case R.id.btnRejected:
				final MyDialogEditText dialogRejected  = new MyDialogEditText(Activity_examine_examineing.this);
				dialogRejected.setMessage("输入驳回理由");
				
				dialogRejected.setNegativeButton("取消", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialogRejected.dismiss();
					}
				});
				dialogRejected.setPositiveButton("确定", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialogRejected.dismiss();
						ApproveExpenseRequest approveExpense = new ApproveExpenseRequest(Activity_examine_examineing.this);
						// Rejecting sends status "4", with the text typed in the dialog as the
						// reason.
						approveExpense.getApproveExpense("4", ids,dialogRejected.getMessage());
					}
				});
				break;

			default:
				break;
			}
		}
	};
	
	private WebViewClient webViewClient = new WebViewClient() {		
		@Override
		public void onPageFinished(WebView view, String url) {
			// When a page finishes, this ends the pull-down animation, refreshes the label time
			// and hides the loading spinner.
			mPullWebView.onPullDownRefreshComplete();		
			setLastUpdateTime();
			loding.setVisibility(View.GONE);
		}	
		/* HTTP错误页面
		 * */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// On a load error the bundled disconnected page replaces the failed one, and the
			// spinner is hidden.
			view.loadUrl("file:///android_asset/disconnected.html");
			loding.setVisibility(View.GONE);
		}	
	};
	
	private PullToRefreshBase.OnRefreshListener<WebView>  webListener = new PullToRefreshBase.OnRefreshListener<WebView>() {
		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<WebView> refreshView) {
			 // The cache is bypassed so a pull-down fetches the page again from the network.
			 webViewProcessing.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			loadUrl();
		}

		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<WebView> refreshView) {
			
		}
	};
	
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullWebView.setLastUpdatedLabel(text);
	}
	private void loadUrl() {
		// The sign is computed over the uid, id and time entries already in the map, then added as
		// a fourth entry before IPManager builds the URL from the map.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", LoginAccount.getInstance().uid);
		map.put("id", ids);
		map.put("time", GetDate.getLongTime());
		map.put("sign", CreateSign.GetSign(map));
		url = IPManager.getExamineDetail(map);
		webViewProcessing.loadUrl(url);
		// Each load also rechecks whether the current user may pass or reject.
		GetHandle_next_uid();
	}
	private String formatDateTime(long time) {
		// A zero time gives an empty label; any other time is formatted as month-day hour:minute.
		if (0 == time) {
			return "";
		}		
		return mDateFormat.format(new Date(time));
	}
	
	/**
	 * It is public so other objects can post to this activity, and what == 1 reruns the handler
	 * check.
	 */
	public Handler mainHandler = new MainHandler(this);
	static class MainHandler extends Handler{
		/**
		 * The weak reference keeps queued messages from holding on to a finished activity, and
		 * messages are dropped once that activity has been collected.
		 */
		WeakReference<Activity_examine_examineing> weakActivity;	
		MainHandler(Activity_examine_examineing mActivity) {
			weakActivity = new WeakReference<Activity_examine_examineing>(mActivity);
		 }
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Activity_examine_examineing activity = weakActivity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				activity.GetHandle_next_uid();
				break;
			default:
				break;
			}
		}
	}

}
