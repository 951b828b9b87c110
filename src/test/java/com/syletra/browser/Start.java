/*
 * Runs the app once as a manual launch rather than a check. It starts a ShopServer proxy as
 * RebateTest does, builds the package's launcher activity, waits out the intro in real time and
 * prints the url the web view loaded last.
 */
package com.syletra.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ShopServer;

/**
 * Starts the app under Robolectric, its host here, with the shop's server stand-in:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		try (ShopServer server = RebateTest.startServer("800012345")) {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage("com.syletra.browser");
			// The class comes from the launcher intent, so this starts whatever activity the
			// manifest marks as launcher rather than naming MainActivity.
			Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(main, launch).setup().get();
			Thread.sleep(5500); // the intro
			// Runs the messages posted during the sleep so the printout reflects the state after
			// the intro.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Started " + main.getSimpleName() + ", loaded url: "
					+ shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
		}
	}
}
