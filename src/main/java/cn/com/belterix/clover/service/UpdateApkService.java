/*
 * Downloads an update APK through the system DownloadManager and opens it for installation when it
 * is done. A start intent carries the version and the base URL; init derives the download URL and
 * file name, then either opens an APK already fully downloaded for that version or enqueues a new
 * download. A cache file holds a one-entry map from version to completion flag. The flag is
 * written false on enqueue and true once the completion broadcast for the stored download id
 * arrives. The service stops itself after opening the file.
 */
package cn.com.belterix.clover.service;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;

import com.tools.CacheUtils;
import com.tools.FileUtils;
import com.tools.SharedPreferenceUtils;
import com.melvirix.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class UpdateApkService extends Service{
	public static final String DOWNLOAD_FOLDER_NAME = "Clover";
	/**
	 * 存储在本地的版本更新文件名和状态
	 */
	private static final String CACHENAME = "clover_version.bat";
	/**
	 * This is static and overwritten on every init; isDownloadApkByVersion and the completion
	 * receiver both rebuild the file path from it.
	 */
	public static String DOWNLOAD_FILE_NAME = "";
	public static final String 	KEY_NAME_DOWNLOAD_ID = "downloadId";
	/**
	 * 下载网络APK Url
	 */
	public String APK_URL = "";
	private long downloadId = 0;
	private String updateVersion;
	private CompleteReceiver completeReceiver;
	private DownloadManager downloadManager;
	private SharedPreferenceUtils sharedPreferenceUtils;
	private String httpUrl;

	private Context context;
	private DownloadManager.Request request;
	private CacheUtils cacheUtils;


	@SuppressLint("NewApi")
	private void init() {
		APK_URL = Constants.buildUpdateAPKUrl(httpUrl);
		// This must be set before isDownloadApkByVersion, which builds the path from it. For
		// version "2.1" the name is the app_name string followed by "2.1.apk".
		DOWNLOAD_FILE_NAME = getString(R.string.app_name)+updateVersion+".apk";
		// This check also creates cacheUtils, which saveToDiskDownloadStatus below depends on.
		if(isDownloadApkByVersion())
			stopSelf();
		else{
			downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			sharedPreferenceUtils = SharedPreferenceUtils.getInstances("account_download", context);
			File folder = new File(DOWNLOAD_FOLDER_NAME);
			if(!folder.exists() || !folder.isDirectory())
				folder.mkdirs();
			request =  new DownloadManager.Request(Uri.parse(APK_URL));
			request.setDestinationInExternalFilesDir(context, DOWNLOAD_FOLDER_NAME, DOWNLOAD_FILE_NAME);
			request.setTitle(getString(R.string.app_name)+updateVersion);
			request.setDescription(getString(R.string.start_download)+updateVersion);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setVisibleInDownloadsUi(false);
			request.setMimeType("application/cn.com.belterix.clover");
			downloadId = downloadManager.enqueue(request);
			// The id is also kept in the field, and the completion receiver compares against that
			// field, not against this preference.
			sharedPreferenceUtils.put(KEY_NAME_DOWNLOAD_ID, downloadId);
			// The status stays incomplete until the completion broadcast arrives, so a partial
			// file from an interrupted download is deleted and fetched again on the next start.
			saveToDiskDownloadStatus(false);

			completeReceiver = new CompleteReceiver();
			//注册广播接收者，监听下载状态，注销在 Service 结束时
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			// The broadcast is filtered by download id in CompleteReceiver, and the receiver is
			// unregistered in onDestroy.
			registerReceiver(completeReceiver, intentFilter);
		}

	}
	/**
	 *  判断该更新APK是否已经下载过
	 */
	private boolean isDownloadApkByVersion() {
		boolean tag = false;
		if(cacheUtils == null)
			cacheUtils = new CacheUtils(60000L, this);

		// Returns true only when the cache exists, the APK file exists, the map marks
		// updateVersion as true and the installer opens. A missing or false entry deletes the
		// file, so a new download starts. If no activity can open the file, a warning shows and
		// false is returned, so the download is enqueued again.
		if(cacheUtils.isExistDataCache(CACHENAME)){
			String apkfilepath = getExternalFilesDir(DOWNLOAD_FOLDER_NAME).getAbsolutePath()
					+File.separator+DOWNLOAD_FILE_NAME;
			File apkfile = new File(apkfilepath);
			@SuppressWarnings("unchecked")
			HashMap<String, Boolean> vMap = (HashMap<String, Boolean>) cacheUtils.readObject(CACHENAME);
			if(apkfile.exists()){
				//有记录说明该版本的apk文件已经下载
				if(vMap != null && vMap.get(updateVersion)!=null && vMap.get(updateVersion)){
					try {
						FileUtils.openFile(apkfilepath, context);
						tag = true;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch(ActivityNotFoundException e2){
						FoxToast.showWarning(this, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
						tag = false;
					}
				}else{
					//没有该版本APK下载的缓存记录，可能是文件记录被清 删除该apk文件 开始下载操作
					saveToDiskDownloadStatus(false);
					apkfile.delete();
					tag = false;
				}
			}else{
				tag = false;
			}
		}else{
			//该版本安装包，第一次下载
			tag = false;
		}
		return tag;
	}

	/**
	 * @param isComplete
	 * 存储本地该APK版本的文件状态
	 */
	private void saveToDiskDownloadStatus(boolean isComplete) {
		// A new map replaces the whole cache, so only the current version's status survives;
		// saving "2.1" as true drops any entry for an older version.
		HashMap<String, Boolean> map = new HashMap<String, Boolean>();
		map.put(updateVersion, isComplete);
		cacheUtils.saveObject(map, CACHENAME);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null){
			updateVersion = intent.getStringExtra("key_update_version");
			httpUrl = intent.getStringExtra("key_update_url");
			init();
		}else{
			// A null intent carries no version to fetch, so the service ends at once.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(completeReceiver != null)
			unregisterReceiver(completeReceiver);
	}

	class CompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// Only the download this service enqueued is handled; when the extra is missing,
				// the id defaults to -1.
				if(id == downloadId){
					String apkFilePath = getExternalFilesDir(DOWNLOAD_FOLDER_NAME)
							.getAbsolutePath()+File.separator+DOWNLOAD_FILE_NAME;
					try {
						FileUtils.openFile(apkFilePath, context);
						//记录该版本APK已下载完成
						saveToDiskDownloadStatus(true);
						stopSelf();
					}  catch (FileNotFoundException e) {
						FoxToast.showWarning(context, R.string.ex_file_not_found, Toast.LENGTH_SHORT);
					} catch(ActivityNotFoundException e2){
						FoxToast.showWarning(context, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
					}
				}
			}
		}

	}
}
