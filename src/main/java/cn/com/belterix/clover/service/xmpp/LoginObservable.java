/*
 * Holds the last login state in one process-wide instance and passes each change on to
 * java.util.Observable's observers.
 */
package cn.com.belterix.clover.service.xmpp;

import java.util.Observable;

/**
 * The state of the XMPP login, for whoever shows it; observers get the new LoginStatus.
 */
public class LoginObservable extends Observable {

    public enum LoginStatus {
        LOGINING, SUCCESS, FAIL
    }

    private static final LoginObservable instance = new LoginObservable();

    /**
     * volatile because login and connection threads write it while other threads read it.
     */
    private volatile LoginStatus loginStatus;

    private LoginObservable() {
    }

    public static LoginObservable getInstance() {
        return instance;
    }

    public void updateLoginStatus(LoginStatus status) {
        loginStatus = status;
        // Observable notifies only after setChanged, and it does so on the calling thread, so
        // observers run on the login or connection thread that reported.
        setChanged();
        notifyObservers(status);
    }

    /**
     * The last status; null before the first login.
     */
    public LoginStatus getLoginStatus() {
        return loginStatus;
    }
}
