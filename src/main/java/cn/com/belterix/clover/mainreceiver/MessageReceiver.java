/*
 * Base receiver for message broadcasts: it copies the "sys" and "sysType" extras into fields, asks
 * the subclass for the active view through getViewType, and lets filter pick the tweet or
 * application handler for that view.
 */
package cn.com.belterix.clover.mainreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.belterix.clover.widget.ViewType;

/**
 * 用来处理关于消息的接收类
 *
 */
public abstract class MessageReceiver extends BroadcastReceiver {

    protected int sys;
    protected String sysType;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing "sys" extra reads as -1, which is non-zero, so filter still calls the handler;
        // only an explicit 0 skips it.
        sys = intent.getIntExtra("sys", -1);
        sysType = intent.getStringExtra("sysType");
        final ViewType activeViewName = getViewType();
        // A null view type from the subclass skips filtering altogether.
        if (null != activeViewName) {
            filter(activeViewName);
        }
    }

    protected abstract ViewType getViewType();

    protected void filter(ViewType activeViewName) {
        switch (activeViewName) {
            case TWEET:
                if (sys != 0)
                    doTweetFilter();
                break;
            case DISCOVER:
                if (sys != 0)
                    doApplicationFilter();
                break;
            default:
                break;
        }
    }

    private void doApplicationFilter() {
    }

    private void doTweetFilter() {
    }
}
