/*
 * A tab fragment with a single behaviour: tapping the RSS entry opens RssListView. The layout is
 * inflated without a parent, so its root takes its layout params from whatever container it is
 * added to.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocFragment;
import com.melvirix.R;

/**
 * The "discover" tab of Main: the entries to reading that comes from outside the class, the RSS
 * feeds (RssListView, then a feed's items in RssContentListView, then an item in FleafWebView).
 */
public class DiscoverView extends FoxIocFragment {

	@ViewInject(id = R.id.discover_rss)
	private View vRss;

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_discover, null);
		vRss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started as a plain activity; no result is expected back.
				startActivity(new Intent(getActivity(), RssListView.class));
			}
		});
		return view;
	}
}
