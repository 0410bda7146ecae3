/*
 * Keeps one process-wide stack of activities behind a lazily created singleton. Screens push
 * themselves with addActivity, and finishActivity or finishAllActivity pop entries from the top,
 * so the order of registration decides which screen closes first.
 */
package cn.com.belterix.clover.common;

import android.app.Activity;

import java.util.Stack;

/**
 * The app's own stack of activities of one multi-screen flow (not android.app.ActivityManager).
 * Screens register themselves on creation; back and close buttons finish the top screen or the
 * whole flow.
 */
public class ActivityManager {

	private static ActivityManager instance;

	private Stack<Activity> activityStack = new Stack<Activity>();

	private ActivityManager() {
	}

	/**
	 * Synchronized so that two threads asking at once cannot create two instances.
	 */
	public static synchronized ActivityManager getInstance() {
		if (instance == null) {
			instance = new ActivityManager();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		// Duplicates are allowed; a second entry for an activity that is already finishing is
		// skipped when it is popped.
		activityStack.add(activity);
	}

	/**
	 * Finishes the most recently added activity that is still running. Entries already finished in
	 * another way (for example by the system back key) are dropped on the way.
	 */
	public synchronized void finishActivity() {
		while (!activityStack.isEmpty()) {
			Activity activity = activityStack.pop();
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
				return;
			}
		}
	}

	/**
	 * Finishes every registered activity and empties the stack.
	 */
	public synchronized void finishAllActivity() {
		while (!activityStack.isEmpty()) {
			Activity activity = activityStack.pop();
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
