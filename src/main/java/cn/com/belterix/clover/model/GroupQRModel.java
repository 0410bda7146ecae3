/*
 * Read-only holder for the id and name taken from a class or group QR code; it has getters but no
 * setters.
 */
package cn.com.belterix.clover.model;

import java.io.Serializable;

/**
 * Content of a class or group QR code, e.g. {"groupCode":..,"id":..,"name":..}.
 */
public class GroupQRModel implements Serializable {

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
