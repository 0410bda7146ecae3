/*
 * Each instance carries an expire time and an optional context. Every operation resolves its file
 * through getCacheFile at call time, so changing the context redirects later reads and writes.
 * Staleness comes from the file's last-modified time, which saveObject refreshes by rewriting the
 * file. A failed read or write deletes the file, so a broken entry is never read twice.
 */
package com.tools;

import android.content.Context;

import cn.com.belterix.clover.AppContext;

import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * File cache of serialized objects, one file per name in the cache directory of the context (of
 * the application when no context is set). A cached file older than the expire time counts as
 * stale; an expire time of 0 or less never goes stale.
 */
public class CacheUtils {

	/**
	 * In milliseconds; the no-arg constructor leaves it 0, which means never stale.
	 */
	private long expireTime;
	private Context context;

	public CacheUtils() {
	}

	public CacheUtils(long expireTime, Context context) {
		this.expireTime = expireTime;
		this.context = context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	private File getCacheFile(String name) {
		// Resolved on every call, so the application context from AppContext is used whenever no
		// context is set.
		Context ctx = context != null ? context : AppContext.getInstance();
		return new File(ctx.getCacheDir(), name);
	}

	public boolean isExistDataCache(String name) {
		return getCacheFile(name).exists();
	}

	/**
	 * True when the cache is missing or older than the expire time.
	 */
	public boolean isCacheDataFailure(String name) {
		File file = getCacheFile(name);
		if (!file.exists()) {
			return true;
		}
		// With expireTime 60000, a file written 90 seconds ago is stale, while one written 30
		// seconds ago is not.
		return expireTime > 0 && System.currentTimeMillis() - file.lastModified() > expireTime;
	}

	/**
	 * The cached object, or null when there is none or it cannot be read (an unreadable file is
	 * deleted).
	 */
	public Serializable readObject(String name) {
		File file = getCacheFile(name);
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			// A ClassCastException from this cast is also caught below and deletes the file.
			return (Serializable) in.readObject();
		} catch (Exception e) {
			LogUtils.e("Cannot read cache " + name, e);
			file.delete();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// already read
				}
			}
		}
	}

	public boolean saveObject(Serializable object, String name) {
		File file = getCacheFile(name);
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(object);
			out.flush();
			return true;
		} catch (Exception e) {
			LogUtils.e("Cannot write cache " + name, e);
			// A partly written file is removed so that a later readObject does not fail on it.
			file.delete();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					// nothing more to write
				}
			}
		}
	}

	public void deleteCache(String name) {
		getCacheFile(name).delete();
	}

	/**
	 * Deletes the files under dir (recursively) last modified before the cut-off time in
	 * milliseconds, and returns how many files were deleted.
	 */
	public int clearCacheFolder(File dir, long curTime) {
		int deleted = 0;
		if (dir != null && dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.isDirectory()) {
						deleted += clearCacheFolder(child, curTime);
						// an emptied directory goes too; only files are counted
						child.delete();
					} else if (child.lastModified() < curTime && child.delete()) {
						deleted++;
					}
				}
			}
		}
		return deleted;
	}
}
