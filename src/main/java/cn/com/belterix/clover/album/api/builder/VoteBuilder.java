/*
 * Parses a JSON object into a VoteBean, creating a fresh Gson on each call.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.entity.VoteBean;

import com.google.gson.Gson;

public class VoteBuilder extends JsonBuilder<VoteBean>{

	@Override
	public VoteBean build(String jsonString) throws AlbumConnectException {
		Gson gson = new Gson();
		// Parse errors are dropped, and the method ends in a causeless AlbumConnectException.
		try {
			return gson.fromJson(jsonString, VoteBean.class);
		} catch (Exception e) {
		}

		throw new AlbumConnectException();
	
	}

}
