/*
 * Shows the scanned class code in a confirmation line and, on a tap, hands the trimmed code and
 * the join button to the inherited join. A missing or empty code closes the screen at once, before
 * any listener is set.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ioc.annotation.ViewInject;
import com.utils.StringUtils;
import com.melvirix.R;

/**
 * Opened by Main for a scanned class QR code ("classCode" extra): asks to join that class and
 * joins it by its code, then reloads the stored account through the login path so the new class
 * is stored, and closes.
 */
public class QRClassActivity extends BaseJoinClassActivity {

	@ViewInject(id = R.id.qr_class_info)
	private TextView tvInfo;
	@ViewInject(id = R.id.qr_class_join)
	private Button btnJoin;

	private String classCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_class_activity);
		tvMsg = (TextView) findViewById(R.id.qr_class_msg);
		initHeader(savedInstanceState, R.string.join_class_hint);

		classCode = getIntent().getStringExtra("classCode");
		if (StringUtils.isEmpty(classCode)) {
			finish();
			return;
		}
		tvInfo.setText(getString(R.string.confirm_join_class, classCode));
		btnJoin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The code is trimmed only here, while the confirmation text shows it as scanned,
				// so " AB12 " is displayed with its spaces but joined as "AB12".
				join(classCode.trim(), null, btnJoin);
			}
		});
	}
}
