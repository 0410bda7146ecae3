/*
 * Talks to the contact and login endpoints: it loads a user's classified receivers, loads essay
 * recipients, and logs in with encrypted credentials. Each public method first calls initBeans to
 * fetch the shared HTTP helper lazily, then builds a URL from its host, performs a GET, and maps
 * the JSON reply through Gson DTOs into app models. HTTP failures are rethrown as localized
 * exceptions, while malformed JSON is swallowed and yields an empty or null result.
 */
package cn.com.belterix.clover.manager.chat;

import android.content.Context;
import android.text.TextUtils;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.entity.Account;
import cn.com.belterix.clover.enums.CustomVersion;
import cn.com.belterix.clover.manager.dto.ContactDTO;
import cn.com.belterix.clover.manager.dto.ReceiversDTO;
import cn.com.belterix.clover.manager.dto.RelativeContactDto;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.utils.CustomPrivateKeyCipher;
import cn.com.belterix.exception.HttpException;
import cn.com.belterix.lechat.core.entity.Receivers;
import cn.com.belterix.lechat.core.exception.ContactLoginException;
import cn.com.belterix.lechat.core.service.ContactService;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tools.HttpUtils;
import com.utils.CollectionUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * @description     实现联系人加载以及登录
 *
 */
public class ContactServiceImpl implements ContactService
{
	public static final String TAG = "LeChat-ContactServiceImpl";
    private HttpUtils httpUtils;
    private Gson gsonNormal = new Gson();
    /**
     * Built once per instance. getPrivateCipherAuthKey uses it to encrypt the credentials that
     * login places in the URL path.
     */
    private final CustomPrivateKeyCipher privateKeyCipher = new CustomPrivateKeyCipher("CIPHER_KEY_PLACEHOLDER");

    private void initBeans(Context ctx)
    {
        if (httpUtils == null)
            httpUtils = (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
    }

	/**
	 * Returns a Receivers that is never null. Its class and friend lists are set only when the
	 * server sends non-empty ones; otherwise they keep whatever Receivers holds by default.
	 */
	@Override
	public Receivers loadContacts(String uid, Context ctx) throws HttpException
	{
        List<ContactItem> clazz = new ArrayList<ContactItem>();
        List<ContactItem> frend = new ArrayList<ContactItem>();
        Receivers receiver = new Receivers();
		initBeans(ctx);
		String result = null;
		try
		{
		    StringBuilder rBuild = new StringBuilder(String.valueOf(httpUtils.getHost()));
		    rBuild.append("services/lexin/pm/");
		    rBuild.append(uid);
		    rBuild.append("/receivers/classify");
		    result = httpUtils.httpGetForString(ctx, rBuild.toString());
		}
		catch (HttpException e)
        {
		    // Any HttpException from the request is replaced by one carrying the
		    // server-not-responding message, so the original cause is dropped.
		    throw new HttpException(R.string.ex_login_failed_server_not_response, ctx);
        }

		if (!StringUtils.isEmpty(result))
		{
            try
            {
                ReceiversDTO contactDTOs = gsonNormal.fromJson(result, ReceiversDTO.class);
                if (!CollectionUtils.isEmpty(contactDTOs.getClazz()))
                {
                    for (ContactDTO dto: contactDTOs.getClazz())
                    {
                        ContactItem contact = dto.toContact();
                        clazz.add(contact);
                    }
                    receiver.setClazz(clazz);
                }
                if (!CollectionUtils.isEmpty(contactDTOs.getFriend()))
                {
                    for (ContactDTO dto: contactDTOs.getFriend())
                    {
                        ContactItem contact = dto.toContact();
                        frend.add(contact);
                    }
                    receiver.setFriend(frend);
                }
            }
            catch (JsonSyntaxException e)
            {
                e.printStackTrace();
            }
		}
		return receiver;
	}

	/**
	 * Sends the encrypted username and password as the last URL path segment, with query flags
	 * added by formatUrl, and returns the parsed Account. A server-side HttpException and any
	 * other request error map to different localized ContactLoginException messages.
	 */
	@Override
	public Account login(String username, String password, Context ctx) throws ContactLoginException
	{
	    initBeans(ctx);
		Account contact = null;
		String result = null;
		try
        {
            String url = httpUtils.getHost() + "services/lexin/login/";
            url += getPrivateCipherAuthKey(username, password);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("noSchoolLogin", "true");
            params.put("noVerifyLogin", "true");
            // The extra "from" parameter is sent only for the DAXING build variant.
            if (Constants.SCHOOL_TYPE == CustomVersion.DAXING) {
                params.put("from", "daxing");
            }
            url = httpUtils.formatUrl(url, params);
            result = httpUtils.httpGetForString(ctx, url);
        } catch (HttpException e) {
            throw new ContactLoginException(ctx, R.string.ex_login_failed_server_not_response);
        } catch (Exception e) {
            throw new ContactLoginException(ctx, R.string.ex_login_failed_username_or_password_invalide);
		}
		if (!StringUtils.isEmpty(result)) {
            try {
                ContactDTO contactDTO = gsonNormal.fromJson(result, ContactDTO.class);
                // A reply without a user id is a failed login. The server's own message is shown
                // when present, otherwise the generic invalid-credentials text.
                if (TextUtils.isEmpty(contactDTO.getUserId())) {
                    if (StringUtils.isEmpty(contactDTO.getMessage())) {
                        throw new ContactLoginException(ctx, R.string.ex_login_failed_username_or_password_invalide);
                    } else {
                        throw new ContactLoginException(contactDTO.getMessage());
                    }
                }
                //保存学校、用户id相关信息
                AppContext.getInstance().getSettingManager().saveLoginInfos(contactDTO);
                if (StringUtils.isEmpty(contactDTO.getUserId()))
                    throw new ContactLoginException(ctx, R.string.ex_login_failed_username_or_password_invalide);
                // Reached only with a user id. Malformed JSON skips this and returns null rather
                // than throwing, and so does an empty reply.
                contact = contactDTO.toAccount();
            } catch (JsonSyntaxException e) {
            }
        }
		return contact;
	}

    /**
     * Returns a list that is never null. An empty or malformed reply gives an empty list, while a
     * request failure is rethrown with the server-not-responding message.
     */
    @Override
    public List<ContactItem> loadRelativeContacts(String uid, Context ctx)
            throws HttpException
    {
        List<ContactItem> contacts = new ArrayList<ContactItem>();
        initBeans(ctx);
        String result = null;
        try
        {
            String url = httpUtils.getHost() + "services/lexin/postMessage/essay/" + uid + "/recipient";
            result = httpUtils.httpGetForString(ctx, url);
        }
        catch (HttpException e)
        {
            throw new HttpException(R.string.ex_login_failed_server_not_response, ctx);
        }
        if (!StringUtils.isEmpty(result))
        {
            try
            {
                // TypeToken keeps the generic element type, which a plain class literal would
                // lose, so Gson builds RelativeContactDto items rather than generic maps.
                Type type = new TypeToken<List<RelativeContactDto>>() {}.getType();

                List<RelativeContactDto> relativeContactDTOs = gsonNormal.fromJson(result, type);
                if (!CollectionUtils.isEmpty(relativeContactDTOs))
                {
                    for (RelativeContactDto dto : relativeContactDTOs)
                    {
                        ContactItem contact = dto.toContact();
                        contacts.add(contact);
                    }
                }
            }
            catch (JsonSyntaxException e)
            {
                e.printStackTrace();
            }
        }

        return contacts;
    }

    /**
     * Serializes the pair as a JSON object and returns the cipher's output for that string. For
     * example, username "amy" and password "pw" become {"username":"amy","password":"pw"}, with
     * key order following the HashMap.
     */
    private String getPrivateCipherAuthKey(String username, String password) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", username);
        map.put("password", password);
        String authKey = gsonNormal.toJson(map);
        return privateKeyCipher.encrypt(authKey);
    }

}
