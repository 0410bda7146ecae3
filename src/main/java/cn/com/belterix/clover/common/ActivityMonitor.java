/*
 * Lifecycle callbacks that only log. startedCount rises on each start and falls on each stop, so
 * after A and B start and A stops it reads 1.
 */
package cn.com.belterix.clover.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lidroid.xutils.util.LogUtils;

/**
 * Follows the lifecycle of every activity of the app and logs it, together with how many
 * activities are started at the moment (0 means the app is in the background).
 */
public class ActivityMonitor implements Application.ActivityLifecycleCallbacks {

	/**
	 * Changed only from the lifecycle callbacks; the guard in onActivityStopped keeps it from
	 * going below 0.
	 */
	private int startedCount = 0;

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		LogUtils.d("created: " + activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedCount++;
		LogUtils.d("started: " + activity.getClass().getSimpleName() + ", started activities: " + startedCount);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		LogUtils.d("resumed: " + activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityPaused(Activity activity) {
		LogUtils.d("paused: " + activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Guards against a stop with no matching start counted here, which would otherwise drive
		// the count negative.
		if (startedCount > 0) {
			startedCount--;
		}
		LogUtils.d("stopped: " + activity.getClass().getSimpleName() + ", started activities: " + startedCount);
	}

	/**
	 * Nothing is saved or logged for instance state.
	 */
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		LogUtils.d("destroyed: " + activity.getClass().getSimpleName());
	}
}
