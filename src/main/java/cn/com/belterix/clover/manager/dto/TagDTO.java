/*
 * Parsed tag that toTag converts into the Tag entity, copying id and name as they are.
 */
package cn.com.belterix.clover.manager.dto;

import cn.com.belterix.tweet.entity.Tag;

/**
 * A tag (class, subject or course) of the tag lookups.
 */
public class TagDTO {

    private String id;
    private String title;
    private String name;

    /**
     * A server tag without a title shows its name.
     */
    public Tag toTag() {
        Tag tag = new Tag();
        tag.setId(id);
        // A null title with name "Math" gives the title "Math"; a title that is set is kept.
        tag.setTitle(title != null ? title : name);
        tag.setName(name);
        return tag;
    }
}
