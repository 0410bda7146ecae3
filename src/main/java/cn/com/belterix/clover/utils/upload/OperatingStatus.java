/*
 * UploadJob returns to PENDING on cancel, so PENDING also follows cancellation.
 */
package cn.com.belterix.clover.utils.upload;

/**
 * Stage of a transfer or of an outgoing message, as told to observers.
 */
public enum OperatingStatus {
    PENDING, RUNNING, FINISHED, ERRED
}
