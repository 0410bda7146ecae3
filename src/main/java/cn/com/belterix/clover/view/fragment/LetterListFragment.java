/*
 * 信件 as a ListFragment: onRefresh and onLoadMore set the inherited page and call loadLetters,
 * which fetches one page through LettersApi in a BaseTask and hands the outcome to the parent's
 * TaskListenerAdapter. afterExec then clears the letter unread mark once, when needUpdateStatus is
 * set. The QuickAdapter draws the parent's datas list. A tap opens the letter in a dialog, marks
 * it read in place and sends the read mark to the server on the app's executor through
 * ReadRunnable.
 */
package cn.com.belterix.clover.view.fragment;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.LettersApi;
import cn.com.belterix.clover.album.api.LettersApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.lechat.core.model.XmppMsgController;

import com.google.gson.Gson;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocFragment;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.lidroid.xutils.util.LogUtils;
import com.tools.HttpUtils;
import com.utils.BitmapManager;
import com.utils.DateUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * 信件: the letters sent to the user, a page at a time, newest first. A letter opens in a dialog
 * and is then marked read on the server.
 */
public class LetterListFragment extends ListFragment<ArrayList<LetterListFragment.Letter>, LetterListFragment.Letter>
		implements View.OnClickListener {

	static class Letter {
		String id;
		String fromUid;
		String fromName;
		String title;
		String content;
		/**
		 * 0 means unread: the adapter shows the unread mark and a tap sends the read mark.
		 */
		int readed;
		/** seconds since the epoch */
		long dateline;
		String createTime;
	}

	static class LetterList extends MsgResult {
		int count;
		ArrayList<Letter> list;
	}

	/**
	 * Marks one letter read on the server; static so that the fragment is not held while it runs.
	 */
	private static class ReadRunnable implements Runnable {
		private final String uid;
		private final String id;

		ReadRunnable(String uid, String id) {
			this.uid = uid;
			this.id = id;
		}

		@Override
		public void run() {
			try {
				HttpUtils httpUtils = (HttpUtils) BeanFactoryProxy.getBean(BeanFactoryProxy.HTTP_U);
				// A failure is only logged; the letter stays marked read on screen.
				httpUtils.httpGetForString(AppContext.getInstance(), httpUtils.getHost() + "services/lexin/pm/" + uid + "/read/" + id);
			} catch (Exception e) {
				LogUtils.e("letter read: " + e.getMessage());
			}
		}
	}

	@ViewInject(id = R.id.header_title)
	private TextView titleTv;
	@ViewInject(id = R.id.header_back)
	private View backV;
	@ViewInject(id = R.id.header_plus)
	private View plusV;

	private boolean needUpdateStatus;
	private LettersApi service;
	private QuickAdapter<Letter> mAdapter;
	private BaseTask<Void, ArrayList<Letter>> mTask;
	private BitmapManager bmManager;
	private HttpUtils httpUtils;
	private String curDate;

	public LetterListFragment() {
		service = new LettersApiImpl();
	}

	/**
	 * True when the screen is opened for new letters: their unread mark is cleared once the list
	 * has loaded.
	 */
	public void setNeedUpdateStatus(boolean needUpdateStatus) {
		this.needUpdateStatus = needUpdateStatus;
	}

	@Override
	protected void onCreateView(FoxIocFragment.FoxLayoutInflater inflater, View root) {
		bmManager = app.getBitmapManager();
		httpUtils = (HttpUtils) BeanFactoryProxy.getBean(BeanFactoryProxy.HTTP_U);
		// Set once when the view is built; formatTime compares against it to tell letters from
		// today.
		curDate = DateUtils.formatDay(new Date());
		titleTv.setText(R.string.letter);
		backV.setOnClickListener(this);
		plusV.setVisibility(View.GONE);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.single_ixlistview;
	}

	@Override
	public void onRefresh() {
		// A refresh starts again at page 1 and hides the empty view while it loads.
		page = 1;
		updateEmptyStatus(false);
		loadLetters(LOAD_REFREASH);
	}

	@Override
	public void onLoadMore() {
		// page is raised before the request, so the task asks for the next page.
		page++;
		loadLetters(LOAD_MORE);
	}

	private void loadLetters(int type) {
		// A running request is cancelled, so an older page's result isn't delivered after the new
		// request starts.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
		// Captured now because page can change again before the background work runs.
		final int current = page;
		mTask = new BaseTask<Void, ArrayList<Letter>>() {
			@Override
			protected ArrayList<Letter> doInBackground(Void... params) {
				try {
					String json = service.loadLetters(current, pageLimit, -1);
					LetterList list = new Gson().fromJson(json, LetterList.class);
					if (list != null) {
						if (list.isSuccess()) {
							// A successful reply with no list gives an empty page; a failed reply
							// goes to publishProgress with its message; an unparsed reply returns
							// null with no message.
							return list.list == null ? new ArrayList<Letter>() : list.list;
						}
						publishProgress(new AlbumConnectException(list.getMsg()));
					}
				} catch (Exception e) {
					LogUtils.e("letters: " + e.getMessage());
					publishProgress(new AlbumConnectException(getString(R.string.ex_network_error)));
				}
				return null;
			}
		};
		mTask.setTaskListener(new TaskListenerAdapter(type));
		mTask.execute();
	}

	@Override
	protected void afterExec(int code, Object result) {
		super.afterExec(code, result);
		// Cleared only once, after the first successful load, so later refreshes don't reset the
		// mark again.
		if (code == CODE_SUCCESS && needUpdateStatus) {
			needUpdateStatus = false;
			XmppMsgController.Factory.create(0).resert(SysType.LETTER);
		}
	}

	@Override
	protected BaseAdapter getAdapter() {
		if (mAdapter == null) {
			mAdapter = new QuickAdapter<Letter>(getActivity(), R.layout.letter_list_item, datas) {
				@Override
				protected void convert(BaseAdapterHelper helper, Letter item) {
					helper.setText(R.id.letter_item_from, item.fromName);
					helper.setText(R.id.letter_item_title, item.title);
					helper.setText(R.id.letter_item_content, item.content);
					helper.setText(R.id.letter_item_date, formatTime(item));
					// Read letters hide the marker on every redraw, including those just marked
					// read by a tap.
					helper.setVisible(R.id.letter_item_unread, item.readed == 0);
					ImageView avatar = helper.getView(R.id.letter_item_avatar);
					bmManager.displayAvatarImage(Constants.buildAvatarUrl(httpUtils.getHost(), item.fromUid), avatar);
				}
			};
		}
		return mAdapter;
	}

	private String formatTime(Letter item) {
		// Without a dateline the server's createTime string is shown as it is.
		if (item.dateline <= 0) {
			return item.createTime;
		}
		// dateline is in seconds
		Date date = new Date(item.dateline * 1000L);
		// A letter from today shows only its time through format_today; any other day shows the
		// full date and time.
		if (curDate.equals(DateUtils.formatDay(date))) {
			return getString(R.string.format_today, DateUtils.formatDate(date, "HH:mm"));
		}
		return DateUtils.formatDate(date, "yyyy-MM-dd HH:mm");
	}

	@Override
	public void onListItemClick(ListView listView, View itemView, int position, long id) {
		super.onListItemClick(listView, itemView, position, id);
		// The list's own adapter is asked, not mAdapter, so that header and footer rows are taken
		// into account; for those rows getItem gives no Letter and the tap is ignored.
		Object obj = listView.getAdapter().getItem(position);
		if (!(obj instanceof Letter)) {
			return;
		}
		Letter letter = (Letter) obj;
		new AlertDialog.Builder(getActivity())
				.setTitle(StringUtils.isEmpty(letter.title) ? letter.fromName : letter.title)
				.setMessage(getString(R.string.format_from, letter.fromName) + "\n\n" + letter.content)
				.setPositiveButton(R.string.confirm, null)
				.show();
		// The letter is marked read on screen first, and only unread letters send the read mark to
		// the server.
		if (letter.readed == 0) {
			letter.readed = 1;
			mAdapter.notifyDataSetChanged();
			app.getExecutor().execute(new ReadRunnable(app.getHost().getId(), letter.id));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}
}
