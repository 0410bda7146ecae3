/*
 * Runs a full-screen, swipeable introduction built from four image assets, with a row of
 * radio-button dots that follows the current page. Each page view is built once and kept in a
 * list, and the pager adapter adds and removes these views. The intro closes on a tap on the last
 * image, or on a further swipe after the last page has settled. When the "key_welcome_back" extra
 * is true, the back key and the swipe exit are disabled. In that case the last-page tap asks about
 * a home-screen shortcut instead and then opens AppStart either way.
 */
package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.com.belterix.clover.AppStart;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.ShortcutUtils;
import com.melvirix.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class IntroduceView extends FoxIocActivity {

	/**
	 * Asset file names in page order. The pager, the dot count and the last-page checks all derive
	 * from this array's length.
	 */
	public static final String[] welcome = { "bz001.png", "bz002.png", "bz003.png" , "bz004.png" };

	private List<View> Views;
	private PagerAdapter adtIntroduce;

	@ViewInject(id = R.id.view_introduce_ll)
	private LinearLayout llDots;
	private RadioGroup rg;

	@ViewInject(id = R.id.view_introduce_viewpage)
	private ViewPager viewpager;
	private boolean isBacekToAppStart;

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showTitleBar = false;

		setContentView(R.layout.view_introduce);
		// Defaults to false when the extra is absent, which gives the plain intro that simply
		// finishes.
		isBacekToAppStart = getIntent().getBooleanExtra("key_welcome_back", false);
		showViews();
	}

	private PagerAdapter getPagerAdapter() {
		PagerAdapter adapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Identity works because instantiateItem returns the page view itself as its key
				// object.
				return view == object;
			}

			@Override
			public int getCount() {
				return Views.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = Views.get(position);
				((ViewPager) container).addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				((ViewPager) container).removeView(Views.get(position));
			}

			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes the pager treat every page as changed when the adapter is
				// notified, so all pages are re-instantiated.
				return POSITION_NONE;
			}

		};
		return adapter;
	}

	public void showRadioGroup(int totalPages) {

		// The dot group is inflated and filled only on the first call. Later calls reuse it and
		// ignore totalPages.
		if (rg == null) {
			rg = (RadioGroup) getLayoutInflater().inflate(R.layout.widget_emotion_dots, null);

			rg.removeAllViews();
			for (int i = 0; i < totalPages; i++) {
				RadioButton dot = createRadioButton();
				rg.addView(dot);
			}
		}

		// Clearing first detaches the group from any earlier attach to llDots, so adding it again
		// does not throw for already having a parent.
		llDots.removeAllViews();
		llDots.addView(rg);
	}

	private void showViews() {
		if (Views == null) {
			Views = new ArrayList<View>();
			int pageNumber = welcome.length;
			for (int i = 0; i < pageNumber; i++) {
				Views.add(createPager(i));
			}
		}

		showRadioGroup(Views.size());
		((RadioButton) rg.getChildAt(0)).setChecked(true);

		adtIntroduce = getPagerAdapter();
		viewpager.setAdapter(adtIntroduce);
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// counts settled scrolls on the last page; a further swipe there closes the intro
			private int controllScroll = 0;

			@Override
			public void onPageSelected(int position) {
				((RadioButton) rg.getChildAt(position)).setChecked(true);
				if (position == welcome.length -1) {
					controllScroll++;
				} else {
					controllScroll = 0;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Trace: arriving on the last page sets the counter to 1, and the settle to idle
				// raises it to 2. The next drag on that page that ends idle raises it to 3, which
				// passes the check below. Selecting any earlier page resets it to 0.
				if (controllScroll > 0 && state == ViewPager.SCROLL_STATE_IDLE) {
					controllScroll++;
					if (controllScroll > 2) {
						controllScroll = 0;
						// With the back-to-AppStart flag set, the counter is still reset but the
						// intro stays open, leaving the last-page tap as the exit.
						if (!isBacekToAppStart) {
						finish();
							overridePendingTransition(R.anim.slide_to_left, R.anim.out_to_left);
						}
					}
				}
			}
		});
		viewpager.setCurrentItem(0);
	}

	private RadioButton createRadioButton() {
		RadioButton dot = new RadioButton(this);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.icon_dot_size_medium),
				getResources().getDimensionPixelSize(R.dimen.icon_dot_size_medium));
		params.rightMargin = getResources().getDimensionPixelSize(R.dimen.padding_medium);
		dot.setButtonDrawable(R.drawable.icon_dot_small);
		dot.setClickable(false);
		dot.setChecked(false);
		dot.setLayoutParams(params);
		return dot;
	}

	private View createPager(int currentPage) {
		View view = LayoutInflater.from(this).inflate(R.layout.item_introduce, null);
		ImageView iv = (ImageView) view.findViewById(R.id.item_introduce_iv);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		// Only the last page gets the tap listener.
		if (currentPage == welcome.length - 1) {
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!tofinish()) {
						finish();
						overridePendingTransition(R.anim.slide_to_left, R.anim.out_to_left);
					}
				}
			});
		}
		// getImageView returns null when the asset can't be opened, and the page then shows no
		// image.
		iv.setImageBitmap(getImageView(welcome[currentPage]));
		return view;
	}

	/**
	 * Opens the named file from the assets; on IOException it prints the trace and returns null.
	 */
	public Bitmap getImageView(String path) {
		AssetManager am = getResources().getAssets();
		Bitmap bitmap = null;

		try {

			InputStream is = am.open(path);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallowed only in the back-to-AppStart flow, so that flow can be left only through the
		// last page and the shortcut dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && isBacekToAppStart) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void CreateShotDialog() {

		// Both buttons open AppStart and finish this activity; only the positive button first
		// tries to add the shortcut.
		dialogShot = new FoxConfirmDialog(this, R.string.notification, R.string.create_shot);
		dialogShot.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CreateShot();
				activityFinish();
				dialogShot.hide();
			}
		}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activityFinish();
				dialogShot.hide();
			}
		}).setPositiveButtonText(R.string.sys_delete_now).setNegativeButtonText(R.string.sys_delete_cancel);

		dialogShot.show();
	}

	private FoxConfirmDialog dialogShot;

	/**
	 * Returns true after opening the shortcut dialog in the back-to-AppStart flow, which tells the
	 * caller not to finish by itself; otherwise it returns false.
	 */
	private boolean tofinish() {
		boolean result;
		if (isBacekToAppStart) {
			CreateShotDialog();
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	private void activityFinish() {
		Intent intent = new Intent(this, AppStart.class);
		startActivity(intent);
		finish();
	}

	private void CreateShot() {
		ShortcutUtils sc = new ShortcutUtils();
		// Skips creation when ShortcutUtils reports that a shortcut already exists, so repeat
		// visits don't add another.
		if (!sc.hasShortcut(this)) {
			sc.CreateShot(this, R.drawable.ic_launcher, AppStart.class);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// dialogShot stays null unless the shortcut dialog was opened. The buttons only hide it,
		// so it is dismissed here.
		if (dialogShot != null)
			dialogShot.dismiss();
	}

}
