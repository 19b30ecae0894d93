/*
 * Sends form posts and returns the answer body as a string, with every failure folded into an
 * empty string for callers to test.
 */
package dh.request;

import dh.config.IPManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class HttpRequest {
	/**
	 * POSTs the params as a form to url and returns the body of the answer, or "" when the request
	 * fails or the server answers with an error.
	 */
	public static String ResultByTest(String url, final HashMap<String, String> params) {
		return post(url, "application/x-www-form-urlencoded; charset=UTF-8", new Body() {
			@Override
			public void write(OutputStream out) throws IOException {
				// IPManager.toQuery turns the map into the form body, which is sent as UTF-8.
				out.write(IPManager.toQuery(params).getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	interface Body {
		void write(OutputStream out) throws IOException;
	}

	/**
	 * POSTs a body of the content type to url and returns the body of a 200 answer as UTF-8 text,
	 * or "" for any other answer or a failure.
	 */
	static String post(String url, String contentType, Body body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// 10 s to connect and 60 s to read, so a call can block that long per phase and must
			// not run on the main thread.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(60000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", contentType);
			// The body stream is closed before getResponseCode, which sends the request and waits
			// for the answer.
			try (OutputStream out = connection.getOutputStream()) {
				body.write(out);
			}
			// Any code other than 200, including other 2xx codes, returns an empty string.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					answer.write(buffer, 0, n);
				}
			}
			// Decoded as UTF-8 whatever charset the answer declares.
			return answer.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
