/*
 * An activity that pages between two fragments, a TweetWeiKeView at index 0 and a
 * TweetPubWeiKeView at index 1, under a header with two conversion buttons. Swiping the pager and
 * tapping a header button both set weikeSiftFlag and the header's selected button, so the two stay
 * in step. The operate text view then calls startActivity on whichever fragment the flag points
 * to. Each fragment gets a DisplayHeaderViewListener that shows or hides the weik_header layout.
 * The adapter swaps in fragments that were restored from saved state and reattaches that listener
 * to them.
 */
package cn.com.belterix.clover.view;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.belterix.clover.utils.DisplayHeaderViewListener;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.widget.RotateImageView;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

public class TweetWeiKeFragmentActivity extends FoxIocActivity
{
	/**
	 * Keeps the header selection and weikeSiftFlag in step with swipes; any position other than 0
	 * or 1 changes nothing.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPx) {
		}

		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				headerView.selectConversionChat();
				// The literal 0 equals WEIKE_SIFT, so the operate action now goes to
				// tweetWeiKeFragment.
				weikeSiftFlag = 0;
				break;
			case 1:
				headerView.selectConversionContacts();
				weikeSiftFlag = 1;
				break;

			default:
				break;
			}
		}
		
	}

	/**
	 * Serves the fragments stored in listfrag, so its page count is listfrag's size, two after
	 * onCreate.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return listfrag.get(position);
		}

		/**
		 * After a restore, FragmentStatePagerAdapter can return a fragment rebuilt from saved
		 * state instead of calling getItem. That instance differs from the list entry, so the
		 * list, the typed field and the header listener are all replaced; otherwise the operate
		 * action and header toggling would target a detached fragment. The casts rely on page 0
		 * being TweetWeiKeView and every other page being TweetPubWeiKeView.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if (fragment != listfrag.get(position)) {
				listfrag.set(position, fragment);
				if (position == 0) {
					tweetWeiKeFragment = (TweetWeiKeView) fragment;
					tweetWeiKeFragment.setDisplayHeaderViewListener(headerDisplayListener);
				} else {
					tweetPubWeiKeFragment = (TweetPubWeiKeView) fragment;
					tweetPubWeiKeFragment.setDisplayHeaderViewListener(headerDisplayListener);
				}
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return listfrag.size();
		}
	}
	
	/**
	 * These are the two values of weikeSiftFlag; the listeners write the literals 0 and 1, which
	 * match them.
	 */
	private static final int WEIKE_SIFT = 0;
	private static final int WEIKE_SIFT_PUB = 1;
	
	@ViewInject(id=R.id.pager)
	private ViewPager mPager;
	private SectionsPagerAdapter mAdapter;
	
	@ViewInject(id=R.id.widget_header_title)
	private TextView tvTitle;
	
	@ViewInject(id=R.id.widget_header_back)
	private RotateImageView ritBack;
	private TextView tvOperate;
	private HeaderView headerView;
	private Resources res;
	
	/**
	 * Starts at WEIKE_SIFT to match the pager's initial page 0.
	 */
	private int weikeSiftFlag = WEIKE_SIFT;
	private TweetWeiKeView tweetWeiKeFragment;
	private TweetPubWeiKeView tweetPubWeiKeFragment;
	/**
	 * The insertion order in onCreate fixes the page order, and instantiateItem's casts depend on
	 * it.
	 */
	private List<Fragment> listfrag = new ArrayList<Fragment>();
	private View headerViewLayout;
	/**
	 * Kept in a field so instantiateItem can attach it to restored fragments.
	 */
	private DisplayHeaderViewListener headerDisplayListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weik);
		res = getResources();
		// initHeaderView reads strings through res, so res must already be assigned.
		initHeaderView(savedInstanceState);
		
		headerViewLayout = findViewById(R.id.weik_header);
		
		tweetWeiKeFragment = new TweetWeiKeView();
		// The assignment inside the argument also stores this listener in headerDisplayListener.
		tweetWeiKeFragment.setDisplayHeaderViewListener(headerDisplayListener = new DisplayHeaderViewListener() {
			
			@Override
			public void display(boolean isDisplay) {
				if(isDisplay){
					headerViewLayout.setVisibility(View.VISIBLE);
				}else{
					headerViewLayout.setVisibility(View.GONE);
				}
				
			}
		});
		tweetPubWeiKeFragment = new TweetPubWeiKeView();
		// This is a separate listener with the same behaviour; restored fragments receive
		// headerDisplayListener instead.
		tweetPubWeiKeFragment.setDisplayHeaderViewListener(new DisplayHeaderViewListener() {
			@Override
			public void display(boolean isDisplay) {
				if(isDisplay){
					headerViewLayout.setVisibility(View.VISIBLE);
				}else{
					headerViewLayout.setVisibility(View.GONE);
				}
		}});
		listfrag.add(tweetWeiKeFragment);
		listfrag.add(tweetPubWeiKeFragment);
		mAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	private void initHeaderView(Bundle savedInstanceState) {
		headerView = new HeaderView(this, ViewType.TWEET_PUBLIC_WEIKE);
		headerView.onCreate(savedInstanceState);
		headerView.getTitleConversion().setVisibility(View.VISIBLE);
		headerView.setConversionVisible();
		headerView.getConversionLeftTextView().setText(
				res.getString(R.string.tv_in_weike_sift));
		headerView.getConversionRightTextView().setText(
				res.getString(R.string.tv_out_weike_sift));
		headerView.setOnButtonClickListener(new HeaderView.OnButtonClickListener() {
			@Override
			public boolean onClick(View view) {
				switch (view.getId()) {
				case R.id.widget_header_conversion_chat:
					weikeSiftFlag = 0;
					headerView.selectConversionChat();
					// When the page actually changes, onPageSelected repeats the same flag and
					// header update, so both paths leave the same state.
					mPager.setCurrentItem(0);
					break;
				case R.id.widget_header_conversion_contacts:
					weikeSiftFlag = 1;
					headerView.selectConversionContacts();
					mPager.setCurrentItem(1);
					break;
				}
				return false;
			}
		});
		
		ritBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TweetWeiKeFragmentActivity.this.finish();				
			}
		});
		tvOperate = headerView.getOperateTextView();
		tvOperate.setVisibility(View.VISIBLE);
		tvOperate.setText(res.getString(R.string.tv_sort));
		tvOperate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any flag value other than WEIKE_SIFT routes to the public fragment.
				if(weikeSiftFlag == WEIKE_SIFT){
					gotoWeikeSift();
				}else{
					gotoPubWeikeSift();
				}
				
			}
		});
	}

	private void gotoWeikeSift() {
		if(tweetWeiKeFragment!=null){
			tweetWeiKeFragment.startActivity();
		}
	}
	
	private void gotoPubWeikeSift() {
		if(tweetPubWeiKeFragment!=null){
			tweetPubWeiKeFragment.startActivity();
		}
	}
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity directly and returns true, so the base class never sees the
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			TweetWeiKeFragmentActivity.this.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
