/*
 * Shows the choices for resetting a pattern passcode: an SMS option and an email option. The
 * `PasscodeRetrieve` passed in the launching intent's extras decides which options are visible.
 * Tapping an option forwards that same object to `SmsPatternActivity` or `EmailPatternActivity`
 * under the same `"PasscodeRetrieve"` key.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.belterix.clover.model.PasscodeRetrieve;
import cn.com.belterix.clover.widget.HeaderView;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.utils.StringUtils;
import com.melvirix.R;

public class ResetPatternActivity extends FoxIocActivity{
	
	private HeaderView headerView;
	@ViewInject(id = R.id.id_passcode_reset_pattern_sms)
	private LinearLayout llPatternSms;
	@ViewInject(id = R.id.id_passcode_reset_pattern_email)
	private LinearLayout llPatternEmail;
	
	private PasscodeRetrieve retrieve;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_pattern_layout);
		initHeaderView(savedInstanceState);
		Bundle b = getIntent().getExtras();
		if(b != null ){
			retrieve = (PasscodeRetrieve) b.getSerializable("PasscodeRetrieve");
		}
		// When the intent carries no extras, `retrieve` stays null, so both options keep the
		// visibility set in the layout. An option is hidden only when its email or mobile field is
		// empty.
		if(retrieve != null){
			if(!StringUtils.isEmpty(retrieve.getEmail())){
				llPatternEmail.setVisibility(View.VISIBLE);
			}else{
				llPatternEmail.setVisibility(View.GONE);
			}
			if(!StringUtils.isEmpty(retrieve.getMobile())){
				llPatternSms.setVisibility(View.VISIBLE);
			}else{
				llPatternSms.setVisibility(View.GONE);
			}
		}
		llPatternSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				// The object goes out under the same key it was read from, so the next screen can
				// read it the same way. It may be null when this screen was opened without extras.
				b.putSerializable("PasscodeRetrieve", retrieve);
				intent.putExtras(b);
				intent.setClass(getApplicationContext(), SmsPatternActivity.class);
				ResetPatternActivity.this.startActivity(intent);
			}
		});
		llPatternEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putSerializable("PasscodeRetrieve", retrieve);
				intent.putExtras(b);
				intent.setClass(getApplicationContext(),EmailPatternActivity.class);
				ResetPatternActivity.this.startActivity(intent);
			}
		});
	}
	
	private void initHeaderView(Bundle bundle) {
		headerView = new HeaderView(this);
		headerView.onCreate(bundle);
		headerView.setTitle(R.string.account_passcode_reset);
	}
}
