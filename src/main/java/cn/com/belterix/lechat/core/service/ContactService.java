package cn.com.belterix.lechat.core.service;

import android.content.Context;

import cn.com.belterix.clover.entity.Account;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.exception.HttpException;
import cn.com.belterix.lechat.core.entity.Receivers;
import cn.com.belterix.lechat.core.exception.ContactLoginException;

import java.util.List;

/**
 * 联系人加载以及登录
 */
public interface ContactService
{
    /**
     * Receivers of private messages, split into class members and friends.
     */
    Receivers loadContacts(String uid, Context ctx) throws HttpException;

    /**
     * Returns the logged-in account, or null when the reply is empty or not JSON.
     */
    Account login(String username, String password, Context ctx) throws ContactLoginException;

    /**
     * Recipients for posting essays.
     */
    List<ContactItem> loadRelativeContacts(String uid, Context ctx) throws HttpException;
}
