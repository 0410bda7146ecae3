/*
 * A caller passes a ClassFileDTO to remoteLoad, follows the transfer through registered
 * RemotoObserver instances and getQueuedRemotes, and can stop it with deleteRemote.
 * notifyObservers sends one OperatingStatus to every observer. getRemoteProvider exposes the queue
 * itself, for example so that stored transfers can be resumed.
 */
package cn.com.belterix.clover.utils.remote;

import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.utils.upload.OperatingStatus;

import java.util.ArrayList;

/**
 * Downloads (class files, resources, APKs) and uploads (weike, class files) of files described
 * by a ClassFileDTO; its action ("download" or "upload") says which. Observers see each change;
 * a transfer stays among the queued ones until its end has been told.
 */
public interface RemoteManager {

    /**
     * Stores the transfer and starts it (nothing when the same one is already queued).
     */
    void remoteLoad(ClassFileDTO dto);

    void registerRemoteObserver(RemotoObserver observer);

    void deregisterRemoteObserver(RemotoObserver observer);

    /**
     * The queued transfers of one kind (ClassFileDTO.modelId, see RemoteJob's constants).
     */
    ArrayList<RemoteJob> getQueuedRemotes(int modelId);

    /**
     * Cancels the transfer and forgets it.
     */
    void deleteRemote(RemoteJob job);

    void notifyObservers(OperatingStatus status);

    RemoteProvider getRemoteProvider();
}
