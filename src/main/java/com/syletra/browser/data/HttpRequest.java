/*
 * Blocking GET that turns every I/O failure into an empty body, so callers run it off the main
 * thread and treat zero bytes as no answer.
 */
package com.syletra.browser.data;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {

	/** The body of a GET on url; an empty array on any failure. */
	public static byte[] get(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Ten seconds each for connect and read; a refused connection, a timeout or an HTTP
			// error status all end in the empty array.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try (InputStream in = conn.getInputStream()) {
				return in.readAllBytes();
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}
}
