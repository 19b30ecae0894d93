package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The OCR server's part of the stand-in. The paper outline is found from the image's pixels, field
 * boxes are placed inside it from the one invoice template of data.json, and each box is read by
 * tesseract. Jobs run in the background, so a poll may answer "Doing" before "Done".
 */
class OcrPart {
	private final JSONArray template;
	private final Map<String, Path> images = new ConcurrentHashMap<String, Path>();
	private final Map<String, Future<Object>> jobs = new ConcurrentHashMap<String, Future<Object>>();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final AtomicInteger count = new AtomicInteger();

	interface Step {
		JSONObject answer(HttpExchange exchange) throws Exception;
	}

	OcrPart(HttpServer server, JSONArray template) {
		this.template = template;
		// one-shot: the upload starts the whole job, the poll gives its fields
		on(server, "/ocr/upload_invoice", exchange -> {
			String id = saveImage(exchange);
			BufferedImage image = image(id);
			start("v3:" + id, () -> read(image, place(image, outline(image), 0)));
			return new JSONObject().put("img_id", id);
		});
		on(server, "/ocr/get_infos_res", exchange -> {
			String id = StandInServer.parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("img_id");
			JSONObject job = poll("v3:" + id, res -> new JSONObject().put("best_res", res));
			return job.has("msg") ? job : new JSONObject().put("data", job);
		});
		// step by step, each request read from its uploaded "job_img" file
		on(server, "/ocr/step0_upload_invoice", exchange -> new JSONObject().put("img_id", saveImage(exchange)));
		on(server, "/ocr/step1_search_paper", exchange -> {
			String id = jobImg(exchange).getString("img_id");
			Rectangle paper = outline(image(id));
			return new JSONObject().put("img_id", id).put("top_left", new JSONArray().put(paper.x).put(paper.y))
					.put("low_right", new JSONArray().put(paper.x + paper.width).put(paper.y + paper.height));
		});
		on(server, "/ocr/step2_sub_job", exchange -> {
			JSONObject request = jobImg(exchange);
			String id = request.getString("img_id");
			JSONArray topLeft = request.getJSONArray("top_left"), lowRight = request.getJSONArray("low_right");
			Rectangle paper = new Rectangle(topLeft.getInt(0), topLeft.getInt(1),
					lowRight.getInt(0) - topLeft.getInt(0), lowRight.getInt(1) - topLeft.getInt(1));
			BufferedImage image = image(id);
			int nBest = request.optInt("n_best", 1);
			start("step2:" + id, () -> {
				JSONArray candidates = new JSONArray();
				for (int k = 0; k < nBest; k++) {
					candidates.put(new JSONObject().put("img_id", id).put("format", place(image, paper, k)));
				}
				return candidates;
			});
			return new JSONObject().put("status", "Done").put("img_id", id);
		});
		on(server, "/ocr/step2_job_res", exchange -> poll("step2:" + jobImg(exchange).getString("img_id"), res -> res));
		on(server, "/ocr/step3_sub_job", exchange -> {
			JSONObject request = jobImg(exchange);
			String id = request.getString("img_id");
			BufferedImage image = image(id);
			JSONObject format = request.getJSONObject("format");
			start("step3:" + id, () -> read(image, format));
			return new JSONObject().put("status", "Done").put("img_id", id);
		});
		on(server, "/ocr/step3_job_res",
				exchange -> poll("step3:" + jobImg(exchange).getString("img_id"), res -> new JSONObject().put("best_res", res)));
	}

	private void on(HttpServer server, String path, Step step) {
		server.createContext(path, exchange -> {
			JSONObject answer;
			try {
				answer = step.answer(exchange);
			} catch (Exception e) {
				answer = new JSONObject().put("msg", "请求无效: " + e.getMessage());
			}
			StandInServer.send(exchange, answer.toString(), "application/json; charset=utf-8");
		});
	}

	private String saveImage(HttpExchange exchange) throws IOException {
		byte[] image = Multipart.parse(exchange).get("reco_img");
		if (image == null || ImageIO.read(new ByteArrayInputStream(image)) == null) {
			throw new IOException("reco_img 不是图片");
		}
		String id = "img" + count.incrementAndGet();
		Path file = StandInServer.UPLOADS.resolve(id + ".jpg");
		Files.write(file, image);
		images.put(id, file);
		return id;
	}

	private BufferedImage image(String id) throws IOException {
		Path file = images.get(id);
		if (file == null) {
			throw new IOException("img_id 不存在");
		}
		return ImageIO.read(file.toFile());
	}

	private static JSONObject jobImg(HttpExchange exchange) throws IOException {
		byte[] file = Multipart.parse(exchange).get("job_img");
		if (file == null) {
			throw new IOException("缺少 job_img");
		}
		return new JSONObject(new String(file, StandardCharsets.UTF_8));
	}

	private void start(String key, Callable<Object> job) {
		jobs.put(key, worker.submit(job));
	}

	interface Wrap {
		Object of(Object result);
	}

	/** {"job_status":"Doing"} while the job runs, then "Done" with its result under "res". */
	private JSONObject poll(String key, Wrap wrap) throws InterruptedException {
		Future<Object> job = jobs.get(key);
		if (job == null) {
			return new JSONObject().put("msg", "没有这个识别任务");
		}
		if (!job.isDone()) {
			return new JSONObject().put("job_status", "Doing");
		}
		try {
			return new JSONObject().put("job_status", "Done").put("res", wrap.of(job.get()));
		} catch (ExecutionException e) {
			return new JSONObject().put("job_status", "Failed").put("error", String.valueOf(e.getCause()));
		}
	}

	/** The paper: the rows and then the columns in which most pixels are brighter than Otsu's threshold. */
	static Rectangle outline(BufferedImage image) {
		int w = image.getWidth(), h = image.getHeight();
		int[] lum = new int[w * h];
		int[] histogram = new int[256];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = image.getRGB(x, y);
				int l = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
				lum[y * w + x] = l;
				histogram[l]++;
			}
		}
		int threshold = otsu(histogram, w * h);
		int top = -1, bottom = -1;
		for (int y = 0; y < h; y++) {
			int bright = 0;
			for (int x = 0; x < w; x++) {
				bright += lum[y * w + x] > threshold ? 1 : 0;
			}
			if (bright > w * 0.3) {
				bottom = y;
				top = top < 0 ? y : top;
			}
		}
		if (top < 0) {
			return new Rectangle(0, 0, w, h);
		}
		int left = -1, right = -1;
		for (int x = 0; x < w; x++) {
			int bright = 0;
			for (int y = top; y <= bottom; y++) {
				bright += lum[y * w + x] > threshold ? 1 : 0;
			}
			if (bright > (bottom - top + 1) * 0.5) {
				right = x;
				left = left < 0 ? x : left;
			}
		}
		return left < 0 ? new Rectangle(0, top, w, bottom - top + 1) : new Rectangle(left, top, right - left + 1, bottom - top + 1);
	}

	private static int otsu(int[] histogram, int total) {
		long sum = 0;
		for (int i = 0; i < 256; i++) {
			sum += (long) i * histogram[i];
		}
		long sumBackground = 0;
		int weightBackground = 0, best = 0;
		double bestVariance = -1;
		for (int t = 0; t < 256; t++) {
			weightBackground += histogram[t];
			if (weightBackground == 0 || weightBackground == total) {
				continue;
			}
			sumBackground += (long) t * histogram[t];
			double meanBackground = (double) sumBackground / weightBackground;
			double meanForeground = (double) (sum - sumBackground) / (total - weightBackground);
			double variance = (double) weightBackground * (total - weightBackground) * Math.pow(meanBackground - meanForeground, 2);
			if (variance > bestVariance) {
				bestVariance = variance;
				best = t;
			}
		}
		return best;
	}

	/** The template's field boxes inside the paper, the k-th candidate grown by k * 2% of the paper on each side. */
	JSONObject place(BufferedImage image, Rectangle paper, int k) {
		JSONObject format = new JSONObject();
		double grow = 0.02 * k;
		for (int i = 0; i < template.length(); i++) {
			JSONObject field = template.getJSONObject(i);
			JSONArray box = field.getJSONArray("box");
			double x0 = Math.max(0, paper.x + (box.getDouble(0) - grow) * paper.width);
			double y0 = Math.max(0, paper.y + (box.getDouble(1) - grow) * paper.height);
			double x1 = Math.min(image.getWidth(), paper.x + (box.getDouble(2) + grow) * paper.width);
			double y1 = Math.min(image.getHeight(), paper.y + (box.getDouble(3) + grow) * paper.height);
			JSONObject boundingBox = new JSONObject().put("top_left", new JSONArray().put(x0).put(y0))
					.put("top_right", new JSONArray().put(x1).put(y0)).put("low_left", new JSONArray().put(x0).put(y1))
					.put("low_right", new JSONArray().put(x1).put(y1));
			format.put(field.getString("name"), new JSONObject().put("bounding_box", boundingBox)
					.put("description", field.getString("description")));
		}
		return format;
	}

	/** Each field box of the format cropped and read by tesseract. */
	JSONObject read(BufferedImage image, JSONObject format) throws IOException, InterruptedException {
		JSONObject texts = new JSONObject();
		for (String name : format.keySet()) {
			JSONObject box = format.getJSONObject(name).getJSONObject("bounding_box");
			JSONArray topLeft = box.getJSONArray("top_left"), lowRight = box.getJSONArray("low_right");
			int x0 = clamp(topLeft.getDouble(0), image.getWidth() - 1), y0 = clamp(topLeft.getDouble(1), image.getHeight() - 1);
			int x1 = clamp(lowRight.getDouble(0), image.getWidth()), y1 = clamp(lowRight.getDouble(1), image.getHeight());
			texts.put(name, tesseract(image.getSubimage(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0)), lang(name)));
		}
		return texts;
	}

	private String lang(String name) {
		for (int i = 0; i < template.length(); i++) {
			if (template.getJSONObject(i).getString("name").equals(name)) {
				return template.getJSONObject(i).getString("lang");
			}
		}
		return "chi_sim+eng";
	}

	private static int clamp(double value, int max) {
		return (int) Math.max(0, Math.min(max, Math.round(value)));
	}

	/** One line of text, read by tesseract from the crop scaled to twice its size. */
	private static String tesseract(BufferedImage crop, String lang) throws IOException, InterruptedException {
		BufferedImage scaled = new BufferedImage(crop.getWidth() * 2, crop.getHeight() * 2, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(crop, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
		g.dispose();
		File png = File.createTempFile("crop", ".png");
		try {
			ImageIO.write(scaled, "png", png);
			Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", lang, "--psm", "7")
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			process.waitFor();
			return text.replaceAll("\\s+", " ").trim();
		} finally {
			png.delete();
		}
	}
}
