/*
 * Shows the general settings screen. Its rows open the message-reminder, privacy and language
 * screens, and the header's back control closes it. The shortcut row first checks whether a
 * launcher shortcut exists: if it does, it shows a toast; if not, it asks for confirmation and
 * then creates the shortcut. The role of the current host decides which rows are visible, and the
 * stored language code selects the label shown for the current language.
 */
package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.AppStart;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.ShortcutUtils;
import com.melvirix.R;

import java.util.Locale;

/**
 * 常用设置
 */
public class GeneralSettingsView extends FoxIocActivity {

	private HeaderView headerView;
	private AppContext appContext; 
	@ViewInject(id=R.id.view_settings_new_msg_remind)
	private Button btnNewMsgRemind; //新消息提醒
	@ViewInject(id=R.id.view_settings_privacy)
	private Button btnPrivacy;//隐私
	@ViewInject(id=R.id.view_settings_add_shot)
	private Button btnaddShot;
	
	@ViewInject(id=R.id.view_settings_language)
	private LinearLayout butLanguage;
	
	@ViewInject(id=R.id.view_settings_language_tv)
	private TextView tvLanguage;
	
	private FoxConfirmDialog dialogShot;//快捷方式对话框

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.view_settings_general );
		
		// The application context must be set before initSettingItems and setLangageName, which
		// both read it.
		appContext=(AppContext) getApplication();
		
		// The header is built after setContentView.
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.view_settings_general_settings);
		
		initSettingItems();//初始化一些控件
		
		setLangageName();
		
		//返回按钮
		headerView.getRivBack().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		//新消息提醒设置
		btnNewMsgRemind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(GeneralSettingsView.this,SettingsMessageView.class);
				startActivity(intent);
			}
		});
		
		//隐私设置
		btnPrivacy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(GeneralSettingsView.this,SettingsPrivacyView.class);
				startActivity(intent);
			}
		});
		
		//创建快捷方式
		btnaddShot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checking first stops a second shortcut from being offered when one already
				// exists.
				if(!hasShortcut()){
					CreateShotDialog();
				}else{
					FoxToast.showToast(GeneralSettingsView.this, R.string.view_settings_exist_shot, Toast.LENGTH_SHORT);
					
				}
			}
		});
		//语言设置
		butLanguage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(GeneralSettingsView.this,SettingLanguage.class);
				startActivity(intent);
			}
		});
		
	}
	
	/**
	 * 快捷方式对话框
	 */
	private void CreateShotDialog(){
		// A new dialog is built on each click; confirming creates the shortcut and both buttons
		// hide the dialog.
		dialogShot=new FoxConfirmDialog(this, R.string.notification, R.string.create_shot);
		dialogShot.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CreateShot();
				dialogShot.hide();
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogShot.hide();
			}
		}).setPositiveButtonText(R.string.sys_delete_now).setNegativeButtonText(R.string.sys_delete_cancel);
		dialogShot.show();
	}

	/**
	 * 根据用户身份确定是否显示某些项
	 */
	private void initSettingItems(){
		// Parents, students and teachers all get the reminder row and lose the privacy row; any
		// other role keeps the layout's default visibility.
		if(appContext.getHost().isParent()){//家长身份
			btnNewMsgRemind.setVisibility(View.VISIBLE);
			btnPrivacy.setVisibility(View.GONE);
		}else if(appContext.getHost().isStudent()){//学生身份
			btnNewMsgRemind.setVisibility(View.VISIBLE);
			btnPrivacy.setVisibility(View.GONE);
		}else if(appContext.getHost().isTeacher()){//老师身份
			btnNewMsgRemind.setVisibility(View.VISIBLE);
			btnPrivacy.setVisibility(View.GONE);
		}
	}
	/**
	 * 判断快捷方式是否存在
	 * 
	 * @return
	 */
	private boolean hasShortcut(){
		ShortcutUtils sc=new ShortcutUtils();
		return sc.hasShortcut(this);
	}
	
	/**
	 * 快捷方式
	 */
	private void CreateShot(){
		ShortcutUtils sc=new ShortcutUtils();
		// Existence is checked again at confirm time. The shortcut uses the launcher icon and
		// opens AppStart.
		if(!sc.hasShortcut(this)){
			sc.CreateShot(this, R.drawable.ic_launcher, AppStart.class);
		}
	}
	
	private void setLangageName() {
		// Compares language codes ("en" or "zh"); any other value leaves the label as set by the
		// layout.
		if(Locale.ENGLISH.getLanguage().equals(appContext.language)){
			tvLanguage.setText(getString(R.string.view_settings_language_en));
		}else if(Locale.CHINESE.getLanguage().equals(appContext.language)){
			tvLanguage.setText(getString(R.string.view_settings_language_ch));
		}
	}	
}
