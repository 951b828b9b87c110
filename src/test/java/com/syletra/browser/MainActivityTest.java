/*
 * Robolectric tests that drive MainActivity through its views and keys. Setup launches it from the
 * package's launcher intent. Helpers click views, tap cells in the latest popup's grid and run the
 * paused main looper, so posted work completes before each assertion. waitFor polls for results
 * produced on other threads, and each test checks the page, intent, dialog, popup or file state
 * that a user action leaves behind.
 */
package com.syletra.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String HOME = "http://www.rebate-shop.example";
	static final String SHOP = HOME + "/index.php?";

	ActivityController<MainActivity> controller;
	MainActivity activity;
	WebView webView;

	@Before
	public void launch() {
		// Fails fast if the manifest's launcher entry stops pointing at MainActivity, since every
		// test starts through that intent.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.syletra.browser");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so the home page load and
		// the visible intro are in place when a test begins.
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webview);
	}

	static void idle() {
		// Runs every task already due on the main looper; without it, work queued by clicks or
		// posts stays pending.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until a background thread's message has made condition true. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 25 ms, about 5 s, idling each round so a result posted from
		// another thread can land.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	ShadowWebView web() {
		return shadowOf(webView);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void tapItem(PopupWindow popup, int position) {
		GridView grid = popup.getContentView().findViewById(R.id.gridView);
		// Builds a fresh cell for the position instead of finding the one on screen, so this works
		// only while the item listener acts on the position, not the view.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		idle();
	}

	@Test
	public void launchShowsMainLayoutThenHidesIntroAndLoadsHomePage() throws Exception {
		assertNotNull(activity.findViewById(R.id.main));
		View intro = activity.findViewById(R.id.intro);
		assertEquals(View.VISIBLE, intro.getVisibility());
		assertEquals(HOME, web().getLastLoadedUrl());
		// Wall-clock sleep, then idle, so work posted meanwhile from another thread runs before
		// the intro is checked.
		Thread.sleep(5300);
		idle();
		assertEquals(View.GONE, intro.getVisibility());
	}

	@Test
	public void homeButtonLoadsHomePage() {
		webView.loadUrl(SHOP + "mod=user&act=msg");
		click(R.id.home);
		assertEquals(HOME, web().getLastLoadedUrl());
	}

	@Test
	public void refreshButtonReloads() {
		click(R.id.refresh);
		assertEquals(1, web().getReloadInvocations());
	}

	@Test
	public void shareButtonStartsChooserForPageText() {
		// Makes this url the current one, which the share text then quotes.
		web().pushEntryToHistory(SHOP + "mod=about&act=help");
		click(R.id.share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("好友分享", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The expected text is 我使用, then the page title, a newline and the current url.
		assertEquals("我使用" + webView.getTitle() + "\n" + SHOP + "mod=about&act=help",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void memberCentreGridLoadsItemPageAndCloses() {
		click(R.id.member_center);
		PopupWindow popup = latestPopup();
		assertTrue(popup instanceof CenterPopup && popup.isShowing());
		GridView grid = popup.getContentView().findViewById(R.id.gridView);
		// Nine cells; index 8 must carry the logout text and drawable, checked on a cell built
		// straight from the adapter.
		assertEquals(9, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(8, null, grid);
		assertEquals("注销账户", ((TextView) cell.findViewById(R.id.grid_text)).getText().toString());
		assertEquals(R.drawable.logout,
				shadowOf(((ImageView) cell.findViewById(R.id.grid_image)).getDrawable()).getCreatedFromResId());
		tapItem(popup, 2);
		assertEquals(SHOP + "mod=about&act=tradelist", web().getLastLoadedUrl());
		assertFalse(popup.isShowing());

		// Keeps the earlier reference: reopening must show the same CenterPopup instance, or the
		// cancel click would close a different window.
		click(R.id.member_center);
		popup.getContentView().findViewById(R.id.cancel).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void helpMenuFromMoreOrMenuKeyLoadsItemPage() {
		click(R.id.more);
		PopupWindow popup = latestPopup();
		assertTrue(popup instanceof HelpPopup && popup.isShowing());
		assertEquals(8, ((GridView) popup.getContentView().findViewById(R.id.gridView)).getAdapter().getCount());
		tapItem(popup, 5);
		assertEquals(SHOP + "mod=user&act=shoutu", web().getLastLoadedUrl());
		assertFalse(popup.isShowing());

		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// The menu key reopens the very HelpPopup that the more button created, rather than
		// building a new one.
		assertSame(popup, latestPopup());
		assertTrue(popup.isShowing());
	}

	@Test
	public void helpMenuUpdateItemToastsAndExitItemAsks() {
		click(R.id.more);
		PopupWindow popup = latestPopup();
		tapItem(popup, 4);
		assertEquals("暂时无法使用！", ShadowToast.getTextOfLatestToast());
		// Item 4 only shows a toast: the last loaded url stays HOME, yet the popup still closes.
		assertEquals(HOME, web().getLastLoadedUrl());
		assertFalse(popup.isShowing());

		// The popup is already dismissed here, but tapping its grid still reaches item 7's
		// handler, which opens the exit dialog.
		tapItem(popup, 7);
		assertEquals("退出提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void backKeyGoesBackElseAsksToExit() {
		// A key the activity does not handle returns false and raises no dialog.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With history to go back to, back calls goBack once and asks nothing.
		web().setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, web().getGoBackInvocations());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		web().setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出提示", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 取消; 确定 would end the JVM
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void popupsCloseOnTouchAbovePanelOnly() {
		click(R.id.member_center);
		PopupWindow center = latestPopup();
		click(R.id.more);
		for (PopupWindow popup : new PopupWindow[] { center, latestPopup() }) {
			// Shown explicitly, then measured and laid out at 320×480 so pop_layout gets a real
			// top; top > 0 guarantees there is room above the panel to touch.
			popup.showAtLocation(webView, 0, 0, 0);
			View root = popup.getContentView();
			root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 320, 480);
			int top = root.findViewById(R.id.pop_layout).getTop();
			assertTrue(top > 0);
			// Only ACTION_UP events are sent: one pixel inside the panel keeps the popup open, and
			// one pixel above it dismisses it.
			root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, top + 1, 0));
			assertTrue(popup.isShowing());
			root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, top - 1, 0));
			assertFalse(popup.isShowing());
		}
	}

	@Test
	public void getImageSavesWindowAsPng() throws Exception {
		File image = new File("/data/data/com.syletra.browser/myImage/zhizun.png");
		// Deleted first so that a file left by an earlier run cannot satisfy the length check.
		image.delete();
		activity.getImage(HOME);
		waitFor(() -> image.length() > 0);
		byte[] signature = new byte[4];
		try (FileInputStream in = new FileInputStream(image)) {
			in.read(signature);
		}
		// ISO-8859-1 maps each byte to the char with the same code, so the first four bytes
		// compare directly against the PNG signature.
		assertEquals("\u0089PNG", new String(signature, java.nio.charset.StandardCharsets.ISO_8859_1));
		image.delete();
	}

	@Test
	public void destroyDeletesWebViewCaches() throws Exception {
		File webcache = new File(activity.getFilesDir(), "webcache/pages");
		File webviewCache = new File(activity.getCacheDir(), "webviewCache/index");
		// A file inside pages makes webcache non-empty, so the check after destroy shows that the
		// removal recurses into subdirectories.
		assertTrue(webcache.mkdirs() && new File(webcache, "a.html").createNewFile());
		assertTrue(webviewCache.mkdirs());
		controller.pause().stop().destroy();
		assertFalse(new File(activity.getFilesDir(), "webcache").exists());
		assertFalse(new File(activity.getCacheDir(), "webviewCache").exists());
	}
}
