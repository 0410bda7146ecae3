package cn.com.belterix.lechat.core.model;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;

import com.lidroid.xutils.util.LogUtils;
import com.melvirix.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unread counters of the current user and the badges that show them. Tab 0 is the conversation
 * tab (chat messages, letters, app messages), 1 the study apps (homework, exams, scores, weike),
 * 2 the feed (tweets, notices), 3 the own page (class album, class files, mentions).
 */
public class XmppMsgController {

    /** Chat messages, friend requests and group events. */
    public static final AtomicInteger msgCounter = new AtomicInteger();
    public static final AtomicInteger letterCounter = new AtomicInteger();
    public static final AtomicInteger appMsgCounter = new AtomicInteger();
    public static final AtomicInteger tweetCounter = new AtomicInteger();
    public static final AtomicInteger noticeCounter = new AtomicInteger();
    /** Homework. */
    public static final AtomicInteger zuoyCounter = new AtomicInteger();
    /** Exams. */
    public static final AtomicInteger ceyCounter = new AtomicInteger();
    /** Score reports. */
    public static final AtomicInteger chengjdCounter = new AtomicInteger();
    /** Weike (micro lessons). */
    public static final AtomicInteger weikCounter = new AtomicInteger();
    public static final AtomicInteger classAlbumCounter = new AtomicInteger();
    public static final AtomicInteger classfileCounter = new AtomicInteger();
    /** Comments, likes, replies and mentions of the user. */
    public static final AtomicInteger relativeCounter = new AtomicInteger();

    /** The label AppListFragment attaches to tab 0. */
    private static final String TAG_BACK_LABEL = "tag2";

    private static final XmppMsgController[] controllers = new XmppMsgController[4];

    private static Handler handler;

    private final int tab;
    private final List<WeakReference<View>> views = new ArrayList<WeakReference<View>>();
    private final List<CharSequence> labelTexts = new ArrayList<CharSequence>();

    private XmppMsgController(int tab) {
        this.tab = tab;
    }

    public static class Factory {

        /**
         * The one controller of a tab (0 to 3).
         */
        public static synchronized XmppMsgController create(int tab) {
            if (controllers[tab] == null) {
                controllers[tab] = new XmppMsgController(tab);
            }
            return controllers[tab];
        }
    }

    /**
     * The counter a system event of this SysType value adds to; null for a value no badge shows.
     */
    public static AtomicInteger counterOf(String sysType) {
        if (sysType == null) {
            return null;
        }
        if (Arrays.asList(Constants.pm).contains(sysType)) {
            return msgCounter;
        }
        if (Arrays.asList(Constants.letter).contains(sysType)) {
            return letterCounter;
        }
        if (Arrays.asList(Constants.relatedMe).contains(sysType)) {
            return relativeCounter;
        }
        if (Arrays.asList(Constants.feed).contains(sysType)) {
            return tweetCounter;
        }
        if (Arrays.asList(Constants.homework).contains(sysType)) {
            return zuoyCounter;
        }
        if (Arrays.asList(Constants.exam).contains(sysType)) {
            return ceyCounter;
        }
        if (SysType.APP_MSG.getSysTypeValue().equals(sysType)) {
            return appMsgCounter;
        }
        if (SysType.NEW_NOTICE.getSysTypeValue().equals(sysType)
                || SysType.NOTICE_RECEIPT.getSysTypeValue().equals(sysType)) {
            return noticeCounter;
        }
        if (SysType.SCORE_PUBLISH.getSysTypeValue().equals(sysType)) {
            return chengjdCounter;
        }
        if (SysType.NEW_MICRO.getSysTypeValue().equals(sysType)) {
            return weikCounter;
        }
        if (SysType.NEW_CLASS_ALBUM.getSysTypeValue().equals(sysType)) {
            return classAlbumCounter;
        }
        if (SysType.NEW_CLASS_FILE.getSysTypeValue().equals(sysType)) {
            return classfileCounter;
        }
        return null;
    }

    /**
     * Shows this tab's badges in the view (a screen's root, or AppListFragment's back label) from
     * now on; the view is held weakly.
     */
    public void attachView(View view) {
        if (view == null) {
            return;
        }
        synchronized (views) {
            for (WeakReference<View> ref : views) {
                if (ref.get() == view) {
                    refresh();
                    return;
                }
            }
            views.add(new WeakReference<View>(view));
            labelTexts.add(view instanceof TextView ? ((TextView) view).getText() : null);
        }
        refresh();
    }

    /**
     * Redraws the badges of the attached views from the counters, on the main thread.
     */
    public void refresh() {
        synchronized (XmppMsgController.class) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                draw();
            }
        });
    }

    /**
     * Clears the count of one kind of event, also in the store (its events count as read), and
     * redraws.
     */
    public void resert(SysType type) {
        if (type != null) {
            AtomicInteger counter = counterOf(type.getSysTypeValue());
            if (counter != null) {
                counter.set(0);
            }
            AppContext app = AppContext.getInstance();
            if (app != null) {
                try {
                    XmppDbTool.getInstance(app).updateReadStatus(type.getSysTypeValue());
                } catch (Exception e) {
                    LogUtils.e("resert " + type + ": " + e.getMessage());
                }
            }
        }
        refresh();
    }

    /**
     * What this tab's main badge shows.
     */
    public int getCount() {
        switch (tab) {
            case 0:
                return msgCounter.get() + letterCounter.get() + appMsgCounter.get();
            case 1:
                return zuoyCounter.get() + ceyCounter.get() + chengjdCounter.get() + weikCounter.get();
            case 2:
                return tweetCounter.get() + noticeCounter.get();
            default:
                return classAlbumCounter.get() + classfileCounter.get() + relativeCounter.get();
        }
    }

    private void draw() {
        synchronized (views) {
            Iterator<WeakReference<View>> it = views.iterator();
            int i = 0;
            while (it.hasNext()) {
                View view = it.next().get();
                if (view == null) {
                    it.remove();
                    labelTexts.remove(i);
                    continue;
                }
                if (TAG_BACK_LABEL.equals(view.getTag()) && view instanceof TextView) {
                    drawLabel((TextView) view, labelTexts.get(i), msgCounter.get() + letterCounter.get());
                } else {
                    drawBadges(view);
                }
                i++;
            }
        }
    }

    private void drawBadges(View root) {
        switch (tab) {
            case 0:
                show(root.findViewById(R.id.conversation_new_msg_icon), getCount());
                break;
            case 1:
                show(root.findViewById(R.id.app_new_msg_count), getCount());
                break;
            case 2:
                show(root.findViewById(R.id.tweet_new_msg_count), getCount());
                break;
            default:
                show(root.findViewById(R.id.relatede_me_new_msg_count), relativeCounter.get());
                break;
        }
    }

    private static void show(View badge, int count) {
        if (badge == null) {
            return;
        }
        if (count > 0) {
            if (badge instanceof TextView) {
                ((TextView) badge).setText(count > 99 ? "99+" : String.valueOf(count));
            }
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    private static void drawLabel(TextView label, CharSequence text, int count) {
        String base = text == null ? "" : text.toString();
        label.setText(count > 0 ? base + "(" + (count > 99 ? "99+" : String.valueOf(count)) + ")" : base);
    }
}
