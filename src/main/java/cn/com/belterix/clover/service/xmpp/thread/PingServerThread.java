/*
 * A background thread that pings the XMPP server every 30 seconds to keep the connection alive. It
 * runs only when a host user with a non-blank id is known. The loop has no exit condition, so it
 * stops only when an exception, such as an interrupt during sleep, is thrown and printed.
 */
package cn.com.belterix.clover.service.xmpp.thread;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.model.ContactItem;

import com.utils.StringUtils;

import org.jivesoftware.smackx.ping.PingManager;

/**
 * Ping server，保持和XMPP的Socket连接在线，使之不断线
 */

public class PingServerThread extends Thread {
	
	private static PingServerThread pingServerThread;
    private int timeInterval = 30000;//30秒
	private PingManager pm;

    private PingServerThread(PingManager pm) {
		this.pm = pm;
	}
    
    /**
     * Keeps the current instance until it has ended; after that a new thread is built with the
     * given PingManager.
     */
    public static PingServerThread getInstance(PingManager pm) {
    	if(pingServerThread == null || pingServerThread.getState() == Thread.State.TERMINATED) {
    		pingServerThread = new PingServerThread(pm);
    	}
    	return pingServerThread;
    }

    @Override
    public void run() {
    	try {
    		ContactItem host = AppContext.getInstance().getHost();
    		// With no host, or a host without an id, the thread ends at once, and the next
    		// getInstance call builds a fresh one.
    		if(host == null || StringUtils.isBlank(host.getId())) {
    			return;
    		}
    		// There is no break: leaving this loop takes an exception from the ping or the sleep.
    		while(true) {
    			pm.pingMyServer();
    			Thread.sleep(timeInterval);
    		}
		} catch (Exception e) {e.printStackTrace();}
        
    }
}
