package cn.com.belterix.clover.service.xmpp.thread;

import android.os.Handler;
import android.os.Looper;

import cn.com.belterix.clover.service.xmpp.LoginTask;
import cn.com.belterix.clover.service.xmpp.XmppConnectTool;
import cn.com.belterix.clover.service.xmpp.XmppService;

/**
 * 尝试重新连接至XMPP服务器线程
 */

public class ReconnectionThread extends Thread {
	
    private static ReconnectionThread reconnectionThread;
    
    private int waiting;
    private XmppService xmppService;
    private Handler handler;
    
    /**
     * Keeps one instance while it has not ended; a Thread can only be started once, so a new one
     * is made after the last has finished, or when the last serves an earlier (stopped) service.
     */
    public static ReconnectionThread getInstance(XmppService xmppService) {
    	if(reconnectionThread == null || reconnectionThread.getState() == Thread.State.TERMINATED
    			|| reconnectionThread.xmppService != xmppService) {
    		reconnectionThread = new ReconnectionThread(xmppService);
    	}
        return reconnectionThread;
    }

    private ReconnectionThread(XmppService xmppService) {
    	this.xmppService = xmppService;
    	this.waiting = 0;
    	this.handler = new Handler(Looper.getMainLooper());
	}

    @Override
    public void run() {
        // While the service is running.
        try {
	        // Each pass sleeps first, so even the first login attempt waits at least 5 seconds.
	        while (!this.isInterrupted()) {
		        // Time to wait for a connection
		        Thread.sleep(this.waiting() * 1000L);
	            // If there isn't any connection.
	        	if(!XmppConnectTool.getInstance(xmppService).isXmppLogin()) {
	                // A login task is queued on every pass while not logged in, and waiting grows
	                // by one each time, which lengthens the next sleep.
	                xmppService.getLoginTrack().addTask(new LoginTask(xmppService));
	                // Helps to the wait increase
	                waiting++;
	                continue;
	            }

	            // If we are connected, reset waiting.
	            this.waiting = 0;
	            // Once logged in, the thread interrupts itself to leave the loop; if this lands
	            // during the next sleep, the InterruptedException path reports a reconnection
	            // failure.
	            this.interrupt();
	        }
        } catch (final InterruptedException e) {
			this.reconnectionFailed(e);
        }
    }
    
    private void reconnectionFailed(final Exception e) {
	    // Posted to the main looper so the connection listener is called on the UI thread.
	    this.handler.post(new Runnable() {
	        @Override
	        public void run() {
	            xmppService.getListenerManager().getConnectionListener().reconnectionFailed(e);
	        }
	    });
    }

    /**
     * Backoff in seconds by attempt count: 0 to 7 gives 5, 8 to 13 gives 10, 14 to 20 gives 20,
     * above 20 gives 30.
     */
    private int waiting() {
        if(this.waiting > 20) {
            return 30;
        } else if(this.waiting > 13) {
            return 20;
        } else if(this.waiting > 7) {
            return 10;
        } else {
            return 5;
        }
    }
}
