package cn.com.belterix.clover.manager.tweet;

import android.content.Context;

import cn.com.belterix.exception.HttpException;
import cn.com.belterix.tweet.entity.PrivacySetting;
import cn.com.belterix.tweet.exception.SettingException;

import java.util.HashMap;

/**
 * 隐私设置
 */
public interface SettingService {

	/**
	 * Returns the settings as the screen's own values (radio indexes), whatever the server stores.
	 */
	PrivacySetting loadPrivacySetting(String uid, Context context) throws SettingException, HttpException;

	/**
	 * params holds "spacePrivacy" and "messagePrivacy" already mapped to server values for the role.
	 */
	void changePrivacySetting(String uid, String role, HashMap<String, Object> params, Context context)
			throws SettingException, HttpException;
}
