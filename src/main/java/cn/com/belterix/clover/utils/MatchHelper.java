/*
 * Turns the pair list into two item lists and two index arrays, then keeps the views in step with
 * them. The constructor reads the items first and builds the row second, and every change to the
 * links goes through refresh. links and rightAnswers are both indexed by left position and hold
 * right positions, so scoring is a plain comparison of the two arrays. refresh tags each left view
 * with its linked right view and passes the left views to DrawLineView.draw. Clicks, rightAnswer
 * and studentAnswer only change links and selectedLeft, then call refresh.
 */
package cn.com.belterix.clover.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.belterix.clover.manager.dto.ExamCourseDTO;
import cn.com.belterix.clover.manager.dto.QuestionAnswerBean;
import cn.com.belterix.clover.widget.DrawLineView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.util.LogUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the matching part of a matching question: the left items in one column, the right items
 * in another, and a DrawLineView between them that draws a line for each linked pair.
 * <p>
 * The question's answer (exam.getAnswer()) is the list of correct pairs, one map per pair: "text"
 * is the left item and "value" its right partner. The left column keeps the order of the list; the
 * right column shows the partners sorted by their text, so the order gives nothing away. An item
 * may carry an attached file under the keys {side}FileType, {side}ResourceModuleId,
 * {side}ResourceName, {side}Suffix and {side}TransPath, where side is "text" for the left item and
 * "value" for the right one; such an item gets an icon that opens the file through the
 * OpenAttachListener. A student's answer (exam.getStdAnswer(), a list like that or its JSON text)
 * holds the pairs the student linked, in the same form.
 * <p>
 * An editable helper lets the student link items: tap a left item, then its partner on the right;
 * tapping the partner again, or a right item with no left item chosen, removes the link.
 * getAnswerBean() then gives the answer to submit.
 */
public class MatchHelper {

	/**
	 * Opens an item's attached file.
	 */
	public interface OpenAttachListener {
		void openAttach(String type, String resId, String attachName, String transPath, String suffix);
	}

	/**
	 * These serve both as the pair map keys and as the prefixes of the attachment keys, e.g.
	 * "textSuffix".
	 */
	private static final String LEFT = "text";
	private static final String RIGHT = "value";

	private Activity activity;
	private ExamCourseDTO exam;
	private LinearLayout container;
	private boolean editable;
	private OpenAttachListener openAttachListener;

	/** The left items, in the order of the answer list. */
	private List<MatchItem> leftItems = new ArrayList<MatchItem>();
	/** The right items, in the order shown. */
	private List<MatchItem> rightItems = new ArrayList<MatchItem>();
	/** For each left item, the position of its correct partner in rightItems. */
	private int[] rightAnswers;
	/** For each left item, the position of the right item it is linked to now, or -1. */
	private int[] links;

	/**
	 * leftViews.get(i) shows leftItems.get(i) and rightViews.get(k) shows rightItems.get(k), so
	 * positions stored in links index these lists directly.
	 */
	private ArrayList<View> leftViews = new ArrayList<View>();
	private List<View> rightViews = new ArrayList<View>();
	private DrawLineView lineView;

	/** The left item chosen in editable mode and waiting for its partner, or -1. */
	private int selectedLeft = -1;

	public MatchHelper(Activity activity, ExamCourseDTO exam, LinearLayout container) {
		this(activity, exam, container, false);
	}

	/**
	 * readItems must run before buildViews, because the views are made from the item lists and the
	 * first refresh reads links.
	 */
	public MatchHelper(Activity activity, ExamCourseDTO exam, LinearLayout container, boolean editable) {
		this.activity = activity;
		this.exam = exam;
		this.container = container;
		this.editable = editable;
		readItems();
		buildViews();
	}

	public void setOpenAttachListener(OpenAttachListener openAttachListener) {
		this.openAttachListener = openAttachListener;
	}

	/**
	 * With true, links every left item to its correct partner (the answer key); with false, removes
	 * all links.
	 */
	public void rightAnswer(boolean show) {
		for (int i = 0; i < links.length; i++) {
			links[i] = show ? rightAnswers[i] : -1;
		}
		// A pending left choice is dropped so that it does not stay highlighted over the shown
		// links.
		selectedLeft = -1;
		// With false every text stays black; only studentAnswer marks texts.
		refresh(false);
	}

	/**
	 * Links the items as the student did and marks each left item green when its link is right and
	 * red when it is wrong or missing.
	 */
	public void studentAnswer() {
		// Old links are cleared first, so a left item missing from the student's answer shows as
		// unlinked.
		for (int i = 0; i < links.length; i++) {
			links[i] = -1;
		}
		List<Map<String, String>> pairs = toPairs(exam.getStdAnswer());
		// Each right item can be used only once. With partners "A" at positions 0 and 1, the first
		// pair naming "A" takes 0 and the next one takes 1.
		boolean[] rightTaken = new boolean[rightItems.size()];
		for (Map<String, String> pair : pairs) {
			// The left lookup ignores taken, so with duplicate left texts it always finds the
			// first one, and the links[left] < 0 check then drops the later pair.
			int left = findItem(leftItems, pair.get(LEFT), null);
			int right = findItem(rightItems, pair.get(RIGHT), rightTaken);
			// A pair with a missing or unknown text is skipped, which leaves its left item
			// unlinked and so marked red.
			if (left >= 0 && right >= 0 && links[left] < 0) {
				links[left] = right;
				rightTaken[right] = true;
			}
		}
		selectedLeft = -1;
		refresh(true);
	}

	/**
	 * The student's links as an answer to submit: one map per left item, "text" the left item and
	 * "value" the linked right item ("" when not linked); success is 1 when every link is right,
	 * else 0.
	 */
	public QuestionAnswerBean getAnswerBean() {
		List<Map<String, String>> answer = new ArrayList<Map<String, String>>();
		// success drops to 0 at the first left item whose link differs from its key. An unlinked
		// item (-1) never equals a key, which is always 0 or more. With no left items, success
		// stays 1.
		int success = 1;
		for (int i = 0; i < leftItems.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put(LEFT, leftItems.get(i).text);
			// Unlinked items are still sent, with an empty value, so the answer holds one map per
			// left item, in left order.
			map.put(RIGHT, links[i] >= 0 ? rightItems.get(links[i]).text : "");
			if (links[i] != rightAnswers[i]) {
				success = 0;
			}
			answer.add(map);
		}
		QuestionAnswerBean bean = new QuestionAnswerBean();
		bean.setId(exam.getId());
		bean.setAnswer(answer);
		bean.setSuccess(Integer.valueOf(success));
		return bean;
	}

	private void readItems() {
		// Each pair gives one left item and one partner at the same index, so before sorting
		// partner i belongs to left item i.
		List<Map<String, String>> pairs = toPairs(exam.getAnswer());
		final List<MatchItem> partners = new ArrayList<MatchItem>();
		for (Map<String, String> pair : pairs) {
			leftItems.add(new MatchItem(pair, LEFT));
			partners.add(new MatchItem(pair, RIGHT));
		}
		// Sorting the positions rather than the partners keeps each partner's pair index, which is
		// needed to fill rightAnswers.
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < partners.size(); i++) {
			order.add(Integer.valueOf(i));
		}
		// The Chinese-locale Collator orders texts by locale-aware collation rather than by raw
		// char codes.
		final Collator collator = Collator.getInstance(Locale.CHINA);
		Collections.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				// Collections.sort is stable, so partners the collator treats as equal keep their
				// pair order.
				return collator.compare(partners.get(lhs.intValue()).text, partners.get(rhs.intValue()).text);
			}
		});
		rightAnswers = new int[partners.size()];
		for (int k = 0; k < order.size(); k++) {
			int pairIndex = order.get(k).intValue();
			rightItems.add(partners.get(pairIndex));
			// For example, partners "C","A","B" at pair indexes 0,1,2 sort to order [1,2,0].
			// rightItems becomes A,B,C and rightAnswers becomes [2,0,1], so left 0's partner C
			// sits at right position 2.
			rightAnswers[pairIndex] = k;
		}
		// Every left item starts unlinked.
		links = new int[leftItems.size()];
		for (int i = 0; i < links.length; i++) {
			links[i] = -1;
		}
	}

	private void buildViews() {
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout leftColumn = new LinearLayout(activity);
		leftColumn.setOrientation(LinearLayout.VERTICAL);
		LinearLayout rightColumn = new LinearLayout(activity);
		rightColumn.setOrientation(LinearLayout.VERTICAL);

		for (int i = 0; i < leftItems.size(); i++) {
			View view = createItemView(leftItems.get(i), true, i);
			leftViews.add(view);
			leftColumn.addView(view, itemParams());
		}
		for (int k = 0; k < rightItems.size(); k++) {
			View view = createItemView(rightItems.get(k), false, k);
			rightViews.add(view);
			rightColumn.addView(view, itemParams());
		}

		// The line view sits right between the columns: DrawLineView draws from its left edge across
		// the gap between the left column's right side and the right column's left side.
		lineView = new DrawLineView(activity, null);
		int lineWidth = activity.getResources().getDimensionPixelSize(R.dimen.match_layout_line_width);

		// Both columns have width 0 and weight 1, so they split evenly whatever width the fixed
		// line view leaves.
		row.addView(leftColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		row.addView(lineView, new LinearLayout.LayoutParams(lineWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		row.addView(rightColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// Item heights change when pictures in the texts arrive, so the lines are redrawn after
		// every layout.
		row.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				lineView.invalidate();
			}
		});
		container.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// The first refresh sets the tags and draws. An editable helper starts with no links, and
		// a read-only one has none until rightAnswer or studentAnswer is called.
		refresh(false);
	}

	private LinearLayout.LayoutParams itemParams() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Every item, the first included, is spaced from what is above it by padding_small.
		params.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.padding_small);
		return params;
	}

	/**
	 * One item: its text and, when it has an attached file, an icon that opens the file.
	 */
	private View createItemView(final MatchItem item, final boolean left, final int position) {
		LinearLayout itemView = new LinearLayout(activity);
		itemView.setOrientation(LinearLayout.HORIZONTAL);
		itemView.setGravity(Gravity.CENTER_VERTICAL);
		// Short items are kept at a common minimum height.
		itemView.setMinimumHeight(activity.getResources().getDimensionPixelSize(R.dimen.match_item_height));
		int padding = activity.getResources().getDimensionPixelSize(R.dimen.padding_small);
		itemView.setPadding(padding, padding, padding, padding);

		TextView textView = new TextView(activity);
		textView.setTextColor(activity.getResources().getColor(R.color.black));
		HtmlImageUtils.setHtmlText(textView, item.text);
		itemView.addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		// Only fileType decides whether the icon is shown, and the same audio icon is used for
		// every file type. The other attachment fields are passed on as read, including null ones.
		if (!StringUtils.isEmpty(item.fileType)) {
			ImageView attachIcon = new ImageView(activity);
			attachIcon.setImageResource(R.drawable.icon_attach_audio);
			attachIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (openAttachListener != null) {
						// The attachment name is resName and suffix joined by a dot. The listener
						// is read at click time, so setOpenAttachListener may also be called after
						// the views are built.
						openAttachListener.openAttach(item.fileType, item.resId,
								item.resName + "." + item.suffix, item.transPath, item.suffix);
					}
				}
			});
			itemView.addView(attachIcon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// A read-only helper sets no click listeners on the items, so only attachment icons react
		// to taps.
		if (editable) {
			View.OnClickListener onClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (left) {
						// position is the item's index in its own column, fixed when the view is
						// made.
						onLeftClick(position);
					} else {
						onRightClick(position);
					}
				}
			};
			itemView.setOnClickListener(onClick);
			// Texts with pictures get a movement method that takes the touches, so the text listens
			// too.
			textView.setOnClickListener(onClick);
		}
		return itemView;
	}

	private void onLeftClick(int position) {
		// Tapping the chosen left item again cancels the choice; tapping another left item moves
		// the choice there.
		selectedLeft = selectedLeft == position ? -1 : position;
		refresh(false);
	}

	private void onRightClick(int position) {
		// A right item is linked to at most one left item, so this scan finds at most one match.
		int linkedLeft = -1;
		for (int i = 0; i < links.length; i++) {
			if (links[i] == position) {
				linkedLeft = i;
			}
		}
		if (selectedLeft < 0) {
			// No left item chosen: a tap on a linked right item removes its link.
			if (linkedLeft >= 0) {
				links[linkedLeft] = -1;
			}
		} else if (linkedLeft == selectedLeft) {
			links[selectedLeft] = -1;
			selectedLeft = -1;
		} else {
			// A right item has one partner at most, so an older link to it is removed.
			if (linkedLeft >= 0) {
				links[linkedLeft] = -1;
			}
			// Any earlier link of the chosen item is overwritten. For example, with left 0 linked
			// to right 2, choosing left 1 and tapping right 2 sets links[0] to -1 and links[1] to
			// 2.
			links[selectedLeft] = position;
			selectedLeft = -1;
		}
		refresh(false);
	}

	/**
	 * Shows the current links as lines and the chosen left item as highlighted; with mark, each
	 * left item's text turns green for a right link and red otherwise.
	 */
	private void refresh(boolean mark) {
		int green = activity.getResources().getColor(R.color.green);
		int red = activity.getResources().getColor(R.color.red);
		int black = activity.getResources().getColor(R.color.black);
		int selected = activity.getResources().getColor(R.color.gray_light);
		for (int i = 0; i < leftViews.size(); i++) {
			View view = leftViews.get(i);
			// DrawLineView receives only the left views, so these tags are its only route to the
			// linked right views; null marks an unlinked item.
			view.setTag(R.id.spouse, links[i] >= 0 ? rightViews.get(links[i]) : null);
			view.setBackgroundColor(i == selectedLeft ? selected : Color.TRANSPARENT);
			int color = black;
			if (mark) {
				// Unlinked items turn red as well, since -1 never equals a key.
				color = links[i] >= 0 && links[i] == rightAnswers[i] ? green : red;
			}
			((TextView) ((LinearLayout) view).getChildAt(0)).setTextColor(color);
		}
		lineView.draw(leftViews);
	}

	/**
	 * Returns the first item whose text equals the given text and that taken does not mark. A null
	 * taken lets every item count, and a null text finds nothing.
	 */
	private static int findItem(List<MatchItem> items, String text, boolean[] taken) {
		if (text == null) {
			return -1;
		}
		for (int i = 0; i < items.size(); i++) {
			if (text.equals(items.get(i).text) && (taken == null || !taken[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads a list of maps given as a List (as parsed from the question's JSON) or as JSON text;
	 * values that are not strings are turned into strings. Anything else gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> toPairs(Object source) {
		List<Map<String, String>> pairs = new ArrayList<Map<String, String>>();
		Object list = source;
		if (source instanceof String) {
			String json = ((String) source).trim();
			if (json.length() == 0) {
				return pairs;
			}
			try {
				// Values are parsed as Object, so numbers are accepted and turned into text below.
				// Gson reads numbers as Double, so 3 becomes "3.0".
				list = new Gson().fromJson(json, new TypeToken<List<Map<String, Object>>>() {}.getType());
			} catch (Exception e) {
				LogUtils.w("matching answer is not a list: " + json);
				return pairs;
			}
		}
		// This also covers a null source and the null that Gson returns for the text "null".
		if (!(list instanceof List)) {
			return pairs;
		}
		for (Object element : (List<Object>) list) {
			// Elements that are not maps are dropped, so there may be fewer pairs than list
			// elements.
			if (!(element instanceof Map)) {
				continue;
			}
			Map<String, String> pair = new HashMap<String, String>();
			for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) element).entrySet()) {
				// Entries with a null key or value are left out, so get returns null for them just
				// as for a missing key.
				if (entry.getKey() != null && entry.getValue() != null) {
					pair.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
				}
			}
			pairs.add(pair);
		}
		return pairs;
	}

	/**
	 * One side of a pair: its text and its attached file, if any.
	 */
	private static class MatchItem {
		String text;
		String fileType;
		String resId;
		String resName;
		String suffix;
		String transPath;

		MatchItem(Map<String, String> pair, String side) {
			// A missing text becomes "", while absent attachment fields stay null.
			text = pair.get(side) == null ? "" : pair.get(side);
			fileType = pair.get(side + "FileType");
			resId = pair.get(side + "ResourceModuleId");
			resName = pair.get(side + "ResourceName");
			suffix = pair.get(side + "Suffix");
			transPath = pair.get(side + "TransPath");
		}
	}
}
