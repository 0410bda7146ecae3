/*
 * The three stages a background job passes through, in order.
 */
package cn.com.belterix.clover.model;

/**
 * State of a background job (download, praise request).
 */
public enum ThreadStatus {
    PENDING, RUNNING, FINISHED
}
