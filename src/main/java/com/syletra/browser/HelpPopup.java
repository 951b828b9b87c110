/*
 * Builds the same kind of full-screen grid popup as the member menu, with eight help entries, and
 * converts some positions into page addresses. The constructor pairs labels with icons by index
 * and inflates the shared grid layout. The popup closes from the cancel button or from a tap above
 * the panel. Subclasses provide onItemClick; helpUrl has an address only for positions 0, 2, 3, 5
 * and 6, so the caller must handle the other entries before reaching it.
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

public abstract class HelpPopup extends PopupWindow implements AdapterView.OnItemClickListener {
	MainActivity mainActivity;
	private Button cancleBtn;
	private GridView gridView;
	private View helpPopupView;
	private String[] menu_name_array;
	private String urlStr;
	int[] menu_image_array;
	private final String dataUrl = "http://www.rebate-shop.example/index.php?";
	private  Context context;


	@SuppressWarnings("deprecation")
	public HelpPopup(Context context) {
		super(context);

		// Eight entries; each position must line up with the icon array below and with the cases
		// in helpUrl.
		menu_name_array = new String[] { "关于我们", "QQ客服", "帮助说明", "提出建议",
				"更新升级", "邀请有奖", "消息留言", "退出应用" };
		menu_image_array = new int[] { R.drawable.about_us, R.drawable.logo_qq,
				R.drawable.help_explain, R.drawable.recommendations,
				R.drawable.updata, R.drawable.invite_prizes, R.drawable.message,
				R.drawable.logout };
		this.context=context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		helpPopupView = inflater.inflate(R.layout.gridview_pop, null);

		cancleBtn = helpPopupView.findViewById(R.id.cancel);
		gridView = helpPopupView.findViewById(R.id.gridView);

		gridView.setAdapter(new GridAdapter(context, menu_name_array,
				menu_image_array));
		gridView.requestFocus();
		 gridView.setOnItemClickListener(this);

	
		// Returning false passes keys on unconsumed to the popup's default handling.
		helpPopupView.setOnKeyListener(new View.OnKeyListener() {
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

		this.setContentView(helpPopupView);
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimBottom);
		// The translucent black backdrop (alpha 0xb0 of 0xff) dims the page behind the panel.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);
		this.update();

		// Touching above the menu panel closes the popup
		helpPopupView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Touch y and the panel top share the content view's coordinates, so releasing
				// above the panel's top edge closes the popup. Every touch is consumed.
				int height = helpPopupView.findViewById(R.id.pop_layout)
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
 * Chooses the address by position, dismisses the popup, then returns the address. For example,
 * position 3 yields the prefix plus mod=user&act=msg&do=send.
 */
public String helpUrl(int position){
	switch (position) {

	case 0:
		urlStr = dataUrl + "mod=about&act=index";
		break;// "关于我们"
	case 2:
		urlStr = dataUrl + "mod=about&act=help";
		break;// "帮助说明"
	case 3:
		urlStr = dataUrl + "mod=user&act=msg&do=send";
		break;// "提出建议"

	case 5:
		urlStr = dataUrl + "mod=user&act=shoutu";
		break;// "邀请有奖"
	case 6:
		urlStr = dataUrl + "mod=user&act=msg";
		break;// "消息留言"

	default:
		break;
	}
	dismiss();
	return urlStr ;
}


}
