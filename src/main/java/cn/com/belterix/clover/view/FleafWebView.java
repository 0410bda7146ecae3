/*
 * Shows one web page in a WebView under a header, with a progress bar while it loads and an error
 * panel in place of the page when loading fails or no address was given. onCreate reads the
 * extras, wires the header, both page clients and the retry button, then calls load. The failed
 * flag is shared by load, onReceivedError and onPageFinished, and it decides whether the
 * picture-tap script is injected after a page finishes. The share button appears only when sharing
 * is asked for and an address exists, and share builds its text from the same extras.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.melvirix.R;

/**
 * The in-app browser every screen opens a web page with.
 * Extras: "key_url" (the page), "key_title" (the header title); "loadData" true makes that title
 * only a default that the page's own title replaces once known; "key_share_able" (boolean) or
 * "key_share" ("true", with "key_content" as the text to share) shows a share button.
 * A tap on a picture in the page opens it in the gallery, through the page bridge
 * UIhelper.addWebImageShow installs (OnWebViewImageListener, "mWebViewImageListener").
 */
public class FleafWebView extends FoxIocActivity {

	/** Makes every picture of the loaded page report its address to the bridge when tapped. */
	private static final String BIND_IMAGE_CLICKS = "javascript:(function(){"
			+ "var imgs=document.getElementsByTagName('img');"
			+ "for(var i=0;i<imgs.length;i++){imgs[i].onclick=function(){"
			+ "window.mWebViewImageListener.onImageClick(this.getAttribute('src'));};}})()";

	private HeaderView headerView;
	@ViewInject(id = R.id.web_view)
	private WebView webView;
	@ViewInject(id = R.id.web_progress)
	private ProgressBar pbLoading;
	@ViewInject(id = R.id.view_http_err)
	private View vError;
	@ViewInject(id = R.id.refresh_page)
	private View vRetry;

	private String url;
	private String title;
	private String content;
	private boolean loadData;
	/**
	 * Set by load when there is no address and by onReceivedError; cleared at the start of every
	 * load, so a retry gives the page a fresh chance to have its pictures bound.
	 */
	private boolean failed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_webview);
		Intent intent = getIntent();
		url = intent.getStringExtra("key_url");
		title = intent.getStringExtra("key_title");
		content = intent.getStringExtra("key_content");
		loadData = intent.getBooleanExtra("loadData", false);
		// Either form of the extra turns sharing on; key_share must be exactly the string "true",
		// so "TRUE" or "1" leaves it off.
		boolean shareAble = intent.getBooleanExtra("key_share_able", false)
				|| "true".equals(intent.getStringExtra("key_share"));

		headerView = new HeaderView(this, ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		// With no title extra the header keeps whatever title HeaderView starts with.
		if (!TextUtils.isEmpty(title)) {
			headerView.setTitle(title);
		}
		// No share button without an address, since share always appends url to the text.
		if (shareAble && !TextUtils.isEmpty(url)) {
			TextView share = headerView.getOperateTextView();
			share.setText(R.string.web_share);
			share.setVisibility(View.VISIBLE);
			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					share();
				}
			});
		}

		// The bridge is installed before any page loads, so the script injected after each load
		// finds it; a null address is passed as an empty string.
		UIhelper.addWebImageShow(this, webView, url == null ? "" : url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
				// Links of the page open here, not in another browser.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
				super.onPageStarted(view, pageUrl, favicon);
				pbLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String pageUrl) {
				super.onPageFinished(view, pageUrl);
				pbLoading.setVisibility(View.GONE);
				// The script is skipped for a page that reported an error, which is hidden behind
				// the error panel anyway.
				if (!failed) {
					view.loadUrl(BIND_IMAGE_CLICKS);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Marks the load failed so onPageFinished does not inject the script, and swaps
				// the page for the error panel whose vRetry calls load again.
				failed = true;
				webView.setVisibility(View.GONE);
				vError.setVisibility(View.VISIBLE);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				pbLoading.setProgress(newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				// Only when loadData is set; titles starting with "http" are treated as bare
				// addresses and ignored, so the header keeps the extra's title instead.
				if (loadData && !TextUtils.isEmpty(pageTitle) && !pageTitle.startsWith("http")) {
					headerView.setTitle(pageTitle);
				}
			}
		});
		vRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load();
			}
		});
		load();
	}

	private void load() {
		// Clears any earlier failure first, so a retry starts with the page visible and the error
		// panel hidden.
		failed = false;
		vError.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
		// A missing or empty address goes straight to the error panel; retry lands here again
		// because url is never changed after onCreate.
		if (TextUtils.isEmpty(url)) {
			failed = true;
			webView.setVisibility(View.GONE);
			vError.setVisibility(View.VISIBLE);
			return;
		}
		webView.loadUrl(url);
	}

	/** Offers the page's title, text and address to the apps that can send text. */
	private void share() {
		StringBuilder text = new StringBuilder();
		if (!TextUtils.isEmpty(title)) {
			text.append(title).append('\n');
		}
		if (!TextUtils.isEmpty(content)) {
			text.append(content).append('\n');
		}
		text.append(url);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, text.toString());
		startActivity(Intent.createChooser(send, getString(R.string.web_share)));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the page history first.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Stops any load and releases the WebView before the activity itself is torn down.
		webView.stopLoading();
		webView.destroy();
		super.onDestroy();
	}
}
