/*
 * RemoteManagerImpl adds a transfer here when it is queued, updates its State as it runs and
 * removes it when it is deleted, and RemoteProvider reads the stored transfers back to resume
 * them.
 */
package cn.com.belterix.clover.utils.remote;

import cn.com.belterix.clover.manager.dto.ClassFileDTO;

import java.util.ArrayList;

/**
 * Where the transfers are kept, so that they outlive the process.
 */
public interface RemoteDb {

    /**
     * Stores the transfer as running; false when it could not be stored.
     */
    boolean addToLibrary(ClassFileDTO dto);

    void setStatus(ClassFileDTO dto, State state);

    /**
     * The current user's transfers; null when they could not be read.
     */
    ArrayList<RemoteJob> getAllRemoteJobs();

    void remove(RemoteJob job);
}
