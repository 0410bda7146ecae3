/*
 * Holds one notice id with a getter only; it stays null until filled through reflection.
 */
package cn.com.belterix.clover.entity;

/**
 * Extras of a notice push: the notice id.
 */
public class NoticeExtra {

    private String id;

    public String getId() {
        return id;
    }
}
