/*
 * Builds a confirm dialog from one layout, finds every child view once in the constructor and
 * keeps them in fields, so the chained setters can change text and visibility after construction.
 * Both button click handlers lead into onButtonClick, which reads the shared dismissDisable flag
 * and the listener fields at click time. That lets listeners and the flag be set in any order,
 * before or after show(). The negative button, content line, input line and icon block change
 * visibility only through the setters; until a setter runs, each keeps the state the layout gives
 * it.
 */
package cn.com.belterix.clover.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirix.R;

/**
 * The app's confirm dialog: a title, a message and up to two buttons, plus an optional input line
 * and an optional icon with a caption. The positive button is always shown; the negative one
 * appears once a caller sets its listener or its text.
 *
 * A button click closes the dialog first and then calls the button's listener, so a listener may
 * show the dialog again (or only hide it). After setDismissDisable() neither the back key nor a
 * button with a listener closes the dialog; the listener decides.
 */
public class FoxConfirmDialog extends Dialog {

	private TextView tvTitle;
	private TextView tvContent;
	private View llIcon;
	private ImageView ivIcon;
	private TextView tvIconDescription;
	private EditText etInput;
	private Button btnPositive;
	private Button btnNegative;
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;
	private boolean dismissDisable;

	public FoxConfirmDialog(Context context, int titleRes, int msgRes) {
		// Both ids must be valid string resources, because they are turned into strings through
		// the context before the String constructor runs.
		this(context, context.getString(titleRes), context.getString(msgRes));
	}

	/**
	 * A null or empty title or content hides that line.
	 */
	public FoxConfirmDialog(Context context, String title, String content) {
		// setContentView must run before the findViewById calls below, or each lookup would return
		// null.
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_fox_confirm);
		tvTitle = (TextView) findViewById(R.id.dialog_confirm_title);
		tvContent = (TextView) findViewById(R.id.dialog_confirm_content);
		llIcon = findViewById(R.id.dialog_confirm_icon_layout);
		ivIcon = (ImageView) findViewById(R.id.dialog_confirm_icon);
		tvIconDescription = (TextView) findViewById(R.id.dialog_confirm_icon_description);
		etInput = (EditText) findViewById(R.id.dialog_confirm_edit);
		btnPositive = (Button) findViewById(R.id.dialog_confirm_positive);
		btnNegative = (Button) findViewById(R.id.dialog_confirm_negative);

		if (TextUtils.isEmpty(title)) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(title);
		}
		// The title branch above can only hide its line, while setContent can also make the
		// content line VISIBLE again.
		setContent(content);

		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClick(positiveListener, DialogInterface.BUTTON_POSITIVE);
			}
		});
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClick(negativeListener, DialogInterface.BUTTON_NEGATIVE);
			}
		});
	}

	/**
	 * Cases: with no listener the dialog closes; with a listener and dismissDisable false it
	 * closes and then calls the listener; with a listener and dismissDisable true it stays open
	 * and only calls the listener. So a button with no listener still closes the dialog after
	 * setDismissDisable().
	 */
	private void onButtonClick(DialogInterface.OnClickListener listener, int which) {
		if (listener == null || !dismissDisable) {
			dismiss();
		}
		if (listener != null) {
			// which is BUTTON_POSITIVE or BUTTON_NEGATIVE, so one listener can serve both buttons
			// by checking it.
			listener.onClick(this, which);
		}
	}

	public FoxConfirmDialog setOnPositiveButtonClickListener(DialogInterface.OnClickListener listener) {
		positiveListener = listener;
		return this;
	}

	/**
	 * Shows the negative button; a null listener makes it only close the dialog.
	 */
	public FoxConfirmDialog setOnNegativeButtonClickListener(DialogInterface.OnClickListener listener) {
		negativeListener = listener;
		// Setting the listener is enough to show the button, and no call here hides it again.
		btnNegative.setVisibility(View.VISIBLE);
		return this;
	}

	public FoxConfirmDialog setPositiveButtonText(int resId) {
		btnPositive.setText(resId);
		return this;
	}

	public FoxConfirmDialog setNegativeButtonText(int resId) {
		btnNegative.setText(resId);
		btnNegative.setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * Public so the message can be replaced after construction. An empty value hides the line, and
	 * any other value shows it again, even after hideContentTextView().
	 */
	public void setContent(String content) {
		if (TextUtils.isEmpty(content)) {
			tvContent.setVisibility(View.GONE);
		} else {
			tvContent.setText(content);
			tvContent.setVisibility(View.VISIBLE);
		}
	}

	public void hideContentTextView() {
		tvContent.setVisibility(View.GONE);
	}

	public void setTextViewContentMinLines(int minLines) {
		tvContent.setMinLines(minLines);
	}

	/**
	 * The back key no longer closes the dialog, and buttons with a listener leave closing to it.
	 */
	public void setDismissDisable() {
		dismissDisable = true;
		// Only setCancelable(false) blocks the back key; the flag affects onButtonClick alone. No
		// call here undoes either one.
		setCancelable(false);
	}

	/**
	 * Shows the input line and returns it.
	 */
	public EditText setEditTextVisbile() {
		etInput.setVisibility(View.VISIBLE);
		return etInput;
	}

	public void setHasIconLayoutVisbile() {
		llIcon.setVisibility(View.VISIBLE);
	}

	public ImageView getIconImageView() {
		return ivIcon;
	}

	public TextView getIconDescription() {
		return tvIconDescription;
	}
}
