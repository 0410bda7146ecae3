/*
 * Shows one day's timetable in a WebView, and a single Calendar field holds that day. The arrows
 * and the date picker change the field and then call load. load formats the day, shows it in the
 * date text and asks the web view for a URL built from the server host, the user's id, the date
 * and classId. Every change of day goes through load, so the shown date and the page never drift
 * apart.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.dialog.MDatePickerPop;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.HeaderView;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.HttpUtils;
import com.utils.DateUtils;
import com.melvirix.R;

import java.util.Calendar;

/**
 * The timetable page of a day (Constants.buildLoadTimeWebUrl): the day's lessons and that week's
 * table, for the user's class, or a teacher's own lessons. The arrows go a day back or forth, the date opens a date picker.
 */
public class TimeTableActivity extends FoxIocActivity {

	@ViewInject(id = R.id.time_prev)
	private View prevButton;
	@ViewInject(id = R.id.time_next)
	private View nextButton;
	@ViewInject(id = R.id.time_date)
	private TextView dateText;
	@ViewInject(id = R.id.time_webview)
	private WebView webView;

	@Inject
	private HttpUtils httpUtils;

	private AppContext appContext;
	/**
	 * The day shown. It starts at today and is changed only by the three listeners below, each of
	 * which then calls load.
	 */
	private Calendar day = Calendar.getInstance();
	private String classId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_table);
		appContext = AppContext.getInstance();
		// a teacher's own lessons, else those of the user's class
		classId = appContext.getHost().isTeacher() ? null : appContext.getHost().getClassId();

		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.time_table);

		// Links tapped inside the page open in this same web view instead of being handed to
		// another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calendar.add carries across month and year ends, e.g. one step back from the 1st
				// of March gives the last day of February.
				day.add(Calendar.DAY_OF_MONTH, -1);
				load();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				day.add(Calendar.DAY_OF_MONTH, 1);
				load();
			}
		});
		dateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MDatePickerPop pop = new MDatePickerPop(TimeTableActivity.this, v);
				// Calendar's month is zero-based. It goes to the picker and comes back in onChange
				// in that same form, so neither direction shifts it.
				pop.setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
				pop.setOnDateChangeListener(new MDatePickerPop.OnDateChangeListener() {
					@Override
					public void onChange(int year, int month, int dayOfMonth) {
						day.set(year, month, dayOfMonth);
						load();
					}
				});
				pop.show();
			}
		});
		// First load, for today, made only after every listener is set.
		load();
	}

	private void load() {
		String date = DateUtils.formatDay(day.getTime());
		dateText.setText(date);
		webView.loadUrl(Constants.buildLoadTimeWebUrl(httpUtils.getHost(), appContext.getHost().getId(), date, classId));
	}
}
