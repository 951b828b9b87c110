/*
 * WebView that enables JavaScript and DOM storage as soon as it is constructed, before any page
 * can load.
 */
package com.syletra.browser.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The browser's web view, inflated from layout main; the shop's pages need JavaScript and DOM storage.
 */
public class CustomWebView extends WebView {

	/**
	 * The only constructor takes attributes, matching the one that layout inflation calls.
	 */
	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
	}
}
