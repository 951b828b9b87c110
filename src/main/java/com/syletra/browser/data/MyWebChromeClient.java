/*
 * Overrides nothing, so every callback keeps WebChromeClient's default behaviour.
 */
package com.syletra.browser.data;

import android.webkit.WebChromeClient;

public class MyWebChromeClient extends WebChromeClient {
}
