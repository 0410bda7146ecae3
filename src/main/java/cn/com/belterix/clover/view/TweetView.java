/*
 * Shows the class feed as a pull-to-refresh list whose rows live in AppContext's tweet list, so
 * this fragment, the detail screen and the disk cache work on the same objects. Pages come from
 * loadPage, which merges the four feed kinds by id, and after each shown page the rows are flushed
 * to the cache. TweetBinder fills every row and sends taps to actionListener and praiseListener.
 * The static praise, deleteTweet, showOperations and toggleVoice take the Activity, API and
 * callback as arguments so they need no fragment, and run their server calls through callFeedApi
 * on a BaseTask. Playback state comes back through playerListener, which is bound only between
 * onResume and onPause.
 */
package cn.com.belterix.clover.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.FeedApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.OnTweetActionAdapter;
import cn.com.belterix.clover.common.listener.OnTweetActionListener;
import cn.com.belterix.clover.entity.LikeUser;
import cn.com.belterix.clover.entity.TweetList;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.media.MediaplayerListener;
import cn.com.belterix.clover.model.MediaState;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.view.fragment.FeedListFragment;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.LinkTextView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.tweet.entity.Attachment;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.service.TweetService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ioc.annotation.Inject;
import com.media.FoxAudio;
import com.media.FoxBitmap;
import com.tools.HttpUtils;
import com.tools.ImageSpanUtils;
import com.utils.DateUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 班级圈: the class feed (posts, notes, notices and votes of the user's classes), newest first,
 * pushed over Main's tabs by Main.switchTweetPage. The rows are AppContext's tweet list (cached on
 * disk), so the detail screen finds a row by its index. Pull down reloads the newest page, the
 * footer loads older ones; a pushed "new feed" message reloads too. A row opens its detail and
 * comments; its pictures open the gallery, its voice plays through the app's player, and the
 * praise button praises it.
 */
public class TweetView extends FeedListFragment {

    public static final String TAG = "Clover-TweetView";

    /** The kinds of feed items the class feed shows. */
    static final Tweet.TweetType[] FEED_TYPES = { Tweet.TweetType.TWEET, Tweet.TweetType.NOTE,
            Tweet.TweetType.NOTICE, Tweet.TweetType.VOTE };

    @Inject
    private HttpUtils httpUtils;
    @Inject
    private TweetService tweetService;

    private TweetBinder binder;
    private final FeedApiImpl feedApi = new FeedApiImpl();

    @Override
    public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built before createList so the adapter's getView never meets a null binder.
        binder = new TweetBinder(getActivity(), httpUtils.getHost());
        View root = createList(inflater, R.layout.view_tweets, R.id.view_tweets_listview, R.string.tweet_title,
                new TweetAdapter());
        vPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NotePubView.class);
                intent.putExtra("key_main_menu_id", Constants.ID_PUBLISH_EASSY);
                startActivity(intent);
            }
        });

        // The cache is read only when the shared list is empty, so rows already in memory are
        // never replaced by an older cached copy.
        if (items().isEmpty()) {
            loadCache();
        }
        adapter.notifyDataSetChanged();
        startList(false);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bound on resume and unbound on pause so player events reach only a visible feed; the
        // redraw shows praise or voice changes made to the shared rows while another screen was on
        // top.
        appContext.bindPlayerListener(playerListener);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        appContext.unbindPlayerListener(playerListener);
    }

    @Override
    protected List<TweetItem> items() {
        return appContext.getTweetItems();
    }

    private void loadCache() {
        Serializable cached = appContext.getCacheUtils().readObject(appContext.getTweetCacheName());
        // A missing cache, an object of another type or a null list all leave the in-memory rows
        // as they are.
        if (cached instanceof TweetList && ((TweetList) cached).getTweetItems() != null) {
            // clear and addAll refill the same list object, so every holder of AppContext's tweet
            // items sees the cached rows.
            items().clear();
            items().addAll(((TweetList) cached).getTweetItems());
        }
    }

    @Override
    protected ViewType getFeedViewType() {
        return ViewType.TWEET;
    }

    @Override
    protected void onItemClicked(TweetItem item, int index) {
        actionListener.onTweetClicked(item, index);
    }

    @Override
    protected void onPageShown(FeedPage page) {
        // Runs after every shown page so the disk cache follows the list; PAGE_LIMIT is handed to
        // flushTweetCache as its limit.
        appContext.flushTweetCache(PAGE_LIMIT);
    }

    /**
     * The newest PAGE_LIMIT feed items older than maxId (all of them when maxId is null). The
     * server lists one kind at a time, newest first; the first PAGE_LIMIT of each kind together
     * hold the first PAGE_LIMIT of all, so they are merged by id and cut. Each item keeps the kind
     * of the list it came in (kept with the rows, so a reopened feed knows it too).
     */
    @Override
    protected FeedPage loadPage(String maxId) throws Exception {
        FeedPage page = new FeedPage();
        List<TweetItem> all = new ArrayList<TweetItem>();
        // Turns true when any kind fills its page, because that kind may then have more items
        // older than its last one.
        boolean fullKind = false;
        for (Tweet.TweetType type : FEED_TYPES) {
            // One request per kind, all bounded by the same maxId and PAGE_LIMIT, so a page costs
            // four requests.
            List<TweetItem> list = tweetService.loadTweets(null, maxId, -1, PAGE_LIMIT, type);
            fullKind |= list.size() >= PAGE_LIMIT;
            for (TweetItem item : list) {
                // The list a row came in is its only mark of kind, used later for the type label,
                // the detail intent and reports.
                item.setKind(type);
                all.add(item);
            }
        }
        // With a limit of 10, if notes return 10 and the other kinds 3 each, all holds 19; sorting
        // puts the newest first and only 10 are kept.
        Collections.sort(all, NEWEST_FIRST);
        // In that example hasMore is true twice over: notes were full and 19 exceeds 10. It is
        // false only when no kind filled its page and the merge fits, for example 4, 3, 2 and 0
        // under a limit of 10.
        page.hasMore = fullKind || all.size() > PAGE_LIMIT;
        // The min keeps subList in range when fewer items came back, down to none, which gives an
        // empty page.
        page.items.addAll(all.subList(0, Math.min(PAGE_LIMIT, all.size())));
        return page;
    }

    /**
     * Orders ids descending as numbers, so "100" comes before "99"; when either id does not parse
     * as a long it falls back to comparing strings, still descending, where "99" comes before
     * "100".
     */
    static final Comparator<TweetItem> NEWEST_FIRST = new Comparator<TweetItem>() {
        @Override
        public int compare(TweetItem a, TweetItem b) {
            try {
                return Long.valueOf(b.getId()).compareTo(Long.valueOf(a.getId()));
            } catch (NumberFormatException e) {
                return String.valueOf(b.getId()).compareTo(String.valueOf(a.getId()));
            }
        }
    };

    /**
     * The redraw after the reply shows the new count, icon and likers.
     */
    private void praise(final TweetItem item) {
        praise(getActivity(), feedApi, item, new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Toggles the host's praise of the item on the server; on success the item takes the server's
     * praise state and likers, the feed cache is updated and done runs.
     */
    static void praise(final Activity activity, final FeedApiImpl api, final TweetItem item, final Runnable done) {
        // The wanted new state is fixed before the request, so the reply's fallback below matches
        // what was asked.
        final boolean love = !item.isLove();
        callFeedApi(activity, new FeedCall() {
            @Override
            public String call() throws AlbumConnectException {
                return api.praise(activity, item.getId(), love);
            }

            @Override
            public void onReply(String json) {
                try {
                    // When the server refuses, successReply has already shown its message and this
                    // return skips done as well.
                    JSONObject o = successReply(activity, json);
                    if (o == null) {
                        return;
                    }
                    // A reply without love or praiseCount keeps the asked state and the old count.
                    item.setLove(o.optBoolean("love", love));
                    item.setPraiseCount(o.optInt("praiseCount", item.getPraiseCount()));
                    // Likers are replaced only when the reply lists them; a list that parses to
                    // null leaves them empty.
                    if (o.has("likeUsers")) {
                        List<LikeUser> users = new Gson().fromJson(o.getJSONArray("likeUsers").toString(),
                                new TypeToken<List<LikeUser>>() {}.getType());
                        item.getLikeUsers().clear();
                        if (users != null) {
                            item.getLikeUsers().addAll(users);
                        }
                    }
                    AppContext.getInstance().frushPraiseCache(item);
                } catch (Exception e) {
                    FoxToast.showWarning(activity, R.string.ex_response_illegal, Toast.LENGTH_SHORT);
                }
                if (done != null) {
                    done.run();
                }
            }
        });
    }

    /** Asks the server to delete the host's own item; done runs after it is gone. */
    static void deleteTweet(final Activity activity, final FeedApiImpl api, final TweetItem item, final Runnable done) {
        callFeedApi(activity, new FeedCall() {
            @Override
            public String call() throws AlbumConnectException {
                return api.deleteFeed(activity, item.getId());
            }

            @Override
            public void onReply(String json) {
                try {
                    // A refused delete shows the server's message and returns before the cache or
                    // done are touched.
                    if (successReply(activity, json) == null) {
                        return;
                    }
                } catch (Exception e) {
                    FoxToast.showWarning(activity, R.string.ex_response_illegal, Toast.LENGTH_SHORT);
                    return;
                }
                AppContext app = AppContext.getInstance();
                // The cache is rewritten only when refreshDeletedCache reports that it changed
                // something.
                if (app.refreshDeletedCache(item)) {
                    app.flushTweetCache();
                }
                if (done != null) {
                    done.run();
                }
            }
        });
    }

    /** A request of the feed API and what is done with its reply. */
    interface FeedCall {
        /**
         * Run from the task's doInBackground; what it returns is passed to onReply through the
         * task listener's onSucess.
         */
        String call() throws AlbumConnectException;

        void onReply(String json);
    }

    /** Runs the request in a BaseTask; its reply goes to onReply, a failed request is shown. */
    private static void callFeedApi(final Activity activity, final FeedCall call) {
        BaseTask<Void, String> task = new BaseTask<Void, String>(activity) {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return call.call();
                } catch (AlbumConnectException e) {
                    // The exception is handed to publishProgress instead of being thrown, and null
                    // is returned as the result.
                    publishProgress(e);
                }
                return null;
            }
        };
        task.setTaskListener(new BaseTask.TaskListener<String>() {
            @Override
            public void onSucess(String json) {
                call.onReply(json);
            }

            @Override
            public void onFailed(AlbumConnectException e) {
                FoxToast.showWarning(activity, R.string.ex_network_error, Toast.LENGTH_SHORT);
            }
        });
        task.execute();
    }

    /** The reply when it says success; otherwise its message is shown and null returned. */
    private static JSONObject successReply(Activity activity, String json) throws JSONException {
        // Throws JSONException when the reply is not a JSON object; both callers catch it and show
        // the illegal-response warning.
        JSONObject o = new JSONObject(json);
        if (!o.optBoolean("success")) {
            // The text shown is msg, else message, else an empty string, since optString gives ""
            // for a missing key.
            FoxToast.showWarning(activity, o.optString("msg", o.optString("message")), Toast.LENGTH_SHORT);
            return null;
        }
        return o;
    }

    /**
     * The operations of an item: report it (someone else's) or delete it (the host's own).
     */
    static void showOperations(final Activity activity, final FeedApiImpl api, final TweetItem item,
            final String type, final Runnable deleted) {
        // mine is false whenever the host has no id, so such a user is only offered a report.
        final boolean mine = AppContext.getInstance().getHost().getId() != null
                && AppContext.getInstance().getHost().getId().equals(item.getUid());
        // There is a single choice, so which is always 0 and only mine decides what a tap does.
        String[] choices = { activity.getString(mine ? R.string.delete : R.string.report) };
        new AlertDialog.Builder(activity).setTitle(R.string.operation)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mine) {
                            deleteTweet(activity, api, item, deleted);
                        } else {
                            Intent intent = new Intent(activity, ReportView.class);
                            intent.putExtra("key_tweet_id", item.getId());
                            intent.putExtra("key_target_uid", item.getUid());
                            // A row without a kind is reported with the type "feed".
                            intent.putExtra("key_tweet_type", type == null ? "feed" : type);
                            activity.startActivity(intent);
                        }
                    }
                }).show();
    }

    /**
     * Plays the item's voice through the app's player, or stops it when it is the one playing.
     */
    static void toggleVoice(TweetItem item) {
        AppContext app = AppContext.getInstance();
        FoxAudio voice = item.getVoice();
        if (voice == null) {
            return;
        }
        // Only an unset obj is filled, so a value already present is kept; the module id wins
        // unless it is empty.
        if (voice.obj == null) {
            // the download address is built from the file's resource id
            voice.obj = StringUtils.isEmpty(voice.getResModuleId()) ? voice.getId() : voice.getResModuleId();
        }
        voice.setFilePath(Constants.buildAudioPath());
        AppContext.IntentMediaPlayer player = app.getOpenMediaPlayer();
        // Only this same item, bound and playing, is stopped; a bound item that is loading or
        // paused is bound again and played.
        if (item.equals(player.getBindedAudioSource()) && player.isPlaying()) {
            player.stop();
            item.setVoiceState(MediaState.STOP);
        } else {
            player.bindAudioSource(item);
            player.play();
            // The row shows LOADING at once; playerListener later moves it on as the player
            // reports.
            item.setVoiceState(MediaState.LOADING);
        }
    }

    private final OnTweetActionListener actionListener = new OnTweetActionAdapter(AppContext.getInstance()) {

        @Override
        public void onTweetClicked(TweetItem item, int position) {
            Intent intent = new Intent(getActivity(), TweetCommentView.class);
            intent.putExtra("key_tweet_index", position);
            intent.putExtra("key_view_type", ViewType.MAIN.toString());
            // The kind travels lower-cased, so NOTICE goes as "notice"; a row without a kind sends
            // no key_tweet_type.
            Tweet.TweetType type = item.getKind();
            if (type != null) {
                intent.putExtra("key_tweet_type", type.name().toLowerCase());
            }
            startActivity(intent);
        }

        @Override
        public void onStartPlayButtonClicked(TweetItem item, int position) {
            // Play and pause both go through toggleVoice, which decides by the player's state and
            // not by the button shown.
            toggleVoice(item);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onPauseButtonClicked(TweetItem item, int position) {
            toggleVoice(item);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLinkButtonClicked(Attachment item) {
            UIhelper.goToWebView(getActivity(), item.getUrl(), item.getText());
        }

        @Override
        public void onFileButtonClicked(Attachment item) {
            // Files are addressed by their resource module id, falling back to the attachment's
            // own id when that is empty.
            String id = StringUtils.isEmpty(item.getResModuleId()) ? item.getId() : item.getResModuleId();
            UIhelper.goToWebView(getActivity(), Constants.buildFileUrl(httpUtils.getHost(), id), item.getName(), false);
        }

        @Override
        public void onGalleryItemClicked(int position, TweetItem item) {
            // Gallery taps go to a new OnTweetActionAdapter built on the activity, not on the
            // AppContext this listener was built on.
            new OnTweetActionAdapter(getActivity()).onGalleryItemClicked(position, item);
        }

        @Override
        public void onOperationsShow(TweetItem item, int position) {
            Tweet.TweetType type = item.getKind();
            showOperations(getActivity(), feedApi, item, type == null ? null : type.name().toLowerCase(),
                    new Runnable() {
                        @Override
                        public void run() {
                            // Runs only once the delete has gone through; refused or failed
                            // deletes never reach it.
                            adapter.notifyDataSetChanged();
                        }
                    });
        }
    };

    private final TweetBinder.OnPraiseListener praiseListener = new TweetBinder.OnPraiseListener() {
        @Override
        public void onPraiseClicked(TweetItem item, int position) {
            praise(item);
        }
    };

    private final MediaplayerListener<TweetItem> playerListener = new MediaplayerListener<TweetItem>() {
        @Override
        public void onVoiceStreamError() {
            update(MediaState.STOP);
        }

        @Override
        public void onVoiceStop(TweetItem audioObj) {
            update(MediaState.STOP);
        }

        @Override
        public boolean onVoiceStart() {
            update(MediaState.PLAYING);
            return false;
        }

        @Override
        public void onVoiceProgress(int playedPos) {
        }

        @Override
        public boolean onVoicePrepare() {
            update(MediaState.LOADING);
            return false;
        }

        @Override
        public void onVoicePause() {
            update(MediaState.PAUSE);
        }

        @Override
        public void onVoiceChanged() {
            update(MediaState.STOP);
        }

        // Every row except the playing one is set to STOP, so at most one row shows a play state;
        // the work is posted to the UI thread because it touches the adapter.
        private void update(final MediaState state) {
            final TweetItem playing = appContext.getCurrentAudioSource();
            // With no bound audio source, or once the fragment has left its activity, nothing
            // changes.
            if (playing == null || getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (TweetItem item : items()) {
                        item.setVoiceState(item.equals(playing) ? state : MediaState.STOP);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    private class TweetAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items().size();
        }

        @Override
        public Object getItem(int position) {
            return items().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, since the rows have no stable ids of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TweetItem item = items().get(position);
            // The stored kind picks the type label shown on the row.
            return binder.bind(convertView, parent, item, position, item.getKind(), actionListener,
                    praiseListener);
        }
    }

    /**
     * Fills a feed row (R.layout.item_tweet): author, time, kind, title and words, pictures,
     * voice, attachments, praise and comment counts, likers. Used for the feed list and for the
     * head of the detail screen.
     */
    public static class TweetBinder {

        /** Told when the praise button of a row is tapped. */
        public interface OnPraiseListener {
            void onPraiseClicked(TweetItem item, int position);
        }

        /**
         * Pictures wrap every three: seven pictures make rows of 3, 3 and 1.
         */
        private static final int PICTURES_PER_ROW = 3;

        private final Activity activity;
        private final String host;
        private final LayoutInflater inflater;
        private final ImageSpanUtils imageSpanUtils = new ImageSpanUtils();

        public TweetBinder(Activity activity, String host) {
            this.activity = activity;
            this.host = host;
            this.inflater = LayoutInflater.from(activity);
        }

        public View bind(View convertView, ViewGroup parent, final TweetItem item, final int position,
                Tweet.TweetType type, final OnTweetActionListener listener, final OnPraiseListener praiseListener) {
            Holder h;
            // A recycled row keeps its Holder in the tag, so findViewById runs only once per
            // inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_tweet, parent, false);
                h = new Holder(convertView);
                convertView.setTag(h);
            } else {
                h = (Holder) convertView.getTag();
            }
            AppContext app = AppContext.getInstance();
            app.getBitmapManager().displayAvatarImage(Constants.buildAvatarUrl(host, item.getUid()), h.avatar);
            // Click listeners are set on every bind so a recycled row drops the previous item's.
            h.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIhelper.toSinature(activity, item.getUid(), null, item.getOwenerName());
                }
            });
            h.name.setText(item.getOwenerName());
            // A missing creation date leaves the time empty instead of the previous row's.
            h.time.setText(item.getCreateDate() == null ? "" : DateUtils.getDateToStr(item.getCreateDate().getTime()));
            int typeText = typeText(type);
            // 0 means no label: a null kind, TWEET, or any kind without a case below.
            if (typeText == 0) {
                h.type.setVisibility(View.GONE);
            } else {
                h.type.setVisibility(View.VISIBLE);
                h.type.setText(typeText);
            }
            // Both branches set visibility because a recycled row may keep the previous item's
            // state.
            if (StringUtils.isEmpty(item.getTitle())) {
                h.title.setVisibility(View.GONE);
            } else {
                h.title.setVisibility(View.VISIBLE);
                h.title.setText(item.getTitle());
            }
            if (StringUtils.isEmpty(item.getWords())) {
                h.words.setVisibility(View.GONE);
            } else {
                h.words.setVisibility(View.VISIBLE);
                h.words.setLinkText(imageSpanUtils, item.getWords());
            }
            bindPictures(h, item, listener);
            bindVoice(h, item, position, listener);
            bindAttachments(h, item, listener);

            h.praise.setText(String.valueOf(item.getPraiseCount()));
            // The filled icon marks an item the host has praised.
            h.praise.setCompoundDrawablesWithIntrinsicBounds(item.isLove() ? R.drawable.ic_praised
                    : R.drawable.ic_praise, 0, 0, 0);
            h.praise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (praiseListener != null) {
                        praiseListener.onPraiseClicked(item, position);
                    }
                }
            });
            h.comment.setText(String.valueOf(item.getCommentsCount()));
            h.comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The comment count opens the same detail screen as a tap on the row.
                    listener.onTweetClicked(item, position);
                }
            });
            h.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOperationsShow(item, position);
                }
            });
            // The likers line is hidden when nobody has praised the item.
            if (item.getLikeUsers().isEmpty()) {
                h.likeUsers.setVisibility(View.GONE);
            } else {
                h.likeUsers.setVisibility(View.VISIBLE);
                h.likeUsers.setText(app.getPraiseString(item));
            }
            return convertView;
        }

        private int typeText(Tweet.TweetType type) {
            if (type == null) {
                return 0;
            }
            switch (type) {
            case NOTE:
                return R.string.tweet_type_note;
            case NOTICE:
                return R.string.tweet_type_notice;
            // HOMEWORK is not among FEED_TYPES but still gets a label, as the binder labels
            // whatever kind its caller passes.
            case HOMEWORK:
                return R.string.tweet_type_homework;
            case VOTE:
                return R.string.tweet_type_vote;
            default:
                return 0;
            }
        }

        private void bindPictures(Holder h, final TweetItem item, final OnTweetActionListener listener) {
            // Old picture views are removed first because the container belongs to a reused row.
            h.pictures.removeAllViews();
            List<FoxBitmap> pictures = item.getPictures();
            if (pictures.isEmpty()) {
                h.pictures.setVisibility(View.GONE);
                return;
            }
            h.pictures.setVisibility(View.VISIBLE);
            int size = activity.getResources().getDimensionPixelSize(R.dimen.feed_picture_size);
            int gap = activity.getResources().getDimensionPixelSize(R.dimen.padding_small);
            LinearLayout row = null;
            for (int i = 0; i < pictures.size(); i++) {
                // A new row starts at index 0, 3, 6 and so on; index 0 always makes one, so row is
                // never null when an image is added.
                if (i % PICTURES_PER_ROW == 0) {
                    row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    h.pictures.addView(row);
                }
                ImageView image = new ImageView(activity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                // Margins go only on the top and right, giving a gap between pictures and below
                // the row above.
                lp.setMargins(0, gap, gap, 0);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setContentDescription(activity.getString(R.string.picture));
                FoxBitmap picture = pictures.get(i);
                String url = item.isCache() ? "file://" + picture.getUri()
                        : Constants.buildThumbPictureUrl(host, picture);
                AppContext.getInstance().getBitmapManager().displayImage(url, image);
                // The index is copied into a final so the click opens the gallery at this picture.
                final int index = i;
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onGalleryItemClicked(index, item);
                    }
                });
                row.addView(image, lp);
            }
        }

        private void bindVoice(Holder h, final TweetItem item, final int position,
                final OnTweetActionListener listener) {
            final FoxAudio voice = item.getVoice();
            if (voice == null) {
                h.voice.setVisibility(View.GONE);
                return;
            }
            h.voice.setVisibility(View.VISIBLE);
            // LOADING counts as playing, so the button offers pause while the audio is still being
            // fetched.
            final boolean playing = item.getVoiceState() == MediaState.PLAYING
                    || item.getVoiceState() == MediaState.LOADING;
            h.voice.setCompoundDrawablesWithIntrinsicBounds(playing ? R.drawable.ic_tweet_voice_pause
                    : R.drawable.ic_tweet_voice_play, 0, 0, 0);
            h.voice.setText(DateUtils.formatTimeLong(voice.getDuration()));
            h.voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // playing was fixed at bind time, so a tap goes by the state of the last
                    // redraw; in the feed both branches end in toggleVoice.
                    if (playing) {
                        listener.onPauseButtonClicked(item, position);
                    } else {
                        listener.onStartPlayButtonClicked(item, position);
                    }
                }
            });
        }

        private void bindAttachments(Holder h, TweetItem item, final OnTweetActionListener listener) {
            h.attachments.removeAllViews();
            List<Attachment> attachments = item.getAttachments();
            if (attachments == null || attachments.isEmpty()) {
                h.attachments.setVisibility(View.GONE);
                return;
            }
            h.attachments.setVisibility(View.VISIBLE);
            for (final Attachment attachment : attachments) {
                TextView text = (TextView) inflater.inflate(R.layout.item_tweet_attachment, h.attachments, false);
                // A link is an attachment with no resource module id and no suffix but with a URL;
                // anything else opens as a file, for example one that has a suffix.
                final boolean link = StringUtils.isEmpty(attachment.getResModuleId())
                        && StringUtils.isEmpty(attachment.getSuffix()) && !StringUtils.isEmpty(attachment.getUrl());
                // The label is the name, or the text when the name is empty.
                text.setText(StringUtils.isEmpty(attachment.getName()) ? attachment.getText() : attachment.getName());
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (link) {
                            listener.onLinkButtonClicked(attachment);
                        } else {
                            listener.onFileButtonClicked(attachment);
                        }
                    }
                });
                h.attachments.addView(text);
            }
        }

        static class Holder {
            ImageView avatar;
            TextView name;
            TextView time;
            TextView type;
            TextView title;
            LinkTextView words;
            LinearLayout pictures;
            TextView voice;
            LinearLayout attachments;
            TextView praise;
            TextView comment;
            View more;
            TextView likeUsers;

            Holder(View v) {
                avatar = (ImageView) v.findViewById(R.id.tweet_avatar);
                name = (TextView) v.findViewById(R.id.tweet_name);
                time = (TextView) v.findViewById(R.id.tweet_time);
                type = (TextView) v.findViewById(R.id.tweet_type);
                title = (TextView) v.findViewById(R.id.tweet_title);
                words = (LinkTextView) v.findViewById(R.id.tweet_words);
                pictures = (LinearLayout) v.findViewById(R.id.tweet_pictures);
                voice = (TextView) v.findViewById(R.id.tweet_voice);
                attachments = (LinearLayout) v.findViewById(R.id.tweet_attachments);
                praise = (TextView) v.findViewById(R.id.tweet_praise);
                comment = (TextView) v.findViewById(R.id.tweet_comment);
                more = v.findViewById(R.id.tweet_more);
                likeUsers = (TextView) v.findViewById(R.id.tweet_like_users);
            }
        }
    }
}
