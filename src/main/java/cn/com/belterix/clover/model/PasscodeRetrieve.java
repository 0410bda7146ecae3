/*
 * Read-only holder of the e-mail address and mobile number through which a forgotten password can
 * be reset.
 */
package cn.com.belterix.clover.model;

import java.io.Serializable;

/**
 * The ways a forgotten password can be reset: the user's e-mail and mobile number.
 */
public class PasscodeRetrieve implements Serializable {

    private static final long serialVersionUID = 1L;

    private String email;
    private String mobile;

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }
}
