/*
 * Immutable result of one backfanli.php answer, built only by JSONHandler.toBackData; nothing
 * changes it after construction.
 */
package com.syletra.browser.data;

/**
 * The shop's answer to backfanli.php: a status (1 found, 0 failed, -1 unknown item), a message and the
 * item's commission and price.
 */
public class BackData {
	private int status;
	private String msg;
	/**
	 * NaN when the answer has no commission key, since optDouble falls back to NaN; price works
	 * the same way.
	 */
	private float commission;
	private float price;

	public BackData(int status, String msg, float commission, float price) {
		this.status = status;
		this.msg = msg;
		this.commission = commission;
		this.price = price;
	}

	public int getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}

	public float getCommission() {
		return commission;
	}

	public float getPrice() {
		return price;
	}
}
