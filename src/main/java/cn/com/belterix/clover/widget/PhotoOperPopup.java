/*
 * A popup with two action buttons, built on PopupWindowHelper. getView inflates the layout, stores
 * the buttons and reads a small vertical offset. A tap on the body dismisses the popup. show drops
 * it below parent, shifted down by that offset.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import cn.com.belterix.clover.utils.PopupWindowHelper;

import com.melvirix.R;

public class PhotoOperPopup extends PopupWindowHelper {

	private Button createBtn;
	private Button publishBtn;

	/**
	 * Holds zero until getView has run.
	 */
	private int yoff;

	public PhotoOperPopup(Context context, View parent) {
		super(context, parent);
	}

	@Override
	public View getView() {
		View view = View.inflate(mContext, R.layout.photo_oper_popup, null);
		publishBtn = (Button) view.findViewById(R.id.item_pop_publish);
		createBtn = (Button) view.findViewById(R.id.item_pop_create);
		yoff = mContext.getResources().getDimensionPixelSize(
				R.dimen.padding_small);
		view.findViewById(R.id.pop_body).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		return view;
	}

	/**
	 * Has an effect only after getView has assigned the buttons. Both buttons share one listener,
	 * so the caller tells them apart by view id.
	 */
	public void setItemClickListener(View.OnClickListener onClickListener) {
		if (createBtn != null) {
			createBtn.setOnClickListener(onClickListener);
		}
		if (publishBtn != null) {
			publishBtn.setOnClickListener(onClickListener);
		}
	}

	@Override
	public void show() {
		popupWindow.showAsDropDown(parent, 0, yoff);
	}
}
