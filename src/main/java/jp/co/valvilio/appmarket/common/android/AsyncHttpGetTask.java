/*
 * Base for asynchronous HTTP GET requests: it fixes the method to GET and sends no content type
 * and an empty body.
 */
package jp.co.valvilio.appmarket.common.android;

import java.io.UnsupportedEncodingException;

/**
 * HttpのGETを非同期リクエストするためのクラス、主にWebAPIを利用して
 * ネットワークからデータを取得するために使うための抽象クラス
 * 
 *
 */
public abstract class AsyncHttpGetTask extends AsyncHttpTask {

	/**
	 * リクエストを送信する
	 * @param url 送信先
	 * @throws UnsupportedEncodingException 
	 */
	public AsyncHttpGetTask(String url) throws UnsupportedEncodingException {
		// GET carries no body, so the content type is null and the body is an empty array.
		super(url, HttpMethod.GET, null, new byte[0]);
	}

}
