/*
 * Null-tolerant text predicates whose regular expressions are compiled once into shared constants,
 * plus small builders for random ids, URL-encoded text and joined strings. No method keeps state
 * between calls.
 */
package com.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Text checks and helpers.
 */
public class StringUtils {

	/**
	 * Accepts a local part of letters, digits and ._%+-, then a domain with at least one dot, then
	 * a final label of two or more letters. isEmail trims first, so surrounding spaces still
	 * match.
	 */
	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
	/**
	 * The scheme matches in any case. The first character after // may not be whitespace, '/',
	 * '$', '.', '?' or '#', and no whitespace may follow anywhere.
	 */
	private static final Pattern URL = Pattern
			.compile("^(https?|ftp)://[^\\s/$.?#][^\\s]*$", Pattern.CASE_INSENSITIVE);
	private static final Pattern NUM_CHAR = Pattern.compile("^[A-Za-z0-9]+$");

	/** True for null or "". */
	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/** True for null, "" or whitespace only. */
	public static boolean isBlank(CharSequence s) {
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				if (!Character.isWhitespace(s.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	public static boolean isNotBlank(CharSequence s) {
		return !isBlank(s);
	}

	/** True when the text parses as a JSON object or array. */
	public static boolean isJson(String s) {
		if (isBlank(s)) {
			return false;
		}
		try {
			// Only objects and arrays count; a bare string, number or boolean parses but is
			// rejected.
			Object value = new JSONTokener(s).nextValue();
			return value instanceof JSONObject || value instanceof JSONArray;
		} catch (JSONException e) {
			return false;
		}
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s.trim()).matches();
	}

	/** True for an http, https or ftp address. */
	public static boolean isUrl(String s) {
		return s != null && URL.matcher(s.trim()).matches();
	}

	/** True when the text is made of letters and digits only (and is not empty). */
	public static boolean isNumChar(String s) {
		// Unlike isEmail and isUrl, the text is not trimmed, so "ab1 " fails.
		return s != null && NUM_CHAR.matcher(s).matches();
	}

	/**
	 * True for a real school id: not empty and not one of the "no school" values "-1", "0" and
	 * "null".
	 */
	public static boolean verfySchoolId(String schoolId) {
		// Each comparison trims, so " 0 " is rejected too; "null" is matched in any case, so
		// "NULL" is also rejected.
		return !isBlank(schoolId) && !"-1".equals(schoolId.trim()) && !"0".equals(schoolId.trim())
				&& !"null".equalsIgnoreCase(schoolId.trim());
	}

	/** A random id of 32 hex digits. */
	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The text URL-encoded as UTF-8; null stays null. */
	public static String encodeURL(String s) {
		if (s == null) {
			return null;
		}
		try {
			// URLEncoder produces form encoding, so a space becomes "+". Java always supports
			// UTF-8, so the catch does not run in practice.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The parts joined without separator; null parts are skipped. */
	public static String concat(String[] parts) {
		StringBuilder sb = new StringBuilder();
		// The array itself must not be null; an empty array gives "".
		for (String part : parts) {
			if (part != null) {
				sb.append(part);
			}
		}
		return sb.toString();
	}
}
