/*
 * Shows the notice list on top of FeedListFragment. onCreateView first fills the shared notices
 * list from the copy cached in appContext, so rows appear before any load. startList then pages
 * through loadPage, which asks TweetService for notice tweets from the maxId cursor onward. After
 * each shown page, onPageShown writes a fresh copy back to appContext, so the next instance starts
 * from it. While resumed, the fragment is appContext's publish listener, and onPub starts a
 * pull-down refresh.
 */
package cn.com.belterix.clover.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.common.listener.OnPubNoticeListener;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.view.NoticeDetailView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.service.TweetService;

import com.ioc.annotation.Inject;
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
public class NoticeFragment extends FeedListFragment implements OnPubNoticeListener {

    /**
     * Used only by loadPage.
     */
    @Inject
    private TweetService tweetService;

    /**
     * The same list is returned by items() and read directly by NoticeAdapter, so any change the
     * base class makes through items() is what the rows draw.
     */
    private final List<TweetItem> notices = new ArrayList<TweetItem>();

    @Override
    public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = createList(inflater, R.layout.view_notice_list, R.id.view_notice_listview, R.string.notification,
                new NoticeAdapter());
        // Only teachers get the "+" that opens the notice publish screen; for everyone else it is
        // hidden.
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
        // The cache is null before any page was ever shown, so it is checked before copying.
        if (appContext.getNoticeItems() != null) {
            notices.addAll(appContext.getNoticeItems());
        }
        SettingManager setting = appContext.getSettingManager();
        // Bit 1 of the refresh tag is consumed: it is read, then cleared with & ~1 so other bits
        // stay and only this create sees it; e.g. tag 3 gives published = true and stores 2.
        boolean published = (setting.getRefreshTag() & 1) != 0;
        if (published) {
            setting.setRefreshTag(setting.getRefreshTag() & ~1);
        }
        startList(published);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set only between onResume and onPause, so onPub runs only while this fragment is in the
        // foreground.
        appContext.setOnPubNoticeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        appContext.setOnPubNoticeListener(null);
    }

    /** A notice was published: show it. */
    @Override
    public void onPub() {
        listView.startRefresh();
    }

    @Override
    protected List<TweetItem> items() {
        return notices;
    }

    @Override
    protected ViewType getFeedViewType() {
        return ViewType.TWEET_NOTIFIFATION;
    }

    @Override
    protected void onItemClicked(TweetItem item, int index) {
        Intent intent = new Intent(getActivity(), NoticeDetailView.class);
        // NoticeDetailView gets only the notice id, under "id".
        intent.putExtra("id", item.getId());
        startActivity(intent);
    }

    @Override
    protected FeedPage loadPage(String maxId) throws Exception {
        FeedPage page = new FeedPage();
        // Asks for up to PAGE_LIMIT notice tweets from the maxId cursor the base class passes in.
        page.items = tweetService.loadTweets(null, maxId, -1, PAGE_LIMIT, Tweet.TweetType.NOTICE);
        // A full page is taken to mean there may be more; e.g. with a limit of 20, a page of 20
        // keeps paging and a page of 19 ends it.
        page.hasMore = page.items.size() >= PAGE_LIMIT;
        return page;
    }

    @Override
    protected void onPageShown(FeedPage page) {
        // A new ArrayList, so later changes to notices do not alter the list cached in appContext.
        appContext.setNoticeItems(new ArrayList<TweetItem>(notices));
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
            // Ids are positions, so they do not follow a notice across reloads.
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
            // A null or empty title falls back to the generic notification string.
            title.setText(item.getTitle() == null || item.getTitle().length() == 0
                    ? getString(R.string.notification) : item.getTitle());
            StringBuilder sb = new StringBuilder();
            // The name and the date are joined with two spaces; either may be missing, which
            // leaves only the other, or an empty line.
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
