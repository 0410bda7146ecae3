/*
 * Keeps one lazily created Observable; every observer added to it gets the CANCEL_ALL command when
 * cancelAll runs.
 */
package cn.com.belterix.clover.album.task;

import java.util.Observable;

/**
 * Broadcasts commands to the registered tasks; BaseTask.update reads the Integer command.
 */
public class TaskManager extends Observable {

	public static final int CANCEL_ALL = 1;

	private static volatile TaskManager instance;

	/**
	 * The volatile field plus the second null check inside the lock let only one instance be
	 * created across threads.
	 */
	public static TaskManager getInstance() {
		if (instance == null) {
			synchronized (TaskManager.class) {
				if (instance == null) {
					instance = new TaskManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Every registered task that is still running is cancelled.
	 */
	public void cancelAll() {
		// Without setChanged, Observable.notifyObservers sends nothing.
		setChanged();
		notifyObservers(Integer.valueOf(CANCEL_ALL));
	}

}
