/*
 * ordinal() yields 0, 1 and 2 in this declaration order.
 */
package cn.com.belterix.clover.utils.remote;

/**
 * Stored state of a transfer (ClassFileDTO.status 0, 1 and 2).
 */
public enum State {
    RUNNING, FINISHED, ERRO
}
