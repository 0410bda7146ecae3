/*
 * Models anyone the app lists. An item is built from a notice receiver, a contact-tree user or a
 * chat member, or it is filled through setters. Role checks prefer the role string and fall back
 * to the numeric type. The pinyin spellings of the name are derived on demand, cached, and cleared
 * by setName, all through toPinyin, which shares one transliterator. Equality and hashing use only
 * id and forumId.
 */
package cn.com.belterix.clover.model;

import android.icu.text.Transliterator;

import cn.com.belterix.clover.manager.dto.Members;
import cn.com.belterix.clover.manager.utils.Constants;

import com.media.FoxBitmap;

import java.io.Serializable;
import java.util.Locale;

/**
 * A person or a group as the app shows it: the current user (host), a contact, a group member
 * or a search hit. type is the role code: 4 teacher, 5 parent, 6 student, 7 school admin (a
 * teacher too). For search hits status tells the kind of row ("person", "notice" or "forum");
 * for the host it is the signature.
 */
public class ContactItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The User constructor stores these values in status to tell a person row from a forum row.
     */
    private static final String TYPE_PERSON = "person";
    private static final String TYPE_FORUM = "forum";

    private String id;
    private String uid;
    private String name;
    private String userName;
    private int type;
    private String role;
    private String schoolId;
    private String status;
    private String classId;
    private String apps;
    private boolean director;
    private boolean ecampus;
    private FoxBitmap photo;
    private String forumId;
    private String fieldId;
    private String groupName;
    private int total;
    private boolean selected;

    /** spellings of the name, made on first use */
    private String namePinyin;
    private String nameQuanPin;
    private String nameFirstPinYin;

    public ContactItem() {
    }

    /**
     * A receiver of a class notice, shown under the group groupName.
     */
    public ContactItem(ClassNoticeReceiver receiver, String baseUrl, String groupName) {
        this.id = receiver.getId();
        // A receiver gets no type and no role, so getRole returns null and every is-role check is
        // false.
        this.uid = receiver.getId();
        this.name = receiver.getName();
        this.groupName = groupName;
        this.photo = avatar(baseUrl, receiver.getId());
    }

    /**
     * A contact of the contact tree, or a group (forum) when the user carries a forum id; the
     * person is shown under the group path groupName.
     */
    public ContactItem(User user, String baseUrl, String groupName) {
        // The user id, whatever its type, becomes text and serves as both id and uid.
        String userId = String.valueOf(user.getUserId());
        this.id = userId;
        this.uid = userId;
        this.name = user.getName();
        this.type = user.getRole();
        this.groupName = groupName;
        // A forum row gets no photo, while a person row gets an avatar built from baseUrl.
        if (user.getForumId() != null) {
            this.status = TYPE_FORUM;
            this.forumId = user.getForumId();
            this.fieldId = user.getFieldId();
        } else {
            this.status = TYPE_PERSON;
            this.photo = avatar(baseUrl, userId);
        }
    }

    /**
     * A member of a group chat.
     */
    public ContactItem(Members member) {
        this.id = member.getId();
        this.uid = member.getId();
        this.name = member.getName();
        // A member carries a role string, which then overrides type in getRole and in the is-role
        // checks.
        this.role = member.getRole();
        // The photo carries only the id and no URL, unlike a contact-tree person built with a
        // baseUrl.
        FoxBitmap photo = new FoxBitmap();
        photo.setId(member.getId());
        this.photo = photo;
    }

    private static FoxBitmap avatar(String baseUrl, String userId) {
        FoxBitmap photo = new FoxBitmap();
        photo.setId(userId);
        if (baseUrl != null)
            photo.setUrl(Constants.buildAvatarUrl(baseUrl, userId));
        return photo;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The user id used for chats and avatars; the id when none was set apart from it.
     */
    public String getUid() {
        // Id "12" with a null uid gives "12", and a uid of "u7" wins over any id.
        return uid != null ? uid : id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // The cached spellings belong to the old name, so they are cleared to be rebuilt from the
        // new one.
        this.namePinyin = null;
        this.nameQuanPin = null;
        this.nameFirstPinYin = null;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The role name: the one the server gave, else the one of the role code ("teacher",
     * "parent", "student", "admin"); null for an unknown code.
     */
    public String getRole() {
        if (role != null)
            return role;
        // Used only when no role string is set: type 7 gives "admin", and 0 or any code not listed
        // gives null.
        switch (type) {
        case 4:
            return "teacher";
        case 5:
            return "parent";
        case 6:
            return "student";
        case 7:
            return "admin";
        default:
            return null;
        }
    }

    public boolean isTeacher() {
        // An admin counts as a teacher by either route: role "admin" or type 7.
        if (role != null)
            return "teacher".equals(role) || "admin".equals(role);
        return type == 4 || type == 7;
    }

    public boolean isParent() {
        if (role != null)
            return "parent".equals(role);
        return type == 5;
    }

    public boolean isStudent() {
        if (role != null)
            return "student".equals(role);
        return type == 6;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setApps(String apps) {
        this.apps = apps;
    }

    public boolean isDirector() {
        return director;
    }

    public void setDirector(boolean director) {
        this.director = director;
    }

    public boolean isEcampus() {
        return ecampus;
    }

    public void setEcampus(boolean ecampus) {
        this.ecampus = ecampus;
    }

    public FoxBitmap getPhoto() {
        return photo;
    }

    public void setPhoto(FoxBitmap photo) {
        this.photo = photo;
    }

    public String getForumId() {
        return forumId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The name in pinyin, one syllable per word: "张三" gives "zhang san". Characters that are not
     * Chinese are kept, in lower case.
     */
    public String getNamePinyin() {
        // Built once and reused until setName clears it; a null name leaves it null.
        if (namePinyin == null && name != null)
            namePinyin = toPinyin(name);
        return namePinyin;
    }

    /**
     * The full pinyin without spaces: "张三" gives "zhangsan".
     */
    public String getNameQuanPin() {
        if (nameQuanPin == null && name != null)
            nameQuanPin = getNamePinyin().replace(" ", "");
        return nameQuanPin;
    }

    /**
     * The first letter of each pinyin word: "张三" gives "zs".
     */
    public String getNameFirstPinYin() {
        if (nameFirstPinYin == null && name != null) {
            StringBuilder sb = new StringBuilder();
            for (String word : getNamePinyin().split(" ")) {
                // Skips empty words, so an empty pinyin gives an empty result instead of failing
                // on charAt.
                if (word.length() > 0)
                    sb.append(word.charAt(0));
            }
            nameFirstPinYin = sb.toString();
        }
        return nameFirstPinYin;
    }

    /**
     * Shared by all instances and created on first use; the flag records that creating or using it
     * failed, after which it is never tried again.
     */
    private static Transliterator hanToLatin;
    private static boolean noTransliterator;

    /**
     * Chinese characters become tone-less pinyin syllables separated by spaces. Where the platform
     * has no ICU transliterator the lower-case name is used as it is.
     */
    private static synchronized String toPinyin(String text) {
        String latin = null;
        if (!noTransliterator) {
            try {
                if (hanToLatin == null)
                    hanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
                latin = hanToLatin.transliterate(text);
            } catch (Throwable e) {
                noTransliterator = true;
            }
        }
        if (latin == null)
            latin = text;
        // Collapses runs of whitespace and lower-cases with an English locale, so "  Zhang   San "
        // becomes "zhang san" whatever the device language.
        return latin.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ENGLISH);
    }

    /**
     * Same id and same forum id (null for a person) is the same contact.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ContactItem other = (ContactItem) obj;
        // An item with id "5" and no forum differs from a forum row with id "5"; name, uid and
        // type are not compared.
        return (id == null ? other.id == null : id.equals(other.id))
                && (forumId == null ? other.forumId == null : forumId.equals(other.forumId));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal items give equal hashes, which hash sets
        // and maps depend on.
        int result = id == null ? 0 : id.hashCode();
        return 31 * result + (forumId == null ? 0 : forumId.hashCode());
    }
}
