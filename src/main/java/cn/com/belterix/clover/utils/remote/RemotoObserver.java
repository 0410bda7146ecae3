/*
 * Single callback that passes both the RemoteManager that changed and its new OperatingStatus.
 */
package cn.com.belterix.clover.utils.remote;

import cn.com.belterix.clover.utils.upload.OperatingStatus;

/**
 * Told when a transfer of the RemoteManager progresses or ends; may be called off the UI thread.
 */
public interface RemotoObserver {

    void onRemoteStatusChanged(RemoteManager manager, OperatingStatus status);
}
