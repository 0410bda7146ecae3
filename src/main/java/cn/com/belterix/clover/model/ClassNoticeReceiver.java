/*
 * Serializable id and name of one receiver; ContactItem copies both and uses the id as its id and
 * its uid.
 */
package cn.com.belterix.clover.model;

import java.io.Serializable;

/**
 * A receiver (a class or a person) a class notice can be sent to.
 */
public class ClassNoticeReceiver implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
