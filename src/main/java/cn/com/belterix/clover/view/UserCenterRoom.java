/*
 * Shows one user's space. onCreate requires the user id and finishes at once without it, then sets
 * up the FleafUserList and starts two independent background loads: one for the profile header and
 * one for the first page of posts. The items list is shared between loadFeeds, which replaces it
 * for page 1 and appends to it for later pages, and FeedAdapter, which draws it. The loading flag
 * lets only one post request run at a time, and page records the last page merged so load-more can
 * ask for the next. A pull-down refresh repeats both loads.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.QzoneApi;
import cn.com.belterix.clover.album.api.QzoneApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.entity.SpaceInfoDTO;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.widget.FleafUserList;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover.widget.xlistview.IXListViewLoadMore;
import cn.com.belterix.exception.HttpException;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.HttpUtils;
import com.utils.BitmapManager;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user's personal space (extras "key_user_center_id", "name", "key_role"): the cover, avatar,
 * counters and signature in the FleafUserList header, then the user's posts, newest first, a page
 * at a time. Pulling the cover down reloads both. In one's own space a tap on the cover opens
 * ChangeBackgroudActivity.
 */
public class UserCenterRoom extends FoxIocActivity {

	/**
	 * Sent as "limit". A page that returns fewer rows than this is taken as the last one, and
	 * load-more is switched off.
	 */
	private static final int PAGE_SIZE = 15;
	/**
	 * onActivityResult reloads the cover for this request code whatever the result code is.
	 */
	private static final int REQUEST_CHANGE_COVER = 0;

	private HeaderView headerView;
	@ViewInject(id = R.id.user_center_list)
	private FleafUserList userList;
	@ViewInject(id = R.id.user_center_empty)
	private TextView tvEmpty;
	@Inject
	private HttpUtils httpUtils;

	private AppContext appContext;
	private BitmapManager bitmapManager;
	/**
	 * Id of the space owner. The posts query sends it as "ofUid", while the URL path carries the
	 * viewer's own id.
	 */
	private String suid;
	private String name;
	/**
	 * True only when suid equals the logged-in host's id, and only then is the cover clickable.
	 */
	private boolean ownSpace;
	/**
	 * Last page merged into items. It is set only after a page succeeds, so a failed load-more
	 * asks for the same next page again.
	 */
	private int page = 1;
	/**
	 * Set before a post request starts and cleared in both callbacks. While it is set, further
	 * loadFeeds calls are dropped, including a pull-to-refresh that arrives during a load-more.
	 */
	private boolean loading;
	/**
	 * Backing list of FeedAdapter. It changes only in the success callback of loadFeeds.
	 */
	private final List<TweetItem> items = new ArrayList<TweetItem>();
	private FeedAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		suid = getIntent().getStringExtra("key_user_center_id");
		// Without a user id nothing can be loaded, so the activity closes before any content view
		// is set.
		if (StringUtils.isEmpty(suid)) {
			finish();
			return;
		}
		setContentView(R.layout.user_center_room);
		appContext = AppContext.getInstance();
		bitmapManager = appContext.getBitmapManager();
		name = getIntent().getStringExtra(SignatureActivity.NAME);
		ownSpace = suid.equals(appContext.getHost().getId());

		headerView = new HeaderView(this, ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		// A missing name falls back to the generic space title instead of a formatted one.
		headerView.setTitle(TextUtils.isEmpty(name) ? getString(R.string.personal_space_label)
				: getString(R.string.format_user_space, name));

		userList.setName(name);
		userList.loadUserFace(bitmapManager, httpUtils, suid, null);
		// The false here allows a cached cover, whereas onActivityResult passes true to load it
		// again.
		userList.loadBgView(bitmapManager, httpUtils, suid, false);
		adapter = new FeedAdapter();
		userList.setAdapter(adapter);
		// If a post load is already running, loadFeeds(1) returns at once, so that pull only
		// reloads the header.
		userList.setOnTaskListener(new FleafUserList.OnRefreshListener() {
			@Override
			public void refreshingData() {
				loadSpaceInfo();
				loadFeeds(1);
			}
		});
		userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions include the header views. With one header, position 1 maps to
				// items[0], and a tap on the header gives -1 and is ignored.
				int index = position - userList.getHeaderViewsCount();
				if (index >= 0 && index < items.size()) {
					UIUtils.toTweetDetailView(index, items.get(index), ViewType.TWEET_AT_ME, UserCenterRoom.this);
				}
			}
		});
		if (ownSpace) {
			userList.getVgView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(UserCenterRoom.this, ChangeBackgroudActivity.class),
							REQUEST_CHANGE_COVER);
				}
			});
		}
		loadSpaceInfo();
		loadFeeds(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CHANGE_COVER) {
			// The cover may have changed: drop the cached one and load it again.
			userList.loadBgView(bitmapManager, httpUtils, suid, true);
		}
	}

	/** Name, visits, posts and signature from the user's profile. */
	private void loadSpaceInfo() {
		BaseTask<String, SpaceInfoDTO> task = new BaseTask<String, SpaceInfoDTO>() {
			@Override
			protected SpaceInfoDTO doInBackground(String... params) {
				QzoneApi api = new QzoneApiImpl();
				// Connection and parse failures are both passed to publishProgress as an
				// AlbumConnectException, and null is returned as the result.
				try {
					String json = api.findProfile(mContext, params[0]);
					return new Gson().fromJson(json, SpaceInfoDTO.class);
				} catch (AlbumConnectException e) {
					publishProgress(e);
				} catch (JsonSyntaxException e) {
					publishProgress(new AlbumConnectException(getString(R.string.ex_response_illegal), e));
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<SpaceInfoDTO>() {
			@Override
			public void onSucess(SpaceInfoDTO result) {
				userList.initHeaderContent(result);
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				// Only ends the pull-down indicator. The header keeps whatever it already showed.
				userList.refreshComplete();
			}
		});
		task.execute(suid);
	}

	/** One page of the user's posts; page 1 replaces the list. */
	private void loadFeeds(final int pageToLoad) {
		if (loading) {
			return;
		}
		loading = true;
		BaseTask<Void, List<TweetItem>> task = new BaseTask<Void, List<TweetItem>>() {
			@Override
			protected List<TweetItem> doInBackground(Void... params) {
				Map<String, Object> query = new HashMap<String, Object>();
				query.put("ofUid", suid);
				query.put("page", pageToLoad);
				query.put("limit", PAGE_SIZE);
				String url = httpUtils.formatUrl(httpUtils.getHost() + "services/lexin/feed/"
						+ appContext.getHost().getId() + "/list", query);
				try {
					String json = httpUtils.httpGetForString(mContext, url);
					// A body that is not JSON is reported as an illegal response instead of being
					// handed to Gson.
					if (!StringUtils.isJson(json)) {
						publishProgress(new AlbumConnectException(getString(R.string.ex_response_illegal)));
						return null;
					}
					List<TweetItem> list = new Gson().fromJson(json, new TypeToken<List<TweetItem>>() {
					}.getType());
					// A null parse result becomes an empty list, so onSucess can always call
					// addAll on it.
					return list == null ? new ArrayList<TweetItem>() : list;
				} catch (HttpException e) {
					publishProgress(new AlbumConnectException(e.getMessage(), e));
				} catch (JsonSyntaxException e) {
					publishProgress(new AlbumConnectException(getString(R.string.ex_response_illegal), e));
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<List<TweetItem>>() {
			@Override
			public void onSucess(List<TweetItem> result) {
				loading = false;
				userList.refreshComplete();
				// Page 1 replaces the list. A later page is appended and closes the load-more
				// footer.
				if (pageToLoad == 1) {
					items.clear();
				} else {
					userList.loadMoreComplete();
				}
				items.addAll(result);
				page = pageToLoad;
				adapter.notifyDataSetChanged();
				tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
				// For example, 15 rows enable load-more for the next page, while 9 rows mean the
				// end has been reached.
				if (result.size() < PAGE_SIZE) {
					userList.disPullload();
				} else {
					userList.setPullLoadEnable(new IXListViewLoadMore() {
						@Override
						public void onLoadMore() {
							// Reads page when the user scrolls, so after page 2 has succeeded this
							// asks for page 3.
							loadFeeds(page + 1);
						}
					});
				}
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				loading = false;
				userList.refreshComplete();
				// page is left unchanged, so the next load-more repeats the page that failed.
				userList.setLoadFailed();
				FoxToast.showWarning(UserCenterRoom.this, R.string.ex_network_error, Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	/** One row a post: its title or first words, its classes and its praise and comment counts. */
	private class FeedAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public TweetItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field below is set again for each position.
			if (convertView == null) {
				convertView = LayoutInflater.from(UserCenterRoom.this).inflate(R.layout.user_center_item, parent, false);
			}
			TweetItem item = getItem(position);
			TextView title = (TextView) convertView.findViewById(R.id.user_center_item_title);
			TextView words = (TextView) convertView.findViewById(R.id.user_center_item_words);
			TextView info = (TextView) convertView.findViewById(R.id.user_center_item_info);
			// An empty title is hidden so the row takes no space for it. A recycled row must have
			// the title made visible again.
			if (TextUtils.isEmpty(item.getTitle())) {
				title.setVisibility(View.GONE);
			} else {
				title.setVisibility(View.VISIBLE);
				title.setText(item.getTitle());
			}
			words.setText(item.getWords() == null ? "" : item.getWords());
			String classes = item.getClassesName() == null ? "" : item.getClassesName();
			// The class name is blanked when null, and the praise and comment counts are formatted
			// into the same line.
			info.setText(getString(R.string.format_user_space_item_info, classes, item.getPraiseCount(),
					item.getCommentsCount()));
			return convertView;
		}
	}
}
