/*
 * Resizes an activity's root content view when the soft keyboard appears or hides. A global layout
 * listener on the first child of the content frame compares the visible window bottom with the
 * root view height. It sets the child's height to the visible area when the keyboard seems shown,
 * or to the full root height otherwise, and can move focus to a chosen view. The activity's
 * content view must already be set before assistActivity is called.
 */
package cn.com.belterix.clover.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class InputHelper {
	
	private WeakReference<Activity> activityRef;
	private WeakReference<View> mChildOfContentRef;
	private FrameLayout.LayoutParams frameLayoutParams;
	/**
	 * Starts at 0, so the first layout pass always runs the resize check.
	 */
	private int usableHeightPrevious;
	
	private FocusTarget target;
	
    public static InputHelper assistActivity(Activity activity) {
        return new InputHelper(activity);
    }
    
    public void setTarget(FocusTarget target) {
		this.target = target;
	}

    private InputHelper(Activity activity) {
    	activityRef = new WeakReference<Activity>(activity);
    	
        // The content frame must be a FrameLayout with at least one child, or the casts and the
        // listener setup fail.
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContentRef = new WeakReference<View>(content.getChildAt(0));
        mChildOfContentRef.get().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            	possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContentRef.get().getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
    	// Does nothing once the activity or the child view has been collected.
    	if(activityRef.get() == null || mChildOfContentRef.get() == null) return;
        // Nothing is resized until the visible bottom changes.
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContentRef.get().getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            boolean showInput = false;
            // a difference above a sixth of the root height is taken as the soft keyboard being shown
            if (heightDifference > (usableHeightSansKeyboard/6)) {
                frameLayoutParams.height = usableHeightNow;
                showInput = true;
            } else {
                frameLayoutParams.height = usableHeightSansKeyboard;
            }
            mChildOfContentRef.get().requestLayout();
            usableHeightPrevious = usableHeightNow;
            // Focus moves only when the keyboard has just appeared and a target is set.
            if(null != target && showInput) {
            	target.getFocusView().requestFocus();
			}
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContentRef.get().getWindowVisibleDisplayFrame(r);
        // The bottom edge of the visible frame, in window coordinates, serves as the usable
        // height.
        return r.bottom;
    }
    
    public interface FocusTarget {
    	public View getFocusView();
    }
}
