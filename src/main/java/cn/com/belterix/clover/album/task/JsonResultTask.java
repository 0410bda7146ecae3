/*
 * Subclasses supply only request(), which returns the reply text. doInBackground parses that text
 * with Gson into the class given at construction and hands back the result only when isSuccess
 * holds.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.entity.MsgResult;

import com.google.gson.Gson;

/**
 * Reads the server's answer (request()) as a MsgResult of the given type. An answer that is missing
 * or not successful is published as a failure with its message, as is any exception.
 */
public abstract class JsonResultTask<Result extends MsgResult> extends BaseTask<Void, Result> {

	private final Class<Result> type;

	public JsonResultTask(Context context, Class<Result> type) {
		super(context);
		this.type = type;
	}

	protected abstract String request() throws Exception;

	@Override
	protected Result doInBackground(Void... params) {
		try {
			// A null reply text makes Gson return null, which is treated as a missing answer.
			Result result = new Gson().fromJson(request(), type);
			if (result != null && result.isSuccess()) {
				return result;
			}
			publishProgress(new AlbumConnectException(result == null ? null : result.getMsg()));
		} catch (Exception e) {
			publishProgress(new AlbumConnectException(e.getMessage()));
		}
		return null;
	}
}
