package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the expense server and the OCR server that the app talks to, which cannot be had
 * here. It listens at the base address that the app's IPManager names (the "dh.server" property,
 * by default http://127.0.0.1:8090), keeps its state in memory, seeded from data.json beside it,
 * and keeps uploads in a temporary folder.
 */
public class StandInServer {
	static final Path UPLOADS;

	static {
		try {
			UPLOADS = Files.createTempDirectory("stand-in-uploads");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One expense document and where it stands in its approver chain. */
	static class Document {
		String id, title, money, applicant, status = "2", reason = "";
		List<String> approvers = new ArrayList<String>();
		int step;
		List<String> history = new ArrayList<String>();

		String nextApprover() {
			return "2".equals(status) ? approvers.get(step) : "";
		}
	}

	final Map<String, Document> documents = new LinkedHashMap<String, Document>();
	final Map<String, String> billIds = new HashMap<String, String>();
	int billCount;

	StandInServer(JSONObject data) {
		JSONArray list = data.getJSONArray("documents");
		for (int i = 0; i < list.length(); i++) {
			JSONObject obj = list.getJSONObject(i);
			Document doc = new Document();
			doc.id = obj.getString("id");
			doc.title = obj.getString("title");
			doc.money = obj.getString("money");
			doc.applicant = obj.getString("applicant");
			for (Object uid : obj.getJSONArray("approvers")) {
				doc.approvers.add(uid.toString());
			}
			documents.put(doc.id, doc);
		}
	}

	public static void main(String[] args) throws IOException {
		URI base = URI.create(System.getProperty("dh.server", "http://127.0.0.1:8090"));
		Path dataFile = Paths.get(args.length > 0 ? args[0] : "data.json");
		JSONObject data = new JSONObject(Files.readString(dataFile));
		StandInServer state = new StandInServer(data);
		HttpServer server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.createContext("/expense/examine_list", state.signed(state::examineList));
		server.createContext("/expense/approve", state.signed(state::approve));
		server.createContext("/expense/detail", state.signed(state::detailPage));
		server.createContext("/expense/flow", state.signed(state::flowPage));
		server.createContext("/bill/upload_img", exchange -> state.uploadBill(exchange));
		new OcrPart(server, data.getJSONArray("ocr_template"));
		server.start();
		System.out.println("stand-in server at " + base + ", uploads in " + UPLOADS);
	}

	interface Page {
		/** The reply for these parameters: JSON, or HTML when it starts with '<'. */
		String answer(Map<String, String> params);
	}

	/** Reads the query and the form, checks the sign as the app's CreateSign makes it, then answers. */
	HttpHandler signed(Page page) {
		return exchange -> {
			Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
			params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String reply;
			synchronized (this) {
				reply = !sign(params).equals(params.get("sign"))
						? new JSONObject().put("code", 2).put("msg", "签名错误").toString()
						: page.answer(params);
			}
			send(exchange, reply, reply.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
		};
	}

	String examineList(Map<String, String> params) {
		JSONArray data = new JSONArray();
		for (Document doc : documents.values()) {
			if (doc.approvers.contains(params.get("uid"))) {
				data.put(new JSONObject().put("id", doc.id).put("title", doc.title).put("money", doc.money)
						.put("status", doc.status).put("handle_next_uid", doc.nextApprover()));
			}
		}
		return new JSONObject().put("data", data).toString();
	}

	/** "3" moves the document to its next approver or ends it; "4" rejects it with the reason. */
	String approve(Map<String, String> params) {
		Document doc = documents.get(params.get("id"));
		String uid = params.get("uid"), status = params.get("status");
		String msg;
		if (doc == null) {
			msg = "单据不存在";
		} else if (!uid.equals(doc.nextApprover())) {
			msg = "不是当前审批人";
		} else if ("3".equals(status)) {
			doc.history.add(now() + " " + uid + " 通过");
			if (++doc.step == doc.approvers.size()) {
				doc.status = "3";
			}
			return result(0, "审批通过");
		} else if ("4".equals(status)) {
			doc.status = "4";
			doc.reason = params.getOrDefault("reason", "");
			doc.history.add(now() + " " + uid + " 驳回：" + doc.reason);
			return result(0, "已驳回");
		} else {
			msg = "未知的审批状态";
		}
		return result(1, msg);
	}

	String detailPage(Map<String, String> params) {
		Document doc = documents.get(params.get("id"));
		if (doc == null) {
			return html("单据不存在", "");
		}
		return html(doc.title, "<p>单号：" + doc.id + "</p><p>金额：" + doc.money + "</p><p>申请人：" + doc.applicant
				+ "</p><p>状态：" + statusName(doc.status) + "</p><p>当前审批人：" + doc.nextApprover() + "</p>"
				+ (doc.reason.isEmpty() ? "" : "<p>驳回理由：" + escape(doc.reason) + "</p>"));
	}

	String flowPage(Map<String, String> params) {
		Document doc = documents.get(params.get("id"));
		if (doc == null) {
			return html("单据不存在", "");
		}
		StringBuilder body = new StringBuilder("<ol>");
		for (int i = 0; i < doc.approvers.size(); i++) {
			body.append("<li>").append(doc.approvers.get(i))
					.append(i < doc.step ? " 已通过" : i == doc.step && "2".equals(doc.status) ? " 审批中" : "")
					.append("</li>");
		}
		body.append("</ol>");
		for (String line : doc.history) {
			body.append("<p>").append(escape(line)).append("</p>");
		}
		return html("审批流程 " + doc.id, body.toString());
	}

	/** Keeps the uploaded bill image; the same image keeps the same id. */
	void uploadBill(HttpExchange exchange) throws IOException {
		Map<String, byte[]> parts = Multipart.parse(exchange);
		byte[] image = parts.get("bill");
		JSONObject data = new JSONObject();
		synchronized (this) {
			if (image == null || image.length == 0) {
				data.put("id", "B" + (++billCount)).put("img_path", "");
			} else {
				String hash = hex(digest("SHA-1", image));
				String id = billIds.get(hash);
				if (id == null) {
					id = "B" + (++billCount);
					billIds.put(hash, id);
				}
				Path file = UPLOADS.resolve(id + ".jpg");
				Files.write(file, image);
				data.put("id", id).put("img_path", file.toString());
			}
		}
		send(exchange, new JSONObject().put("data", data).toString(), "application/json; charset=utf-8");
	}

	static String result(int code, String msg) {
		return new JSONObject().put("code", code).put("msg", msg).toString();
	}

	static String statusName(String status) {
		return "3".equals(status) ? "已通过" : "4".equals(status) ? "已驳回" : "审批中";
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h3>"
				+ escape(title) + "</h3>" + body + "</body></html>";
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The MD5 of the parameters sorted by key as "key=value&...", without "sign". */
	static String sign(Map<String, String> params) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (!"sign".equals(entry.getKey())) {
				text.append(text.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
			}
		}
		return hex(digest("MD5", text.toString().getBytes(StandardCharsets.UTF_8)));
	}

	static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	static Map<String, String> parseForm(String form) {
		Map<String, String> params = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	static void send(HttpExchange exchange, String reply, String type) throws IOException {
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
