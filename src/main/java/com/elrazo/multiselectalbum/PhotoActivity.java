/*
 * Shows the bitmaps in the shared list Bimp.bmp in a swipeable pager, with one full-screen
 * ImageView per page. onCreate installs the adapter before choosing the start page. The adapter
 * reads the size and items straight from that list, so each page shows the list's contents at the
 * moment it is built.
 */
package com.elrazo.multiselectalbum;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvirix.R;

/**
 * Full-screen view of the pictures picked so far (Bimp.bmp), opened at the index given in the
 * extra "ID"; swiping moves between them and a tap closes the screen.
 */
public class PhotoActivity extends Activity {

	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new PhotoPagerAdapter());
		int index = getIntent().getIntExtra("ID", 0);
		// A negative or too large extra leaves the pager on page 0; with 3 pictures, ID 5 opens
		// the first one.
		if (index >= 0 && index < Bimp.bmp.size()) {
			pager.setCurrentItem(index);
		}
	}

	private class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return Bimp.bmp.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are built on demand and removed again in destroyItem, so only the pages the
			// pager keeps alive hold an ImageView.
			ImageView image = new ImageView(PhotoActivity.this);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setImageBitmap(Bimp.bmp.get(position));
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so identity is the match.
			return view == object;
		}
	}
}
