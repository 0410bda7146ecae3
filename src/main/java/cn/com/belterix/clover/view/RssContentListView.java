/*
 * Shows the content items of one RSS feed, chosen by the `id` and `name` extras that `RssListView`
 * puts into the intent. `initDataFromNet` resets the error and no-data views, then hands the
 * `initDataFromNet` runnable to the app executor. That runnable GETs the feed's content list,
 * strips control characters, parses the body with Gson into a `RssContentDTO`, and posts it or an
 * error string to `MyHandler`. The handler swaps in the new DTO, shows a toast with the change in
 * item count, and toggles the empty and error views. `RssContentAdapter` reads the current
 * `rssContentDTO` directly, so a refresh only needs `notifyDataSetChanged`.
 */
package cn.com.belterix.clover.view;

import android.graphics.Typeface;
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
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.manager.dto.RssContentDTO;
import cn.com.belterix.clover.manager.dto.RssListDTO;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.RefreshListView;

import com.google.gson.Gson;
import com.ioc.annotation.ViewInject;
import com.ioc.bean.BeanFactory;
import com.ioc.view.FoxIocActivity;
import com.ioc.xmlbeanfactory.XmlBeanFactory;
import com.tools.HttpUtils;
import com.tools.ImageSpanUtils;
import com.utils.BitmapManager;
import com.utils.StringUtils;
import com.melvirix.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class RssContentListView extends FoxIocActivity implements
		AdapterView.OnItemClickListener, RefreshListView.OnTaskDoingListener {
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
	private AppContext appContext;
	private BitmapManager bitmapManager;
	private HttpUtils httpUtils;
	private BeanFactory beanFactory;
	/**
	 * These keys must match the extras `RssListView` puts when it opens this screen. A missing
	 * extra leaves `id` or `name` null.
	 */
	private String RSS_ID = "id";
	private String RSS_NAME = "name";
	private String id = "";
	private String name = "";
	private ImageSpanUtils imageSpanUtils;
	/**
	 * `onItemClick` keeps the first `TITLE_MAX_LENGTH + 1` characters of a longer title and adds
	 * "...".
	 */
	private int TITLE_MAX_LENGTH = 9;
	RssContentAdapter adapter;
	/**
	 * The handler is created on the main thread during activity construction, so it runs
	 * `handleMessage` there. The background runnable can therefore post results that touch views.
	 * It holds the activity only weakly, and messages that arrive after the activity is collected
	 * are dropped.
	 */
	private MyHandler rssHandler = new MyHandler(this);
	RssContentDTO rssContentDTO;
	private static class MyHandler extends Handler {
		WeakReference<RssContentListView> reference;

		public MyHandler(RssContentListView activity) {
			reference = new WeakReference<RssContentListView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RssContentListView activity = reference.get();
			if (activity == null) {
				super.handleMessage(msg);
				return;
			}
			switch (msg.what) {
			case R.id.VIEW_STATE_TWEETS_ERROR:
				String str = (String) msg.obj;
				activity.showWarning(str);
				// The error panel replaces the list only when there is nothing already shown. A
				// failed refresh keeps the earlier items visible behind a warning toast.
				if (activity.rssContentDTO == null
						|| activity.rssContentDTO.getList() == null
						|| activity.rssContentDTO.getList().size() == 0) {
					activity.erroView.setVisibility(View.VISIBLE);
					activity.rssListview.setVisibility(View.GONE);
				}
				break;
			case R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS:
				RssContentDTO tempContentDTO = (RssContentDTO) msg.obj;
				// A null DTO, for example from an empty response body, counts as no data. The
				// "nothing refreshed" toast is shown, and the no-data panel appears only if no
				// earlier content exists.
				if (tempContentDTO == null || tempContentDTO.getList() == null) {
					activity.showToast(0);
					if (activity.rssContentDTO == null
							|| activity.rssContentDTO.getList() == null
							|| activity.rssContentDTO.getList().size() == 0) {
						activity.nodataView.setVisibility(View.VISIBLE);
						activity.rssListview.setVisibility(View.GONE);
					}
				} else {
					// The toast shows the difference in list sizes. For example, 5 old items and 8
					// new ones toast 3, while 8 and 8 give 0, which shows the "nothing refreshed"
					// text. On the first load there is no previous DTO, so no toast is shown.
					if (activity.rssContentDTO != null
							&& activity.rssContentDTO.getList() != null) {
						activity.showToast(tempContentDTO.getList().size()
								- activity.rssContentDTO.getList().size());
					}
				}
				// The stored DTO is replaced only by a result that has a list, so an empty
				// response never clears content already on screen.
				if (tempContentDTO != null && tempContentDTO.getList() != null) {
					activity.rssContentDTO = tempContentDTO;
					activity.freshView();
				}
				// The pull-to-refresh state is ended on both branches, including the one where
				// `freshView` did not run.
				activity.rssListview.refreshingDataComplete();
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
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.view_rss_list);
		this.appContext = (AppContext) this.getApplication();
		name = getIntent().getStringExtra(RSS_NAME);
		id = getIntent().getStringExtra(RSS_ID);
		initHeaderview(savedInstanceState);
		
		bitmapManager = appContext.getBitmapManager();
		adapter = new RssContentAdapter();
		rssListview.setAdapter(adapter);
		rssListview.showHeaderView();
		rssListview.startLoadingAnimation();
		rssListview.removeFooterView();
		initDataFromNet();
		rssListview.setOnItemClickListener(this);
		rssListview.setOnTaskDoingListener(this);
		errFreshView.setOnClickListener(freshClickListener);
	}
	private void initHeaderview(Bundle savedInstanceState) {
		this.headerView = new HeaderView(this);
		this.headerView.onCreate(savedInstanceState);
		headerView.setTitle(name);
		back = headerView.getRivBack();
		back.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}

	/**
	 * Visibility is reset first so the list and its loading header show again while the fetch runs
	 * after an earlier failure. The network work itself runs on the app executor.
	 */
	public void initDataFromNet() {
		erroView.setVisibility(View.GONE);
		nodataView.setVisibility(View.GONE);
		rssListview.setVisibility(View.VISIBLE);
		appContext.getExecutor().execute(initDataFromNet);
	}

	private Runnable initDataFromNet = new Runnable() {

		@Override
		public void run() {
			// The bean factory and `HttpUtils` are created lazily on the worker thread on the
			// first run and reused on later refreshes.
			if (beanFactory == null) {
				beanFactory = new XmlBeanFactory("beans.xml", appContext);
				httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
			}
			try {
				String result = httpUtils.httpGetForString(
						RssContentListView.this,
						new StringBuilder()
								.append(httpUtils.getHost())
								.append("services/lexin")
								.append("/rss/")
								.append(id)
								.append("/content/list")
								.toString());
				// Control characters are stripped before parsing so Gson does not reject raw ones
				// inside feed text. An empty body is passed on unchanged.
				if (!StringUtils.isEmpty(result)) {
					result = result.toString().replaceAll("\\p{Cntrl}", "");
				}
				Gson gson=new Gson();
				// This local DTO shadows the field. It is handed to the handler, which decides on
				// the main thread whether to keep it.
				RssContentDTO rssContentDTO = gson.fromJson(result, RssContentDTO.class);
				 Message msg = Message.obtain();
				 msg.what = R.id.VIEW_STATE_TWEETS_REFRESH_SUCCESS;
				 msg.obj = rssContentDTO;
				 rssHandler.sendMessage(msg);
			} catch (Exception e) {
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
	private void freshView() {
		rssListview.refreshingDataComplete();
		adapter.notifyDataSetChanged();
	}
	class RssContentAdapter extends BaseAdapter {
		public RssContentAdapter() {
			imageSpanUtils = new ImageSpanUtils();
		}

		@Override
		public int getCount() {
			// A missing DTO or list gives zero rows, so the adapter can be attached before the
			// first response arrives.
			return rssContentDTO != null && rssContentDTO.getList() != null ? rssContentDTO
					.getList().size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return rssContentDTO.getList();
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
				convertView = LayoutInflater.from(
						RssContentListView.this).inflate(
						R.layout.item_rss_content, null);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.item_rss_content_photo);
				holder.title = (TextView) convertView
						.findViewById(R.id.item_rss_content_title);
				holder.description = (TextView) convertView
						.findViewById(R.id.item_rss_content_description);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Rows are recycled, so fields are cleared first. Otherwise an item without a title or
			// description would show text left over from another row.
			holder.title.setText("");
			holder.description.setText("");
			holder.title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			if (rssContentDTO != null && rssContentDTO.getList() != null
					&& (rssContentDTO.getList().get(position).getTitle() != null)) {
				holder.title.setText(rssContentDTO.getList().get(position)
						.getTitle());
			}
			if (rssContentDTO != null && rssContentDTO.getList() != null
					&& (rssContentDTO.getList().get(position).getDescription()) != null) {
				// The description goes through `ImageSpanUtils` rather than a plain `setText`.
				// `onItemClick` later reads back whatever text this left in the row.
				imageSpanUtils.setImgTextView(holder.description,
						rssContentDTO.getList().get(position).getDescription());
			}
			if (rssContentDTO != null && rssContentDTO.getList() != null
					&& (rssContentDTO.getList().get(position).getImage()) != null) {
				bitmapManager
						.displayImage(rssContentDTO.getList().get(position)
								.getImage(), holder.imageView);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			TextView title;
			TextView description;
		}
	}

	/**
	 * Opens the tapped item in the web view with its link, a shortened title, the rendered
	 * description, an image path and sharing turned on. Empty strings are passed for a missing
	 * link or image.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String url = "";
		String title;
		String share = "true";
		String imagePath="";
		Map<String, String> params = new HashMap<String, String>();
		// The list's click positions are shifted by one relative to the DTO list, so position 1
		// maps to element 0.
		if (rssContentDTO.getList().get(position - 1).getLink() != null) {
			url = rssContentDTO.getList().get(position - 1).getLink();
		}
		if (rssContentDTO.getList().get(position - 1).getTitle() != null) {
			title = rssContentDTO.getList().get(position - 1).getTitle();
			// Example: a 14-character title keeps characters 0 to 9, giving 10 characters plus
			// "...". A title of exactly 9 characters is kept whole.
			if (title.length() > TITLE_MAX_LENGTH) {
				title = title.substring(0, TITLE_MAX_LENGTH + 1) + "...";
			}
		} else {
			title = getString(R.string.rss_title);
		}
		// The content is taken from the row's displayed description text, not from the DTO, so it
		// carries what `setImgTextView` rendered.
		TextView content = (TextView)view.findViewById(R.id.item_rss_content_description);
		String webContent = content.getText().toString();
		if(!StringUtils.isEmpty(rssContentDTO.getList().get(position - 1).getImage())){
			imagePath= rssContentDTO.getList().get(position - 1).getImage();
		}
		params.put("key_url", url);
		params.put("key_title", title);
		params.put("key_content", webContent);
		params.put("key_share", share);
		params.put("key_imagepath", imagePath);
		UIhelper.goToWebView(this, params);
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

	@Override
	public void refreshingData(RefreshListView view) {
	
		initDataFromNet();
	
	}

	@Override
	public void loadMoreData(RefreshListView view) {
		
	}
    /**
     * A count of zero or less shows the "no new items" text. A positive count is formatted into
     * the "items refreshed" string.
     */
    private void showToast(int count){
    	if(count <= 0){
    		FoxToast.showToast(this, getString(R.string.item_no_rss_refreshed),Toast.LENGTH_SHORT);
    	}else {
    		FoxToast.showToast(this, getString(R.string.item_rss_refreshed,count),Toast.LENGTH_SHORT);
		}
    }

}
