/*
 * Tests the approval screen Activity_examine_examineing against a TestServer that serves the
 * ExamineList entry and the ApproveExpense answer. The logged-in uid is u1. open loads document D1
 * with a chosen next approver, then waits until the list has been fetched and the pass button's
 * enabled state shows whether u1 is that approver. The tests then check the signed detail URL in
 * the web view, the pass and reject forms posted with their sign, greyed buttons for another
 * approver, the flow link, the offline page and pull-to-refresh.
 */
package dh.invoice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dh.TestServer;
import dh.config.IPManager;
import dh.invoice.project.R;
import dh.invoice.pullRefresh.PullToRefreshWebView;
import dh.invoice.widgets.CreateSign;
import dh.object.LoginAccount;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ExamineScreenTest {
	private TestServer server;
	private Activity_examine_examineing activity;

	@Before
	public void setUp() throws Exception {
		LoginAccount.getInstance().uid = "u1";
		// The default answer is a success with code 0. A test may replace it, because reply swaps
		// the handler for that path.
		server = new TestServer().reply(IPManager.ApproveExpense, "{\"code\":0,\"msg\":\"审批成功\"}");
	}

	@After
	public void tearDown() {
		server.close();
	}

	private void open(String nextApprover) {
		server.reply(IPManager.ExamineList, "{\"data\":[{\"id\":\"D1\",\"title\":\"差旅\",\"money\":\"120\",\"status\":\"2\","
				+ "\"handle_next_uid\":\"" + nextApprover + "\"}]}");
		Intent intent = new Intent().putExtra("ids", "D1");
		ActivityController<Activity_examine_examineing> controller =
				Robolectric.buildActivity(Activity_examine_examineing.class, intent).setup();
		activity = controller.get();
		TestServer.await(() -> server.count(IPManager.ExamineList) == 1);
		// The request count alone is not enough, because the answer is applied later on the main
		// looper. The wait runs until the buttons reflect handle_next_uid.
		TestServer.await(() -> button(R.id.btnPass).isEnabled() == nextApprover.equals("u1"));
	}

	private Button button(int id) {
		return (Button) activity.findViewById(id);
	}

	private WebView webView() {
		return ((PullToRefreshWebView) activity.findViewById(R.id.webViewProcessing)).getRefreshableView();
	}

	@Test
	public void approverPassesTheDocument() {
		open("u1");
		assertEquals("单号：D1", ((TextView) activity.findViewById(R.id.txtExamineNum)).getText().toString());
		Uri detail = Uri.parse(shadowOf(webView()).getLastLoadedUrl());
		assertTrue(detail.toString().startsWith(IPManager.ExamineDetail + "?"));
		HashMap<String, String> signed = new HashMap<String, String>();
		// Only uid, id and time are collected, so the sign is expected to cover exactly these
		// three parameters. CreateSign.GetSign recomputes it for the comparison.
		for (String key : new String[]{"uid", "id", "time"}) {
			signed.put(key, detail.getQueryParameter(key));
		}
		assertEquals("D1", signed.get("id"));
		assertEquals(CreateSign.GetSign(signed), detail.getQueryParameter("sign"));

		button(R.id.btnPass).performClick();
		// Passing needs confirmation, and the yes button of the latest dialog sends the request.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogYes).performClick();
		TestServer.await(() -> activity.isFinishing());
		HashMap<String, String> form = server.lastForm(IPManager.ApproveExpense);
		// Status 3 for a pass here, and 4 for a reject below, are the codes the screen is expected
		// to post.
		assertEquals("3", form.get("status"));
		assertEquals("D1", form.get("id"));
		assertEquals("u1", form.get("uid"));
		assertEquals(CreateSign.GetSign(form), form.get("sign"));
		assertEquals("审批成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherApproverGreysTheButtons() {
		open("u2");
		assertFalse(button(R.id.btnRejected).isEnabled());
		int grey = activity.getResources().getColor(dh.invoicelibrary.R.color.grey);
		assertEquals(grey, button(R.id.btnPass).getCurrentTextColor());
		assertEquals(grey, button(R.id.btnRejected).getCurrentTextColor());
	}

	@Test
	public void rejectSendsTheTypedReasonAndAFailedAnswerKeepsTheScreen() {
		// Replaced before open so that the approval answer is a refusal with code 1. The screen
		// must show its msg and stay open.
		server.reply(IPManager.ApproveExpense, "{\"code\":1,\"msg\":\"不是当前审批人\"}");
		open("u1");
		button(R.id.btnRejected).performClick();
		// The dialog's root view is reached through one of its children, so both the text field
		// and the yes button can be found from it.
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.editDialogMessage).getRootView();
		((EditText) dialog.findViewById(R.id.editDialogMessage)).setText("金额不符");
		dialog.findViewById(R.id.btnDialogYes).performClick();
		TestServer.await(() -> "不是当前审批人".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("4", server.lastForm(IPManager.ApproveExpense).get("status"));
		assertEquals("金额不符", server.lastForm(IPManager.ApproveExpense).get("reason"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void flowLinkOpensTheFlowPage() {
		open("u1");
		activity.findViewById(R.id.txtFlowShow).performClick();
		// getNextStartedActivity only returns the intent and starts nothing, so the flow screen is
		// built by hand from that intent.
		Intent flow = shadowOf(activity).getNextStartedActivity();
		assertEquals(Activity_show_flow.class.getName(), flow.getComponent().getClassName());
		Activity_show_flow flowScreen = Robolectric.buildActivity(Activity_show_flow.class, flow).setup().get();
		Uri page = Uri.parse(shadowOf((WebView) flowScreen.findViewById(R.id.webViewFlow)).getLastLoadedUrl());
		assertTrue(page.toString().startsWith(IPManager.ShowFlow + "?"));
		assertEquals("D1", page.getQueryParameter("id"));
		// Status 2 is the document status from the ExamineList answer, passed through to the flow
		// page.
		assertEquals("2", page.getQueryParameter("status"));
	}

	@Test
	public void loadErrorShowsTheDisconnectedPage() {
		open("u1");
		WebView web = webView();
		// -2 is WebViewClient.ERROR_HOST_LOOKUP. The error is fired straight at the client the
		// screen installed.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", shadowOf(web).getLastLoadedUrl());
		assertEquals("file:///android_asset/disconnected.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, activity.findViewById(R.id.loding).getVisibility());
	}

	private void pull(float distanceDp) {
		View pullView = activity.findViewById(R.id.webViewProcessing);
		// The distance is given in dp and scaled by the display density, so a pull is measured in
		// the same units as the screen's threshold. At density 1.0, 20 dp is 20 px.
		float distance = distanceDp * activity.getResources().getDisplayMetrics().density;
		long now = SystemClock.uptimeMillis();
		pullView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
		pullView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 10 + distance, 0));
		pullView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 10 + distance, 0));
	}

	@Test
	public void onlyAFullPullDownReloadsWithoutCache() {
		open("u1");
		pull(20);
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView().getSettings().getCacheMode());
		pull(100);
		assertEquals(WebSettings.LOAD_NO_CACHE, webView().getSettings().getCacheMode());
		assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith(IPManager.ExamineDetail));
	}
}
