/*
 * Holds the parsed success flag and message; a missing success reads as false, which
 * SettingServiceImpl treats as a failure.
 */
package cn.com.belterix.clover.manager.dto;

/**
 * The {"success":..,"message":..} reply.
 */
public class ServerResult {

    private boolean success;
    private String message;

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
