/*
 * Stores ClassFileDTO download records through the app's xUtils DbUtils and rebuilds RemoteJob
 * objects from them. The DTO status column holds the job state: 0 running, 1 finished, 2 error.
 */
package cn.com.belterix.clover.utils.remote;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;

import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class RemoteAuthDbImpl implements RemoteDb {
	private DbUtils mDb;
	
	public RemoteAuthDbImpl(final Context cxt) {
		mDb = DbManager.getCloverDbUtils(cxt);
		mDb.configAllowTransaction(true);
	}

	@Override
	public boolean addToLibrary(final ClassFileDTO dto) {
		// Every record added is reset to status 0, then inserted or updated. False means the
		// database call threw.
		boolean result = false;
		dto.setStatus(0);		
		try {
			mDb.saveOrUpdate(dto);
			result = true;
		} catch (DbException e) {
		}
		return result;
	}

	@Override
	public void setStatus(ClassFileDTO dto, State state) {
		// Maps each State to its stored code and updates the row; any other state leaves both the
		// DTO and the row untouched.
		switch (state) {
		case RUNNING:
			dto.setStatus(0);
			try {
				mDb.update(dto);				
			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		case FINISHED:
			dto.setStatus(1);
			try {
				mDb.update(dto);		
			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		case ERRO:
			dto.setStatus(2);
			try {
				mDb.update(dto);
			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public ArrayList<RemoteJob> getAllRemoteJobs() {
		ArrayList<RemoteJob> mJobs = new ArrayList<RemoteJob>();
		List<ClassFileDTO> mList = null;
		try {
			mList = mDb.findAll(ClassFileDTO.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		if(mList==null){
			mJobs = null;
		}else{
			for (ClassFileDTO classFile : mList) {
				String uid = classFile.getUid();
				if (uid.equals(AppContext.getInstance().getHost().getId())) {
					RemoteJob job = new RemoteJob(RemoteJob.CLASS_FILE_MODE, classFile);
					if (classFile.getStatus() == 1) {
						job.setProgress(100);
					}
					mJobs.add(job);
				}
			}
		}
		return mJobs;
	}

	@Override
	public void remove(final RemoteJob job) {
		// Delete errors are only printed.
		try {
			mDb.delete(job.getClassFile());	
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

}
