/*
 * Checks the order of callbacks in two request tasks. Each task should call showProgress, then
 * closeProgress, and only then hand the reply to HttpRequestUpload. Both listeners write to one
 * events list, so that list holds the exact order. The first task posts a form whose "url" is
 * SaveBillImg and expects the reply body; the second uploads to a path with no registered reply
 * and expects failure code -1.
 */
package dh.request;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dh.TestServer;
import dh.config.IPManager;
import dh.invoice.Interface.HttpRequestUpload;
import dh.invoice.Interface.ProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestTasksTest {
	private TestServer server;
	/**
	 * Shared by both anonymous listeners below, so one list records show, close and answer in the
	 * order they happen.
	 */
	private final List<String> events = new ArrayList<String>();
	private final ProgressView progress = new ProgressView() {
		@Override
		public void showProgress() {
			events.add("show");
		}

		@Override
		public void closeProgress() {
			events.add("close");
		}
	};
	private final HttpRequestUpload<String> answer = new HttpRequestUpload<String>() {
		@Override
		public void onHttpSuccess(int code, String result) {
			events.add(result);
		}

		@Override
		public void onHttpFailure(int code) {
			events.add("failure " + code);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Only SaveBillImg gets a reply; the second task's "/nowhere" path is left unregistered on
		// purpose.
		server = new TestServer().reply(IPManager.SaveBillImg, "{\"data\":{}}");
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void theProgressShowsWhileATaskRunsAndClosesWithItsAnswer() {
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("url", IPManager.SaveBillImg);
		new AsyncTaskRequestTest(progress, answer).execute(form);
		// The tasks report back asynchronously, so the test waits until all three events are
		// recorded before comparing them.
		TestServer.await(() -> events.size() == 3);
		assertEquals(List.of("show", "close", "{\"data\":{}}"), events);

		events.clear();
		// Cleared first so the second comparison sees only this task's three events.
		new AsyncTaskUploadBillImage(RuntimeEnvironment.getApplication(), progress, answer).execute("", IPManager.SERVER + "/nowhere", "");
		TestServer.await(() -> events.size() == 3);
		assertEquals(List.of("show", "close", "failure -1"), events);
	}
}
