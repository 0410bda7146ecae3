/*
 * Carries a recipient's id, name and role code as parsed, and toContact copies them into a
 * ContactItem whose photo holds only the id, with no URL set.
 */
package cn.com.belterix.clover.manager.dto;

import cn.com.belterix.clover.model.ContactItem;

import com.media.FoxBitmap;

/**
 * An essay recipient: a relative or a class teacher of the user.
 */
public class RelativeContactDto {

    private String id;
    private String name;
    /** 4 teacher, 5 parent, 6 student, 7 school admin */
    private int type;
    public ContactItem toContact() {
        ContactItem contact = new ContactItem();
        contact.setId(id);
        contact.setName(name);
        contact.setType(type);
        FoxBitmap photo = new FoxBitmap();
        photo.setId(id);
        contact.setPhoto(photo);
        return contact;
    }
}
