/*
 * Shows one feed item with its comments and lets the user comment, reply, delete their own
 * comments, praise and vote. readExtras picks the item or at least its id, and onCreate builds the
 * header row and list around it. The list's pull refresh runs loadDetail, which reads item, vote
 * and the first comment page in one background task. Load-more, publish, delete and vote are
 * separate BaseTasks whose listeners change the shared comments list, tweetItem and vote on the UI
 * thread, then redraw through showDetail, showVote or the adapter. commentPage and updateLoadMore
 * keep paging in step with what has been loaded.
 */
package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.FeedApiImpl;
import cn.com.belterix.clover.album.api.TweetApiImpl;
import cn.com.belterix.clover.album.api.builder.VoteBuilder;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.OnTweetActionAdapter;
import cn.com.belterix.clover.common.listener.OnTweetActionListener;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.entity.VoteBean;
import cn.com.belterix.clover.manager.tweet.TweetCommentServiceImpl;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.utils.Pager;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.LinkTextView;
import cn.com.belterix.clover.widget.MsgEditView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover.widget.xlistview.IXListView;
import cn.com.belterix.clover.widget.xlistview.IXListViewLoadMore;
import cn.com.belterix.clover.widget.xlistview.IXListViewRefreshListener;
import cn.com.belterix.tweet.entity.Attachment;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.entity.TweetComment;
import cn.com.belterix.tweet.service.TweetCommentService;

import com.google.gson.Gson;
import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.HttpUtils;
import com.tools.ImageSpanUtils;
import com.utils.DateUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A feed item in full with its comments, praise and (for a vote) its options, and the comment box
 * (MsgEditView as TWEET_COMMENT). The item comes, by "key_view_type", from the feed list
 * ("key_tweet_index" into AppContext's tweets), from the intent ("key_tweet_entry"), from
 * AppContext's temp item (VOTE) or only by id ("key_tweet_id"); it is then read again from the
 * server. Tapping a comment replies to it, a long press on one's own comment deletes it.
 */
public class TweetCommentView extends FoxIocActivity implements IXListViewRefreshListener, IXListViewLoadMore {

    /**
     * Page size for comments; a page shorter than this is taken as the last one.
     */
    private static final int COMMENT_PAGE_LIMIT = 20;

    @Inject
    private HttpUtils httpUtils;

    @ViewInject(id = R.id.tweet_comment_listview)
    private IXListView listView;
    @ViewInject(id = R.id.view_load_fail)
    private View vFail;

    private HeaderView headerView;
    private MsgEditView msgEditView;
    private AppContext appContext;
    private TweetItem tweetItem;
    private String tweetId;
    private String tweetType;
    private VoteBean vote;

    private View detailHeader;
    private LinearLayout detailBox;
    private LinearLayout voteBox;
    private View detailRow;
    /**
     * Draws the item row into detailBox; detailRow keeps the view it returned so later redraws
     * reuse it.
     */
    private TweetView.TweetBinder binder;

    private final List<TweetComment> comments = new ArrayList<TweetComment>();
    private final CommentAdapter commentAdapter = new CommentAdapter();
    /**
     * Last comment page loaded, 1-based. It only moves forward when a load succeeds, so a failed
     * load-more retries the same page.
     */
    private int commentPage = 1;
    /** The comment being replied to, or null for a comment on the item. */
    private TweetComment replyTo;

    private final FeedApiImpl feedApi = new FeedApiImpl();
    private final TweetCommentService commentService = new TweetCommentServiceImpl();
    private final ImageSpanUtils imageSpanUtils = new ImageSpanUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_tweet_comment);
        appContext = (AppContext) getApplication();

        headerView = new HeaderView(this, ViewType.TWEET_COMMENT);
        headerView.onCreate(savedInstanceState);
        headerView.setTitle(R.string.tweet_detail_title);

        msgEditView = new MsgEditView(this);
        msgEditView.setViewType(ViewType.TWEET_COMMENT);
        msgEditView.onCreate(null);
        msgEditView.hideVoiceInput();
        msgEditView.setOnActionListener(actionListener);

        // Must run before the header row is built, since tweetItem and tweetId decide what
        // onCreate shows and whether it refreshes.
        readExtras();
        binder = new TweetView.TweetBinder(this, httpUtils.getHost());
        detailHeader = LayoutInflater.from(this).inflate(R.layout.item_tweet_detail, null);
        detailBox = (LinearLayout) detailHeader.findViewById(R.id.tweet_detail_box);
        voteBox = (LinearLayout) detailHeader.findViewById(R.id.tweet_vote_box);
        // The item sits in a non-selectable list header, so every list position is one or more
        // ahead of its index in comments.
        listView.addHeaderView(detailHeader, null, false);
        listView.setPullRefreshEnable(this);
        listView.setAdapter(commentAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Turns a list position into a comment index; taps on the header or a footer fall
                // outside 0..size-1 and are ignored.
                int index = position - listView.getHeaderViewsCount();
                if (index >= 0 && index < comments.size()) {
                    replyTo(comments.get(index));
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int index = position - listView.getHeaderViewsCount();
                // Only comments whose uid matches the host's id may be deleted. Returning true
                // consumes the long press, so no reply tap follows it.
                if (index >= 0 && index < comments.size()
                        && appContext.getHost().getId().equals(comments.get(index).getUid())) {
                    confirmDelete(comments.get(index));
                    return true;
                }
                return false;
            }
        });

        // An item already known from the extras is drawn at once, before the server read finishes.
        if (tweetItem != null) {
            showDetail();
        }
        // With no id there is nothing to ask the server for, so the fail view is shown and no
        // refresh starts. Otherwise the refresh start leads to onRefresh and loadDetail.
        if (StringUtils.isEmpty(tweetId)) {
            vFail.setVisibility(View.VISIBLE);
            listView.NotRefreshAtBegin();
        } else {
            listView.startRefresh();
        }
    }

    private void readExtras() {
        // The sources are tried in a fixed order: a serialized entry first, then the VOTE temp
        // item, then an index into the feed list. An index outside the list leaves tweetItem null.
        String viewType = getIntent().getStringExtra("key_view_type");
        tweetType = getIntent().getStringExtra("key_tweet_type");
        if (getIntent().hasExtra("key_tweet_entry")) {
            tweetItem = (TweetItem) getIntent().getSerializableExtra("key_tweet_entry");
        } else if (ViewType.VOTE.toString().equals(viewType)) {
            tweetItem = appContext.getTempTweetItem();
            // Lower-cased so it compares equal to the "vote" string that loadDetail checks.
            tweetType = Tweet.TweetType.VOTE.name().toLowerCase();
        } else if (getIntent().hasExtra("key_tweet_index")) {
            int index = getIntent().getIntExtra("key_tweet_index", -1);
            List<TweetItem> items = appContext.getTweetItems();
            if (index >= 0 && index < items.size()) {
                tweetItem = items.get(index);
            }
        }
        // The item's own id wins. Without an item the plain "key_tweet_id" extra is used, and it
        // may be missing.
        tweetId = tweetItem != null ? tweetItem.getId() : getIntent().getStringExtra("key_tweet_id");
    }

    private void showDetail() {
        vFail.setVisibility(View.GONE);
        // bind gets the previous row, null on the first call. The parent check below adds the row
        // only once, so repeated redraws don't stack copies in detailBox.
        detailRow = binder.bind(detailRow, detailBox, tweetItem, 0, null, tweetActionListener, praiseListener);
        if (detailRow.getParent() == null) {
            detailBox.addView(detailRow);
        }
        showVote();
    }

    private void showVote() {
        // Rebuilt from scratch on every call. A null or empty vote hides the box, which covers
        // items that are not votes.
        voteBox.removeAllViews();
        if (vote == null || vote.getOptions() == null || vote.getOptions().isEmpty()) {
            voteBox.setVisibility(View.GONE);
            return;
        }
        voteBox.setVisibility(View.VISIBLE);
        String oldId = null;
        // Finds the option the user already chose; if several were marked, the last one wins.
        for (VoteBean.Option option : vote.getOptions()) {
            if (option.isVoted()) {
                oldId = option.getId();
            }
        }
        // Copied to a final so the click listeners can compare against it.
        final String votedId = oldId;
        for (final VoteBean.Option option : vote.getOptions()) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_vote, voteBox, false);
            TextView text = (TextView) row.findViewById(R.id.vote_option_text);
            TextView count = (TextView) row.findViewById(R.id.vote_option_count);
            ImageView check = (ImageView) row.findViewById(R.id.vote_option_check);
            text.setText(option.getText());
            count.setText(getString(R.string.vote_option_count, option.getCount(), option.getPercent()));
            check.setVisibility(option.isVoted() ? View.VISIBLE : View.INVISIBLE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the option already chosen does nothing. E.g. with A chosen, tapping
                    // B calls the vote listener with old A and new B, and castVote receives B.
                    if (!option.getId().equals(votedId)) {
                        tweetActionListener.onVoteButtonClicked(votedId, option.getId(), tweetItem, 0);
                    }
                }
            });
            voteBox.addView(row);
        }
    }

    @Override
    public void onRefresh() {
        loadDetail();
    }

    @Override
    public void onLoadMore() {
        loadComments(commentPage + 1);
    }

    /** Reads the item, its vote result (for votes) and the first page of comments again. */
    private void loadDetail() {
        BaseTask<Void, Object[]> task = new BaseTask<Void, Object[]>(this) {
            @Override
            protected Object[] doInBackground(Void... params) {
                try {
                    String json = feedApi.loadFeed(TweetCommentView.this, tweetId);
                    JSONObject o = new JSONObject(json);
                    // A reply whose "success" is false is reported with its "msg", else its
                    // "message", and nothing is returned.
                    if (!o.optBoolean("success")) {
                        publishProgress(new AlbumConnectException(o.optString("msg", o.optString("message"))));
                        return null;
                    }
                    TweetItem item = new Gson().fromJson(json, TweetItem.class);
                    VoteBean voteBean = null;
                    // The vote result is fetched when the reply carries "vote" or the item came in
                    // as a vote.
                    if (o.has("vote") || "vote".equals(tweetType)) {
                        voteBean = new VoteBuilder().build(new TweetApiImpl().refreshVoteResult(
                                TweetCommentView.this, tweetId));
                    }
                    Pager<TweetComment> pager = new Pager<TweetComment>(1, COMMENT_PAGE_LIMIT);
                    commentService.loadTweetComments(appContext.getHost().getId(), tweetId, pager,
                            TweetCommentView.this);
                    // Three results in fixed order: fresh item, vote or null, first comment page.
                    // onSucess reads them by these indexes.
                    return new Object[] { item, voteBean, pager.getContent() };
                } catch (Exception e) {
                    publishProgress(new AlbumConnectException(getString(R.string.ex_network_error), e));
                }
                return null;
            }
        };
        task.setTaskListener(new BaseTask.TaskListener<Object[]>() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSucess(Object[] result) {
                listView.stopRefresh();
                TweetItem fresh = (TweetItem) result[0];
                // When the item came from the feed list, the fresh data is copied into that same
                // object instead of replacing it, so the list sees the new counts too.
                if (tweetItem == null) {
                    tweetItem = fresh;
                } else {
                    update(tweetItem, fresh);
                }
                // May be null, and showVote then hides the vote box.
                vote = (VoteBean) result[1];
                showDetail();
                List<TweetComment> page = (List<TweetComment>) result[2];
                // A refresh replaces every loaded comment with page 1 and restarts paging from
                // there.
                comments.clear();
                comments.addAll(page);
                commentPage = 1;
                updateLoadMore(page.size());
                commentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(AlbumConnectException e) {
                listView.stopRefresh();
                // The fail view is shown only when there is nothing on screen; an item that is
                // already drawn stays visible.
                if (tweetItem == null) {
                    vFail.setVisibility(View.VISIBLE);
                }
                FoxToast.showWarning(TweetCommentView.this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        });
        task.execute();
    }

    /** Copies the server's current state into the item the feed list shows. */
    private void update(TweetItem shown, TweetItem fresh) {
        // Field by field, so the object identity is kept. createDate is only overwritten when the
        // server sent one, and the like list is refilled in place.
        shown.setWords(fresh.getWords());
        shown.setTitle(fresh.getTitle());
        shown.setPraiseCount(fresh.getPraiseCount());
        shown.setLove(fresh.isLove());
        shown.getLikeUsers().clear();
        shown.getLikeUsers().addAll(fresh.getLikeUsers());
        shown.setCommentsCount(fresh.getCommentsCount());
        shown.setTweetCommentItems(fresh.getTweetCommentItems());
        if (fresh.getCreateDate() != null) {
            shown.setCreateDate(fresh.getCreateDate());
        }
        // Stores the updated item in AppContext's tweet cache.
        appContext.flushTweetCache(shown);
    }

    private void loadComments(final int page) {
        BaseTask<Void, List<TweetComment>> task = new BaseTask<Void, List<TweetComment>>(this) {
            @Override
            protected List<TweetComment> doInBackground(Void... params) {
                try {
                    Pager<TweetComment> pager = new Pager<TweetComment>(page, COMMENT_PAGE_LIMIT);
                    commentService.loadTweetComments(appContext.getHost().getId(), tweetId, pager,
                            TweetCommentView.this);
                    return pager.getContent();
                } catch (Exception e) {
                    publishProgress(new AlbumConnectException(getString(R.string.ex_network_error), e));
                }
                return null;
            }
        };
        task.setTaskListener(new BaseTask.TaskListener<List<TweetComment>>() {
            @Override
            public void onSucess(List<TweetComment> result) {
                listView.stopLoadMore();
                commentPage = page;
                // Skips ids already loaded. Pages are fetched by number, so the same comment can
                // come back if the server's list shifted after a publish or delete.
                for (TweetComment c : result) {
                    if (!containsComment(c.getId())) {
                        comments.add(c);
                    }
                }
                updateLoadMore(result.size());
                commentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(AlbumConnectException e) {
                listView.setLoadFailed();
            }
        });
        task.execute();
    }

    /**
     * Linear scan of comments. A comment with a null id never matches.
     */
    private boolean containsComment(String id) {
        for (TweetComment c : comments) {
            if (c.getId() != null && c.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private void updateLoadMore(int pageSize) {
        // E.g. 20 comments keep load-more on and 7 turn it off. A last page of exactly 20 leaves
        // it on until the next load returns fewer.
        if (pageSize < COMMENT_PAGE_LIMIT) {
            listView.disablePullLoad();
        } else {
            listView.setPullLoadEnable(this);
        }
    }

    private void replyTo(TweetComment comment) {
        // Replying to oneself is turned into a plain comment on the item, and so is a null
        // argument, which is also how the reply state is reset.
        if (comment == null || appContext.getHost().getId().equals(comment.getUid())) {
            replyTo = null;
            msgEditView.getEtContent().setHint(R.string.tweet_comment_hint);
        } else {
            replyTo = comment;
            msgEditView.getEtContent().setHint(getString(R.string.tweet_reply_hint, comment.getName()));
        }
        msgEditView.getEtContent().requestFocus();
        msgEditView.showSoftInput();
    }

    private void publishComment(final String words) {
        // Without an item id nothing is sent, and no message is shown.
        if (StringUtils.isEmpty(tweetId)) {
            return;
        }
        final TweetComment comment = new TweetComment();
        comment.setTweetId(tweetId);
        comment.setContent(words);
        comment.setUid(appContext.getHost().getId());
        comment.setName(appContext.getHost().getName());
        // Seconds, matching the adapter, which multiplies dateline by 1000 before formatting.
        comment.setDateline(System.currentTimeMillis() / 1000);
        if (replyTo != null) {
            comment.setParentId(replyTo.getId());
            comment.setReplyName(replyTo.getName());
        }
        BaseTask<Void, String> task = new BaseTask<Void, String>(this) {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return commentService.publishComment(appContext.getHost().getId(), comment);
                } catch (Exception e) {
                    publishProgress(new AlbumConnectException(e.getMessage(), e));
                }
                return null;
            }
        };
        task.setTaskListener(new BaseTask.TaskListener<String>() {
            @Override
            public void onSucess(String id) {
                // The server's id lets containsComment drop this comment if a later page returns
                // it, and lets it be deleted.
                comment.setId(id);
                comments.add(comment);
                commentAdapter.notifyDataSetChanged();
                if (tweetItem != null) {
                    // The item's count is bumped locally and cached so the feed list agrees
                    // without reloading.
                    tweetItem.setCommentsCount(tweetItem.getCommentsCount() + 1);
                    appContext.flushTweetCache(tweetItem);
                    showDetail();
                }
                // Clears the reply target and hint, so the next message is a plain comment again.
                replyTo(null);
                msgEditView.hideSoftInput();
                // Scrolls to the last list row, where the new comment has been appended.
                listView.setSelection(listView.getCount() - 1);
            }

            @Override
            public void onFailed(AlbumConnectException e) {
                FoxToast.showWarning(TweetCommentView.this,
                        StringUtils.isEmpty(e.getMessage()) ? getString(R.string.ex_network_error) : e.getMessage(),
                        Toast.LENGTH_SHORT);
            }
        });
        task.execute();
    }

    private void confirmDelete(final TweetComment comment) {
        new FoxConfirmDialog(this, R.string.notice_msg, R.string.tweet_comment_delete_confirm)
                .setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteComment(comment);
                    }
                }).setOnNegativeButtonClickListener(null).show();
    }

    private void deleteComment(final TweetComment comment) {
        BaseTask<Void, Boolean> task = new BaseTask<Void, Boolean>(this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    commentService.deleteTweetComment(appContext.getHost().getId(), comment, TweetCommentView.this);
                    return Boolean.TRUE;
                } catch (Exception e) {
                    publishProgress(new AlbumConnectException(e.getMessage(), e));
                }
                return null;
            }
        };
        task.setTaskListener(new BaseTask.TaskListener<Boolean>() {
            @Override
            public void onSucess(Boolean result) {
                // Removed by object equality, so it must be the same instance or one equal to it
                // from comments.
                comments.remove(comment);
                commentAdapter.notifyDataSetChanged();
                // The count is only lowered while above zero, so it never goes negative.
                if (tweetItem != null && tweetItem.getCommentsCount() > 0) {
                    tweetItem.setCommentsCount(tweetItem.getCommentsCount() - 1);
                    appContext.flushTweetCache(tweetItem);
                    showDetail();
                }
            }

            @Override
            public void onFailed(AlbumConnectException e) {
                FoxToast.showWarning(TweetCommentView.this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        });
        task.execute();
    }

    private void castVote(final String optionId) {
        BaseTask<Void, VoteBean> task = new BaseTask<Void, VoteBean>(this) {
            @Override
            protected VoteBean doInBackground(Void... params) {
                try {
                    JSONObject o = new JSONObject(feedApi.vote(TweetCommentView.this, tweetId, optionId));
                    // Needs both success and a "vote" object; the new option counts are built from
                    // that object alone.
                    if (!o.optBoolean("success") || !o.has("vote")) {
                        publishProgress(new AlbumConnectException(o.optString("msg", o.optString("message"))));
                        return null;
                    }
                    return new VoteBuilder().build(o.getJSONObject("vote").toString());
                } catch (Exception e) {
                    publishProgress(new AlbumConnectException(getString(R.string.ex_network_error), e));
                }
                return null;
            }
        };
        task.setTaskListener(new BaseTask.TaskListener<VoteBean>() {
            @Override
            public void onSucess(VoteBean result) {
                // Only the vote box is redrawn; the item row and the comments are left as they
                // are.
                vote = result;
                showVote();
                FoxToast.showToast(TweetCommentView.this, R.string.vote_saved, Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailed(AlbumConnectException e) {
                FoxToast.showWarning(TweetCommentView.this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        });
        task.execute();
    }

    private final TweetView.TweetBinder.OnPraiseListener praiseListener = new TweetView.TweetBinder.OnPraiseListener() {
        @Override
        public void onPraiseClicked(TweetItem item, int position) {
            TweetView.praise(TweetCommentView.this, feedApi, item, new Runnable() {
                @Override
                public void run() {
                    // Redraws the item row once the praise call finishes, so the praise count and
                    // like list show the new state.
                    showDetail();
                }
            });
        }
    };

    private final OnTweetActionListener tweetActionListener = new OnTweetActionAdapter(this) {

        @Override
        public void onTweetClicked(TweetItem item, int position) {
            replyTo(null);
        }

        @Override
        public void onStartPlayButtonClicked(TweetItem item, int position) {
            // Start and pause both toggle the item's voice state and redraw the row so its button
            // changes.
            TweetView.toggleVoice(item);
            showDetail();
        }

        @Override
        public void onPauseButtonClicked(TweetItem item, int position) {
            TweetView.toggleVoice(item);
            showDetail();
        }

        @Override
        public void onLinkButtonClicked(Attachment item) {
            UIhelper.goToWebView(TweetCommentView.this, item.getUrl(), item.getText());
        }

        @Override
        public void onFileButtonClicked(Attachment item) {
            // A resource module id, when present, is used for the file URL instead of the
            // attachment's own id.
            String id = StringUtils.isEmpty(item.getResModuleId()) ? item.getId() : item.getResModuleId();
            UIhelper.goToWebView(TweetCommentView.this, Constants.buildFileUrl(httpUtils.getHost(), id),
                    item.getName(), false);
        }

        @Override
        public void onOperationsShow(TweetItem item, int position) {
            TweetView.showOperations(TweetCommentView.this, feedApi, item, tweetType, new Runnable() {
                @Override
                public void run() {
                    // Runs when the operations menu finishes its action, and closes this page.
                    finish();
                }
            });
        }

        @Override
        public void onVoteButtonClicked(String oldId, String newId, TweetItem newTweetItem, int position) {
            // The old option is not needed here; the server is told only the new one.
            castVote(newId);
        }
    };

    private final MsgEditView.OnActionListener actionListener = new MsgEditView.OnActionListener() {
        @Override
        public void onSendMessageClick(String msg, int type) {
            // Sending is the only action handled here; the typed text becomes a comment or a
            // reply, depending on replyTo.
            publishComment(msg);
        }

        @Override
        public void onPictureAttachmentClick() {
        }

        @Override
        public void onCommentsClick() {
        }

        @Override
        public void onCameraAttachmentClick() {
        }

        @Override
        public void onVideoAttachmentClick() {
        }

        @Override
        public void onFacetimeAttachmentClick() {
        }

        @Override
        public void onLocationAttachmentClick() {
        }

        @Override
        public void onBusinessCardAttachmentClick() {
        }

        @Override
        public void onCameraShootingAttachmentClick() {
        }

        @Override
        public void onVoiceRecordingStart() {
        }

        @Override
        public void onVoiceRecordingComplete() {
        }

        @Override
        public void onVoiceRecordingCancle() {
        }

        @Override
        public void onMessageChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onMessageInputBoxSelected() {
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The edit view gets the key first. When it consumes it, the activity's default handling,
        // such as back closing the page, does not run.
        if (msgEditView != null && msgEditView.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions stand in as ids; comments don't have stable numeric ids here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their old content, so every field and the avatar listener are set
            // again below on each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(TweetCommentView.this).inflate(R.layout.item_tweet_comment,
                        parent, false);
            }
            final TweetComment c = comments.get(position);
            ImageView avatar = (ImageView) convertView.findViewById(R.id.comment_avatar);
            TextView name = (TextView) convertView.findViewById(R.id.comment_name);
            TextView time = (TextView) convertView.findViewById(R.id.comment_time);
            LinkTextView content = (LinkTextView) convertView.findViewById(R.id.comment_content);
            appContext.getBitmapManager().displayAvatarImage(
                    Constants.buildAvatarUrl(httpUtils.getHost(), c.getUid()), avatar);
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIhelper.toSinature(TweetCommentView.this, c.getUid(), null, c.getName());
                }
            });
            // A reply shows both names through the reply format string; a plain comment shows only
            // the author.
            if (StringUtils.isEmpty(c.getReplyName())) {
                name.setText(c.getName());
            } else {
                name.setText(getString(R.string.tweet_comment_reply_name, c.getName(), c.getReplyName()));
            }
            // A dateline of zero or less shows no time. The long multiply turns seconds into
            // milliseconds without int overflow.
            time.setText(c.getDateline() > 0 ? DateUtils.getDateToStr(c.getDateline() * 1000L) : "");
            content.setLinkText(imageSpanUtils, c.getContent());
            return convertView;
        }
    }

}
