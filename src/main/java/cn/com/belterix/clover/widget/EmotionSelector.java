/*
 * Runs an emotion picker inside views the host activity already shows; onCreate finds them by id,
 * so it must run before isVisible or onKeyDown, which use the panel without a null check. The
 * pages of emotion grids are built once and cached, and a group of non-clickable radio dots, one
 * per page, follows the pager's position. Each tap on a grid cell is sorted by the cell's tag and
 * reported through EmotionActionListener as a delete, a blank, or the emotion's text carrying an
 * image span. show, hide and the back key toggle the panel's visibility.
 */
package cn.com.belterix.clover.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.com.belterix.clover.FakeActivity;
import cn.com.belterix.clover.adapter.EmotionPagerAdapter;

import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

public class EmotionSelector extends FakeActivity {
	private LinearLayout llEmotionDots;
	private ViewPager pagerEmotions;
	private RadioGroup rgEmotions;
	private RadioGroup rgEmotionNormal;

	private List<EmotionPager> normalEmotionViews;

	private PagerAdapter padtEmotionNormal;

	private View vEmotions;

	private EmotionActionListener emotionActionListener;

	private Activity activity;

	/**
	 * The activity supplies views, inflater and resources; layoutView returns null because nothing
	 * is inflated as this screen's own layout.
	 */
	public EmotionSelector(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public View layoutView() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		vEmotions = activity.findViewById(R.id.widget_chat_input_emotions);
		pagerEmotions = (ViewPager) activity
				.findViewById(R.id.widget_chat_input_emotions_pager);
		llEmotionDots = (LinearLayout) activity
				.findViewById(R.id.widget_chat_input_emotions_dots_box);
		rgEmotions = (RadioGroup) activity
				.findViewById(R.id.widget_chat_input_emotions_tabs);

		showNormalEmotions();

		// With only one tab, the tabs are hidden and showNormalEmotions runs again; the pages and
		// dots are cached, so the second call only rebinds a fresh adapter and returns to page 0.
		if (rgEmotions.getChildCount() == 1) {
			rgEmotions.setVisibility(View.GONE);
			showNormalEmotions();
		} else {
			rgEmotions
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							switch (checkedId) {
							case R.id.widget_chat_input_emotions_normal:
								showNormalEmotions();
								break;
							}
						}
					});
		}
	}

	/**
	 * The first call builds a probe pager for page 1 just to read the page count, then builds one
	 * pager per page; for 3 pages it keeps pagers for pages 1, 2 and 3 and drops the probe.
	 */
	private void showNormalEmotions() {
		if (normalEmotionViews == null) {
			normalEmotionViews = new ArrayList<EmotionPager>();
			int pageNumber = createEmotionPager(0, 1)
					.getTotalPage();
			for (int i = 0; i < pageNumber; i++)
				normalEmotionViews.add(createEmotionPager(0,
						i + 1));
		}
		// Sizes the dot group from the cached page count, checks the first dot, and keeps the
		// checked dot matched to the selected page index.
		showEmotionRadioGroup(0, normalEmotionViews.size());
		((RadioButton) rgEmotionNormal.getChildAt(0)).setChecked(true);
		padtEmotionNormal = getPagerAdapter(0);
		pagerEmotions.setAdapter(padtEmotionNormal);
		pagerEmotions.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				((RadioButton) rgEmotionNormal.getChildAt(position))
						.setChecked(true);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		pagerEmotions.setCurrentItem(0);
	}

	/**
	 * Only type 0 is mapped to pages; getCount reads the cached list each time it is called.
	 */
	private PagerAdapter getPagerAdapter(final int emotionType) {
		PagerAdapter adapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key is its grid view, so comparing by identity matches the object
				// instantiateItem returns.
				return view == object;
			}

			@Override
			public int getCount() {
				int size = 0;
				switch (emotionType) {
				case 0:
					size = normalEmotionViews.size();
					break;
				}
				return size;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = null;
				switch (emotionType) {
				case 0:
					view = normalEmotionViews.get(position).getGridView();
					break;
				}
				((ViewPager) container).addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				switch (emotionType) {
				case 0:
					((ViewPager) container).removeView(normalEmotionViews.get(
							position).getGridView());
					break;
				}
			}

			@Override
			public int getItemPosition(Object object) {
				// Reports every item as changed, so the pager rebuilds all pages on a data change
				// instead of keeping them.
				return POSITION_NONE;
			}
		};

		return adapter;
	}

	/**
	 * Builds one page: a grid inflated from the layout and an adapter for the given type and
	 * 1-based page number, wrapped together in an EmotionPager.
	 */
	private EmotionPager createEmotionPager(final int emotionType,
			int currentPage) {
		GridView gridView = (GridView) activity.getLayoutInflater().inflate(
				R.layout.view_emotions, null);
		final EmotionPagerAdapter adapter = new EmotionPagerAdapter(
				emotionType, currentPage, activity);
		gridView.setAdapter(adapter);

		EmotionPager emotionPager = new EmotionPager(gridView, adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The tapped cell's tag picks the action: EDELETE means delete, ETAG or no tag
				// means blank, and any other tag is the emotion text, whose drawable id comes from
				// adapter.getItem at that position.
				String tag = (String) view.getTag();
				if (EmotionSelector.EDELETE.equals(tag)) {
					if (emotionActionListener != null) {
						emotionActionListener.onEmotionDelete();
					}
				} else if (EmotionSelector.ETAG.equals(tag) || tag == null) {
					if (emotionActionListener != null) {
						emotionActionListener.onBlankEmotionSelect();
					}
				} else {
					if (emotionActionListener != null) {
						SpannableString ss;
						ss = new SpannableString(tag);
						Drawable d = activity.getResources().getDrawable(
								(Integer) adapter.getItem(position));
						int emotionSize = activity
								.getResources()
								.getDimensionPixelSize(
										R.dimen.widget_chat_input_emotion_item_show_size_small);
						// Scales the drawable to a small square, then the span covers the whole
						// tag so the text renders as the image.
						d.setBounds(0, 0, emotionSize, emotionSize);
						ImageSpan span = new ImageSpan(d,
								ImageSpan.ALIGN_BOTTOM);
						ss.setSpan(span, 0, tag.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						emotionActionListener.onEmotionSelect(ss);
					}
				}
			}
		});

		return emotionPager;
	}

	/**
	 * The dot group is built only once; later calls reuse its dots even if totalPages differs.
	 */
	public void showEmotionRadioGroup(int emotionType, int totalPages) {
		switch (emotionType) {
		case 0:
			if (rgEmotionNormal == null) {
				rgEmotionNormal = (RadioGroup) activity.getLayoutInflater()
						.inflate(R.layout.widget_emotion_dots, null);
				// Clears any children that come with the inflated layout, so only the dots added
				// here remain.
				rgEmotionNormal.removeAllViews();
				for (int i = 0; i < totalPages; i++) {
					RadioButton dot = createRadioButton();
					rgEmotionNormal.addView(dot);
				}
			}
			// Empties the dot box before re-adding the group, so repeated calls never add it
			// twice.
			llEmotionDots.removeAllViews();
			llEmotionDots.addView(rgEmotionNormal);
			break;
		}
	}

	private RadioButton createRadioButton() {
		RadioButton dot = new RadioButton(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				activity.getResources().getDimensionPixelSize(
						R.dimen.icon_dot_size_medium), activity.getResources()
						.getDimensionPixelSize(R.dimen.icon_dot_size_medium));
		params.rightMargin = activity.getResources().getDimensionPixelSize(
				R.dimen.padding_medium);
		dot.setButtonDrawable(R.drawable.icon_dot_small);
		// The dots only mirror the pager; they ignore taps.
		dot.setClickable(false);
		dot.setChecked(false);
		dot.setLayoutParams(params);
		return dot;
	}

	/**
	 * The click handler compares cell tags against these strings with equals.
	 */
	public static final String ETAG = "tag_emotion_blank";
	static final String EDELETE = "tag_emotion_delete";

	public void setEmotionActionListener(
			EmotionActionListener emotionActionListener) {
		this.emotionActionListener = emotionActionListener;
	}

	public void hide() {
		if (vEmotions != null) {
			vEmotions.setVisibility(View.GONE);
		}
	}

	public void show() {
		if (vEmotions != null) {
			vEmotions.setVisibility(View.VISIBLE);
		}
	}

	public boolean isVisible() {
		return vEmotions.getVisibility() == View.VISIBLE;
	}

	/**
	 * Back hides a visible panel and consumes the key; back while the panel is hidden returns
	 * false without asking the superclass; every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (vEmotions.getVisibility() == View.VISIBLE) {
				vEmotions.setVisibility(View.GONE);
				handle = true;
			}
		} else
			handle = super.onKeyDown(keyCode, event);
		return handle;
	}

	public interface EmotionActionListener {
		void onEmotionDelete();

		void onBlankEmotionSelect();

		void onEmotionSelect(SpannableString span);
	}

}
