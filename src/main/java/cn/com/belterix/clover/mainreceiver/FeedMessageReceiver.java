/*
 * Narrows the shared message handling to the feed screens. For the two TWEET view types, filter
 * itself decides whether to call the listener, reading the sys and sysType values of
 * MessageReceiver; every other view type goes to the parent's filter. buildFilter and register use
 * the same two-action filter, so both broadcasts arrive whichever way the receiver is registered.
 * The listener is called without a null check, so it must be non-null.
 */
package cn.com.belterix.clover.mainreceiver;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.widget.ViewType;

/**
 * The message receiver of the feed screens: while such a screen is shown, a pushed system
 * message about new feed items (new feed, share, notice) or an explicit "tweets refreshed"
 * broadcast makes the screen reload its list. The screen registers it with {@link #buildFilter()}
 * and unregisters it when it goes away.
 */
public class FeedMessageReceiver extends MessageReceiver {

    /**
     * Both action strings must match the senders' intent actions exactly, because IntentFilter
     * compares actions by string equality.
     */
    public static final String ACTION_MESSAGE_RECEIVED = "cn.com.belterix.Message.MESSAGE_RECEIVED";
    public static final String ACTION_TWEET_REFRESHED = "cn.com.belterix.Message.TWEET_REFRESHED";

    /** Told when the shown feed list should be loaded again. */
    public interface OnFeedChangedListener {
        void onFeedChanged(String sysType);
    }

    private final ViewType viewType;
    private final OnFeedChangedListener listener;

    public FeedMessageReceiver(ViewType viewType, OnFeedChangedListener listener) {
        this.viewType = viewType;
        this.listener = listener;
    }

    public static IntentFilter buildFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_MESSAGE_RECEIVED);
        filter.addAction(ACTION_TWEET_REFRESHED);
        return filter;
    }

    /** Listens for the app's own broadcasts (not exported where the system asks to choose). */
    public void register(Context context) {
        // RECEIVER_NOT_EXPORTED exists only from API 33. Older versions have just the two-argument
        // call.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, buildFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, buildFilter());
        }
    }

    @Override
    protected ViewType getViewType() {
        return viewType;
    }

    @Override
    protected void filter(ViewType activeViewName) {
        // A switch on a null enum throws NullPointerException, so the caller must always pass a
        // view type.
        switch (activeViewName) {
        case TWEET:
        case TWEET_NOTIFIFATION:
            // sys 0 is a chat message; a broadcast without "sys" (-1) is an explicit refresh
            if (sys != 0 && (sysType == null || isFeedType(sysType))) {
                // Example: sys 1 with NEW_FEED's value notifies, and so does sys 1 with no type.
                // sys 1 with an unknown type does nothing. sys 0 never notifies, even when it
                // carries a feed type.
                listener.onFeedChanged(sysType);
            }
            break;
        default:
            super.filter(activeViewName);
            break;
        }
    }

    /**
     * The constant sits on the left of each equals, so a null type returns false instead of
     * throwing.
     */
    private boolean isFeedType(String type) {
        return SysType.NEW_FEED.getSysTypeValue().equals(type)
                || SysType.NEW_SHARE.getSysTypeValue().equals(type)
                || SysType.NEW_NOTICE.getSysTypeValue().equals(type);
    }
}
