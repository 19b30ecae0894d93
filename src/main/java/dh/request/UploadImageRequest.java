package dh.request;

import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UploadImageRequest {
	private static final String BOUNDARY = "----dhInvoiceBoundary";

	/**
	 * POSTs the file as multipart/form-data under fieldName, given with its quotes ("\"bill\""),
	 * and returns the body of the answer, or "" on failure. An empty path posts no file.
	 */
	public static String UploadBillImage(String filePath, String url, String fieldName) {
		HttpURLConnection connection = null;
		try {
			connection = HttpRequest.post(url, "multipart/form-data; boundary=" + BOUNDARY);
			try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
				if (filePath != null && !filePath.isEmpty()) {
					File file = new File(filePath);
					out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=" + fieldName
							+ "; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
							.getBytes(StandardCharsets.UTF_8));
					out.write(Files.readAllBytes(file.toPath()));
					out.write("\r\n".getBytes(StandardCharsets.UTF_8));
				}
				out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
			}
			return HttpRequest.readBody(connection);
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
