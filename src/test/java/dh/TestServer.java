package dh;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import dh.config.IPManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A server on the address that IPManager names, answering each path with a reply that the test writes. */
public class TestServer implements AutoCloseable {
	private final HttpServer server;
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(IPManager.SERVER).getPort()), 0);
		server.start();
	}

	/** Answers the url's path with these replies in turn, the last one from then on; each request body is kept, in ISO-8859-1. */
	public TestServer reply(String url, String... replies) {
		// A one-element array lets the handler lambda advance the reply index across calls.
		final int[] next = {0};
		try {
			// removeContext throws IllegalArgumentException for an unknown path. Removing first
			// lets a second reply call for the same url replace the handler, which createContext
			// would otherwise refuse.
			server.removeContext(URI.create(url).getPath());
		} catch (IllegalArgumentException e) {
			// not answered yet
		}
		server.createContext(URI.create(url).getPath(), exchange -> {
			// ISO-8859-1 maps each byte to exactly one char, so binary upload bytes survive and
			// can be restored with getBytes("ISO-8859-1").
			requests.add(exchange.getRequestURI().getPath() + "\n"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			byte[] body = replies[Math.min(next[0]++, replies.length - 1)].getBytes(StandardCharsets.UTF_8);
			// For sendResponseHeaders, -1 means no body follows, while 0 would switch to chunked
			// encoding.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return this;
	}

	/** The form parameters of the last request to the url's path. */
	public HashMap<String, String> lastForm(String url) {
		String path = URI.create(url).getPath() + "\n";
		HashMap<String, String> form = new HashMap<String, String>();
		// Iterating a synchronizedList needs its lock held, because the handler thread may add a
		// request at the same moment.
		synchronized (requests) {
			for (String request : requests) {
				if (request.startsWith(path)) {
					// Cleared on every match, so only the last request's pairs remain. Values are
					// URL-decoded and keys are not, and a pair without '=' maps to "".
					form.clear();
					for (String pair : request.substring(path.length()).split("&")) {
						String[] kv = pair.split("=", 2);
						form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
					}
				}
			}
		}
		return form;
	}

	public int count(String url) {
		String path = URI.create(url).getPath() + "\n";
		synchronized (requests) {
			return (int) requests.stream().filter(r -> r.startsWith(path)).count();
		}
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// idle() runs only the tasks already due on the main looper, so the loop keeps
			// sleeping and idling until background work posts its result.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
