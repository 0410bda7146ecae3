/*
 * Shows notices in a ViewPager whose pages are built on demand from the notices list. onCreate
 * looks the requested id up in the application's cached notice items. A match copies the whole
 * cache so swiping moves through neighbouring notices. No match with an id fetches that one notice
 * in a background task, and no id at all shows the failure view at once. The list is filled before
 * showPages attaches the adapter.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.FeedApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.common.EmotionTagHelper;
import cn.com.belterix.clover.common.OnTweetActionAdapter;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.utils.HtmlImageUtils;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.widget.FleafTextView;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;

import com.google.gson.Gson;
import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.media.FoxBitmap;
import com.tools.HttpUtils;
import com.utils.DateUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A notice in full (extra "id"): title, author, time, text with pictures, and its comments count
 * (opening the comments). When the notice is one of the loaded notice list, the pager swipes
 * through that list; otherwise the notice is loaded from the server alone.
 */
public class NoticeDetailView extends FoxIocActivity {

    @Inject
    private HttpUtils httpUtils;

    @ViewInject(id = R.id.notice_detail_pager)
    private ViewPager pager;
    @ViewInject(id = R.id.view_load_fail)
    private View vFail;

    private HeaderView headerView;
    /**
     * Backing list of the pager adapter; it holds either a copy of the cached notices or the
     * single loaded one.
     */
    private final List<TweetItem> notices = new ArrayList<TweetItem>();
    private final FeedApiImpl feedApi = new FeedApiImpl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_detail_pager);
        headerView = new HeaderView(this, ViewType.TWEET_NOTIFIFATION);
        headerView.onCreate(savedInstanceState);
        headerView.setTitle(R.string.notification);

        String id = getIntent().getStringExtra("id");
        List<TweetItem> loaded = AppContext.getInstance().getNoticeItems();
        // Stays -1 when there is no cache, no id or no match. For example, a cache of five notices
        // whose fourth has the id gives 3, the page the pager opens on.
        int index = -1;
        if (loaded != null && !StringUtils.isEmpty(id)) {
            for (int i = 0; i < loaded.size(); i++) {
                if (id.equals(loaded.get(i).getId())) {
                    index = i;
                    break;
                }
            }
        }
        if (index >= 0) {
            // The pager works on its own list, so later changes to the application's list don't
            // alter its count.
            notices.addAll(loaded);
            showPages(index);
        } else if (!StringUtils.isEmpty(id)) {
            loadNotice(id);
        } else {
            vFail.setVisibility(View.VISIBLE);
        }
    }

    private void showPages(int index) {
        pager.setAdapter(new NoticePagerAdapter());
        // Selecting the page after setting the adapter opens on the tapped notice rather than the
        // first one.
        pager.setCurrentItem(index);
        // Hides the failure view once there is at least one page to show.
        vFail.setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void loadNotice(final String id) {
        BaseTask<Void, TweetItem> task = new BaseTask<Void, TweetItem>(this) {
            @Override
            protected TweetItem doInBackground(Void... params) {
                try {
                    String json = feedApi.loadFeed(NoticeDetailView.this, id);
                    JSONObject o = new JSONObject(json);
                    // A reply without success true becomes an error carrying the server's msg, or
                    // message when msg is absent, and yields no item.
                    if (!o.optBoolean("success")) {
                        publishProgress(new AlbumConnectException(o.optString("msg", o.optString("message"))));
                        return null;
                    }
                    // The whole reply is parsed as one TweetItem, so the notice's fields sit at
                    // the reply's top level beside success.
                    return new Gson().fromJson(json, TweetItem.class);
                } catch (Exception e) {
                    // Network and parse failures share one message; the cause is kept inside the
                    // exception.
                    publishProgress(new AlbumConnectException(getString(R.string.ex_network_error), e));
                }
                return null;
            }
        };
        task.setTaskListener(new BaseTask.TaskListener<TweetItem>() {
            @Override
            public void onSucess(TweetItem result) {
                // The single fetched notice becomes a one-page pager.
                notices.add(result);
                showPages(0);
            }

            @Override
            public void onFailed(AlbumConnectException e) {
                vFail.setVisibility(View.VISIBLE);
                FoxToast.showWarning(NoticeDetailView.this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        });
        task.execute();
    }

    private View buildPage(ViewGroup container, final TweetItem item) {
        View page = LayoutInflater.from(this).inflate(R.layout.item_notice_detail, container, false);
        TextView title = (TextView) page.findViewById(R.id.notice_detail_title);
        TextView info = (TextView) page.findViewById(R.id.notice_detail_info);
        FleafTextView content = (FleafTextView) page.findViewById(R.id.notice_detail_content);
        LinearLayout pictures = (LinearLayout) page.findViewById(R.id.notice_detail_pictures);
        TextView comments = (TextView) page.findViewById(R.id.notice_detail_comments);

        // An untitled notice shows the generic notification label as its title.
        title.setText(StringUtils.isEmpty(item.getTitle()) ? getString(R.string.notification) : item.getTitle());
        // The info line joins author, class and time with two spaces and skips any part that is
        // null; a notice with only an author and a date shows the name, two spaces, then the date.
        StringBuilder sb = new StringBuilder();
        if (item.getOwenerName() != null) {
            sb.append(item.getOwenerName());
        }
        if (item.getClassesName() != null) {
            sb.append("  ").append(item.getClassesName());
        }
        if (item.getCreateDate() != null) {
            sb.append("  ").append(DateUtils.getDateToStr(item.getCreateDate().getTime()));
        }
        info.setText(sb.toString());
        String words = item.getWords() == null ? "" : item.getWords();
        // Newlines become br tags before emotion tags are replaced, because the text is rendered
        // as HTML, where plain newlines would collapse.
        HtmlImageUtils.setHtmlText(content, EmotionTagHelper.replaceEmotionTag(words.replaceAll("\n", "<br/>")));

        pictures.removeAllViews();
        List<FoxBitmap> list = item.getPictures();
        // Each picture gets its own full-width image view, in order, with a medium top gap.
        for (int i = 0; i < list.size(); i++) {
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_START);
            image.setContentDescription(getString(R.string.picture));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = getResources().getDimensionPixelSize(R.dimen.padding_medium);
            AppContext.getInstance().getBitmapManager().displayImage(
                    Constants.buildPictureUrl(httpUtils.getHost(), list.get(i)), image);
            // The loop index is copied into a final so each click opens the gallery at its own
            // picture.
            final int index = i;
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new OnTweetActionAdapter(NoticeDetailView.this).onGalleryItemClicked(index, item);
                }
            });
            pictures.addView(image, lp);
        }
        comments.setText(getString(R.string.notice_comments_count, item.getCommentsCount()));
        comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the count opens the tweet detail view for this notice with the at-me
                // view type.
                UIUtils.toTweetDetailView(0, item, ViewType.TWEET_AT_ME, NoticeDetailView.this);
            }
        });
        return page;
    }

    /**
     * Builds each page when the pager asks for it and removes it when it leaves. The page view
     * itself is the key object, which isViewFromObject compares by identity.
     */
    private class NoticePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return notices.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is added to the container here because PagerAdapter leaves that step to
            // instantiateItem.
            View page = buildPage(container, notices.get(position));
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
