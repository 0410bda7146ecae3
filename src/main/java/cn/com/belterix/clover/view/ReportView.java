/*
 * Opens a server-rendered report page for one tweet in a WebView. onCreate reads the tweet id,
 * target user id and tweet type from the intent extras, adds the signed-in user's id and the
 * screen width in dp, signs them with an upper-case MD5 token that includes today's date, and
 * loads the resulting URL under httpUtils' host. MyWebViewClient shows the loading box while a
 * page loads and hides it when loading ends. The back key pauses the WebView by reflection before
 * finishing, and onResume/onPause bracket the page for StatService tracking.
 */
package cn.com.belterix.clover.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tencent.stat.StatService;
import com.tools.DisplayMetricsUtils;
import com.tools.HttpUtils;
import com.tools.MD5;
import com.tools.PhoneUtils;
import com.utils.DateUtils;
import com.melvirix.R;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;

/**
 * 
 * 举报
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class ReportView extends FoxIocActivity{
	
	@Inject
	private HttpUtils httpUtils;
	
	@ViewInject(id = R.id.webview)
	private WebView webView;
	
	@ViewInject(id = R.id.loading)
	private View vLoading;
	@ViewInject(id = R.id.loading_box)
	private View vLoadingBox;
	@ViewInject(id = R.anim.circle)
	private Animation animCircle;
	private HeaderView headerView;
	
	private AppContext			appContext;
	
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_webview);
		
		appContext = (AppContext) getApplication();
		
		headerView = new HeaderView(this,ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.report);
		
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setSupportZoom(true);
		
		webView.setWebViewClient(new MyWebViewClient());
		
		// The spinner starts before loadUrl; onPageFinished hides its box again.
		vLoadingBox.setVisibility(View.VISIBLE);
		vLoading.setVisibility(View.VISIBLE);
		vLoading.startAnimation(animCircle);
		
		/*屏幕宽度(dp)*/
		int width = DisplayMetricsUtils.px2dip(this, PhoneUtils.getWindowWidth(this));
		
		// The starting intent must carry these extras; missing string keys come back null.
		Bundle bundle = getIntent().getExtras();
		String targetTweetId = bundle.getString("key_tweet_id");
		String targetUid = bundle.getString("key_target_uid");
		String uid = appContext.getHost().getId();
		String type = bundle.getString("key_tweet_type");
		String _width = String.valueOf(width);
		//md5(uid+targetUid+targetTweetId+type+yyyy-MM-dd+salt)
		String token = MD5.encode(new StringBuilder(String.valueOf(uid))
								.append(targetUid)
								.append(targetTweetId)
								.append(type)
								.append(DateUtils.formatDate(new Date(), "yyyy-MM-dd"))
								.append("<REPORT_TOKEN_SALT>").toString()).toUpperCase();
		
		// "report/" is appended straight after the host, so the host must already end with a slash
		// for the path to form.
		String url = new StringBuilder(String.valueOf(httpUtils.getHost()))
						.append("report/")
						.append(targetTweetId)
						.append("?targetUid=")
						.append(targetUid)
						.append("&uid=")
						.append(uid)
						.append("&type=")
						.append(type)
						.append("&token=")
						.append(token)
						.append("&width=")
						.append(_width)
						.append("&mobile=")
						.append("1")
						.toString();
		
		webView.loadUrl(url);
		
	};
	
	private class MyWebViewClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			vLoadingBox.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			vLoadingBox.setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Every reflection failure is only logged, so finish() still runs.
			try {
				Class.forName("android.webkit.WebView")
					 .getMethod("onPause", (Class[]) null)
					 .invoke(webView, (Object[]) null);
			} catch(IllegalArgumentException e){
				e.printStackTrace();
			} catch(SecurityException e){
				e.printStackTrace();
			} catch(IllegalAccessException e){
				e.printStackTrace();
			} catch(InvocationTargetException e){
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			finish();
		}
		// The key event is still passed on to the default handling after finishing.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Uses the same page name as onResume, so the begin and end tracking calls pair up.
		StatService.trackEndPage(this, getString(R.string.report));
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatService.trackBeginPage(this, getString(R.string.report));
		super.onResume();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}
}
