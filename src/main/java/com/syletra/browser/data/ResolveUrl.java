/*
 * Extracts the id query parameter from mobile Taobao or Tmall item urls.
 */
package com.syletra.browser.data;

import android.net.Uri;

public class ResolveUrl {
	private static final String TAOBAO_HOST = "h5.m.taobao.com";
	private static final String TMALL_HOST = "detail.m.tmall.com";

	/** The item id of a Taobao or Tmall item page, else null. */
	public static String getId(String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		// Hosts must match exactly, so any other host gives null even with an id; a matching host
		// without an id gives null too.
		if (TAOBAO_HOST.equals(host) || TMALL_HOST.equals(host)) {
			return uri.getQueryParameter("id");
		}
		return null;
	}
}
