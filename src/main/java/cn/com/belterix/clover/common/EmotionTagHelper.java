/*
 * Replaces bracketed emotion codes in text with img tags. A regex finds each bracket pair, a map
 * from code to drawable entry name picks the picture, and unknown codes are copied back unchanged.
 * The map is built once from the string array and the icon table, paired by index, and cached in a
 * static field shared by all callers.
 */
package cn.com.belterix.clover.common;

import android.content.res.Resources;

import cn.com.belterix.clover.AppContext;

import com.melvirix.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the emotion codes typed through the emotion panel, such as "[name]", into img markup that
 * the HTML renderers draw as pictures. Emotion i of the string array emotions_name is drawn with
 * the i-th picture of EMOTION_ICONS; the markup is {@code <img src="f001"/>}, the src being the
 * drawable's resource name. Codes that name no emotion stay as they are.
 */
public class EmotionTagHelper {

	/**
	 * The emotion pictures, in the order of the names in R.array.emotions_name (there is no f066).
	 */
	private static final int[] EMOTION_ICONS = {
			R.drawable.f001, R.drawable.f002, R.drawable.f003, R.drawable.f004, R.drawable.f005, R.drawable.f006, R.drawable.f007, R.drawable.f008,
			R.drawable.f009, R.drawable.f010, R.drawable.f011, R.drawable.f012, R.drawable.f013, R.drawable.f014, R.drawable.f015, R.drawable.f016,
			R.drawable.f017, R.drawable.f018, R.drawable.f019, R.drawable.f020, R.drawable.f021, R.drawable.f022, R.drawable.f023, R.drawable.f024,
			R.drawable.f025, R.drawable.f026, R.drawable.f027, R.drawable.f028, R.drawable.f029, R.drawable.f030, R.drawable.f031, R.drawable.f032,
			R.drawable.f033, R.drawable.f034, R.drawable.f035, R.drawable.f036, R.drawable.f037, R.drawable.f038, R.drawable.f039, R.drawable.f040,
			R.drawable.f041, R.drawable.f042, R.drawable.f043, R.drawable.f044, R.drawable.f045, R.drawable.f046, R.drawable.f047, R.drawable.f048,
			R.drawable.f049, R.drawable.f050, R.drawable.f051, R.drawable.f052, R.drawable.f053, R.drawable.f054, R.drawable.f055, R.drawable.f056,
			R.drawable.f057, R.drawable.f058, R.drawable.f059, R.drawable.f060, R.drawable.f061, R.drawable.f062, R.drawable.f063, R.drawable.f064,
			R.drawable.f065, R.drawable.f067, R.drawable.f068, R.drawable.f069, R.drawable.f070, R.drawable.f071, R.drawable.f072, R.drawable.f073,
			R.drawable.f074, R.drawable.f075, R.drawable.f076, R.drawable.f077, R.drawable.f078, R.drawable.f079, R.drawable.f080, R.drawable.f081,
			R.drawable.f082, R.drawable.f083, R.drawable.f084, R.drawable.f085, R.drawable.f086, R.drawable.f087, R.drawable.f088, R.drawable.f089,
			R.drawable.f090
	};

	/**
	 * Matches one bracket pair holding at least one character that is not a bracket, so "[]" is
	 * left alone and in "[[name]" only "[name]" matches.
	 */
	private static final Pattern EMOTION_TAG = Pattern.compile("\\[[^\\[\\]]+\\]");

	/**
	 * Emotion code, with its brackets, to the resource name of its picture; built on first use.
	 */
	private static Map<String, String> emotions;

	private EmotionTagHelper() {
	}

	public static String replaceEmotionTag(String source) {
		// Cheap exit: text without '[' cannot hold a code, so the map is not built for it; null is
		// returned as null.
		if (source == null || source.indexOf('[') < 0) {
			return source;
		}
		Map<String, String> map = getEmotions();
		// Empty only when no application existed yet; the text is then returned unchanged.
		if (map.isEmpty()) {
			return source;
		}
		Matcher matcher = EMOTION_TAG.matcher(source);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String icon = map.get(matcher.group());
			String replacement = icon == null ? matcher.group() : "<img src=\"" + icon + "\"/>";
			// quoteReplacement keeps a '$' or '\' inside the copied code from being read as a
			// group reference.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Synchronized so that concurrent first calls build the map only once. If "[name]" is the
	 * first name, it maps to "f001" and is drawn as <img src="f001"/>.
	 */
	private static synchronized Map<String, String> getEmotions() {
		if (emotions == null) {
			Map<String, String> map = new HashMap<String, String>();
			AppContext app = AppContext.getInstance();
			if (app == null) {
				// No application yet: nothing is cached, so a later call tries again.
				return map;
			}
			Resources res = app.getResources();
			String[] names = res.getStringArray(R.array.emotions_name);
			// Names past the end of the icon table get no entry, and neither do icons past the end
			// of the names.
			int count = Math.min(names.length, EMOTION_ICONS.length);
			for (int i = 0; i < count; i++) {
				String name = names[i];
				// Names may be stored with or without brackets; both end up as keys like "[name]",
				// matching what the regex finds.
				if (!name.startsWith("[")) {
					name = "[" + name + "]";
				}
				map.put(name, res.getResourceEntryName(EMOTION_ICONS[i]));
			}
			emotions = map;
		}
		return emotions;
	}
}
