/*
 * Builds every request URL from one base, read once when the class loads. Setting the property
 * later changes none of the constants. The two getters append a query built by toQuery to the
 * detail and flow paths.
 */
package dh.config;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Every server address of the app. One setting, the system property "dh.server", gives the base;
 * by default it is this machine, where the stand-in server of stubs/server listens.
 */
public class IPManager {
	public static final String SERVER = System.getProperty("dh.server", "http://127.0.0.1:8090");

	// 报销单审批
	public static final String ExamineList = SERVER + "/expense/examine_list";
	public static final String ApproveExpense = SERVER + "/expense/approve";
	public static final String ExamineDetail = SERVER + "/expense/detail";
	public static final String ShowFlow = SERVER + "/expense/flow";
	// 票据图片上传
	public static final String SaveBillImg = SERVER + "/bill/upload_img";
	// OCR 一次识别
	public static final String http_ocr_upload_invoice = SERVER + "/ocr/upload_invoice";
	public static final String http_ocr_get_infos_res = SERVER + "/ocr/get_infos_res";
	// OCR 分步识别
	public static final String http_ocr_stp0_upload_invoice = SERVER + "/ocr/step0_upload_invoice";
	public static final String http_ocr_stp1_search_paper = SERVER + "/ocr/step1_search_paper";
	public static final String http_ocr_step2_sub_job = SERVER + "/ocr/step2_sub_job";
	public static final String http_ocr_step2_job_res = SERVER + "/ocr/step2_job_res";
	public static final String http_ocr_step3_sub_job = SERVER + "/ocr/step3_sub_job";
	public static final String http_ocr_step3_job_res = SERVER + "/ocr/step3_job_res";

	public static String getExamineDetail(HashMap<String, String> map) {
		return ExamineDetail + "?" + toQuery(map);
	}

	public static String getShowFlow(HashMap<String, String> map) {
		return ShowFlow + "?" + toQuery(map);
	}

	/** The map as a URL query, each value encoded as UTF-8. */
	public static String toQuery(Map<String, String> map) {
		StringBuilder query = new StringBuilder();
		try {
			// Entries join in the map's iteration order, which a HashMap does not fix. An empty
			// map gives "", leaving the URL ending in "?".
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				// Only values are encoded; keys go in as they are. A null value becomes the text
				// "null". Example: {"id": "a b"} gives "id=a+b".
				query.append(entry.getKey()).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch exists only to satisfy the checked
			// exception.
			throw new IllegalStateException(e);
		}
		return query.toString();
	}
}
