/*
 * Performs a blocking HTTP GET and returns the body decoded as UTF-8, throwing IOException on a
 * network failure, a timeout or any status other than 200.
 */
package com.talbetec.tool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 简单的 HTTP 请求
 */
public class NetHelper {
	/**
	 * In milliseconds: 5 s to connect and 10 s for each read wait.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;

	/**
	 * GET 请求，返回内容；出错或超时抛出异常
	 */
	public static String httpStringGet(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestMethod("GET");
		try {
			// getResponseCode sends the request and waits for the status line, so the connect
			// timeout applies here.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Only 200 passes; other 2xx codes such as 204 also throw.
				throw new IOException("HTTP " + code);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) > 0) {
				bos.write(buf, 0, len);
			}
			is.close();
			// The body is decoded as UTF-8 whatever charset the response declares.
			return new String(bos.toByteArray(), "UTF-8");
		} finally {
			// The finally block disconnects even when the status check throws.
			conn.disconnect();
		}
	}
}
