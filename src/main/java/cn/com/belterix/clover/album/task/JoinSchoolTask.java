/*
 * Sends all params to the server's join-school call and parses the reply into a JoinSchoolResult.
 * On success it writes params[0] as the school id into the stored Account row of the current host
 * user, so params[0] must be that id. Connection errors are published and yield null.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.RegisterApi;
import cn.com.belterix.clover.album.api.RegisterApiImpl;
import cn.com.belterix.clover.album.api.builder.JoinSchoolResultBuilder;
import cn.com.belterix.clover.entity.Account;
import cn.com.belterix.clover.entity.JoinSchoolResult;

import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

public class JoinSchoolTask extends BaseTask<String,JoinSchoolResult>{

	public JoinSchoolTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected JoinSchoolResult doInBackground(String... params) {
		RegisterApi service = new RegisterApiImpl();
		try {
			String recent = service.joinSchoolById(mContext,params);
			JoinSchoolResultBuilder rBuilder = new JoinSchoolResultBuilder();
			JoinSchoolResult jsResult = rBuilder.build(recent);
			if(jsResult.isSuccess()) {
				saveSchoolId(params[0]);
			}
			return jsResult;
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return null;
	}

    private void saveSchoolId(String schoolId) {
        String userId = AppContext.getInstance().getHost().getId();
        // Without a host user id there is no row to match, so nothing is saved.
        if(userId == null){
            return;
        }
        DbUtils db = DbManager.getCloverDbUtils(mContext);
        WhereBuilder whereBuilder = WhereBuilder.b("userId", "=", userId);
        try {
            Account dbAccount = db.findFirst(Account.class, whereBuilder);
            // A user with no stored Account row gets nothing written.
            if(dbAccount != null){
                dbAccount.setSchoolId(schoolId);
                db.update(dbAccount);
            }
        } catch (DbException e) {
            // A database error is only printed; the join still returns the server's result.
            e.printStackTrace();
        }
    }

}
