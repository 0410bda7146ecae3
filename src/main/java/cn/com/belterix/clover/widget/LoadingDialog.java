/*
 * Shows a loading dialog with an animated image whose background is an AnimationDrawable. show
 * restarts the animation only when the dialog was not already showing, and hide stops it and
 * dismisses the dialog.
 */
package cn.com.belterix.clover.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.melvirix.R;

public class LoadingDialog extends Dialog {
	private AnimationDrawable anim;
	private ImageView ivloading;
	public LoadingDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public LoadingDialog(Context context, int theme) {
		super(context,theme);
	}

	public LoadingDialog(Context context) {
		super(context,R.style.mydialog);
		setContentView(R.layout.dialog_loading);
		ivloading=(ImageView) findViewById(R.id.iv_dialog_loading);
	}
	@Override
	public void show() {
		if(!isShowing()){
			super.show();
			// The background is read after super.show(); stop() comes before start() because
			// start() does nothing on an animation that is already running, so this makes it
			// restart from its first frame.
			anim = (AnimationDrawable) ivloading.getBackground();
			anim.stop();
			anim.start();
		}
	}
	@Override
	public void hide() {
		// anim is null until show has run once.
		if(anim!=null){
			anim.stop();
		}
		if(isShowing())
		dismiss();
	}
}
