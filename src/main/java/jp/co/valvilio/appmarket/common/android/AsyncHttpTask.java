/*
 * Runs one HTTP or HTTPS request on an AsyncTask background thread and gathers the whole response
 * body into a byte array. A subclass builds it with a URL, verb, content type and body bytes, may
 * add headers and change mTimeoutMsec before execute, and implements the two callbacks.
 * doInBackground sends the body, stores the status code and response Content-Type in fields, reads
 * the stream, then closes the streams and disconnects in its finally block. On failure it calls
 * onError on the background thread and returns null, so onPostExecute skips onFinished; on success
 * onPostExecute passes the stored fields and bytes to onFinished.
 */
package jp.co.valvilio.appmarket.common.android;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP/HTTPS通信をバックグランドで実行するAsyncTask。
 *
 * 渡されたリクエストBody、Serverからの返り値は、全てByteで扱う。
 * 通信時のエラーはwarning/エラーLOGを出力し、onError()で通知する。
 * 使用したStreamはすべてclose し、HttpUrlConnectionは正常・エラー時ともに即時disconnectする。
 */
abstract class AsyncHttpTask extends AsyncTask<Void, Integer, byte[]> {

    /**
     * バイナリリーディングバッファ
     */
    private static final int BUFF_LEN = 4 * 1024; // =4k
    /**
     * コネクションデフォルトタイムアウト(ミリ秒）
     */
    private static final int DEFAULT_HTTP_TIMEOUT = 15 * 1000; // =15sec
    /**
     * URL
     */
    private final String mUrl;
    /**
     * HTTPVerb
     */
    private final HttpMethod mMethod;
    /**
     * ContentType
     */
    private final ContentType mContentType;
    /**
     * HTTPRequestHeader（Key, value)
     */
    private final Map<String, String> mRequestHeaders = new HashMap<String, String>();
    /**
     * RequestBody
     */
    private final byte[] mRequestBody;
    /**
     * 接続タイムアウト値(ミリ秒）
     */
    protected int mTimeoutMsec = DEFAULT_HTTP_TIMEOUT;

    /**
     * ResponseCode HTTP通信結果、Response Codeを保存する
     */
    private int mResponseCode = 0;
    /**
     * ResponseContentType HTTP通信結果のContentType（MIME TYPE)を保存する
     */
    private String mResponseContentType = null;

    /**
     * HTTP通信methodを区別するための定義。
     */
    protected enum HttpMethod {
        GET, POST
    }

    /**
     * Request ContentType（MIMEタイプ）を区別するための定義。
     */
    protected enum ContentType {
        /**
         * MIME_TYPE is sent as the Content-Type header only when the request body is non-empty.
         */
        FORM_URL_ENCODED("application/x-www-form-urlencoded"), JSON("application/json");

        public String MIME_TYPE;

        ContentType(String mimeType) {
            MIME_TYPE = mimeType;
        }
    }

    /**
     * AsyncHttpTask instanceを生成する。
     *
     * @param url HTTP通信のリクエストURL
     * @param method
     * @param contentType
     * @param requestBody
     * @throws UnsupportedEncodingException
     */
    public AsyncHttpTask(String url, HttpMethod method, ContentType contentType, byte[] requestBody)
            throws UnsupportedEncodingException {
        mMethod = method;
        mContentType = contentType;
        mUrl = url;
        mRequestBody = requestBody;
    }

    /**
     * Request Headerを追加する。HashMap<String, String>を保存。
     *
     * @param key
     * @param value
     */
    public final void addRequestHeader(String key, String value) {
        // A repeated key replaces the earlier value. Headers are applied after Content-Type and
        // Content-Length, so adding "Content-Type" here overrides the value from mContentType.
        // Headers must be added before execute, since doInBackground reads the map.
        mRequestHeaders.put(key, value);
    }

    /**
     * バックグランド通信処理関数である。
     */
    @Override
    protected final byte[] doInBackground(Void... params) {
        // 1. init変数
        HttpURLConnection conn = null;
        InputStream connInputStream = null;
        ByteArrayOutputStream bufOutStream = null;
        BufferedInputStream bufInputStream = null;
        OutputStream outputStream = null;
        byte[] result = null;
        // 2. ネットワーク通信実行
        try {
            // 2.1 urlを用意する。
            final URL url = new URL(mUrl);
            // 2.2 設定情報をもとで、connectionを確立する。
            if (mUrl.startsWith("https")) {
                // Both branches keep the connection as an HttpURLConnection. The HTTPS cast is
                // chosen only by the "https" prefix of the URL string.
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            // 2.3 httpコネクションを細かく設定
            conn.setRequestMethod(mMethod.name());
            // Both connecting and each wait for response data are bounded by mTimeoutMsec.
            conn.setConnectTimeout(mTimeoutMsec); // unit=msec
            conn.setReadTimeout(mTimeoutMsec);
            conn.setDoInput(true);
            // With an empty body, no output stream is opened and no Content-Type or Content-Length
            // header is set, so a GET with a zero-length array sends only the headers.
            conn.setDoOutput(mRequestBody.length > 0); // Bodyがある場合のみ出力
            conn.setUseCaches(false); // cache使用しない
            // Requestヘッダーetc.、各Request変数によって、設定変更
            if (mRequestBody.length > 0) {
                // mRequestBodyのlength=0なら、実行しない
                conn.setRequestProperty("Content-Length", String.valueOf(mRequestBody.length));
                conn.setRequestProperty("Content-Type", mContentType.MIME_TYPE);
            }
            // 各個のRequestヘッダーを設定する。
            Set<String> reqHeaders = mRequestHeaders.keySet();
            for (String reqHeader : reqHeaders) {
                conn.setRequestProperty(reqHeader, mRequestHeaders.get(reqHeader));
            }
            // 2.4 実行 Bodyがある場合、DataをWriteOutして、HttpRequestを通信。
            if (mRequestBody.length > 0) {
                outputStream = conn.getOutputStream();
                outputStream.write(mRequestBody);
                outputStream.flush();
                outputStream.close(); // flush,close作業確認
            }
            // getResponseCode sends the request if the body write has not already done so. The
            // code is stored before getInputStream, so it is recorded even if reading later fails.
            mResponseCode = conn.getResponseCode();
            // ResponseのMimeType# 「Content-Type」(ヘーダフィールド)
            mResponseContentType = conn.getHeaderField("Content-Type");
            // Responseデータ受取り開始
            connInputStream = conn.getInputStream();
            // 2.5 Serverから返されたデータはByteArrayに詰め込む読み取り処理。
            bufInputStream = new BufferedInputStream(connInputStream);
            bufOutStream = new ByteArrayOutputStream();
            // It starts at 1 so the loop runs at least once; read returns -1 at end of stream,
            // which ends the loop. For example, a 10,000-byte body might arrive as 4096, 4096 and
            // 1808 bytes, followed by -1.
            int readedBytesLen = 1; // init
            byte[] buf = new byte[BUFF_LEN];
            while (readedBytesLen > 0) { // when=-1, stop reading
                readedBytesLen = bufInputStream.read(buf, 0, BUFF_LEN);
                if (readedBytesLen > 0) {
                    // 読み取った最大4kバイトをバッファーに詰め込む
                    bufOutStream.write(buf, 0, readedBytesLen);
                }
            }
            // An empty response body yields a zero-length array, not null, so it still counts as
            // success and reaches onFinished.
            result = bufOutStream.toByteArray();
        } catch (MalformedURLException urlError) {
            LogUtil.e(this, urlError);
        } catch (ConnectException connExp) {
            LogUtil.w(this, connExp);
        } catch (UnknownHostException unknownHostError) {
            LogUtil.w(this, unknownHostError);
        } catch (SocketTimeoutException sockTimeoutError) {
            LogUtil.w(this, sockTimeoutError);
        } catch (ProtocolException protocolError) {
            LogUtil.e(this, protocolError);
        } catch (UnsupportedEncodingException encodingError) {
            LogUtil.e(this, encodingError);
        } catch (IOException ioError) {
            LogUtil.w(this, ioError); // catches other Connection And Reading Exceptions
        } finally {
            // If any close or disconnect throws, it is rethrown unchecked, so the null check below
            // and onError are skipped for that run.
            try {
                // 2.6 Streamを回収し、HttpUrlConnectionをdisconnect()
                if (outputStream != null) {
                    outputStream.close();
                }
                if (bufOutStream != null) {
                    bufOutStream.close();
                }
                if (bufInputStream != null) {
                    bufInputStream.close();
                }
                if (connInputStream != null) {
                    connInputStream.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                LogUtil.e(this, e);
                throw new RuntimeException(e);
            }
            // これで、ネットワークコネクション回収完了。
        }
        // onError runs only after the resources are released, and it runs on the worker thread,
        // not the UI thread.
        if (result == null) {
            // 通信失敗時は、リソース回収後にエラーを通知する
            onError();
            return null;
        }
        return result;
    }

    /**
     * Runs on the UI thread after doInBackground. A null result means onError has already been
     * called, so onFinished is called only for a successful read, with the status code and
     * Content-Type stored during the request; the Content-Type may be null if the server sent
     * none.
     */
    @Override
    protected final void onPostExecute(byte[] result) {
        if (result == null)
            return;
        onFinished(mResponseCode, mResponseContentType, result);
    }

    /**
     * 通信成功した後に呼び出すCallback関数
     *
     * @param responseCode
     * @param responseContentType
     * @param result
     */
    protected abstract void onFinished(int responseCode, String responseContentType, byte[] result);

    /**
     * 通信失敗時にバックグランドスレッドから呼び出すCallback関数
     */
    protected abstract void onError();

}
