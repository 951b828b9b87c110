/*
 * Holder for the code string from the shop's QQ answer; JSONHandler never creates one with an
 * empty code.
 */
package com.syletra.browser.data;

/**
 * The customer-service QQ number that the shop gives.
 */
public class QQService {
	private String code;

	public QQService(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
