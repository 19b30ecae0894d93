/*
 * Builds a multipart/form-data body with at most one file part and passes it to HttpRequest.post
 * with a matching boundary content type. The file is read inside write(), when HttpRequest calls
 * it, not when this method is entered.
 */
package dh.request;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UploadImageRequest {
	private static final String BOUNDARY = "----dhInvoiceBoundary";

	/**
	 * POSTs the file as multipart/form-data under fieldName, given with its quotes ("\"bill\""),
	 * and returns the body of the answer, or "" on failure. An empty path posts no file.
	 */
	public static String UploadBillImage(final String filePath, String url, final String fieldName) {
		return HttpRequest.post(url, "multipart/form-data; boundary=" + BOUNDARY, new HttpRequest.Body() {
			@Override
			public void write(OutputStream out) throws IOException {
				if (filePath != null && !filePath.isEmpty()) {
					File file = new File(filePath);
					// fieldName is pasted in raw, so the caller supplies its quotes, while the
					// file name is quoted here.
					out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=" + fieldName
							+ "; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
							.getBytes(StandardCharsets.UTF_8));
					out.write(Files.readAllBytes(file.toPath()));
					out.write("\r\n".getBytes(StandardCharsets.UTF_8));
				}
				// The closing delimiter is written even without a file part, so an empty path
				// still sends a complete but empty multipart body.
				out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
			}
		});
	}
}
