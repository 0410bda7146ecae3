/*
 * Parses JSON into a single ClassList object.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.ClassList;

public class ClassListBuilder extends JsonBuilder<ClassList> {

	@Override
	public ClassList build(String jsonString)
			throws AlbumConnectException {
	    try {
            // Uses the gson field inherited from JsonBuilder. Any parse error becomes an
            // AlbumConnectException without its cause.
            return gson.fromJson(jsonString, ClassList.class);
        } catch (Exception e) {
            throw new AlbumConnectException();
        } 
	}

}
