package dh.request;

import dh.config.IPManager;

import java.io.ByteArrayOutputStream;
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
	public static String ResultByTest(String url, HashMap<String, String> params) {
		HttpURLConnection connection = null;
		try {
			connection = post(url, "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(IPManager.toQuery(params).getBytes(StandardCharsets.UTF_8));
			}
			return readBody(connection);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** A POST connection to url with a body of the content type. */
	static HttpURLConnection post(String url, String contentType) throws java.io.IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(60000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", contentType);
		return connection;
	}

	/** The body of a 200 answer as UTF-8 text; "" for any other status. */
	static String readBody(HttpURLConnection connection) throws java.io.IOException {
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return "";
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
		}
		return body.toString("UTF-8");
	}
}
