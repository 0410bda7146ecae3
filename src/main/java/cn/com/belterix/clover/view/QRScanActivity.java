/*
 * Displays the raw text carried by the "text" extra under a header with its plus button hidden.
 * The copy button puts the same text on the system clipboard as plain text and confirms with a
 * short toast.
 */
package cn.com.belterix.clover.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.melvirix.R;

/**
 * Shows the text of a scanned QR code that is neither a class, a group, a sign-in nor a link
 * ("text" extra), and copies it on request.
 */
public class QRScanActivity extends FoxIocActivity {

	@ViewInject(id = R.id.qr_scan_text)
	private TextView tvText;
	@ViewInject(id = R.id.qr_scan_copy)
	private Button btnCopy;

	private HeaderView headerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_scan_activity);
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.getRivPlus().setVisibility(View.GONE);
		headerView.setTitle(R.string.qr_code_text);

		final String text = getIntent().getStringExtra("text");
		// A missing extra is shown and copied as an empty string rather than null, so the copy
		// button still works and places an empty clip.
		tvText.setText(text == null ? "" : text);
		btnCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// "qr" is only the clip's label; the clip's content is the text itself.
				clipboard.setPrimaryClip(ClipData.newPlainText("qr", text == null ? "" : text));
				FoxToast.showToast(QRScanActivity.this, R.string.start_copied, Toast.LENGTH_SHORT);
			}
		});
	}
}
