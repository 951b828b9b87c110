/*
 * Robolectric tests of the features that query the shop. A ShopServer reading stubs/items.txt is
 * started on a free port and set as the JVM's HTTP proxy before the activity is built, so the
 * app's unchanged shop urls reach it. Answers arrive from background requests, so tests poll with
 * waitFor; the url and answer-parsing tests skip the network entirely.
 */
package com.syletra.browser;

import static com.syletra.browser.MainActivityTest.SHOP;
import static com.syletra.browser.MainActivityTest.idle;
import static com.syletra.browser.MainActivityTest.latestPopup;
import static com.syletra.browser.MainActivityTest.tapItem;
import static com.syletra.browser.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.syletra.browser.data.ResolveUrl;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.ShopServer;

/** The features that ask the shop's server, here its stand-in in stubs/ (item table stubs/items.txt). */
@RunWith(RobolectricTestRunner.class)
public class RebateTest {
	/**
	 * A commission of 12 on a price of 80 is the 15% that the toolbar text expects.
	 */
	static final String TAOBAO_ITEM = "https://h5.m.taobao.com/awp/core/detail.htm?id=520001"; // 12 of 80
	/**
	 * 19.9 on 199 is the 10% that the popup text expects.
	 */
	static final String TMALL_ITEM = "https://detail.m.tmall.com/item.htm?spm=a1&id=520002"; // 19.9 of 199

	ShopServer server;
	MainActivity activity;
	TextView rebates;

	@Before
	public void setUp() throws Exception {
		// Started before the activity so that the proxy properties are set before any request
		// leaves.
		server = startServer("800012345");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		rebates = activity.findViewById(R.id.rebates);
	}

	@After
	public void tearDown() {
		// Closing stops the server, but the proxy properties stay set for the rest of the JVM.
		server.close();
	}

	static ShopServer startServer(String qq) throws Exception {
		ShopServer server = new ShopServer(0, qq, Paths.get("stubs/items.txt"));
		server.useAsProxy();
		return server;
	}

	void pageFinished(String url) {
		WebView webView = activity.findViewById(R.id.webview);
		// Calls the activity's WebViewClient directly, since Robolectric's WebView loads no pages
		// and never fires onPageFinished itself.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
	}

	void tapQqService() throws Exception {
		// Clears earlier toasts so that the waitFor after this tap sees only the toast it
		// produces.
		ShadowToast.reset();
		activity.findViewById(R.id.more).performClick();
		idle();
		// Cell 1 of the more menu is the QQ service entry.
		tapItem(latestPopup(), 1);
	}

	@Test
	public void finishedItemPageShowsRebateEstimateOtherPagesHideIt() throws Exception {
		pageFinished(TAOBAO_ITEM);
		// Visibility changes at once, while the text waits for the background answer.
		assertEquals(View.VISIBLE, rebates.getVisibility());
		waitFor(() -> rebates.getText().length() > 0);
		assertEquals("预计最高返利15%", rebates.getText().toString());

		pageFinished(SHOP + "mod=user&act=news");
		// A page that is not an item page hides the rebate text again.
		assertEquals(View.GONE, rebates.getVisibility());
	}

	@Test
	public void rebatePopupShowsCommissionOfItem() throws Exception {
		activity.rebatesPrice.popup(TMALL_ITEM, 48);
		assertTrue(activity.rebatesPrice.isShowing());
		TextView commission = activity.rebatesPrice.getContentView().findViewById(R.id.commission);
		waitFor(() -> commission.getText().length() > 0);
		assertEquals("预计最高返利：10%", commission.getText().toString());
	}

	@Test
	public void qqServiceOpensChatWhenQqInstalled() throws Exception {
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		// Registering the com.tencent.mobileqq package is what makes the app treat QQ as
		// installed.
		shadowOf(activity.getPackageManager()).installPackage(qq);
		tapQqService();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, chat.getAction());
		// The number from the server's code field becomes the uin parameter of the chat uri.
		assertEquals(Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=800012345"), chat.getData());
	}

	@Test
	public void qqServiceToastsWithoutQqOrNumberOrAnswer() throws Exception {
		tapQqService();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// With a number available but no QQ package installed, the toast reports that QQ is
		// missing.
		assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());

		server.close();
		// A null number makes the server answer {"code":""}, which toQqService turns into null.
		server = startServer(null);
		tapQqService();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("客服不在线，请稍候...", ShadowToast.getTextOfLatestToast());

		server.close(); // a refused connection: HttpRequest.get gives an empty body
		tapQqService();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("客服不在线，请稍候...", ShadowToast.getTextOfLatestToast());
		// None of the three cases starts an activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void resolveUrlReadsIdOfTaobaoAndTmallItemPagesOnly() {
		assertEquals("520001", ResolveUrl.getId(TAOBAO_ITEM));
		assertEquals("520002", ResolveUrl.getId(TMALL_ITEM));
		assertNull(ResolveUrl.getId("https://item.jd.com/detail.htm?id=520001"));
		assertNull(ResolveUrl.getId("https://h5.m.taobao.com/awp/core/detail.htm?spm=a1"));
	}

	/** The same answer handed to both the toolbar text and the rebate popup. */
	void answer(String data) {
		activity.setRebatesText(data);
		activity.rebatesPrice.setPopupText(data);
	}

	@Test
	public void rebateTextsFollowAnswerStatusAndIgnoreOtherText() {
		TextView commission = activity.rebatesPrice.getContentView().findViewById(R.id.commission);
		answer("{\"status\":0,\"msg\":\"商品ID无效\"}");
		assertEquals("商品ID无效0", rebates.getText().toString());
		assertEquals("商品ID无效0", commission.getText().toString());

		answer("{\"status\":-1,\"msg\":\"该商品暂无返利\"}");
		assertEquals("该商品暂无返利", rebates.getText().toString());
		assertEquals("该商品暂无返利", commission.getText().toString());

		// Neither answer parses as JSON, so toBackData returns its NO_STATUS marker and both texts
		// keep the status -1 message.
		answer("<html>502 Bad Gateway</html>");
		answer("");
		assertEquals("该商品暂无返利", rebates.getText().toString());
		assertEquals("该商品暂无返利", commission.getText().toString());
	}
}
