/*
 * Holds a phrase's id and text, read-only after parsing, null when absent.
 */
package cn.com.belterix.clover.album.model;

/**
 * A quick-reply phrase.
 */
public class PhraseModel {

    private String id;
    private String content;

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
