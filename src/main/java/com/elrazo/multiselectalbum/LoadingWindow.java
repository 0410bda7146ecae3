/*
 * Bottom-anchored popup with a rotating image that waits for its parent to be attached: show
 * reposts itself every 100 ms through one reused Runnable until the parent has a window token,
 * since showAtLocation needs one, and dismiss cancels any pending retry and stops the animation.
 */
package com.elrazo.multiselectalbum;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.com.belterix.clover.utils.PopupWindowHelper;

import com.melvirix.R;

public class LoadingWindow extends PopupWindowHelper {

    private ImageView image;
    private Animation anim;
    private Handler mHandler;
    private Runnable mRun;

    public LoadingWindow(Context context, View parent) {
        super(context, parent);
    }

    @Override
    public View getView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.widget_loading_box_layout, null);
        image = (ImageView) view.findViewById(R.id.loading);
        anim = AnimationUtils.loadAnimation(mContext, R.anim.circle);
        return view;
    }
    
    @Override
    public void show() {
    	if (null == parent.getWindowToken()) {
    		mHandler = new Handler();
    		mHandler.postDelayed(getShowR(), 100);
    	} else {
    		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    		image.startAnimation(anim);
    	}
    }
    
    /**
     * Creates the Runnable once so removeCallbacks in dismiss matches the instance that was
     * posted.
     */
    private Runnable getShowR(){
    	if (mRun == null) {
    		mRun = new Runnable() {

				@Override
				public void run() {
					show();
				}
    			
    		};
    	}
    	return mRun;
    	
    }
    @Override
    public void dismiss() {
    	super.dismiss();
    	if (mHandler != null) {
    		mHandler.removeCallbacks(mRun);
    	}
    	// The animation is stopped only when the parent is attached, the same condition under
    	// which show started it.
    	if (parent.getWindowToken() != null){
    		anim.cancel();
    		image.clearAnimation();
    	}
    } 
}
