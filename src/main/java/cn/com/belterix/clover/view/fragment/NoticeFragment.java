package cn.com.belterix.clover.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.common.listener.OnPubNoticeListener;
import cn.com.belterix.clover.mainreceiver.FeedMessageReceiver;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.view.NoticeDetailView;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover.widget.xlistview.IXListView;
import cn.com.belterix.clover.widget.xlistview.IXListViewLoadMore;
import cn.com.belterix.clover.widget.xlistview.IXListViewRefreshListener;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.service.TweetService;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocFragment;
import com.lidroid.xutils.util.LogUtils;
import com.utils.DateUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知: the class and school notices the user can see, newest first, pushed over Main's tabs by
 * Main.switchNoticePage. A row opens NoticeDetailView; teachers publish a new notice with "+".
 * The list reloads on pull-down, on a pushed "new notice" message and after a notice was
 * published (AppContext.noticePub).
 */
public class NoticeFragment extends FoxIocFragment implements IXListViewRefreshListener, IXListViewLoadMore,
        OnPubNoticeListener {

    private static final int PAGE_LIMIT = 15;

    @Inject
    private TweetService tweetService;

    @ViewInject(id = R.id.header_back)
    private View vBack;
    @ViewInject(id = R.id.header_title)
    private TextView tvTitle;
    @ViewInject(id = R.id.header_plus)
    private View vPlus;
    @ViewInject(id = R.id.view_notice_listview)
    private IXListView listView;
    @ViewInject(id = R.id.view_load_fail)
    private View vEmpty;

    private AppContext appContext;
    private boolean forceRefresh;
    private final List<TweetItem> notices = new ArrayList<TweetItem>();
    private final NoticeAdapter adapter = new NoticeAdapter();
    private FeedMessageReceiver receiver;

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    @Override
    public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.view_notice_list, null);
        appContext = AppContext.getInstance();
        tvTitle.setText(R.string.notification);
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        if (appContext.getHost().isTeacher()) {
            vPlus.setVisibility(View.VISIBLE);
            vPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtils.toTweetPubView(getActivity(), ViewType.TWEET_PUB_NOTIFACATION, false);
                }
            });
        } else {
            vPlus.setVisibility(View.GONE);
        }
        listView.setPullRefreshEnable(this);
        listView.setPullLoadEnable(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = position - listView.getHeaderViewsCount();
                if (index >= 0 && index < notices.size()) {
                    Intent intent = new Intent(getActivity(), NoticeDetailView.class);
                    intent.putExtra("id", notices.get(index).getId());
                    startActivity(intent);
                }
            }
        });
        if (appContext.getNoticeItems() != null) {
            notices.addAll(appContext.getNoticeItems());
        }
        SettingManager setting = appContext.getSettingManager();
        boolean published = (setting.getRefreshTag() & 1) != 0;
        if (published) {
            setting.setRefreshTag(setting.getRefreshTag() & ~1);
        }
        if (forceRefresh || published || notices.isEmpty()) {
            listView.startRefresh();
        } else {
            listView.NotRefreshAtBegin();
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        appContext.setOnPubNoticeListener(this);
        receiver = new FeedMessageReceiver(ViewType.TWEET_NOTIFIFATION,
                new FeedMessageReceiver.OnFeedChangedListener() {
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
        appContext.setOnPubNoticeListener(null);
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            LogUtils.e("noticeFragment: unregisterReceiver " + e.getMessage());
        }
    }

    /** A notice was published: show it. */
    @Override
    public void onPub() {
        listView.startRefresh();
    }

    @Override
    public void onRefresh() {
        load(null, true);
    }

    @Override
    public void onLoadMore() {
        load(notices.isEmpty() ? null : notices.get(notices.size() - 1).getId(), false);
    }

    private void load(final String maxId, final boolean refresh) {
        BaseTask<Void, List<TweetItem>> task = new BaseTask<Void, List<TweetItem>>(getActivity()) {
            @Override
            protected List<TweetItem> doInBackground(Void... params) {
                try {
                    return tweetService.loadTweets(null, maxId, -1, PAGE_LIMIT, Tweet.TweetType.NOTICE);
                } catch (Exception e) {
                    publishProgress(new AlbumConnectException(e.getMessage(), e));
                }
                return null;
            }
        };
        task.setTaskListener(new BaseTask.TaskListener<List<TweetItem>>() {
            @Override
            public void onSucess(List<TweetItem> result) {
                if (getActivity() == null) {
                    return;
                }
                listView.stopRefresh();
                listView.stopLoadMore();
                if (refresh) {
                    notices.clear();
                }
                for (TweetItem item : result) {
                    if (!notices.contains(item)) {
                        notices.add(item);
                    }
                }
                if (result.size() < PAGE_LIMIT) {
                    listView.disablePullLoad();
                } else {
                    listView.setPullLoadEnable(NoticeFragment.this);
                }
                appContext.setNoticeItems(new ArrayList<TweetItem>(notices));
                adapter.notifyDataSetChanged();
                vEmpty.setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailed(AlbumConnectException e) {
                if (getActivity() == null) {
                    return;
                }
                listView.stopRefresh();
                listView.setLoadFailed();
                vEmpty.setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
                FoxToast.showWarning(getActivity(), R.string.ex_network_error, Toast.LENGTH_SHORT);
            }
        });
        task.execute();
    }

    private class NoticeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return notices.size();
        }

        @Override
        public Object getItem(int position) {
            return notices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_notice_list, parent, false);
            }
            TweetItem item = notices.get(position);
            TextView title = (TextView) convertView.findViewById(R.id.notice_title);
            TextView info = (TextView) convertView.findViewById(R.id.notice_info);
            TextView summary = (TextView) convertView.findViewById(R.id.notice_summary);
            title.setText(item.getTitle() == null || item.getTitle().length() == 0
                    ? getString(R.string.notification) : item.getTitle());
            StringBuilder sb = new StringBuilder();
            if (item.getOwenerName() != null) {
                sb.append(item.getOwenerName());
            }
            if (item.getCreateDate() != null) {
                sb.append("  ").append(DateUtils.getDateToStr(item.getCreateDate().getTime()));
            }
            info.setText(sb.toString());
            summary.setText(item.getWords());
            return convertView;
        }
    }
}
