/*
 * The fields are private with getters only, so subclasses read them through isSuccess and getMsg.
 * success stays false until filled.
 */
package cn.com.belterix.clover.entity;

/**
 * The {"success":..,"msg":..} envelope that many replies share; list replies extend it.
 */
public class MsgResult {

    private boolean success;
    private String msg;

    public MsgResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
