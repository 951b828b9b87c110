/*
 * Hosts the in-app web browser: a web view that starts at the home page, a toolbar, an intro
 * overlay, and two grid popups for member and help actions. Network work runs on short-lived
 * threads and reports back through handler by message code (1 rebate text, 3 hide intro, 4
 * customer-service contact), so views are touched only on the main thread. Each finished page load
 * goes to popup, which fetches a rebate estimate for item pages and shows or hides the rebate
 * label. Popup item clicks either load an address into the web view, open a chat, or show the exit
 * dialog.
 */
package com.syletra.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.syletra.browser.data.BackData;
import com.syletra.browser.data.HttpRequest;
import com.syletra.browser.data.JSONHandler;
import com.syletra.browser.data.MyWebChromeClient;
import com.syletra.browser.data.QQService;
import com.syletra.browser.data.ResolveUrl;
import com.syletra.browser.data.UpdataHelper;
import com.syletra.browser.webview.CustomWebView;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends Activity implements View.OnClickListener {
	private CustomWebView mWebView = null;
	private Button shareBtn = null;
	private Button homeBtn = null;
	private Button refreshBtn = null;
	private Button more = null;
	private Button memberCenter = null;
	private TextView rebates = null;
	private FrameLayout introView = null;
	/**
	 * Suffix appended to the files directory; clearWebViewCache removes the folder it names.
	 */
	private static final String APP_CACAHE_DIRNAME = "/webcache";
	private LinearLayout linearLayout;
	private GifView gifView;
	HelpPopup helpPopup;
	RebatesPrice rebatesPrice;
	final String homePageUrl = "http://www.rebate-shop.example";
	/**
	 * Address last set by a popup choice or by the rebate lookup; it starts at the home page for
	 * the first load.
	 */
	private String cur_url = homePageUrl;
	private String tkHost = "rebate-shop.example";
	private String tbHost = "h5.m.taobao.com";
	private String tmHost = "detail.m.tmall.com";
	String data = null;
	int height = 0;
	int screenWidth = 0;
	int screenHeight = 0;
	private String imagePath = "/data/data/com.syletra.browser/myImage/zhizun.png";
	/**
	 * Prefix for the rebate lookup; popup appends the item id to it.
	 */
	private final String dataUrl = "http://www.rebate-shop.example/backfanli.php?iid=";
	CenterPopup centerPopup;
	
	
	/**
	 * Created during construction on the main thread, so its messages are handled there. Worker
	 * threads send codes 1, 3 and 4, with the payload, when there is one, in obj.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:

				setRebatesText(String.valueOf(msg.obj));
				break;
			case 3:
				introView.setVisibility(View.GONE);
				break;

			case 4:
				// A null parse result is treated as no agent available, and the toast below is
				// shown instead. When the result is present, chat opens through a URI scheme only
				// after the messaging app's package is confirmed installed.
				QQService qqService = JSONHandler.toQqService(String
						.valueOf(msg.obj));
				if (qqService != null) {
					if (checkIsApkInstalledByPkgName(MainActivity.this,
							"com.tencent.mobileqq")) {
						MainActivity.this
								.startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin="
												+ qqService.getCode())));

					} else {
						Toast.makeText(MainActivity.this, "未安装QQ", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(MainActivity.this, "客服不在线，请稍候...",
							Toast.LENGTH_SHORT).show();
				}

				helpPopup.dismiss();
				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The popups and the rebate helper are created before the content view because they
		// inflate their own layouts; their onItemClick code runs only later, after onInit has
		// assigned mWebView.
		rebatesPrice = new RebatesPrice(this);
		helpPopup = new HelpPopup(MainActivity.this) {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				helpPopupItemClick(position);
			}
		};
		
		centerPopup=new CenterPopup(MainActivity.this) {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// centerUrl has already dismissed the popup, so loading the returned address is
				// the only step left.
				cur_url = centerPopup.centerUrl(position);
				mWebView.loadUrl(cur_url);
			}
		};
		
		// onInit looks views up by id, so it must run after setContentView.
		this.setContentView(R.layout.main);
		onInit();
	}

	private void onInit() {

		mWebView = this.findViewById(R.id.webview);
		introView = this.findViewById(R.id.intro);
		linearLayout = this.findViewById(R.id.web_tools_bar);
		height = linearLayout.getLayoutParams().height;
		shareBtn = this.findViewById(R.id.share);
		homeBtn = this.findViewById(R.id.home);
		refreshBtn = this.findViewById(R.id.refresh);
		memberCenter = this.findViewById(R.id.member_center);
		more = this.findViewById(R.id.more);
		rebates = this.findViewById(R.id.rebates);

		// Hide the intro screen after five seconds
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The delay runs on a worker thread so the main thread stays free; only the
					// handler message touches introView.
					Thread.sleep(5 * 1000);
					Message msg = handler.obtainMessage();
					msg.what = 3;
					handler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 

			}

		}).start();
		
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning false lets the web view load every link itself instead of handing it
				// to another app.
				return false;

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Every completed page load triggers the rebate lookup for that address.
				popup(url);
			}

		});

		more.setOnClickListener(this);
		memberCenter.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);
		homeBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);

		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.loadUrl(cur_url);

	}

	@Override
	protected void onDestroy() {
		clearWebViewCache();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the page history and opens the exit dialog only when no history is
		// left. Menu opens the help popup. Handled keys return true, so the system does nothing
		// further with them.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {

				mWebView.goBack();

			} else if (keyCode == KeyEvent.KEYCODE_MENU) {

				helpPopup.showAtLocation((View) findViewById(R.id.webview),
						Gravity.BOTTOM, 0, 0);

			} else if (keyCode == KeyEvent.KEYCODE_BACK) {


				dropOut();
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}

		return true;
	}

	public void popup(String url) {

		// A null id means the address is not an item page, and the rebate label is hidden if it is
		// showing. Otherwise the label is shown at once, and its text arrives later through
		// message 1.
		final String id = ResolveUrl.getId(url);
		Log.e("id", String.valueOf(id));
		if (id != null) {

			new Thread(new Runnable() {
				@Override
				public void run() {
					// The request runs off the main thread. A failure is only printed, and the
					// label keeps its previous text.
					try {
						cur_url = dataUrl + id;
						String data = new String(HttpRequest.get(cur_url));
						if (handler != null) {
							Message msg = handler.obtainMessage();

							msg.what = 1;
							msg.obj = data;
							handler.sendMessage(msg);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}).start();

			rebates.setVisibility(View.VISIBLE);
		} else {
			if (rebates.isShown()) {
				rebates.setVisibility(View.GONE);
			}
		}

	}

	public void dropOut() {

		new AlertDialog.Builder(this)
				.setTitle("退出提示")
				.setMessage("记得回来购物拿返利!")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						MainActivity.this.finish();
						// finish alone closes the activity; System.exit then ends the whole
						// process.
						System.exit(0);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

	}

	public void getImage(String url) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				getAndSaveCurrentImage();

				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = 2;
					handler.sendMessage(msg);

				}
			}
		});

	}

	/**
	 * Captures the window's decor view through its drawing cache and writes it as PNG to
	 * imagePath, creating the folder and then the file when absent. The quality value 90 has no
	 * effect on lossless PNG output. Any IO failure is only printed.
	 */
	private void getAndSaveCurrentImage() {

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();

		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		View decorview = this.getWindow().getDecorView();
		decorview.setDrawingCacheEnabled(true);
		bmp = decorview.getDrawingCache();
		String savePath = "/data/data/com.syletra.browser/myImage";
		try {
			File path = new File(savePath);
			File file = new File(imagePath);
			if (!path.exists()) {
				path.mkdirs();
			}

			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.flush();// 刷新数据流
			fos.close();// 关闭数据流
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clearWebViewCache() {
		try {
			// Removes the web view database files, then the two cache folders; each folder is
			// deleted only if it exists.
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
		} catch (Exception e) {
			e.printStackTrace();
		}

		File appCacheDir = new File(getFilesDir().getAbsolutePath()
				+ APP_CACAHE_DIRNAME);
		File webviewCacheDir = new File(getCacheDir().getAbsolutePath()
				+ "/webviewCache");

		if (appCacheDir.exists()) {
			deleteFile(appCacheDir);
		}
		if (webviewCacheDir.exists()) {
			deleteFile(webviewCacheDir);
		}

	}

	/**
	 * Deletes depth-first: children go before the directory itself, because a directory must be
	 * empty for delete to succeed. A missing path only prints a message.
	 */
	private void deleteFile(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			}
			file.delete();
		} else {
			System.out.println("delete file no exists " + file.getAbsolutePath());
		}
	}

	
	public static boolean checkIsApkInstalledByPkgName(Context context,
			String packagename) {
		PackageInfo packageInfo = null;
		try {
			// For a package that is not installed, getPackageInfo throws NameNotFoundException, so
			// packageInfo stays null and the method returns false.
			packageInfo = context.getPackageManager().getPackageInfo(
					packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return packageInfo != null;

	}


	private void qq() {

		// Fetches the customer-service contact on a worker thread and hands the raw text to
		// handler as message 4, where it is parsed and acted on.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String data = new String(HttpRequest.get(QQServiceUrl));
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = 4;
					msg.obj = data;
					handler.sendMessage(msg);
				}

			}

		}).start();
	}

	/**
	 * Instance field initializers run at construction, so this is set before qq can run even
	 * though it appears after that method.
	 */
	private String QQServiceUrl = "http://www.rebate-shop.example/index.php?mod=about&act=qq";

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.home:
			mWebView.loadUrl(homePageUrl);
			break;
		case R.id.refresh:
			mWebView.reload();
			break;

		case R.id.share:
			// Shares the current page's title and address as plain text through the system
			// chooser.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain"); // 纯文本
			intent.putExtra(Intent.EXTRA_SUBJECT, "好友分享");
			intent.putExtra(Intent.EXTRA_TEXT, "我使用" + mWebView.getTitle() + "\n"
					+ mWebView.getUrl());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, getTitle()));
			break;
		case R.id.member_center:
			// The member popup anchors to the root layout and the help popup to the web view; both
			// fill the screen and show from the bottom.
			centerPopup.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM, 0, 0);
			break;

		case R.id.more:
			helpPopup.showAtLocation((View) findViewById(R.id.webview), Gravity.BOTTOM,
					0, 0);
			break;

		default:
			break;
		}

	}

	private void helpPopupItemClick(int position) {

		// Positions 1, 4 and 7 are actions (open the contact chat, show the unavailable notice,
		// show the exit dialog). Every other position, 0, 2, 3, 5 or 6, is turned into an address
		// by helpUrl and loaded. The popup is dismissed afterwards in all cases.
		switch (position) {
		case 1:
			qq();
			break;
		case 4:
			Toast.makeText(MainActivity.this, "暂时无法使用！", Toast.LENGTH_SHORT).show();
			break;

		case 7:
			dropOut();
			break;

		default:
			cur_url = helpPopup.helpUrl(position);
			mWebView.loadUrl(cur_url);
			break;
		}
		helpPopup.dismiss();
	}

	/**
	 * 更新升级检测
	 * 
	 * @param isAuto
	 *            是否自动
	 * @param isHint
	 *            是否显示最新版本
	 */
	private void updata(boolean isAuto, boolean isHint) {
		// Combines the fixed version-check address with the two flags in a builder; check starts
		// the lookup.
		UpdataHelper updateHelper = new UpdataHelper.Builder(this)
				.checkUrl("http://www.rebate-shop.example/app/version.php")
				.isAutoInstall(isAuto).isHintNewVersion(isHint).build();
		updateHelper.check();
	}

	public void setRebatesText(final String data) {

		// An empty response leaves the label untouched. Status 1 shows the highest estimated
		// rebate, computed by rebatesPrice from commission and price. Status 0 shows the server
		// message followed by the status, and -1 shows the message alone. Any other status changes
		// nothing.
		if (!data.equals("")) {
			Log.e("data", data);
			BackData backData = JSONHandler.toBackData(data);

			switch (backData.getStatus()) {

			case 1:
				Log.i("backData.getStatus()",
						String.valueOf(backData.getStatus()));
				rebates.setText("预计最高返利"
						+ rebatesPrice.getPercent(backData.getCommission(),
								backData.getPrice()));
				break;

			case 0:
				Log.i("backData.getStatus()",
						backData.getStatus() + backData.getMsg());
				rebates.setText(backData.getMsg() + backData.getStatus());
				break;

			case -1:
				Log.i("backData.getStatus()",
						backData.getStatus() + backData.getMsg());
				rebates.setText(backData.getMsg());
				break;
			}

		}

	}


}
