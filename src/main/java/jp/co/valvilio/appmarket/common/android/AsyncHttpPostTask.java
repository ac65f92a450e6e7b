/*
 * Base for asynchronous HTTP POST requests whose body is built either from a map as form-encoded
 * text or from a JSON object. Either way the body is UTF-8 bytes handed to AsyncHttpTask, with the
 * matching content type.
 */
package jp.co.valvilio.appmarket.common.android;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * HttpのPOSTを非同期リクエストするためのクラス、主にWebAPIを利用して
 * ネットワークからデータを取得するために使うための抽象クラス
 * 
 *
 */
public abstract class AsyncHttpPostTask extends AsyncHttpTask {

	/**
	 * リクエストを送信する
	 * @param url 送信先
	 * @param parameters req-bodyに含めるパラメーター
	 * @throws UnsupportedEncodingException 
	 */
	public AsyncHttpPostTask(String url, Map<String, String> parameters) throws UnsupportedEncodingException {
		super(url, HttpMethod.POST, ContentType.FORM_URL_ENCODED, extractMap(parameters));
	}

	public AsyncHttpPostTask(String url, JSONObject json) throws UnsupportedEncodingException {
		// The JSON text is sent as UTF-8 bytes with a JSON content type.
		super(url, HttpMethod.POST, ContentType.JSON, json.toString().getBytes("UTF-8"));
	}

	/**
	 * Builds "key=value" pairs joined by "&", encoding only the values; for {a: "x y"} the result
	 * is "a=x+y". Pair order follows the map's iteration order.
	 */
	private static byte[] extractMap(Map<String, String> parameters) throws UnsupportedEncodingException {
		StringBuilder postTextBuilder = new StringBuilder();
		for (String key : parameters.keySet()) {
			// Puts "&" only between pairs, so an empty map gives an empty body.
			if (postTextBuilder.length() > 0) {
				postTextBuilder.append("&");
			}
			postTextBuilder.append(key);
			postTextBuilder.append("=");
			postTextBuilder.append(URLEncoder.encode(parameters.get(key), "UTF-8"));
		}
		return postTextBuilder.toString().getBytes("UTF-8");
	}
}
