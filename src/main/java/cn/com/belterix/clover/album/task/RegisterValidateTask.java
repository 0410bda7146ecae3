/*
 * Runs one of two server checks chosen by params[0]. VALIDATE_MOBILE validates params[1], adding
 * params[2] when more than two params are given, and any other value validates params[1] as a
 * username. Either reply is parsed by ResultBuilder into a Result, and a connection error is
 * published and yields null.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.RegisterApi;
import cn.com.belterix.clover.album.api.RegisterApiImpl;
import cn.com.belterix.clover.album.api.builder.ResultBuilder;
import cn.com.belterix.clover.entity.Result;

public class RegisterValidateTask extends BaseTask<String,Result> {
	
	public static final String VALIDATE_MOBILE = "validate_mobile";//验证手机号
	public static final String VALIDATE_USER_NAME = "validate_user_name";//验证用户名是否存在

	public RegisterValidateTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected Result doInBackground(String... params) {
		RegisterApi service = new RegisterApiImpl();
		String what = params[0];
		String recent = null;
		// Calling equals on the constant keeps a null params[0] on the username branch instead of
		// throwing.
		if(VALIDATE_MOBILE.equals(what)){
			//验证手机
			try {
				if(params.length > 2){
					recent = service.validateMobile(mContext, params[1], params[2]);
				}else{
					recent = service.validateMobile(mContext, params[1]);
				}
				ResultBuilder rBuilder = new ResultBuilder();
				Result result = rBuilder.build(recent);
				return result;
			} catch (AlbumConnectException e) {
				publishProgress(e);
			}
		}else{
			//验证用户名
			try {
				recent = service.validateUsername(mContext, params[1]);
				ResultBuilder rBuilder = new ResultBuilder();
				Result result = rBuilder.build(recent);
				return result;
			} catch (AlbumConnectException e) {
				publishProgress(e);
			}
		}
		return null;
	}

}
