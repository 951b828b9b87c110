/*
 * Turns the shop's response strings into BackData and QQService, mapping anything that is not the
 * expected JSON to a marker value instead of throwing.
 */
package com.syletra.browser.data;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHandler {
	/** The status of an answer that is no such JSON: none of 1, 0, -1, so callers leave their text. */
	private static final int NO_STATUS = Integer.MIN_VALUE;

	public static BackData toBackData(String data) {
		try {
			JSONObject json = new JSONObject(data);
			// Only status is required; without it getInt throws and the NO_STATUS result follows.
			// A missing msg becomes "" and missing numbers become NaN, so {"status":-1,"msg":"x"}
			// gives status -1 with a NaN commission.
			return new BackData(json.getInt("status"), json.optString("msg"),
					(float) json.optDouble("commission"), (float) json.optDouble("price"));
		} catch (JSONException e) {
			return new BackData(NO_STATUS, "", 0, 0);
		}
	}

	/** Null when the answer holds no code. */
	public static QQService toQqService(String data) {
		try {
			String code = new JSONObject(data).optString("code");
			// A numeric code such as 800012345 reads as its digits; {"code":""} or an empty body
			// gives null.
			return code.isEmpty() ? null : new QQService(code);
		} catch (JSONException e) {
			return null;
		}
	}
}
