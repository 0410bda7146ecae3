/*
 * Read-only holder of one entry's title, HTML description, image and link; with no setters, code
 * outside the class can only read them.
 */
package cn.com.belterix.clover.manager.dto;

/**
 * One RSS item; description is HTML.
 */
public class RssListDTO {

    private String title;
    private String description;
    private String image;
    private String link;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }
}
