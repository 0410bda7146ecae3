/*
 * Shared base for paged feed lists. createList inflates the layout, wires the header and the
 * IXListView, and startList decides whether the first show loads. The list's pull callbacks,
 * onRefresh and onLoadMore, then call load, which runs the subclass's loadPage in a BaseTask and
 * merges the page into items(). load only changes the list that items() returns and then calls
 * notifyDataSetChanged, so the adapter passed to createList must read from that same list. A
 * FeedMessageReceiver is registered in onResume and dropped in onPause, so pushed messages reload
 * the list only while it is in front.
 */
package cn.com.belterix.clover.view.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.mainreceiver.FeedMessageReceiver;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover.widget.xlistview.IXListView;
import cn.com.belterix.clover.widget.xlistview.IXListViewLoadMore;
import cn.com.belterix.clover.widget.xlistview.IXListViewRefreshListener;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocFragment;
import com.lidroid.xutils.util.LogUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The common part of the feed lists pushed over Main's tabs (the class feed, the notices): the
 * header with its back button, the list whose pull-down reloads the newest page and whose footer
 * loads older ones, the empty view, and the reload on a pushed feed message. Items already shown
 * are not added again.
 */
public abstract class FeedListFragment extends FoxIocFragment implements IXListViewRefreshListener,
        IXListViewLoadMore {

    protected static final int PAGE_LIMIT = 15;

    @ViewInject(id = R.id.header_back)
    protected View vBack;
    @ViewInject(id = R.id.header_title)
    protected TextView tvTitle;
    @ViewInject(id = R.id.header_plus)
    protected View vPlus;
    @ViewInject(id = R.id.view_load_fail)
    protected View vEmpty;

    protected AppContext appContext;
    protected IXListView listView;
    protected BaseAdapter adapter;
    /**
     * Read only by startList; once set, every show reloads, not just the first.
     */
    private boolean forceRefresh;
    /**
     * A new receiver is built on every onResume and unregistered in the following onPause.
     */
    private FeedMessageReceiver receiver;

    /** One page of items, and whether older ones follow. */
    public static class FeedPage {
        /**
         * Starts empty, so a page whose loader adds nothing still merges without a null check.
         */
        public List<TweetItem> items = new ArrayList<TweetItem>();
        public boolean hasMore;
    }

    /** Whether the list is reloaded from the server when shown, even with items kept. */
    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    /** The shown items. */
    protected abstract List<TweetItem> items();

    /** The newest page of items older than maxId (the newest of all when null); runs in the background. */
    protected abstract FeedPage loadPage(String maxId) throws Exception;

    /** Called with a loaded page once its items are in items(), before the list shows them. */
    protected abstract void onPageShown(FeedPage page);

    /** The kind of pushed feed message that reloads the list. */
    protected abstract ViewType getFeedViewType();

    protected abstract void onItemClicked(TweetItem item, int index);

    /** Inflates the layout and sets up the header (title, back) and the list (listId) with the adapter. */
    protected View createList(FoxLayoutInflater inflater, int layout, int listId, int title, BaseAdapter adapter) {
        // tvTitle and vBack are used straight after this call, so they must already be filled in
        // when inflate returns.
        View root = inflater.inflate(layout, null);
        appContext = AppContext.getInstance();
        tvTitle.setText(title);
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        this.adapter = adapter;
        listView = (IXListView) root.findViewById(listId);
        // Both listeners are this fragment, so pull-down ends in onRefresh and the footer ends in
        // onLoadMore.
        listView.setPullRefreshEnable(this);
        listView.setPullLoadEnable(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position also counts header rows such as the pull-down header: with one header,
                // position 1 is index 0. The range check drops taps on headers and on the footer.
                int index = position - listView.getHeaderViewsCount();
                if (index >= 0 && index < items().size()) {
                    onItemClicked(items().get(index), index);
                }
            }
        });
        return root;
    }

    /** Loads the newest page now when refresh (or forced, or nothing is shown); else shows the kept items. */
    protected void startList(boolean refresh) {
        // For example, refresh false with items already kept and no force only re-shows them; on a
        // first show the list is empty, so it loads anyway.
        if (forceRefresh || refresh || items().isEmpty()) {
            // Goes through the list's refresh, which calls back onRefresh and so load(null, true).
            listView.startRefresh();
        } else {
            listView.NotRefreshAtBegin();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = new FeedMessageReceiver(getFeedViewType(), new FeedMessageReceiver.OnFeedChangedListener() {
            @Override
            public void onFeedChanged(String sysType) {
                listView.startRefresh();
            }
        });
        receiver.register(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Android throws IllegalArgumentException when the receiver isn't registered; that is
            // only logged.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            LogUtils.e(getClass().getSimpleName() + ": unregisterReceiver " + e.getMessage());
        }
    }

    @Override
    public void onRefresh() {
        // A null maxId asks for the newest page, and refresh=true makes the result replace the
        // shown items.
        load(null, true);
    }

    @Override
    public void onLoadMore() {
        // Pages go by the id of the last, oldest shown item; with nothing shown, null fetches the
        // newest page and keeps refresh false, so nothing is cleared.
        load(items().isEmpty() ? null : items().get(items().size() - 1).getId(), false);
    }

    private void load(final String maxId, final boolean refresh) {
        BaseTask<Void, FeedPage> task = new BaseTask<Void, FeedPage>(getActivity()) {
            @Override
            protected FeedPage doInBackground(Void... params) {
                try {
                    // Any exception is passed through publishProgress as an AlbumConnectException,
                    // and the null result carries no page.
                    return loadPage(maxId);
                } catch (Exception e) {
                    publishProgress(new AlbumConnectException(e.getMessage(), e));
                }
                return null;
            }
        };
        task.setTaskListener(new BaseTask.TaskListener<FeedPage>() {
            @Override
            public void onSucess(FeedPage page) {
                // The fragment may be detached by the time the task ends; then no view is touched.
                if (getActivity() == null) {
                    return;
                }
                listView.stopRefresh();
                listView.stopLoadMore();
                // Only a refresh clears, so older pages append below what is shown.
                if (refresh) {
                    items().clear();
                }
                for (TweetItem item : page.items) {
                    // contains uses TweetItem equality, so an item seen on an earlier page (e.g.
                    // pushed down one page by a newer post) is not shown twice.
                    if (!items().contains(item)) {
                        items().add(item);
                    }
                }
                // The footer is switched on again after each page that says more follow, and
                // removed after the last one.
                if (page.hasMore) {
                    listView.setPullLoadEnable(FeedListFragment.this);
                } else {
                    listView.disablePullLoad();
                }
                // Runs before notifyDataSetChanged, so the subclass can still adjust items() or
                // its own state before the list redraws.
                onPageShown(page);
                adapter.notifyDataSetChanged();
                vEmpty.setVisibility(items().isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailed(AlbumConnectException e) {
                if (getActivity() == null) {
                    return;
                }
                listView.stopRefresh();
                // A failed page keeps what is already shown; the empty view appears only if
                // nothing is.
                listView.setLoadFailed();
                vEmpty.setVisibility(items().isEmpty() ? View.VISIBLE : View.GONE);
                FoxToast.showWarning(getActivity(), R.string.ex_network_error, Toast.LENGTH_SHORT);
            }
        });
        task.execute();
    }
}
