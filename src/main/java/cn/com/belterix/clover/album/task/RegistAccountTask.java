/*
 * Registers an account, with registParent choosing the request kind, and parses the reply into a
 * ContactDTO with Gson. A non-empty user id marks success: reply values go to shared preferences,
 * the host contact and a new Account are built, the Account is saved and made the default, and the
 * dto is flagged as successful. params[1] and params[2] are used as username and password, so at
 * least three params are expected. Any exception, including a parse or database error, is
 * published and yields null.
 */
package cn.com.belterix.clover.album.task;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.RegisterApi;
import cn.com.belterix.clover.album.api.RegisterApiImpl;
import cn.com.belterix.clover.entity.Account;
import cn.com.belterix.clover.manager.dto.ContactDTO;
import cn.com.belterix.clover.model.ContactItem;

import com.google.gson.Gson;
import com.lidroid.xutils.db.DbManager;
import com.tools.SharedPreferenceUtils;
import com.utils.StringUtils;

public class RegistAccountTask extends BaseTask<String,ContactDTO> {

	/** 请求方式 refference isRegistParent() */
	private boolean registParent;
	
	public boolean isRegistParent() {
		return registParent;
	}

	@Override
	protected ContactDTO doInBackground(String... params) {
		RegisterApi service = new RegisterApiImpl();
		try {
			String recent = service.registerAccout(mContext, registParent, params);
			
			Gson gson = new Gson();
			ContactDTO dto = gson.fromJson(recent, ContactDTO.class);
			
			//返回的用户ID不为空则表示注册成功
			if(!StringUtils.isEmpty(dto.getUserId())){
				//保存注册返回的数据
				SharedPreferenceUtils prefer = AppContext.getSharedPreferenceUtils();
				prefer.put("key_vfsUrl", dto.getVfsUrl());
				prefer.put("key_creditGet", dto.getCreditGet());
				prefer.put("key_creditLast", dto.getCreditLast());
				prefer.put("key_creditLevel", dto.getCreditLevel());
				prefer.put("key_mobile", dto.getMobile());
				prefer.put("key_email", dto.getEmail());
				prefer.put("confirmEmail", dto.getNeedConfirmEmail());
				
				ContactItem host = dto.toContact();
				AppContext appContext = AppContext.getInstance();
				host.setUserName(params[1]);
				appContext.setHost(host);
				Account account = new Account();
				account.setUserId(host.getId());
				account.setPassword(params[2]);
				account.setUsername(params[1]);
				account.setName(host.getName());
				account.setRole(host.getType());
				account.setOwenerId(host.getId());
				account.setDirector(host.isDirector() ? 1 : 0);
				account.setSchoolId(host.getSchoolId());
				account.setStatus(host.getStatus());
				account.setEcampus(host.isEcampus() ? 1 : 0);
				account.setApps(dto.getApps());
				account.setClassId(host.getClassId());
				account.setServerUsername(dto.getUsername());
				account.setCurrDate(dto.getCurrDate());
				DbManager.getCloverDbUtils(mContext).save(account);
				// Runs after the row is saved, with the same preferences object written above.
				appContext.setDefaultAccount(prefer, account);
				dto.setSuccess(true);
			}
			// A dto without a user id is still returned with its success flag left as Gson parsed
			// it, so onSucess fires and the listener must check that flag.
			return dto;
			} catch (Exception e) {
				publishProgress(new AlbumConnectException(e.getMessage()));
			}
		return null;
	}

}
