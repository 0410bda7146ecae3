/*
 * Reflects the current choice from AppContext.language in a radio group and, on any change,
 * applies the new locale and restarts the app's screens from Main. Any stored language other than
 * English or Chinese, including none, checks the system-default option.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.melvirix.R;

import java.util.Locale;

/**
 * The app's language: the system's, English or Chinese (opened from GeneralSettingsView). The
 * choice is saved and applied through AppContext.UpdateResConfiguration; the main screen is then
 * built again so every page shows the new language.
 */
public class SettingLanguage extends FoxIocActivity {

	private HeaderView headerView;
	@ViewInject(id = R.id.setting_language_group)
	private RadioGroup rgLanguage;

	private AppContext appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_settings_laguage);
		appContext = AppContext.getInstance();
		headerView = new HeaderView(this, ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.settings_language);

		// The check is set before the listener is attached, so showing the saved choice does not
		// trigger a language change and restart.
		if (Locale.ENGLISH.getLanguage().equals(appContext.language)) {
			rgLanguage.check(R.id.setting_language_en);
		} else if (Locale.CHINESE.getLanguage().equals(appContext.language)) {
			rgLanguage.check(R.id.setting_language_zh);
		} else {
			rgLanguage.check(R.id.setting_language_default);
		}
		rgLanguage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				changeLanguage(checkedId);
			}
		});
	}

	private void changeLanguage(int checkedId) {
		if (checkedId == R.id.setting_language_en) {
			// The second argument is false for an explicit language and true only for the
			// system-default choice, which is applied with Locale.getDefault().
			appContext.UpdateResConfiguration(Locale.ENGLISH, false);
		} else if (checkedId == R.id.setting_language_zh) {
			appContext.UpdateResConfiguration(Locale.CHINESE, false);
		} else {
			appContext.UpdateResConfiguration(Locale.getDefault(), true);
		}
		// The open screens keep the texts they were built with: start the main screen anew.
		Intent intent = new Intent(this, Main.class);
		// NEW_TASK with CLEAR_TASK drops every open screen, this one included, so Main starts as
		// the only screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
