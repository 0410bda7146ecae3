/*
 * One worker thread runs the login attempts in order. addTask drops a task while another is
 * already waiting, and shutdown ends the worker for good.
 */
package cn.com.belterix.clover.service.xmpp;

import com.lidroid.xutils.util.LogUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The queue of XmppService's login attempts (LoginTask): one at a time, on a thread of its own.
 * While an attempt waits, another one is not queued, so the reconnection and ping threads do not
 * pile up attempts.
 */
public class LoginTrack {

    /**
     * One core and one maximum thread, so attempts never overlap; the daemon flag keeps this
     * thread from holding the process alive.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "Xmpp Login Track");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    public synchronized void addTask(final Runnable task) {
        // Example: A runs, B waits, and C is dropped; once B starts, a new task may wait again.
        // Checking isShutdown avoids the RejectedExecutionException that execute throws after
        // shutdown, and synchronized makes the check and execute one step.
        if (executor.isShutdown() || !executor.getQueue().isEmpty()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LogUtils.e("login task failed", e);
                }
            }
        });
    }

    /**
     * Drops the waiting attempts and interrupts the running one; no attempt is queued after.
     */
    public synchronized void shutdown() {
        executor.shutdownNow();
    }
}
