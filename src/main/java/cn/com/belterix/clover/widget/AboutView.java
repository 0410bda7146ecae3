/*
 * Hooks a click listener onto a text view in the host activity's existing layout, so tapping it
 * opens the use-and-privacy agreement page, built from the base address, in an in-app web view.
 */
package cn.com.belterix.clover.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.belterix.clover.FakeActivity;
import cn.com.belterix.clover.album.tools.UIhelper;

import com.melvirix.R;

public class AboutView extends FakeActivity{
	private Activity activity;
	private String httpAdress;
	private TextView useinfo;

	public AboutView(Activity activity,String httpAdress) {
		super();
		this.activity = activity;
		this.httpAdress = httpAdress;
	}

	/* (non-Javadoc)
	 * @see cn.com.belterix.clover.FakeActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The activity's layout must already contain this id, or the lookup returns null and the
		// next line throws.
		useinfo = (TextView) activity.findViewById(R.id.view_about_useinfo);
		useinfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIhelper.goToWebView(activity, httpAdress+"login/useAndPrivacyAgreement", activity.getResources().getString(R.string.view_about_useinfo));
			}
		});
	}

	/* (non-Javadoc)
	 * @see cn.com.belterix.clover.FakeActivity#layoutView()
	 */
	@Override
	public View layoutView() {
		// No layout is built here, because onCreate works on the activity's own views.
		return null;
	}


}
