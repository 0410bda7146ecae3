/*
 * Compares two contacts by name with a Chinese-locale Collator, after reducing each to its name.
 * Missing or blank names are treated as null and sorted last.
 */
package cn.com.belterix.clover.common.sort;

import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.model.User;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders contacts (User or ContactItem) by their names the way a Chinese contact list does: Chinese
 * names by the pinyin of their characters, mixed with Latin names alphabetically. Items without a
 * name go last.
 */
public class PinyinComparator implements Comparator<Object> {

	private final Collator collator = Collator.getInstance(Locale.CHINA);

	@Override
	public int compare(Object lhs, Object rhs) {
		String left = nameOf(lhs);
		String right = nameOf(rhs);
		if (left == null || right == null) {
			if (left == right) {
				return 0;
			}
			// A null name sorts after any real one: compare(nameless, "Amy") returns 1 and the
			// reverse returns -1. Two nameless items are equal.
			return left == null ? 1 : -1;
		}
		return collator.compare(left, right);
	}

	private static String nameOf(Object item) {
		String name = null;
		if (item instanceof User) {
			name = ((User) item).getName();
		} else if (item instanceof ContactItem) {
			name = ((ContactItem) item).getName();
		}
		// Objects that are neither User nor ContactItem also count as nameless.
		if (name != null && name.trim().length() == 0) {
			name = null;
		}
		return name;
	}
}
