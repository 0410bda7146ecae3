/*
 * Displays the outcome of a sign-in from a MsgResult given before the view is built. onCreateView
 * picks a green check or a red cross from isSuccess and shows the server's message. When that
 * message is empty, it falls back to a fixed success or failure text. A null result counts as a
 * failure.
 */
package cn.com.belterix.clover.view.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belterix.clover.entity.MsgResult;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocFragment;
import com.utils.StringUtils;
import com.melvirix.R;

/**
 * Shows the result of a QR sign-in to a class activity (Main pushes it with the server's
 * MsgResult). Back, the header arrow and the done button close it.
 */
public class SignInFragment extends FoxIocFragment {

	@ViewInject(id = R.id.header_back)
	private View vBack;
	@ViewInject(id = R.id.header_title)
	private TextView tvTitle;
	@ViewInject(id = R.id.header_plus)
	private View vPlus;
	@ViewInject(id = R.id.sign_in_icon)
	private ImageView ivIcon;
	@ViewInject(id = R.id.sign_in_result)
	private TextView tvResult;
	@ViewInject(id = R.id.sign_in_done)
	private Button btnDone;

	/**
	 * Must be set with setMsgResult before onCreateView, which is the only place it is read.
	 */
	private MsgResult msgResult;

	public void setMsgResult(MsgResult msgResult) {
		this.msgResult = msgResult;
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_sign_in, null);
		tvTitle.setText(R.string.start_sign_in_title);
		vPlus.setVisibility(View.GONE);

		// Both a null result and an unsuccessful one lead to the failure icon and text.
		boolean success = msgResult != null && msgResult.isSuccess();
		String msg = msgResult == null ? null : msgResult.getMsg();
		if (StringUtils.isEmpty(msg)) {
			msg = getString(success ? R.string.attend_activity_success : R.string.start_sign_in_fail);
		}
		tvResult.setText(msg);
		ivIcon.setImageResource(success ? R.drawable.icon_correct_green : R.drawable.icon_cross_round_red);

		// One listener serves the header arrow and the done button; it pops this fragment's
		// manager's back stack.
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		};
		vBack.setOnClickListener(close);
		btnDone.setOnClickListener(close);
		return view;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key, so this fragment consumes none of them.
		return false;
	}
}
