/*
 * Turns one user record from the server into the two local shapes the app keeps: toContact builds
 * a ContactItem and toAccount an Account. Both copy the same identity fields (id, name, role,
 * school, class, status, apps). The fields are filled from the reply only; just success has a
 * setter. Check success and userId before converting, because a rejected login leaves most fields
 * unset and the copies would carry nulls.
 */
package cn.com.belterix.clover.manager.dto;

import cn.com.belterix.clover.entity.Account;
import cn.com.belterix.clover.entity.Configs;
import cn.com.belterix.clover.model.ContactItem;

import com.media.FoxBitmap;

/**
 * A user record: the reply of login and registration, and an element of the receivers lists. An
 * empty userId means the login was rejected; message then says why.
 */
public class ContactDTO {

    private boolean success;
    private String message;
    private String userId;
    private String name;
    /** 4 teacher, 5 parent, 6 student, 7 school admin */
    private int role;
    private String username;
    private String schoolId;
    private String schoolName;
    private String classId;
    private String status;
    /** 1 when the user is a class director */
    private int director;
    /** 1 when the user's school uses the e-campus */
    private int ecampus;
    private String apps;
    private String currDate;
    private String vfsUrl;
    private long loadingLatestTime;
    /**
     * The credit, mobile, email, needConfirmEmail, relation and configs fields are copied by
     * neither toContact nor toAccount, so read them from this object directly.
     */
    private String creditGet;
    private String creditLast;
    private String creditLevel;
    private String mobile;
    private String email;
    private String needConfirmEmail;
    private String relation;
    private Configs configs;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public int getRole() {
        return role;
    }

    public String getUsername() {
        return username;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getClassId() {
        return classId;
    }

    public String getStatus() {
        return status;
    }

    public String getApps() {
        return apps;
    }

    public String getCurrDate() {
        return currDate;
    }

    public String getVfsUrl() {
        return vfsUrl;
    }

    public long getLoadingLatestTime() {
        return loadingLatestTime;
    }

    public String getCreditGet() {
        return creditGet;
    }

    public String getCreditLast() {
        return creditLast;
    }

    public String getCreditLevel() {
        return creditLevel;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public String getNeedConfirmEmail() {
        return needConfirmEmail;
    }

    public String getRelation() {
        return relation;
    }

    public Configs getConfigs() {
        return configs;
    }

    /**
     * The user as a contact; the photo carries the user id, from which the avatar URL is built.
     */
    public ContactItem toContact() {
        ContactItem contact = new ContactItem();
        contact.setId(userId);
        contact.setName(name);
        contact.setUserName(username);
        contact.setType(role);
        contact.setSchoolId(schoolId);
        contact.setStatus(status);
        contact.setClassId(classId);
        contact.setApps(apps);
        // Any non-zero value counts as true. 1, and equally an unexpected 2, marks a director; 0,
        // which an absent field also gives, is false.
        contact.setDirector(director != 0);
        contact.setEcampus(ecampus != 0);
        // The photo carries only the id. No image data is loaded here.
        FoxBitmap photo = new FoxBitmap();
        photo.setId(userId);
        contact.setPhoto(photo);
        return contact;
    }

    /**
     * The account to store for this user. The login name and password are not in the reply; the
     * caller sets them.
     */
    public Account toAccount() {
        Account account = new Account();
        account.setUserId(userId);
        account.setOwenerId(userId);
        account.setName(name);
        account.setRole(role);
        // The account keeps director and ecampus as the raw ints, where toContact turns them into
        // booleans.
        account.setDirector(director);
        account.setSchoolId(schoolId);
        account.setStatus(status);
        account.setEcampus(ecampus);
        account.setClassId(classId);
        account.setApps(apps);
        account.setServerUsername(username);
        account.setCurrDate(currDate);
        account.setLoadingLatestTime(loadingLatestTime);
        return account;
    }
}
