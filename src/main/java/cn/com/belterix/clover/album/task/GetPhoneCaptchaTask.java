/*
 * Requests a phone captcha for params[0] and turns the reply into a Result with ResultBuilder. Any
 * extra params are ignored, and a connection error is published and yields null.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.RegisterApiImpl;
import cn.com.belterix.clover.album.api.builder.ResultBuilder;
import cn.com.belterix.clover.entity.Result;

public class GetPhoneCaptchaTask extends BaseTask<String,Result>{

	public GetPhoneCaptchaTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected Result doInBackground(String... params) {
		RegisterApiImpl service = new RegisterApiImpl();
		try {
			String recent = service.getPhoneCaptcha(mContext, params[0]);
			ResultBuilder rBuilder = new ResultBuilder();
			Result result = rBuilder.build(recent);
			return result;
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return null;
	}

}
