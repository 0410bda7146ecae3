/*
 * Stand-in for org.jivesoftware.smackx.ping.PingFailedListener of aSmack (the Android build of Smack); the served
 * smack/smackx 3.2.1 has no ping package. Told by PingManager when the server did not answer a ping.
 */
package org.jivesoftware.smackx.ping;

public interface PingFailedListener {

    void pingFailed();
}
