/*
 * Checks for a newer app version on a background thread, prompts the user, and downloads the new
 * APK while showing progress in a view the caller supplies. Results of the check and of the
 * download reach the UI as message codes sent through VersionHandler, which calls back into the
 * manager on the handler's thread. Callers must call initDownloadData before checkUpdate so the
 * context, service and dialogs exist. If intiDownloadView has not been called, the dialogs hand
 * the download to UpdateApkService instead of downloading in place. The download listeners add
 * byte counts to shared fields, and the handler turns those counts into a percentage.
 */
package cn.com.belterix.clover.manager;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.manager.app.AppService;
import cn.com.belterix.clover.manager.app.AppServiceImpl;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.service.UpdateApkService;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.exception.HttpException;
import cn.com.belterix.lechat.core.entity.Update;

import com.media.FoxMedia;
import com.tools.FileUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.List;

public class VersionManager {

    private  ProgressBar pbDownload;
    private  TextView tvDownloadValue;
    private  View vDownload;
    
    /**
     * When this is null, checkUpdate fills it from the installed package's versionName before
     * asking the service.
     */
    private  String curVersionName;
    /**
     * Set by onShowUpdateView from the offered Update. It names the APK record and is passed to
     * UpdateApkService.
     */
    private  String updateVersion;
    /**
     * Base address: getUpdateUrl builds the APK address from it when the check returned no
     * download URL, and downloadInService passes it to the service.
     */
    private  String url;
    /**
     * Assigned only when the check finds a strictly newer version.
     */
    private  String downloadUrl;
    private  Context context;
    /**
     * Controls only the error and "latest version" toasts. The new-version dialogs are shown
     * whatever its value.
     */
    private  boolean showVersionToast;
    
    /**
     * The total size comes from the download listener. The downloaded count grows with each saved
     * chunk and is reset to 0 on success, failure, cancel and OnDestory, so the next download
     * starts at 0%.
     */
    private  long totalFileLength;
    private  long downloadFileLength;
    
    /**
     * Volatile because the check thread writes it while other threads read it through
     * isChecking().
     */
    private  volatile boolean isChecking;
    
    /**
     * These values double as the msg.what codes that VersionHandler dispatches on.
     */
    public static final int VIEW_STATE_ERROR =  -1;
    public static final int VIEW_STATE_HAS_NEW_VERSION = 0;
    public static final int VIEW_STATE_DOWNLOADING = 1;
    public static final int VIEW_STATE_DOWNLOAD_SUCCESS = 2;
    public static final int VIEW_STATE_IS_NEW_VERSION = 3;
    public static final int View_STATE_DOWNLOAD_FAIL = 4;
    
    private AppService appService;
    private MediaDownloadManager mediaDownloadManager;
    private FoxMedia updateAPK;
    
    private FoxConfirmDialog dialogNewVersion;
    private FoxConfirmDialog dialogCancelUpdate;
    private FoxConfirmDialog forceUpdateVersion;
    
    private VersionHandler handler;
    
    private static VersionManager vm;
    
    
    public  VersionManager() {
	// The no-argument Handler binds to the Looper of the thread that constructs the manager, so
	// progress and result messages are handled on that thread.
	handler = new VersionHandler(this);
    }
    
    public static VersionManager getInstance() {
	if(vm==null) {
	    vm = new VersionManager();
	}
	return vm;
    }


    /**
     * Passing a null curVersion makes checkUpdate read the version from the package. The three
     * dialogs are built here with this context, so calling again rebuilds them.
     */
    public void initDownloadData(String curVersion, AppService service, Context context, String url){
	this.curVersionName = curVersion;
	this.appService = service;
	this.context = context;
	this.url = url;
	this.mediaDownloadManager = MediaDownloadManager.getInstance(context);
	this.initVersionDialog();
	this.initCancelDialog();
	this.initForceUpdateDialog();
    }
    
    public void initDownloadData(AppService service, Context context, String url){
	this.initDownloadData(null, service, context, url);
    }
    
    

    /**
     * A non-null vDownload is what makes the dialogs download in place. While it stays null,
     * downloadInService starts the service instead.
     */
    public  void intiDownloadView(View vDownload, TextView tvDownloadValue, ProgressBar pbDownload) {
	this.vDownload = vDownload;
	this.tvDownloadValue = tvDownloadValue;
	this.pbDownload = pbDownload;
    }
    
    private boolean isShowVersionToast() {
	return showVersionToast;
    }

    public void setShowVersionToast(boolean show) {
	showVersionToast = show;
    }
    
    /**
     * 初始化确认取消更新对话框
     */
    private void initCancelDialog() {
	dialogCancelUpdate = new FoxConfirmDialog(context, R.string.sys_cancel_update_title, R.string.sys_cancel_update_content);
	dialogCancelUpdate.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		// Cancelling tears down the download manager and deletes the partial file, named as file
		// path + file name + ".tmp". It then hides the bar and resets the byte count.
		mediaDownloadManager.destroy();
		FileUtils.deleteFile(updateAPK.getFilePath()+updateAPK.getFileName()+".tmp");
		dialogCancelUpdate.hide();
		vDownload.setVisibility(View.GONE);
		downloadFileLength = 0L;
	    }
	}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		dialogCancelUpdate.hide();
	    }
	})
	.setPositiveButtonText(R.string.sys_cancel_now)
	.setNegativeButtonText(R.string.sys_cancel_later);
    }
    
    /**
     * 初始化强制版本提示对话框
     */
    private void initForceUpdateDialog() {
	// Unlike the normal prompt, this dialog gets no negative listener and no negative text, so
	// only the update action is wired.
	forceUpdateVersion = new FoxConfirmDialog(context, R.string.sys_version_title, R.string.sys_version_content);
	forceUpdateVersion.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		if (downloadInService()) return;
	    	// The APK record uses a fixed prefix plus updateVersion as both id and file name, with
	    	// suffix "apk" and download state 0. For version 2.1.0, both end in "2.1.0".
	    	updateAPK = new FoxMedia();
		updateAPK.setId("clover"+updateVersion);
		updateAPK.setDownloadState(0);
		updateAPK.setFileName("clover"+updateVersion);
		updateAPK.setSuffix("apk");
		updateAPK.setFilePath(Constants.buildUpdateAPKPath());
		updateAPK.setUrl(getUpdateUrl());
		// Each saved chunk adds to the running count and posts DOWNLOADING. Completion and an
		// already existing file both reset the count and post success. Failure resets the count
		// and posts the fail code. All UI work happens when the handler receives these codes.
		mediaDownloadManager.setOnFileDownloadListener(new FileUtils.OnFileDownloadListener() {
		    @Override
		    public void onFileDownloading(long totalLength) {
			totalFileLength = totalLength;
		    }
		}).setOnFileSaveListener(new FileUtils.OnFileSaveListener() {
		    @Override
		    public void onFileSaving(long length) {
			downloadFileLength += length;
			handler.sendEmptyMessage(VIEW_STATE_DOWNLOADING);
		    }
		}).setOnMediaDownloadListener(new MediaDownloadManager.OnVoiceDownloadListener<FoxMedia>() {
		    @Override
		    public void onMediaDownloaded(FoxMedia media) {
			downloadFileLength = 0L;
			handler.sendEmptyMessage(VIEW_STATE_DOWNLOAD_SUCCESS);
		    }
		    @Override
		    public void onMediaAlreadyExist(FoxMedia media) {
			downloadFileLength = 0L;
			handler.sendEmptyMessage(VIEW_STATE_DOWNLOAD_SUCCESS);
		    }
		    @Override
		    public void onVoiceDownloadFailed(FoxMedia media) {
			downloadFileLength = 0L;
			handler.sendEmptyMessage(View_STATE_DOWNLOAD_FAIL);
		    }
		});
		mediaDownloadManager.downloadNoCache(updateAPK);
		vDownload.setVisibility(View.VISIBLE);
	    }
	}).setPositiveButtonText(R.string.sys_update_now);
    }
    
    /**
     * 初始化版本提示对话框
     */
    private void initVersionDialog() {
	// The normal prompt runs the same download steps as the forced one. Its negative button only
	// hides the dialog.
	dialogNewVersion = new FoxConfirmDialog(context, R.string.sys_version_title, R.string.sys_version_content);
	dialogNewVersion.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		if (downloadInService()) return;
		updateAPK = new FoxMedia();
		updateAPK.setId("clover"+updateVersion);
		updateAPK.setDownloadState(0);
		updateAPK.setFileName("clover"+updateVersion);
		updateAPK.setSuffix("apk");
		updateAPK.setFilePath(Constants.buildUpdateAPKPath());
		updateAPK.setUrl(getUpdateUrl());
		mediaDownloadManager.setOnFileDownloadListener(new FileUtils.OnFileDownloadListener() {
		    @Override
		    public void onFileDownloading(long totalLength) {
			totalFileLength = totalLength;
		    }
		}).setOnFileSaveListener(new FileUtils.OnFileSaveListener() {
		    @Override
		    public void onFileSaving(long length) {
			downloadFileLength += length;
			handler.sendEmptyMessage(VIEW_STATE_DOWNLOADING);
		    }
		}).setOnMediaDownloadListener(new MediaDownloadManager.OnVoiceDownloadListener<FoxMedia>() {
		    @Override
		    public void onMediaDownloaded(FoxMedia media) {
			downloadFileLength = 0L;
			handler.sendEmptyMessage(VIEW_STATE_DOWNLOAD_SUCCESS);
		    }
		    @Override
		    public void onMediaAlreadyExist(FoxMedia media) {
			downloadFileLength = 0L;
			handler.sendEmptyMessage(VIEW_STATE_DOWNLOAD_SUCCESS);
		    }
		    @Override
		    public void onVoiceDownloadFailed(FoxMedia media) {
			downloadFileLength = 0L;
			handler.sendEmptyMessage(View_STATE_DOWNLOAD_FAIL);
		    }
		});
		mediaDownloadManager.downloadNoCache(updateAPK);
		vDownload.setVisibility(View.VISIBLE);
	    }
	})
	.setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		dialogNewVersion.hide();
	    }
	})
	.setPositiveButtonText(R.string.sys_update_now)
	.setNegativeButtonText(R.string.sys_update_later);
    }
    
    /**
     * Without a download bar (the settings screen) the new version downloads in UpdateApkService.
     */
    private boolean downloadInService() {
	// Returns true only after starting UpdateApkService with the update version and the base url.
	// The caller then skips the in-place download.
	if (vDownload != null) {
	    return false;
	}
	context.startService(new Intent(context, UpdateApkService.class)
		.putExtra(Constants.KEY_UPDATE_VERSION, updateVersion).putExtra(Constants.KEY_UPDATE_URL, url));
	return true;
    }

    /**
     * 刷新下载进度
     */
    private void flushUpdateValue(){
	// The count is multiplied by 100 before dividing so the integer result keeps precision. For
	// example, 512000 of 2048000 bytes gives 51200000 / 2048000 = 25%.
	int percent = (int) ((downloadFileLength*100)/totalFileLength);
	tvDownloadValue.setText(percent+"%");
	pbDownload.setProgress(percent);
    }
    
    public  void onDownloadSuccess(){
	// A null context means OnDestory has run, so nothing is shown.
	if(context == null) return;
	FoxToast.showToast(context, context.getString(R.string.file_download_success, ""), Toast.LENGTH_SHORT);
	pbDownload.setProgress(0);
	tvDownloadValue.setText(0+"%");
	vDownload.setVisibility(View.GONE);
	// The bar is reset and hidden before the installer opens. A missing file shows the
	// download-failed warning, and a missing handler activity shows the cannot-open warning.
	try {
	    FileUtils.openFile(updateAPK.getUri(), context);
	} catch (FileNotFoundException e) {
	    FoxToast.showWarning(context, R.string.ex_file_download_fail, Toast.LENGTH_SHORT);
	} catch (ActivityNotFoundException e) {
	    FoxToast.showWarning(context, R.string.ex_file_not_open, Toast.LENGTH_SHORT);
	}
    }
    
    public void onDownloadFail(){
	if(context == null) return;
	FoxToast.showException(context, context.getString(R.string.ex_network_error, ""), Toast.LENGTH_SHORT);
	pbDownload.setProgress(0);
	tvDownloadValue.setText(0+"%");
	vDownload.setVisibility(View.GONE);
	// Removes the partial file so a later attempt does not find leftover data.
	FileUtils.deleteTmpFile(updateAPK.getUri());
    }
    
    public boolean isChecking() {
	return isChecking;
    }
    
    /**
     * 检查版本更新
     */
    public void checkUpdate() {
	// Each call starts a new thread. Only the strictly newer case stores downloadUrl and posts the
	// Update object for the dialog.
	new Thread(){
            @Override
            public void run() {
            	isChecking = true;
                try {
                	 if(curVersionName==null) {
                		 if(context == null) {
                			 return;
                		 }
                		 // Looks up this app's own package. NameNotFoundException is reported
                		 // through sendErrorMessage below.
                		 PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                		 if(info == null) {
                		     return;
                		 }
                		 curVersionName = info.versionName;
                	 }
                    if(appService == null) {
                        // Falls back to AppServiceImpl when initDownloadData was given no service.
                        appService = new AppServiceImpl();
                    }
                    Update update = appService.isExistNewVersion(curVersionName, context);
                    if(update !=null){
                        String version = update.getVersion();
                        // Equal or older server versions are reported as "latest version".
                        if(compareVersion(version, curVersionName)>0){
                        	downloadUrl = update.getUrl();
                            Message msg = new Message();
                            msg.obj = update;
                            msg.what = VIEW_STATE_HAS_NEW_VERSION;
                            handler.sendMessage(msg);
                        }else{
                            handler.sendEmptyMessage(VIEW_STATE_IS_NEW_VERSION);
                        }
                    }else{
                        // The flag is also cleared after a dialog is shown in onShowUpdateView.
                        AppContext.isUpdateExist = false;
                        handler.sendEmptyMessage(VIEW_STATE_IS_NEW_VERSION);
                    }
                    isChecking = false;
                } catch (HttpException e) {
                    isChecking = false;
                    e.printStackTrace();
                    // The exception text reaches the user only when showVersionToast is set.
                    sendErrorMessage(e.getMessage());
                } catch (PackageManager.NameNotFoundException e) {
                    isChecking = false;
                    e.printStackTrace();
                    sendErrorMessage(e.getMessage());
                }
            }
    	}.start();
    }
    
    /**
     * 指定类名的服务是否正在运行
     */
    public boolean isServiceRun(String className) {
        // Scans every running service and returns true on the first exact match of the fully
        // qualified class name.
        boolean isRun = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : serviceList) {
            if (className.equals(info.service.getClassName())) {
                isRun = true;
                break;
            }
        }
        return isRun;
    }
    
    /**
     * Acts only while dialogNewVersion exists, so a second call does nothing. Clearing context
     * makes onDownloadSuccess and onDownloadFail return early.
     */
    public void OnDestory() {
	if(dialogNewVersion !=null){
		dialogNewVersion.dismiss();
		dialogNewVersion = null;
		downloadFileLength = 0L;
		context = null;
	}
    }

    /**
     * A forced update uses its own dialog. Both prompts format the content with the version and
     * info text, and do nothing if their dialog was already released.
     */
    private void onShowUpdateView(Update update) {
	setUpdateVersion(update.getVersion());
	if(update.isForce()) {
	    if(forceUpdateVersion!=null) {
		forceUpdateVersion.setContent(context.getString(R.string.sys_version_content, update.getVersion(), update.getInfo()));
		forceUpdateVersion.show();
		AppContext.isUpdateExist = false;
	    }
	}else {
	    if(dialogNewVersion!=null){
		dialogNewVersion.setContent(context.getString(R.string.sys_version_content, update.getVersion(), update.getInfo()));
		dialogNewVersion.show();
		AppContext.isUpdateExist = false;
	    }
	}
    }
    
    private void showErrorMsg(String error) {
	FoxToast.showException(context, error, Toast.LENGTH_SHORT);
    }
    
    private void setUpdateVersion(String version) {
	this.updateVersion = version;
    }
    
    /**
     * Splits on dots and treats missing parts as "0", so "1.2" equals "1.2.0". Parts are compared
     * as longs, so "1.10" is greater than "1.9". If either part does not parse, including one that
     * overflows a long, the strings are compared instead: "1.2b" is greater than "1.2a".
     */
    private static int compareVersion(String a, String b) {
	String[] pa = a.split("\\.");
	String[] pb = b.split("\\.");
	for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
	    String sa = i < pa.length ? pa[i] : "0";
	    String sb = i < pb.length ? pb[i] : "0";
	    int c;
	    try {
		c = Long.valueOf(Long.parseLong(sa)).compareTo(Long.parseLong(sb));
	    } catch (NumberFormatException e) {
		c = sa.compareTo(sb);
	    }
	    if (c != 0) return c;
	}
	return 0;
    }
    
    private void sendErrorMessage(String msg) {
	Message message = new Message();
	message.what = VIEW_STATE_ERROR;
	message.obj = msg;
	handler.sendMessage(message);
    }
    
    /**
     * Offers cancellation only while the download bar is visible, that is, while an in-place
     * download is in progress.
     */
    public void showCancelDialog() {
	if(vDownload.getVisibility() == View.VISIBLE) {
	    dialogCancelUpdate.show();
	}
    }
    
    /**
     * Prefers the URL from the last successful check and otherwise builds one from the base url.
     */
    public String getUpdateUrl() {
	return StringUtils.isEmpty(downloadUrl)?Constants.buildUpdateAPKUrl(url):downloadUrl;
    }
    
    /**
     * Holds the manager only through a WeakReference, so queued messages do not keep the manager
     * alive.
     */
    static class VersionHandler extends Handler {
	WeakReference<VersionManager> reference;
	
	public VersionHandler(VersionManager vm) {
	    this.reference = new WeakReference<VersionManager>(vm);
	}
	
	@Override
	public void handleMessage(Message msg) {
	    VersionManager vm = reference.get();
	    switch (msg.what) {
	    case VIEW_STATE_ERROR:
		// The error and "latest version" cases respect showVersionToast. The dialog, progress,
		// success and failure cases do not.
		if(vm.isShowVersionToast()){
		    String error = (String) msg.obj;
		    vm.showErrorMsg(error);
		}
		break;
	    case VIEW_STATE_DOWNLOAD_SUCCESS:
		vm.onDownloadSuccess();
		break;
	    case VIEW_STATE_DOWNLOADING:
		vm.flushUpdateValue();
		break;
	    case VIEW_STATE_HAS_NEW_VERSION:
		Update update = (Update) msg.obj;
		vm.onShowUpdateView(update);
		break;
	    case VIEW_STATE_IS_NEW_VERSION:
		if(vm.isShowVersionToast()){
		    FoxToast.showWarning(vm.context, R.string.view_about_lastest_version, Toast.LENGTH_SHORT);
		}
		break;
	    case View_STATE_DOWNLOAD_FAIL:
		vm.onDownloadFail();
		break;
	    }
	    super.handleMessage(msg);
	}
	
    }


}
