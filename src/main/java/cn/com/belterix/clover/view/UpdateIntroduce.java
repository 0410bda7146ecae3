/*
 * Shows the release notes for the newest version. onCreate shows a LoadingWindow and starts a
 * worker thread that calls appService.isExistNewVersion. The worker sends either the Update or an
 * error text to handle, which updates the views.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.manager.app.AppService;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.exception.HttpException;
import cn.com.belterix.lechat.core.entity.Update;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.elrazo.multiselectalbum.LoadingWindow;
import com.melvirix.R;

public class UpdateIntroduce extends FoxIocActivity {
	private HeaderView headerView;
	@Inject
	private AppService appService;
	@ViewInject(id = R.id.info)
	private TextView tvInfo;
	@ViewInject(id = R.id.title)
	private TextView tvTitle;
	@ViewInject(id = R.anim.circle)
	private Animation animLoading;
	private LoadingWindow mLoading;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		this.setContentView(R.layout.update_introduce);
		headerView = new HeaderView(this, ViewType.STUDENT_GROUP);
		headerView.onCreate(arg0);
		headerView.setTitle(R.string.view_about_update_introduce);
		mLoading = new LoadingWindow(UpdateIntroduce.this, getWindow()
				.getDecorView());
		mLoading.show();
		loadDate();
	}

	/**
	 * These are the message codes the worker thread sends to handle.
	 */
	private final int NET_ERR = 0;
	private final int NET_SUC = 1;
	/**
	 * Created while the activity is constructed, so it uses the main looper and may touch views in
	 * handleMessage.
	 */
	Handler handle = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Dismissed before the switch, so the loading window closes on success and on failure
			// alike.
			mLoading.dismiss();
			switch (msg.what) {
			case NET_ERR:
				String errString = (String) msg.obj;
				FoxToast.showWarning(UpdateIntroduce.this, errString,
						Toast.LENGTH_SHORT);
				break;

			case NET_SUC:
				Update update = (Update) msg.obj;
				// A null update or info leaves both text views unchanged and shows no toast.
				if (update != null && update.getInfo() != null) {
					tvInfo.setText(update.getInfo());
					// The title is the versions string with getVersion() appended directly, with
					// no separator added.
					tvTitle.setText(getString(R.string.view_about_versions)
							+ update.getVersion());
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void loadDate() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					Update update = appService.isExistNewVersion("0",
							UpdateIntroduce.this);

					Message message = handle.obtainMessage();
					message.what = NET_SUC;
					message.obj = update;
					handle.sendMessage(message);
				} catch (HttpException e) {
					e.printStackTrace();
					Message message = handle.obtainMessage();
					message.what = NET_ERR;
					// The error text is resolved on the worker thread and shown by the handler as
					// a warning toast.
					message.obj = getString(R.string.ex_network_error);
					handle.sendMessage(message);
				}
			}
		}).start();
	}
}
