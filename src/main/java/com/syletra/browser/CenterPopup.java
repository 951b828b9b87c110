/*
 * Builds a full-screen popup that anchors to the bottom and shows a nine-item icon grid over a
 * translucent dark backdrop. It also turns a grid position into a page address. The constructor
 * inflates the shared grid layout and binds labels and icons held in parallel arrays, so index i
 * of each array describes one cell. It wires dismissal to the cancel button and to taps above the
 * panel. The class stays abstract: a subclass supplies onItemClick and calls centerUrl with the
 * clicked position.
 */
package com.syletra.browser;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.syletra.browser.data.GridAdapter;

public abstract class CenterPopup extends PopupWindow implements
		AdapterView.OnItemClickListener {
	private Button cancleBtn;
	private GridView gridView;
	private View centerPopupView;
	private String[] menu_name_array;
	private String urlStr;
	int[] menu_image_array;
	/**
	 * Base query prefix; every address returned by centerUrl is this prefix followed by mod/act
	 * parameters.
	 */
	final String dataUrl = "http://www.rebate-shop.example/index.php?";

	@SuppressWarnings("deprecation")
	public CenterPopup(Context context) {
		super(context);

		// Both arrays must keep the same length and order, because the adapter pairs them by index
		// and the cases in centerUrl follow the same positions.
		menu_name_array = new String[] { "商城公告", "账户设置", "订单查找", "订单认领",
				"订单管理", "收入明细", "我要提现", "签到有奖", "注销账户" };
		menu_image_array = new int[] { R.drawable.shop_announcement,
				R.drawable.setting, R.drawable.taobao,
				R.drawable.order_unclaimed, R.drawable.order_management,
				R.drawable.revenue_details, R.drawable.withdrawals,
				R.drawable.attendance_prizes, R.drawable.logout };

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		centerPopupView = inflater.inflate(R.layout.gridview_pop, null);

		cancleBtn = centerPopupView.findViewById(R.id.cancel);
		gridView = centerPopupView.findViewById(R.id.gridView);

		gridView.setAdapter(new GridAdapter(context, menu_name_array,
				menu_image_array));
		gridView.requestFocus();
		gridView.setOnItemClickListener(this);

		// Returning false leaves every key to the popup's default handling rather than consuming
		// it here.
		centerPopupView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				return false;
			}
		});

		cancleBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		this.setContentView(centerPopupView);
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimBottom);
		// An alpha of 0xb0 makes the black backdrop about 69% opaque (176 of 255), so the page
		// behind stays faintly visible.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);
		this.update();

		// Touching above the menu panel closes the popup
		centerPopupView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The panel's top is measured in the content view's coordinates, which match
				// event.getY(). For example, with the panel top at 800, releasing a tap at y=300
				// dismisses the popup, while y=900 does not. Returning true consumes every touch
				// on the backdrop.
				int height = centerPopupView.findViewById(R.id.pop_layout)
						.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});

	}

	/**
	 * Maps a grid position to its address, stores it in urlStr, and dismisses the popup before
	 * returning, so the caller only has to load the result. For example, position 6 yields the
	 * prefix plus mod=user&act=tixian.
	 */
	public String centerUrl(int position) {


		switch (position) {
		case 0:
			urlStr = dataUrl + "mod=user&act=news";
			break;// 商城公告
		case 1:
			urlStr = dataUrl + "mod=user&act=info";
			break;// 账号设置
		case 2:
			urlStr = dataUrl + "mod=about&act=tradelist";
			break;
		case 3:
			urlStr = dataUrl + "mod=user&act=tradelist&action=find";
			break;
		case 4:
			urlStr = dataUrl + "mod=user&act=tradelist&do=taobao";
			break;
		case 5:
			urlStr = dataUrl + "mod=user&act=mingxi";
			break;
		case 6:
			urlStr = dataUrl + "mod=user&act=tixian";
			break;
		case 7:
			urlStr = dataUrl + "mod=user&act=index";
			break;
		case 8:
			urlStr = dataUrl + "mod=user&act=exit";
			break;
		}
		dismiss();
		return urlStr;
	}

	
}
