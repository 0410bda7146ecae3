/*
 * Collects a code and passes it to BaseJoinClassActivity's join, together with an optional
 * relation and the submit button. One boolean extra, read in onCreate, picks the header title and
 * the remark. The same flag later decides in leave whether the screen goes on to Main. The message
 * line belongs to the base class and is bound here from this screen's layout.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ioc.annotation.ViewInject;
import com.utils.StringUtils;
import com.melvirix.R;

/**
 * Joins a class by its join code (a parent gives the child's code and is linked to the child).
 * Opened with "join_school"=true by Main when the user has no school: a class code also brings
 * its school, and the screen then goes on to Main. After a join the stored account is reloaded
 * through the login path, so the new class and school ids are stored.
 */
public class JoinClassByCodeActivity extends BaseJoinClassActivity {

	@ViewInject(id = R.id.join_class_remark)
	private TextView tvRemark;
	@ViewInject(id = R.id.join_class_code)
	private EditText etCode;
	@ViewInject(id = R.id.join_class_submit)
	private Button btnSubmit;

	private boolean joinSchool;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_class_bycode);
		joinSchool = getIntent().getBooleanExtra("join_school", false);

		// tvMsg is a base-class field and can be found only after setContentView has loaded this
		// layout.
		tvMsg = (TextView) findViewById(R.id.join_class_msg);
		initHeader(savedInstanceState, joinSchool ? R.string.join_school : R.string.join_class_hint);
		tvRemark.setText(joinSchool ? R.string.join_school_remark : R.string.join_class_remark);

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				join();
			}
		});
	}

	private void join() {
		// Spaces around the code are trimmed; an empty code stops here with a message and sends no
		// request.
		String code = etCode.getText().toString().trim();
		if (StringUtils.isEmpty(code)) {
			showMessage(getString(R.string.join_input_code));
			return;
		}
		// A parent is linked to the child whose code this is, under the relation already chosen.
		join(code, appContext.getHost().isParent() && !StringUtils.isEmpty(setting.getString("key_relation"))
				? StringUtils.encodeURL(setting.getString("key_relation")) : null, btnSubmit);
	}

	/** When joining a school, goes on to Main once the school is stored. */
	@Override
	protected void leave() {
		// Main opens only when joining a school and the stored school id now passes verfySchoolId;
		// in every case this screen finishes.
		if (joinSchool && StringUtils.verfySchoolId(appContext.getHost().getSchoolId())) {
			startActivity(new Intent(this, Main.class));
		}
		finish();
	}
}
