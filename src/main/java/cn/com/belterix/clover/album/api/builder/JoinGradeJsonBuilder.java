/*
 * Parses a JSON array into a list of JoinGradeModel with a Gson instance that the builder keeps
 * across calls.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.JoinGradeModel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JoinGradeJsonBuilder extends JsonBuilder<List<JoinGradeModel>>{

	Gson gson;
	
	public JoinGradeJsonBuilder(){
		gson = new Gson();
	}
	
	@Override
	public List<JoinGradeModel> build(String jsonString)
			throws AlbumConnectException {
		// The TypeToken keeps the element type, so Gson builds JoinGradeModel items. Any exception
		// is replaced by a causeless AlbumConnectException.
		try {
			return gson.fromJson(jsonString, new TypeToken<List<JoinGradeModel>>() {}.getType());
		} catch (Exception e) {
		}
		throw new AlbumConnectException();
	}

}
