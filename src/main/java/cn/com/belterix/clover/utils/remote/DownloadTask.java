/*
 * Downloads one class file over HTTP on an AsyncTask background thread and reports through its
 * RemoteJob: start before work begins, total and loaded sizes while streaming, and then end or
 * error. Bytes go to a .tmp file in the save directory, which is renamed to the final name only if
 * the job was not cancelled.
 */
package cn.com.belterix.clover.utils.remote;

import android.os.AsyncTask;

import cn.com.belterix.clover.manager.dto.ClassFileDTO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 文件下载核心类
 */
public class DownloadTask extends AsyncTask<Object, Object, Void> {
	private RemoteJob mJob;
	private String url;
	private String savePath;
	private String saveName;
	private String suffix;

	/**
	 * The URL and target names are copied once from the job's ClassFileDTO, so later changes to
	 * the DTO do not reach this task.
	 */
	public DownloadTask(RemoteJob job) {
		mJob = job;
		ClassFileDTO classFile = mJob.getClassFile();
		
		url = classFile.getUrl();
		savePath = classFile.getSavePath();
		saveName = classFile.getSaveName();
		suffix = classFile.getSuffix();
	}

	public void downloadFile() {
		HttpResponse httpResponse = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("User-Agent","Mozilla/5.0 (compatible; MSIE 7.0; Windows NT 5.1)");
		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (IOException e) {
			e.printStackTrace();
			mJob.notifyErro();
		}

		if (httpResponse == null) {
			mJob.notifyErro();
		} else {
			HttpEntity httpEntity = httpResponse.getEntity();
			// The total is recorded before reading, so each setLoadedSize call below can turn the
			// running byte count into a percentage.
			mJob.setTotalSize(httpEntity.getContentLength());
			InputStream in;
			try {
				in = httpEntity.getContent();
				if (in == null) {
					mJob.notifyErro();
				} else {
					File dir = new File(savePath);
					if (!dir.exists()) {
						dir.mkdirs();
					}

					String tempName = saveName;
					// For example, saveName "notes.pdf" with suffix "pdf" gives "notes", so data
					// is written to notes.tmp and renamed to notes.pdf when complete.
					tempName = tempName.replace("." + suffix, "");
					File file = new File(dir,tempName + ".tmp");
					OutputStream os = null;
					try {
						os = new FileOutputStream(file);
						byte[] buffer = new byte[4096];// 定义缓冲区大小
						int len = 0;
						// Cancellation is checked once per 4096-byte chunk, so the loop stops
						// within one buffer after RemoteJob.cancel sets the flag.
						while ((len = in.read(buffer)) != -1 && !mJob.isCancel()) {// 当没读到文件结尾同时没有被取消下载继续执行
							os.write(buffer, 0, len);
							mJob.setLoadedSize(mJob.getLoadedSize() + len);
						}

						os.flush();
						// On cancel, both the rename and the end notice are skipped.
						if (!mJob.isCancel()) {
							File destFile = new File(dir, saveName);
							file.renameTo(destFile);
							mJob.notifyLoadEnded();
						}

					} finally {
						if (os != null) {
							os.close();
						}
					}
				}
			} catch (Exception e) {
				// Any exception while opening, reading or writing the stream is reported to the
				// job as an error.
				mJob.notifyErro();
			}
		}
	}

	@Override
	protected Void doInBackground(Object... params) {
		downloadFile();
		return null;
	}

	@Override
	protected void onPreExecute() {
		// This runs on the UI thread before doInBackground, so listeners see the start before any
		// progress.
		mJob.notifyLoadStarted();
	}

}
