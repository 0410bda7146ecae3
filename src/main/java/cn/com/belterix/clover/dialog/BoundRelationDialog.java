/*
 * A dialog that reads a relation from a radio group, with a free-text field shown only for
 * "other". Confirm validates the choice and passes it to boundRelation, whose base version only
 * dismisses. The content view is set before any findViewById, so the views exist when the
 * listeners are attached.
 */
package cn.com.belterix.clover.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.utils.StringUtils;
import com.melvirix.R;

/**
 * Asks a parent how he or she is related to the child (father, mother or another relation typed
 * in). The choice goes to boundRelation(String); a subclass stores it and calls super, which
 * closes the dialog. "Later" closes it without a choice.
 */
public class BoundRelationDialog extends Dialog {

	private RadioGroup rgRelation;
	private EditText etCustom;
	private TextView tvMsg;

	public BoundRelationDialog(Activity activity) {
		super(activity, R.style.dialog);
		setContentView(R.layout.dialog_bound_relative);
		// Outside taps do not close it; the back key still can, since the dialog stays cancelable.
		setCanceledOnTouchOutside(false);
		rgRelation = (RadioGroup) findViewById(R.id.bound_relation_group);
		etCustom = (EditText) findViewById(R.id.bound_relation_custom);
		tvMsg = (TextView) findViewById(R.id.bound_relation_msg);
		Button btnConfirm = (Button) findViewById(R.id.bound_relation_confirm);
		Button btnLater = (Button) findViewById(R.id.bound_relation_later);

		rgRelation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any new choice hides an earlier error message.
				tvMsg.setVisibility(View.GONE);
				etCustom.setVisibility(checkedId == R.id.bound_relation_other ? View.VISIBLE : View.GONE);
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String relation = chosenRelation();
				// When nothing is checked, chosenRelation returns null. The dialog then stays open
				// and shows the prompt instead of calling boundRelation.
				if (StringUtils.isEmpty(relation)) {
					tvMsg.setText(R.string.start_relation_choose);
					tvMsg.setVisibility(View.VISIBLE);
					return;
				}
				// Subclasses override boundRelation; if an override skips the super call, the
				// dialog stays open.
				boundRelation(relation);
			}
		});
		btnLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private String chosenRelation() {
		int checked = rgRelation.getCheckedRadioButtonId();
		if (checked == R.id.bound_relation_father) {
			return getContext().getString(R.string.father);
		} else if (checked == R.id.bound_relation_mother) {
			return getContext().getString(R.string.mother);
		} else if (checked == R.id.bound_relation_other) {
			// Trimmed, so " aunt " is passed on as "aunt".
			return etCustom.getText().toString().trim();
		}
		// Reached when no button is checked; confirm then shows the prompt.
		return null;
	}

	/**
	 * Called with the chosen relation; closes the dialog.
	 */
	protected void boundRelation(String relation) {
		dismiss();
	}
}
