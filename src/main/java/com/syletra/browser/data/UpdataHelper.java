/*
 * Update check configured through Builder. check() fetches checkUrl on a new thread, compares its
 * versionCode with the installed package's and posts the outcome to the main looper, where
 * onChecked shows a toast or a dialog or opens apkUrl. The fields are final and set once from the
 * Builder, so one helper can run check() again with the same settings.
 */
package com.syletra.browser.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks checkUrl's answer, {"versionCode":N,"apkUrl":"..."}, against the app's own version code.
 */
public class UpdataHelper {
	private final Context context;
	private final String checkUrl;
	private final boolean isAutoInstall;
	private final boolean isHintNewVersion;

	private UpdataHelper(Builder builder) {
		context = builder.context;
		checkUrl = builder.checkUrl;
		isAutoInstall = builder.isAutoInstall;
		isHintNewVersion = builder.isHintNewVersion;
	}

	public void check() {
		// Created on the calling thread but bound to the main looper, so the Toast and AlertDialog
		// in onChecked run on the UI thread whichever thread called check().
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A failed GET yields an empty array, which becomes "" and fails to parse.
					// That JSONException is only printed, so a network failure shows the user
					// nothing.
					JSONObject json = new JSONObject(new String(HttpRequest.get(checkUrl)));
					final int newest = json.getInt("versionCode");
					final String apkUrl = json.getString("apkUrl");
					final int own = context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionCode;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Strictly greater: with versionCode 5 on the server and 4 installed
							// this is true, while an equal or older code counts as up to date.
							onChecked(newest > own, apkUrl);
						}
					});
				} catch (JSONException | PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void onChecked(boolean newer, final String apkUrl) {
		if (!newer) {
			if (isHintNewVersion) {
				Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
			}
		} else if (isAutoInstall) {
			download(apkUrl);
		} else {
			new AlertDialog.Builder(context).setTitle("发现新版本")
					.setPositiveButton("更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							download(apkUrl);
						}
					}).setNegativeButton("取消", null).show();
		}
	}

	/**
	 * Opens apkUrl with ACTION_VIEW, leaving the download to whatever app handles that uri;
	 * nothing here installs the package.
	 */
	private void download(String apkUrl) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
	}

	/**
	 * Both flags default to false and checkUrl to null until set; each setter returns the builder
	 * for chaining.
	 */
	public static class Builder {
		private final Context context;
		private String checkUrl;
		private boolean isAutoInstall;
		private boolean isHintNewVersion;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder checkUrl(String checkUrl) {
			this.checkUrl = checkUrl;
			return this;
		}

		public Builder isAutoInstall(boolean isAutoInstall) {
			this.isAutoInstall = isAutoInstall;
			return this;
		}

		public Builder isHintNewVersion(boolean isHintNewVersion) {
			this.isHintNewVersion = isHintNewVersion;
			return this;
		}

		public UpdataHelper build() {
			return new UpdataHelper(this);
		}
	}
}
