/*
 * Maps a type constant to a new task for the given context; FIND_PROFILE, HONOUR_WALL and
 * CHECK_ACCOUNT are the only ids handled.
 */
package cn.com.belterix.clover.album.tools;

import android.content.Context;

import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.CheckAccountTask;
import cn.com.belterix.clover.album.task.FindProfileTask;
import cn.com.belterix.clover.album.task.HonourWallTask;

/**
 * Creates album tasks by type id; the caller casts the result to the task class of that id.
 */
public class TaskFactory {

	public static final int FIND_PROFILE = 4;
	public static final int HONOUR_WALL = 5;
	public static final int CHECK_ACCOUNT = 9;

	/**
	 * Returns null for an id that has no task.
	 */
	@SuppressWarnings("rawtypes")
	public static BaseTask getTaskInstance(Context context, int type) {
		// Any other number, for example 6, falls to default and gives null, so callers need a null
		// check before casting.
		switch (type) {
			case FIND_PROFILE:
				return new FindProfileTask(context);
			case HONOUR_WALL:
				return new HonourWallTask(context);
			case CHECK_ACCOUNT:
				// CheckAccountTask works with the application context.
				return new CheckAccountTask();
			default:
				return null;
		}
	}

}
