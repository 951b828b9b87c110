/*
 * Shows a popup at the bottom of the screen with the estimated maximum rebate for a product page.
 * `popup` gets an id from the page URL, fetches rebate data on a worker thread, and sends the
 * response text to `handler`. The handler passes it to `setPopupText`, which parses it into
 * `BackData` and writes a status-dependent message into the `commission` text view.
 */
package com.syletra.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syletra.browser.data.BackData;
import com.syletra.browser.data.HttpRequest;
import com.syletra.browser.data.JSONHandler;
import com.syletra.browser.data.ResolveUrl;

import java.text.NumberFormat;

@SuppressWarnings("deprecation")
public class RebatesPrice extends PopupWindow {
	private View rebatesView;
	private TextView commission;
	Activity activity;

	private final String dataUrl = "http://www.rebate-shop.example/backfanli.php?iid=";
	private String cur_url = "http://www.rebate-shop.example/";
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setPopupText(String.valueOf(msg.obj));
				break;
			default:
				break;
			}
		};
	};

	public RebatesPrice(Activity activity) {
		super(activity);

		this.activity = activity;
		rebatesView = ((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.buttom_box, null);

		commission = rebatesView.findViewById(R.id.commission);
		setContentView(rebatesView);
		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// 设置点击页面返回事件
		setFocusable(false);
		setOutsideTouchable(false);
		// 刷新状态
		update();
		setInputMethodMode(INPUT_METHOD_NEEDED);
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setAnimationStyle(R.style.AnimBottom);
		// 设置弹出窗体的背景为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		setBackgroundDrawable(dw);
	}

	public void setPopupText(String data) {
		// An empty response leaves the text as it was.
		if (!data.equals("")) {
			Log.e("data", data);
			BackData backData = JSONHandler.toBackData(data);

			// Any status other than 0, -1 or 1 also leaves the text unchanged. Status 0 shows the
			// message followed by the status code.
			switch (backData.getStatus()) {
			case 0: // 失败
				Log.i("backData.getStatus()", backData.getStatus()
						+ backData.getMsg());
				setTxt(backData.getMsg() + backData.getStatus());
				break;
			case -1:
				Log.i("backData.getStatus()", backData.getStatus()
						+ backData.getMsg());
				setTxt(backData.getMsg());
				break;
			case 1: // 成功
				Log.i("backData.getStatus()", backData.getStatus() + "");
				setTxt("预计最高返利："
						+ getPercent(backData.getCommission(),
								backData.getPrice()));
				break;
			}
		}
	}

	public void setTxt(String text) {
		if (commission != null) {
			commission.setText(text);
		}
	}

	/**
	 * For example, x = 2.5 and total = 50 give 0.05, which the percent format renders as "5%".
	 */
	public String getPercent(float x, float total) {
		double tempresult = (double) x / total;// 两者相除
		NumberFormat nf = NumberFormat.getPercentInstance(); // 获取格式化对象
		nf.setMinimumFractionDigits(0);// 设置百分数最少保留0位小数
		// 格式化浮点型
		return nf.format(tempresult);
	}

	public void popup(String url, final int height) {
		final String id = ResolveUrl.getId(url);
		Log.e("id", String.valueOf(id));
		// With no id, no request is sent and the popup is not shown.
		if (null != id) {
			new Thread(new Runnable() {
				public void run() {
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
			// The popup is shown at once, `height` pixels above the bottom, before the request
			// finishes. It keeps its previous text until the handler updates it.
			showAtLocation((View) activity.findViewById(R.id.webview),
					Gravity.BOTTOM, 0, height);
		}
	}
}
