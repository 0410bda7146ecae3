/*
 * The callbacks a RemoteJob reports through; RemoteManagerImpl sets itself as the listener on
 * every job it starts.
 */
package cn.com.belterix.clover.utils.remote;

/**
 * Told by a RemoteJob how its transfer goes; called on the thread that runs the transfer.
 */
public interface RemoteJobListener {

    void remoteTaskStarted(RemoteJob job);

    void remoteTaskEnded(RemoteJob job);

    void remoteTaskCanceled(RemoteJob job);

    void remoteTaskErro(RemoteJob job);
}
