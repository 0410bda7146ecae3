/*
 * Shares a friend-invite link either through the ShareSDK WeChat platforms or through the system
 * SMS composer. Share outcomes from ShareSDK are reported to a caller-supplied Handler as empty
 * messages. The constructor initialises ShareSDK with the context, so an instance must exist
 * before sharePlat runs. sharePlat sends a web-page share carrying the invite URL and an image
 * path, and attaches a listener that posts VIEW_SHARE_SUCCESS on completion or VIEW_SHARE_FAIL on
 * error, while cancellation posts nothing. shareSMS instead hands the text plus URL to whichever
 * app handles smsto.
 */
package cn.com.belterix.clover.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.melvirix.R;

import java.util.HashMap;

public class FriendsInviteShare {
	
	/**
	 * Message what values the caller's Handler receives from the platform listener.
	 */
	public final static int VIEW_SHARE_SUCCESS = -0x8f;
	public final static int VIEW_SHARE_FAIL = -0x90;
	
	private Context mContext;
	
	private Handler mHandler;
	
	public FriendsInviteShare(Context context,Handler handler) {
		ShareSDK.initSDK(context);
		mContext = context;
		mHandler = handler;
	}
	
	/**
	 * 调用ShareSDK平台进行分享
	 * @param platform
	 * @param title
	 * @param content
	 */
	public void sharePlat(String platform,String title,String content) {
		// When getPlatform returns null the params are still built, but nothing is shared and no
		// message is posted.
		Platform plat = ShareSDK.getPlatform(platform);
		
		Wechat.ShareParams param = new Wechat.ShareParams();
		// 4: web page share type
		param.setShareType(4);
		param.setUrl(Constants.buildFriendInviteUrl());
		// Wechat gets title and text separately, WechatMoments gets content and title joined with
		// no separator as its only title (content "Join" and title "Clover" give "JoinClover"),
		// and any other platform name gets neither.
		if (Wechat.NAME.equals(platform)) {
			param.setTitle(title);
			param.setText(content);
		} else if (WechatMoments.NAME.equals(platform)) {
			param.setTitle(content+title);
		}
		param.setImagePath(Constants.getDefaultLanucherBitmapPath(mContext));
		if (plat != null) {
			// A new listener is attached on every call, so each share reports through the current
			// mHandler.
			plat.setPlatformActionListener(new mPlatformActionListener());
			plat.share(param);
		}
	}
	
	/**
	 * 调用系统SMS发送信息
	 * @param content
	 */
	public void shareSMS(String content) {
		 // smsto with no recipient leaves the number for the user to choose; the body is the
		 // content, a space, then the invite URL.
		 Uri uri = Uri.parse("smsto:");
	     Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
	     intent.putExtra("sms_body", content+" "+Constants.buildFriendInviteUrl());
	     try {
			// If no activity handles the intent, a warning toast is shown instead of letting the
			// exception escape.
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException exception) {
			FoxToast.showWarning(mContext, R.string.ex_not_found_sms, Toast.LENGTH_SHORT);
		}
	}
	
	class mPlatformActionListener implements PlatformActionListener {

		@Override
		public void onCancel(Platform plat, int code) {
		}

		@Override
		public void onComplete(Platform plat, int code,
				HashMap<String, Object> hashmap) {
			mHandler.sendEmptyMessage(VIEW_SHARE_SUCCESS);
		}

		@Override
		public void onError(Platform platform, int code, Throwable throwable) {
			mHandler.sendEmptyMessage(VIEW_SHARE_FAIL);
		}
		
	}
}
