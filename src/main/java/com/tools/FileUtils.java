/*
 * Builds directory and file paths, saves a download stream to a file, and opens files with
 * whatever app handles their MIME type. A save writes into a temporary file beside the target and
 * renames it only after every byte is written, so the target name never holds a partial file.
 * Opening goes through buildViewIntent, which takes the type from getMimeType (the extension via
 * getExt) unless one is given; openFile lets failures reach the caller while openLocalFile turns
 * them into toasts.
 */
package com.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.lidroid.xutils.util.LogUtils;
import com.melvirix.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * File helpers: path building, saving a download stream, opening a file with another app.
 */
public class FileUtils {

	private static final int BUFFER_SIZE = 8192;

	/** Told the total length of a download before it is saved (-1 when unknown). */
	public interface OnFileDownloadListener {
		void onFileDownloading(long totalLength);
	}

	/** Told the length of each chunk written while a download is saved. */
	public interface OnFileSaveListener {
		void onFileSaving(long length);
	}

	/**
	 * Joins the parts with "/" into a directory path that ends with "/", e.g. {"/sdcard", "app",
	 * "images"} gives "/sdcard/app/images/".
	 */
	public static String buildFilePath(String[] parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part == null || part.length() == 0) {
				continue;
			}
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/') {
				sb.append('/');
			}
			// Only the first part keeps a leading slash, so an absolute path stays absolute; a
			// separator is added only when missing, and a later "/app" loses its slash, so
			// {"/sdcard/", "/app"} gives "/sdcard/app/".
			if (sb.length() > 0 && part.startsWith("/")) {
				part = part.substring(1);
			}
			sb.append(part);
		}
		// The result always ends with "/"; parts that are all null or empty give just "/", and a
		// null array throws NullPointerException.
		if (sb.length() == 0 || sb.charAt(sb.length() - 1) != '/') {
			sb.append('/');
		}
		return sb.toString();
	}

	/** The directory built from dirParts followed by fileName. */
	public static String buildFileName(String[] dirParts, String fileName) {
		return buildFilePath(dirParts) + fileName;
	}

	/**
	 * Saves the stream as savePath + saveName, creating the directory. The data goes to
	 * saveName + ".tmp" first and is renamed when complete, so an interrupted save leaves only the
	 * temporary file. The listener (may be null) is told each chunk's length.
	 */
	public static void persistFileToSdCard(String savePath, String saveName, InputStream in,
			long totalLength, OnFileSaveListener listener) throws IOException {
		if (in == null) {
			throw new IOException("No content to save for " + saveName);
		}
		File dir = new File(savePath);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Cannot create directory " + savePath);
		}
		File tmp = new File(dir, saveName + ".tmp");
		File target = new File(dir, saveName);
		OutputStream out = new FileOutputStream(tmp);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				if (listener != null) {
					listener.onFileSaving(n);
				}
			}
			out.flush();
		} finally {
			out.close();
			in.close();
		}
		// A previous file of the same name is removed first, because File.renameTo is not
		// guaranteed to replace an existing target.
		if (target.exists()) {
			target.delete();
		}
		if (!tmp.renameTo(target)) {
			throw new IOException("Cannot rename " + tmp + " to " + target);
		}
		// totalLength is used only in this log line, to compare with the size actually saved.
		LogUtils.d("Saved " + target + " (" + target.length() + " of " + totalLength + " bytes)");
	}

	public static void deleteFile(String path) {
		if (path != null) {
			new File(path).delete();
		}
	}

	/** Deletes the temporary file of an unfinished save of uri. */
	public static void deleteTmpFile(String uri) {
		if (uri != null) {
			// uri must be the full target path (savePath + saveName) to name the same ".tmp" file
			// that persistFileToSdCard writes.
			new File(uri + ".tmp").delete();
		}
	}

	public static boolean isFileExist(String path) {
		return path != null && path.length() > 0 && new File(path).exists();
	}

	/** Extension of the file name in lower case without the dot; "" when there is none. */
	public static String getExt(String path) {
		if (path == null) {
			return "";
		}
		// Only the last path segment is searched, so "/a.b/file" gives "", "Photo.JPG" gives "jpg"
		// and "x.tar.gz" gives "gz".
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
	}

	/** Size as text, e.g. 512B, 1.50KB, 2.00MB, 1.20GB. */
	public static String formatFileSize(long size) {
		// Units step by 1024, e.g. 512 gives "512B" and 1536 gives "1.50KB"; DecimalFormat uses
		// the default locale's separator, so some devices show "1,50KB".
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024L * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/**
	 * Opens the file with the app that handles its type (an .apk starts the installer).
	 * ActivityNotFoundException is thrown when no app handles it.
	 */
	public static void openFile(String path, Context context) throws FileNotFoundException {
		// A null path and a missing file both become FileNotFoundException; an
		// ActivityNotFoundException from startActivity reaches the caller.
		File file = path == null ? null : new File(path);
		if (file == null || !file.exists()) {
			throw new FileNotFoundException(path);
		}
		context.startActivity(buildViewIntent(file, null));
	}

	/**
	 * Opens a downloaded file; a missing file or a type no app opens is reported with a toast.
	 */
	public static void openLocalFile(String path, Context context) {
		openLocalFile(path, null, context);
	}

	/**
	 * As {@link #openLocalFile(String, Context)}, with the MIME type given (null = from the
	 * extension).
	 */
	public static void openLocalFile(String path, String mimeType, Context context) {
		File file = path == null ? null : new File(path);
		if (file == null || !file.exists()) {
			Toast.makeText(context, R.string.ex_file_not_found, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			context.startActivity(buildViewIntent(file, mimeType));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.ex_file_not_open, Toast.LENGTH_SHORT).show();
		}
	}

	private static Intent buildViewIntent(File file, String mimeType) {
		if (mimeType == null) {
			mimeType = getMimeType(file.getName());
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed because context may be an application or service context, which
		// cannot start an activity without it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), mimeType);
		return intent;
	}

	private static String getMimeType(String name) {
		String ext = getExt(name);
		if ("apk".equals(ext)) {
			return "application/vnd.android.package-archive";
		}
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return mime != null ? mime : "*/*";
	}
}
