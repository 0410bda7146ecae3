/*
 * Lists micro lessons page by page in a pull-to-refresh list, and lets subclasses change only the
 * layout, the sift screen, the request and the PubWeiKe value. Pulls and footer loads set page and
 * call load, whose JsonResultTask runs loadItems and merges the parsed WeikeList into items. The
 * search box and both sift results restart from page 1 through startRefresh. Filter state is kept
 * in grade and subject or in newSift, depending on which sift screen answered, and loadItems reads
 * the one the course structure uses.
 */
package cn.com.belterix.clover.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ArrayListAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.ClassRoomApi;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.JsonResultTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.manager.dto.GradeDTO;
import cn.com.belterix.clover.manager.dto.SiftDTO;
import cn.com.belterix.clover.manager.dto.SubjectDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.utils.DisplayHeaderViewListener;
import cn.com.belterix.clover.widget.FleafSearchView;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.xlistview.IXListView;
import cn.com.belterix.clover.widget.xlistview.IXListViewLoadMore;
import cn.com.belterix.clover.widget.xlistview.IXListViewRefreshListener;

import com.ioc.annotation.Inject;
import com.ioc.view.FoxIocFragment;
import com.tools.HttpUtils;
import com.utils.DateUtils;
import com.melvirix.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Page 0 of TweetWeiKeFragmentActivity: the school's micro lessons as ClassRoomApi.loadTaWeiKeItems
 * lists them (a teacher's own), searchable, filtered through the sift screen that startActivity
 * opens (SiftView, or NewSiftView when the school uses the new course structure). A tapped lesson
 * plays in ContainFragment. While a search is typed the host's header is hidden.
 */
public class TweetWeiKeView extends FoxIocFragment implements IXListViewRefreshListener, IXListViewLoadMore {

	/**
	 * Page size for every request and for the end test: a shorter page turns loading more off.
	 */
	protected static final int PAGE_LIMIT = 15;
	protected static final int REQUEST_SIFT = 1;
	protected static final int REQUEST_PLAY = 2;
	/** Result code of NewSiftView. */
	protected static final int RESULT_NEW_SIFT = 10001;
	/** Action NewSiftView is opened with for the school's weike filters. */
	private static final String ACTION_WEIKE_SIFT = "weike";

	@Inject
	protected HttpUtils httpUtils;

	protected AppContext appContext;
	private DisplayHeaderViewListener displayHeaderViewListener;
	private IXListView listView;
	private View emptyView;
	private WeikeAdapter adapter;
	private List<Weike> items = new ArrayList<Weike>();
	/**
	 * The page last asked for; load copies it so each reply is matched to its own page.
	 */
	private int page = 1;
	/**
	 * null means no search; a cleared box resets it and reloads only when it was set, so clearing
	 * an empty box costs no request.
	 */
	protected String search;

	// SiftView's choice (old course structure)
	private GradeDTO grade;
	private SubjectDTO subject;
	// NewSiftView's choice and lists (kept to reopen it without loading)
	protected Bundle newSift;

	public void setDisplayHeaderViewListener(DisplayHeaderViewListener listener) {
		this.displayHeaderViewListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = AppContext.getInstance();
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every layout returned by getLayoutId must hold weike_search, weike_listview and
		// weike_empty, which are looked up below.
		View view = inflater.inflate(getLayoutId(), null);
		FleafSearchView searchView = (FleafSearchView) view.findViewById(R.id.weike_search);
		searchView.setHintText(R.string.weike_search_hint);
		searchView.setOnQueryTextListener(new FleafSearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting stores the query and reloads from page 1; the header is left as the
				// last text change set it.
				search = query;
				listView.startRefresh();
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				if (TextUtils.isEmpty(newText)) {
					displayHeader(true);
					if (search != null) {
						search = null;
						listView.startRefresh();
					}
				} else {
					displayHeader(false);
				}
				return false;
			}
		});
		listView = (IXListView) view.findViewById(R.id.weike_listview);
		emptyView = view.findViewById(R.id.weike_empty);
		adapter = new WeikeAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setPullRefreshEnable(this);
		listView.setPullLoadEnable(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Header views shift positions, so the index is corrected and taps outside items,
				// such as on the footer, are ignored.
				int index = position - listView.getHeaderViewsCount();
				if (index >= 0 && index < items.size()) {
					play(items.get(index), index);
				}
			}
		});
		// The first page is loaded as soon as the view exists.
		listView.startRefresh();
		return view;
	}

	protected int getLayoutId() {
		return R.layout.tweet_weike_layout;
	}

	private void displayHeader(boolean display) {
		if (displayHeaderViewListener != null) {
			displayHeaderViewListener.display(display);
		}
	}

	/**
	 * Opens the filter screen for this page (the header's "sort" button).
	 */
	public void startActivity() {
		if (appContext.isNewStructCourse()) {
			Intent intent = new Intent(getActivity(), NewSiftView.class);
			intent.setAction(ACTION_WEIKE_SIFT);
			if (newSift != null) {
				intent.putExtras(newSift);
			}
			startActivityForResult(intent, REQUEST_SIFT);
		} else {
			Intent intent = new Intent(getActivity(), SiftView.class);
			Bundle b = new Bundle();
			// The last choices are passed back so SiftView opens on them; a first visit passes
			// none.
			b.putBoolean("isMyWeik", appContext.getHost().isTeacher());
			if (grade != null) {
				b.putParcelable("GradeDTO", grade);
			}
			if (subject != null) {
				b.putParcelable("SubjectDTO", subject);
			}
			intent.putExtras(b);
			startActivityForResult(intent, REQUEST_SIFT);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only sift replies that carry extras count; a back press with no data changes nothing.
		if (requestCode != REQUEST_SIFT || data == null || data.getExtras() == null) {
			return;
		}
		// RESULT_NEW_SIFT replaces the whole newSift bundle, 0 replaces grade and subject, and any
		// other code is ignored.
		if (resultCode == RESULT_NEW_SIFT) {
			newSift = data.getExtras();
			listView.startRefresh();
		} else if (resultCode == 0) {
			// SiftView answers its "OK" with result code 0; back gives no data.
			grade = data.getParcelableExtra("GradeDTO");
			subject = data.getParcelableExtra("SubjectDTO");
			listView.startRefresh();
		}
	}

	/**
	 * Id of a NewSiftView choice ("curLevel", "curSubject", ...), null for "all".
	 */
	protected String newSiftId(String key) {
		if (newSift == null) {
			return null;
		}
		Serializable s = newSift.getSerializable(key);
		// A missing key and a value that is not a SiftDTO both read as null.
		return s instanceof SiftDTO ? ((SiftDTO) s).getId() : null;
	}

	/**
	 * One page of lessons as JSON ({success, msg, list}).
	 */
	protected String loadItems(Context context, int page) throws Exception {
		ClassRoomApi api = new ClassRoomApiImpl();
		String p = String.valueOf(page);
		String limit = String.valueOf(PAGE_LIMIT);
		if (appContext.isNewStructCourse()) {
			return api.loadTaWeiKeItems(context, p, limit, newSiftId("curLevel"), newSiftId("curSubject"),
					newSiftId("curVersion"), newSiftId("curGrade"), search);
		}
		// In the old structure grade supplies both the grade and its level id, and each part is
		// null when nothing was chosen.
		return api.loadTaWeiKeItems(context, p, limit, subject == null ? null : subject.getSubjectId(),
				grade == null ? null : grade.getGrade(), grade == null ? null : grade.getLevelId(), search);
	}

	/** Value of PubWeiKe given to the player. */
	protected int getPubWeiKe() {
		return Constants.PUB_WEIKE_RESULTCODE;
	}

	@Override
	public void onRefresh() {
		// items are cleared only when the page-1 reply arrives, so the old rows stay visible until
		// then.
		page = 1;
		load();
	}

	@Override
	public void onLoadMore() {
		// page moves forward before the request; onFailed steps it back so the next try asks for
		// the same page.
		page++;
		load();
	}

	private void load() {
		final int loadPage = page;
		JsonResultTask<WeikeList> task = new JsonResultTask<WeikeList>(getActivity(), WeikeList.class) {
			@Override
			protected String request() throws Exception {
				return loadItems(mContext, loadPage);
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<WeikeList>() {
			@Override
			public void onSucess(WeikeList list) {
				// Replies that arrive after the fragment left its activity are dropped.
				if (getActivity() == null) {
					return;
				}
				// A reply without a list counts as an empty page.
				List<Weike> result = list.list != null ? list.list : new ArrayList<Weike>();
				listView.stopRefresh();
				listView.stopLoadMore();
				if (loadPage == 1) {
					items.clear();
				}
				items.addAll(result);
				// With 15 per page a reply of 15 keeps the footer and 14 or fewer ends paging; a
				// total that is an exact multiple of 15 needs one more, empty, page to stop.
				if (result.size() < PAGE_LIMIT) {
					listView.disablePullLoad();
				} else {
					listView.setPullLoadEnable(TweetWeiKeView.this);
				}
				adapter.setList(items);
				emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				if (getActivity() == null) {
					return;
				}
				// Only load-more pages are stepped back; a failed refresh stays on page 1 and
				// keeps the old rows.
				if (loadPage > 1) {
					page--;
				}
				listView.stopRefresh();
				listView.setLoadFailed();
				emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
				FoxToast.showWarning(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}

	private void play(Weike item, int position) {
		// Paid lessons stop at the pay dialog before the network is even checked.
		if (item.needPay) {
			UIhelper.showNeedPayDialog(getActivity());
			return;
		}
		// A network type of -1 stops the play with the network warning.
		if (httpUtils.getNetworkType() == -1) {
			FoxToast.showWarning(getActivity(), R.string.ex_network_error, Toast.LENGTH_SHORT);
			return;
		}
		Intent intent = new Intent(getActivity(), ContainFragment.class);
		Bundle b = new Bundle();
		b.putInt("seconds", 0);
		b.putInt("PubWeiKe", getPubWeiKe());
		b.putString("MicroId", item.id);
		b.putString("moduleType", item.moduleType);
		b.putString("name", item.name);
		// position is the row's index in items, sent along with the lesson's ids.
		b.putInt("position", position);
		intent.putExtras(b);
		startActivityForResult(intent, REQUEST_PLAY);
	}

	private class WeikeAdapter extends ArrayListAdapter<Weike> {

		WeikeAdapter(Activity context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_pub_weike_layout, parent, false);
			}
			Weike item = getItem(position);
			ImageView thumb = (ImageView) convertView.findViewById(R.id.img_video_thumb);
			// Cleared first so a recycled row does not show the previous lesson's picture while
			// the new thumbnail loads.
			thumb.setImageDrawable(null);
			appContext.getBitmapManager().displayImage(Constants.buildVideoThumbnailUrl(httpUtils, item.resourceId), thumb);
			((TextView) convertView.findViewById(R.id.tv_video_name)).setText(item.name);
			((TextView) convertView.findViewById(R.id.tv_author)).setText(TextUtils.isEmpty(item.subjectName)
					? item.authorName : item.authorName + "  " + item.subjectName);
			convertView.findViewById(R.id.iv_isvip).setVisibility(item.isVip == 1 ? View.VISIBLE : View.GONE);
			TextView date = (TextView) convertView.findViewById(R.id.tv_school);
			try {
				// startDateline holds seconds, turned into milliseconds by the factor 1000; a
				// missing or non-numeric value leaves the date empty.
				date.setText(DateUtils.getDateToStr(Long.parseLong(item.startDateline) * 1000));
			} catch (NumberFormatException e) {
				date.setText("");
			}
			TextView duration = (TextView) convertView.findViewById(R.id.tv_scan);
			// Lessons of type "link" show no duration.
			if ("link".equals(item.type)) {
				duration.setVisibility(View.GONE);
			} else {
				duration.setVisibility(View.VISIBLE);
				duration.setText(getString(R.string.duration_form, DateUtils.formatTimeLong(item.seconds)));
			}
			return convertView;
		}
	}

	/** One lesson as the weike lists send it. */
	static class Weike {
		String id;
		String name;
		String type;
		String resourceId;
		String startDateline;
		String moduleType;
		String authorName;
		String subjectName;
		int isVip;
		int seconds;
		boolean needPay;
	}

	/**
	 * list may be absent from a reply; load treats null as an empty page.
	 */
	static class WeikeList extends MsgResult {
		List<Weike> list;
	}
}
