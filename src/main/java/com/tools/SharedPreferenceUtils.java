/*
 * Caches one wrapper per preferences file name and reads values through getAll, converting
 * whatever type was stored to the type requested instead of failing. Writes go through put and
 * remove, which commit with apply, so the new values are readable in memory at once while the disk
 * write happens later.
 */
package com.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper over one named SharedPreferences file; one instance per file name.
 *
 * put stores a value under the type it has at run time. The getters convert what is stored to
 * the type asked for (a number stored as text is read as a number and the other way round), so
 * a key read under another type than it was written with gives its value, not an error.
 */
public class SharedPreferenceUtils {

	private static final Map<String, SharedPreferenceUtils> instances = new HashMap<String, SharedPreferenceUtils>();

	private final Context appContext;
	private final SharedPreferences preferences;

	private SharedPreferenceUtils(Context appContext, SharedPreferences preferences) {
		this.appContext = appContext;
		this.preferences = preferences;
	}

	/**
	 * The instance for the preferences file name; a new application (context) gets new
	 * instances.
	 */
	public static synchronized SharedPreferenceUtils getInstances(String name, Context context) {
		// The application context is kept so that a cached instance never holds an Activity.
		Context appContext = context.getApplicationContext() != null ? context
				.getApplicationContext() : context;
		SharedPreferenceUtils utils = instances.get(name);
		// Compared by identity, so a different application context replaces the cached instance
		// for that name.
		if (utils == null || utils.appContext != appContext) {
			utils = new SharedPreferenceUtils(appContext, appContext.getSharedPreferences(name,
					Context.MODE_PRIVATE));
			instances.put(name, utils);
		}
		return utils;
	}

	/** The stored value as text, or null when the key is absent. */
	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String defValue) {
		// Reading through getAll avoids the ClassCastException that the typed SharedPreferences
		// getters throw when the stored type differs.
		Object value = preferences.getAll().get(key);
		return value == null ? defValue : value.toString();
	}

	/** The stored value as an int, or 0 when the key is absent. */
	public int getInt(String key) {
		return getInt(key, 0);
	}

	public int getInt(String key, int defValue) {
		Object value = preferences.getAll().get(key);
		if (value instanceof Number) {
			// Narrowing applies: a stored long beyond int range loses its high bits, and a float
			// 2.7 gives 2.
			return ((Number) value).intValue();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		if (value instanceof String) {
			try {
				// Text is trimmed and parsed, so " 42 " gives 42, while "4.5" or "abc" gives
				// defValue.
				return Integer.parseInt(((String) value).trim());
			} catch (NumberFormatException e) {
				return defValue;
			}
		}
		return defValue;
	}

	/** The stored value as a long, or 0 when the key is absent. */
	public long getLong(String key) {
		return getLong(key, 0L);
	}

	public long getLong(String key, long defValue) {
		Object value = preferences.getAll().get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				return Long.parseLong(((String) value).trim());
			} catch (NumberFormatException e) {
				return defValue;
			}
		}
		return defValue;
	}

	/** The stored value as a boolean, or false when the key is absent. */
	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defValue) {
		Object value = preferences.getAll().get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			// Compared after intValue, so a stored float 0.5 reads as false.
			return ((Number) value).intValue() != 0;
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			// Only "true"/"false" in any case and "1"/"0" are recognised; "yes" gives defValue.
			if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
				return true;
			}
			if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
				return false;
			}
		}
		return defValue;
	}

	/**
	 * Stores value under its run-time type (String, Integer, Long, Boolean, Float; anything else
	 * as its text). A null value removes the key.
	 */
	public void put(String key, Object value) {
		SharedPreferences.Editor editor = preferences.edit();
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			// Short and Byte are widened and stored as int.
			editor.putInt(key, ((Number) value).intValue());
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Float || value instanceof Double) {
			// A Double is narrowed to float, so precision beyond float is lost when it is read
			// back.
			editor.putFloat(key, ((Number) value).floatValue());
		} else {
			// Any other object is stored as its toString text and reads back only through
			// getString or the parsing getters.
			editor.putString(key, value.toString());
		}
		// apply writes to disk in the background; getAll sees the new value right away.
		editor.apply();
	}

	public void remove(String... keys) {
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.apply();
	}
}
