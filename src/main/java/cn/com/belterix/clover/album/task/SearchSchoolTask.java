/*
 * Searches schools by passing all params to RegisterApi.searchSchool and parses the reply into a
 * list of SchoolBean with SchoolBuilder. A connection error is published for BaseTask to report,
 * and the task returns null.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.RegisterApi;
import cn.com.belterix.clover.album.api.RegisterApiImpl;
import cn.com.belterix.clover.album.api.builder.SchoolBuilder;
import cn.com.belterix.clover.entity.SchoolBean;

import java.util.List;

public class SearchSchoolTask extends BaseTask<String,List<SchoolBean>>{

	public SearchSchoolTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected List<SchoolBean> doInBackground(String... params) {
		RegisterApi service = new RegisterApiImpl();
		try {
			String recent = service.searchSchool(mContext,params);
			SchoolBuilder builder = new SchoolBuilder();
			List<SchoolBean> result = builder.build(recent);
			return result;
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return null;
	}

}
