/*
 * Lists the RSS feeds available for the current host and opens a feed's contents in
 * `RssContentListView` when one is tapped. `initDataFromNet` resets the visibility of the panels
 * and runs `initDataFromNetTask` on the app executor. That task GETs the feed list, builds
 * `RssItem`s from the `id` and `name` of each JSON object, and posts the list or an error string
 * to `MyHandler`. On the main thread, the handler replaces the contents of `rssItemsList`, which
 * `RssAdapter` reads directly, then refreshes the list or shows the empty or error view.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.dto.RssItem;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.RefreshListView;
import cn.com.belterix.exception.HttpException;

import com.ioc.annotation.ViewInject;
import com.ioc.bean.BeanFactory;
import com.ioc.view.FoxIocActivity;
import com.ioc.xmlbeanfactory.XmlBeanFactory;
import com.tools.HttpUtils;
import com.utils.CollectionUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RssListView extends FoxIocActivity implements RefreshListView.OnTaskDoingListener,
		View.OnClickListener, AdapterView.OnItemClickListener {
	@ViewInject(id = R.id.view_rss_listview)
	private RefreshListView rssListview;
	@ViewInject(id = R.id.view_load_fail)
	private View nodataView;
	@ViewInject(id = R.id.view_http_err)
	private View erroView;
	@ViewInject(id = R.id.refresh_page)
	private View errFreshView;
	private HeaderView headerView;
	private ImageView back;
	private RssAdapter rssAdapter;
	private AppContext appContext;
	private MyHandler rssHandler = new MyHandler(this);
	private HttpUtils httpUtils;
	private BeanFactory beanFactory;
	/**
	 * This one list instance backs the adapter for the life of the activity. Refreshes clear and
	 * refill it rather than replacing it.
	 */
	private ArrayList<RssItem> rssItemsList = new ArrayList<RssItem>();
	private String RSS_ID = "id";
	private String RSS_NAME = "name";

	/**
	 * The handler is bound to the main thread's looper when the activity is constructed, so UI
	 * updates from the worker task run there. The activity is held weakly, and messages for a
	 * collected activity are ignored.
	 */
	static class MyHandler extends Handler {
		WeakReference<RssListView> reference;

		public MyHandler(RssListView activity) {
			reference = new WeakReference<RssListView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RssListView activity = reference.get();
			if (activity == null) {
				super.handleMessage(msg);
				return;
			}
			switch (msg.what) {
			case R.id.VIEW_STATE_TWEETS_ERROR:
				String str = (String) msg.obj;
				activity.showWarning(str);
				// The error panel is shown only when no feeds have been loaded yet. Otherwise the
				// old list stays on screen with just a warning toast.
				if (activity.rssItemsList.size() == 0) {
					activity.rssListview.setVisibility(View.GONE);
					activity.erroView.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS:
				ArrayList<RssItem> list = (ArrayList<RssItem>) msg.obj;
				// The count is the new size minus the old one. For example, 4 old feeds and 6 new
				// ones give 2, and 6 and 6 give 0, which shows the "nothing refreshed" text. A
				// first load with an empty list shows no toast.
				int rsscount = list.size() - activity.rssItemsList.size();
				if (!CollectionUtils.isEmpty(list)) {
					if (!CollectionUtils.isEmpty(activity.rssItemsList)) {
						activity.showToast(rsscount);
					}
					// The list is cleared and refilled in place, so the adapter sees the new items
					// without being reassigned.
					activity.rssItemsList.clear();
					activity.rssItemsList.addAll(list);
					activity.freshView();
				} else {
					// An empty result keeps any feeds already shown. The no-data panel appears
					// only when nothing was loaded before.
					activity.showToast(0);
					activity.rssListview.refreshingDataComplete();
					if (activity.rssItemsList.size() == 0) {
						activity.rssListview.setVisibility(View.GONE);
						activity.nodataView.setVisibility(View.VISIBLE);
					}
				}
				break;
			}
			super.handleMessage(msg);
		}

	}

	private android.view.View.OnClickListener freshClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			rssListview.showHeaderView();
			initDataFromNet();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.view_rss_list);
		this.appContext = (AppContext) this.getApplication();
		initHeaderview(savedInstanceState);
		rssListview.removeFooterView();
		rssListview.showHeaderView();
		rssListview.startLoadingAnimation();
		rssAdapter = new RssAdapter();
		rssListview.setAdapter(rssAdapter);
		rssListview.setOnTaskDoingListener(this);
		rssListview.setOnItemClickListener(this);
		errFreshView.setOnClickListener(freshClickListener);
		initDataFromNet();

	}

	private void initHeaderview(Bundle savedInstanceState) {
		this.headerView = new HeaderView(this);
		this.headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.rss_header);
		back = headerView.getRivBack();
		back.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	/**
	 * Hides the error and no-data panels and shows the list before the fetch starts, so a retry
	 * from the error page shows the loading header again.
	 */
	public void initDataFromNet() {
		erroView.setVisibility(View.GONE);
		nodataView.setVisibility(View.GONE);
		rssListview.setVisibility(View.VISIBLE);
		appContext.getExecutor().execute(initDataFromNetTask);
	}

	private Runnable initDataFromNetTask = new Runnable() {

		@Override
		public void run() {
			ArrayList<RssItem> list = new ArrayList<RssItem>();
			// The bean factory and `HttpUtils` are created on the first run of the task and reused
			// by later refreshes.
			if (beanFactory == null) {
				beanFactory = new XmlBeanFactory("beans.xml", appContext);
				httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
			}
			try {
				String result = httpUtils.httpGetForString(RssListView.this,
						new StringBuilder().append(httpUtils.getHost())
								.append("services/lexin").append("/rss/")
								.append(appContext.getHost().getId())
								.append("/list").toString());
				try {
					// The body must be a JSON array of objects that each have `id` and `name`. A
					// missing key or a non-array body throws `JSONException` and is reported as a
					// network error, and no partial list is posted.
					JSONArray array = new JSONArray(result);
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = (JSONObject) array.get(i);
						RssItem item = new RssItem();
						item.setId(jsonObject.get("id").toString());
						item.setName(jsonObject.get("name").toString());
						list.add(item);
					}
					Message msg = Message.obtain();
					msg.what = R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS;
					msg.obj = list;
					rssHandler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					sendErrorMessage(getString(R.string.ex_network_error));
				}
			} catch (HttpException e) {
				e.printStackTrace();
				sendErrorMessage(getString(R.string.ex_network_error));
			}
		}
	};

	private void sendErrorMessage(String errorMsg) {

		Message msg = Message.obtain();
		msg.what = R.id.VIEW_STATE_TWEETS_ERROR;
		msg.obj = errorMsg;
		rssHandler.sendMessage(msg);

	}

	@Override
	public void refreshingData(RefreshListView view) {
		initDataFromNet();
	}

	@Override
	public void loadMoreData(RefreshListView view) {

	}

	private void freshView() {
		rssListview.refreshingDataComplete();
		rssAdapter.notifyDataSetChanged();
	}

	class RssAdapter extends BaseAdapter {
		public RssAdapter() {

		}

		@Override
		public int getCount() {
			return rssItemsList.size();
		}

		@Override
		public Object getItem(int position) {
			return rssItemsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(RssListView.this).inflate(
						R.layout.rss_list_item, null);
				holder.tv = (TextView) convertView.findViewById(R.id.rss_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each row shows only the feed name. The id is used only when a row is tapped.
			holder.tv.setText(rssItemsList.get(position).getName());
			return convertView;
		}

		class ViewHolder {
			TextView tv;
		}

	}

	@Override
	public void onClick(View v) {
		finish();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		intent.setClass(RssListView.this, RssContentListView.class);
		// The click positions are shifted by one against `rssItemsList`, so position 1 opens
		// element 0. The `"id"` and `"name"` keys match the fields that `RssContentListView` reads
		// back.
		intent.putExtra(this.RSS_ID, rssItemsList.get(position - 1).getId());
		intent.putExtra(this.RSS_NAME, rssItemsList.get(position - 1).getName());
		this.startActivity(intent);
	}

	/**
	 * Always ends the refreshing state, even when the message is empty and no toast is shown.
	 */
	private void showWarning(String errorMsg) {
		rssListview.refreshingDataComplete();
		if (!StringUtils.isEmpty(errorMsg)) {
			FoxToast.showWarning(this, errorMsg, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * A count of zero or less shows the "no new items" text. A positive count is formatted into
	 * the "items refreshed" string.
	 */
	private void showToast(int count) {
		if (count <= 0) {
			FoxToast.showToast(this,
					getString(R.string.item_no_rss_refreshed),
					Toast.LENGTH_SHORT);
		} else {
			FoxToast.showToast(this, getString(R.string.item_rss_refreshed,
					count), Toast.LENGTH_SHORT);
		}
	}
}
