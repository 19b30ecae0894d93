/*
 * Builds the request signature that the request classes add to their maps under the key sign.
 */
package dh.invoice.widgets;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Signs a request: the MD5, in lower-case hex, of its parameters sorted by key as
 * "key=value&key=value", the "sign" key itself left out. The server checks it the same way.
 */
public class CreateSign {
	public static String GetSign(HashMap<String, String> map) {
		StringBuilder text = new StringBuilder();
		// The TreeMap orders keys by natural string order; for uid=7, time=1 and sign=x, the
		// signed text is time=1&uid=7.
		for (java.util.Map.Entry<String, String> entry : new TreeMap<String, String>(map).entrySet()) {
			if ("sign".equals(entry.getKey())) {
				continue;
			}
			if (text.length() > 0) {
				text.append('&');
			}
			text.append(entry.getKey()).append('=').append(entry.getValue());
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking gives 0 to 255 and %02x pads each byte to two digits, so the 16 digest
				// bytes give 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
