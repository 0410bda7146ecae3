/*
 * Wraps the header views that a host activity has already inflated. onCreate looks each one up by
 * id, sets up the back click handling, and then shows or hides the back, title, plus, plain and
 * conversion views according to the ViewType given to the constructor. Back clicks and conversion
 * tab clicks go through one OnButtonClickListener. For back, a missing listener or a false return
 * finishes the activity. setTitle measures the title text and adds RelativeLayout rules so that a
 * long title fits between its neighbours. onCreate must run after the activity's content view is
 * set and before any method that touches the looked-up views, because those fields are null until
 * then.
 */
package cn.com.belterix.clover.widget;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.widget.RotateImageView;
import com.melvirix.R;

/**
 * 主头部navigation widget
 *
 */
public class HeaderView {

    /**
     * Null when the one-argument constructor is used; onCreate then applies no visibility preset.
     */
    private ViewType viewType;

    private Activity activity;

    private ImageView searchView;

    private TextView optionTv;

    /*主页面头*/
    private RadioGroup homeRadios;

    private RadioGroup studyRadioGroup;

    private View HomeContainer;

    private TextView tvTitle;

    private TextView tvBack;

    private RelativeLayout rlHeadView;

    private ImageView ivMarkStar;

    private RotateImageView rivSetting;

    private RotateImageView rivBack;

    private RotateImageView rivPlus;

    private RotateImageView rivPlain;

    private ImageView rivSift;

    private TextView tvRight;

    /**
     * Read at click time and may be null: back clicks then finish the activity, and conversion tab
     * clicks do nothing.
     */
    private OnButtonClickListener onButtonClickListener;

    private LinearLayout llTitleConversion;

    private TextView tvCVContacts;

    private TextView tvCVChat;

    private View tvClose;

    private View homeConversion;

    private TextView conversionCounter;

    private View tweetNewIc;

    private View noticeNewIc;

    public RelativeLayout getRlHeadView() {
        return rlHeadView;
    }

    public TextView getTvBack() {
        return tvBack;
    }

    public ImageView getSearchView() {
        return searchView;
    }

    public TextView getOptionTv() {
        return optionTv;
    }

    public View getTvClose() {
        return tvClose;
    }

    public View getNoticeNewMark() {
        return noticeNewIc;
    }

    public View getTweetNewMark() {
        return tweetNewIc;
    }

    /**
     * Only stores its arguments; no view is looked up until onCreate.
     */
    public HeaderView(Activity activity, ViewType viewType) {
        this.activity = activity;
        this.viewType = viewType;
    }

    /**
     * Leaves viewType null, so onCreate only wires the two back handlers.
     */
    public HeaderView(Activity activity) {
        this.activity = activity;
    }

    /**
     * Needs onCreate first, since tvBack is null before it; resid is a string resource shown in
     * the text-style back view.
     */
    public void setHomeTitle(int resid){
        tvBack.setVisibility(View.VISIBLE);
        tvBack.setText(resid);
    }

    public void onCreate(Bundle savedInstanceState) {
        // Each lookup is cast to the widget type the code expects, so a view with the same id but
        // another class throws ClassCastException. A missing tv_back or widget_header_back leaves
        // a null field, and the listener setup below then fails.
        optionTv = (TextView) activity. findViewById(R.id.header_extra_option);
        searchView = (ImageView) activity.findViewById(R.id.widget_header_search);
        tvBack = (TextView) activity.findViewById(R.id.tv_back);
        tvClose = activity.findViewById(R.id.tv_close);
        rivBack = (RotateImageView) activity.findViewById(R.id.widget_header_back);
        tvTitle = (TextView) activity.findViewById(R.id.widget_header_title);
        rivPlus = (RotateImageView) activity.findViewById(R.id.widget_header_plus);
        rivSift = (ImageView) activity.findViewById(R.id.widget_header_sift);
        rivPlain = (RotateImageView) activity.findViewById(R.id.widget_header_plain);
        rivSetting = (RotateImageView) activity.findViewById(R.id.widget_header_setting);
        rlHeadView = (RelativeLayout) activity.findViewById(R.id.widget_header_box);
        llTitleConversion = (LinearLayout) activity.findViewById(R.id.widget_header_conversion);
        tvCVChat = (TextView) activity.findViewById(R.id.widget_header_conversion_chat);
        tvCVContacts = (TextView) activity.findViewById(R.id.widget_header_conversion_contacts);
        tvRight = (TextView) activity.findViewById(R.id.widget_header_tweet_text_operate);
        ivMarkStar = (ImageView) activity.findViewById(R.id.widget_header_tweet_img_star);
        studyRadioGroup = (RadioGroup) activity.findViewById(R.id.widget_header_study_group);


        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is offered the chance to handle back first, once, as for rivBack.
                // If there is no listener, or it returns false, the activity is finished.
                if (onButtonClickListener == null || !onButtonClickListener.onClick(rivBack)) {
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }
        });

        rivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the text back view: the listener receives rivBack and consumes the
                // click by returning true.
                if (onButtonClickListener == null || !onButtonClickListener.onClick(rivBack)) {
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }
        });
        // Applies per-screen visibilities. Types with no branch, and the MAIN, CONVERSATION and
        // homework or exam branches, leave the untouched views as the XML layout has them.
        if (viewType != null) {
            // The main screen hides only the back icon; every other view keeps its layout state.
            if (viewType == ViewType.MAIN) {
                rivBack.setVisibility(View.GONE);
            } else if (viewType == ViewType.CHAT || viewType == ViewType.SETTINGS_SON) {
                rivBack.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                rivPlus.setVisibility(View.GONE);
                rivPlain.setVisibility(View.GONE);
                llTitleConversion.setVisibility(View.GONE);
            } else if (viewType == ViewType.TWEET_COMMENT || viewType == ViewType.CREATE_ACTIVITY
                    || viewType == ViewType.ACTIVITY_BRIEF_INTRODUCTION || viewType == ViewType.ACTIVITY_ATTENDS_LIST
                    || viewType == ViewType.CHOOSE_UPLOAD_FILE | viewType == ViewType.REQLY_LIST) {
                rivBack.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                rivPlus.setVisibility(View.GONE);
                rivPlain.setVisibility(View.GONE);
                llTitleConversion.setVisibility(View.GONE);
            } else if (viewType == ViewType.TWEET_PUB_NOTIFACATION || viewType == ViewType.TWEET_PUB_NOTE
                    || viewType == ViewType.TWEET_PUB_HOMEWORK) {
                rivBack.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                rivPlus.setVisibility(View.GONE);
                // Publishing screens are the only presets that show the plain button next to back
                // and title.
                rivPlain.setVisibility(View.VISIBLE);
                llTitleConversion.setVisibility(View.GONE);
            } else if (viewType == ViewType.TWEET_AT_ME
                    || viewType == ViewType.TWEET_COMMENT_AT_ME
                    || viewType == ViewType.TWEET_HOMEWORK
                    || viewType == ViewType.TWEET_NOTIFIFATION
                    || viewType == ViewType.TWEET_WEIKE
                    || viewType == ViewType.TWEET_PRAISE_ME) {
                rivBack.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                rivPlus.setVisibility(View.GONE);
                rivPlain.setVisibility(View.GONE);
                llTitleConversion.setVisibility(View.GONE);
            } else if(viewType == ViewType.GROUP){
                // Same as the plain list presets, except the back icon is hidden.
                rivBack.setVisibility(View.GONE);
                tvTitle.setVisibility(View.VISIBLE);
                rivPlus.setVisibility(View.GONE);
                rivPlain.setVisibility(View.GONE);
                llTitleConversion.setVisibility(View.GONE);
            } else if (viewType == ViewType.CONVERSATION || viewType == ViewType.TWEET_PUBLIC_WEIKE) {
                // These two types only attach the tab click forwarder; visibilities are not
                // changed here.
                tvCVChat.setOnClickListener(conversionClickListener);
                tvCVContacts.setOnClickListener(conversionClickListener);
            } else if (viewType == ViewType.CLASS_ALBUM || viewType == ViewType.ACTIVITY_LIST
                    || viewType == ViewType.ACTIVITY_OPUS_LIST || viewType == ViewType.COMMENT_LIST) {
                rivBack.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                // These list screens are the only presets that show the plus button.
                rivPlus.setVisibility(View.VISIBLE);
                rivPlain.setVisibility(View.GONE);
                llTitleConversion.setVisibility(View.GONE);
            } else if (viewType == ViewType.CONTACTS) {
                rivBack.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                rivPlus.setVisibility(View.GONE);
                rivPlain.setVisibility(View.GONE);
                llTitleConversion.setVisibility(View.GONE);
            } else if (viewType == ViewType.STUDENT_GROUP) {
                rivBack.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                rivPlus.setVisibility(View.GONE);
                rivPlain.setVisibility(View.GONE);
                llTitleConversion.setVisibility(View.GONE);
            } else if (viewType == ViewType.FROM_HOMEWORK || viewType == ViewType.FROM_EXAM) {
                // Shows the text back and close views, and nothing is hidden. Because setTitle
                // later checks tvClose visibility, this choice changes how a long title is
                // anchored.
                tvBack.setVisibility(View.VISIBLE);
                tvClose.setVisibility(View.VISIBLE);
            }
        }
    }

    public View getHomeContainer(){
        return HomeContainer;
    }
    public RadioGroup getHomeRadios(){
        return homeRadios;
    }
    public RadioGroup getStudyRadioGroup(){
        return studyRadioGroup;
    }
    public View getHomeConversion(){
        return homeConversion;
    }
    public TextView getConversionCounter(){
        return conversionCounter;
    }

    public void setTitle(int titleResourseId) {
        // Resolves the resource and delegates; an empty string then leaves the title unchanged.
        final String title = activity.getString(titleResourseId);
        setTitle(title);
    }

    public void setTitle(String title, ViewType type){
        // Only CHAT is handled; any other type leaves both the text and the layout rules
        // untouched.
        switch (type){
        	case CHAT:
        		// The rules are added to the existing params object, confining the title between
        		// the text back view and the plus button. Visibility is not changed.
        		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
        		tvTitle.setText(title);
        		params.addRule(RelativeLayout.RIGHT_OF, R.id.tv_back);
        		params.addRule(RelativeLayout.LEFT_OF, R.id.widget_header_plus);
        		break;
        }

    }

    public void setTitle(String title) {
        // A null or empty title is ignored, so the previous text and visibility remain.
        if (!TextUtils.isEmpty(title)) {
            if (tvTitle != null) {
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(title);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
                // The title's pixel width with the title view's paint, compared below against the
                // two dimension limits.
                int width = (int) Layout.getDesiredWidth(title, tvTitle.getPaint());
                int maxTitleWidth1 = activity.getResources().getDimensionPixelSize(R.dimen.max_title_width1);
                int maxTitleWidth2 = activity.getResources().getDimensionPixelSize(R.dimen.max_title_width2);
                // A title narrower than max_title_width2 clears the BELOW, RIGHT_OF and LEFT_OF
                // anchors by setting them to 0. This removes rules left over from an earlier long
                // title, so the view falls back to its remaining layout rules.
                if (width < maxTitleWidth2) {
                    params.addRule(RelativeLayout.BELOW, 0);
                    params.addRule(RelativeLayout.RIGHT_OF, 0);
                    params.addRule(RelativeLayout.LEFT_OF, 0);
                } else {
                    // With the close view showing, the title is anchored to its right before the
                    // width checks.
                    if(tvClose.getVisibility() == View.VISIBLE) {
                        params.addRule(RelativeLayout.RIGHT_OF, R.id.tv_close);
                        params.addRule(RelativeLayout.BELOW);
                    }
                    // The threshold is max_title_width1 when close is gone and max_title_width2
                    // when it is visible. For example, with width2 = 200 px and width1 = 300 px, a
                    // 250 px title passes the first test. With close gone, it then fails every
                    // width > 300 test, so no rule is added and any earlier anchors stay in place.
                    maxTitleWidth1 = tvClose.getVisibility() == View.GONE ? maxTitleWidth1 : maxTitleWidth2;
                    // If right-side text is showing, the title's right edge stops at
                    // header_extra_ll. Its left edge follows whichever back view is visible,
                    // unless close already anchors it.
                    if (width > maxTitleWidth1 && (tvRight.getVisibility() == View.VISIBLE || optionTv.getVisibility() == View.VISIBLE)) {
                        params.addRule(RelativeLayout.LEFT_OF, R.id.header_extra_ll);
                        if(tvClose.getVisibility() == View.GONE) {
                            if(tvBack.getVisibility() == View.VISIBLE) {
                                params.addRule(RelativeLayout.RIGHT_OF, R.id.tv_back);
                            } else{
                                params.addRule(RelativeLayout.RIGHT_OF, R.id.widget_header_back);
                            }
                        }
                    } else if(width > maxTitleWidth1 && tvClose.getVisibility() == View.VISIBLE){
                        params.addRule(RelativeLayout.RIGHT_OF, R.id.tv_close);
                    } else if (width > maxTitleWidth1) {
                        if(tvBack.getVisibility() == View.VISIBLE) {
                            params.addRule(RelativeLayout.RIGHT_OF, R.id.tv_back);
                        } else{
                            params.addRule(RelativeLayout.RIGHT_OF, R.id.widget_header_back);
                        }
                        if (rivPlus.getVisibility() == View.VISIBLE){
                            params.addRule(RelativeLayout.LEFT_OF, R.id.widget_header_plus);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only hides the title; the conversion tabs' own visibility is not touched.
     */
    public void setConversionVisible() {
        if (tvTitle != null) {
            tvTitle.setVisibility(View.GONE);
        }
    }

    public RotateImageView getRivPlus() {
        return rivPlus;
    }

    public ImageView getRivSift(){
        return rivSift;
    }

    public RotateImageView getRivBack() {
        return rivBack;
    }

    public RotateImageView getRivPlain() {
        return rivPlain;
    }

    public TextView getOperateTextView() {
        return tvRight;
    }

    public LinearLayout getTitleConversion() {
        return llTitleConversion;
    }

    /**
     * Forwards the tapped tab view and ignores the listener's return value. onCreate attaches it
     * only for CONVERSATION and TWEET_PUBLIC_WEIKE.
     */
    View.OnClickListener conversionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (onButtonClickListener != null) {
                onButtonClickListener.onClick(v);
            }
        }

    };

    /**
     * Restyles both tabs so the chat side looks selected, with a green label on the left drawable
     * and white text on the right. It does not fire the listener; selectConversionContacts is the
     * mirror case.
     */
    public void selectConversionChat() {
        tvCVChat.setBackgroundResource(R.drawable.ic_header_left_c);
        tvCVChat.setTextColor(activity.getResources().getColor(R.color.green));
        tvCVContacts.setBackgroundResource(R.drawable.ic_header_right_n);
        tvCVContacts.setTextColor(Color.WHITE);
    }

    public void selectConversionContacts() {
        tvCVChat.setBackgroundResource(R.drawable.ic_header_left_n);
        tvCVChat.setTextColor(Color.WHITE);
        tvCVContacts.setBackgroundResource(R.drawable.ic_header_right_c);
        tvCVContacts.setTextColor(activity.getResources().getColor(R.color.green));
    }

    public TextView getConversionLeftTextView() {
        return tvCVChat;
    }

    public TextView getConversionRightTextView() {
        return tvCVContacts;
    }

    public ImageView getHomeWorkStarButton(){
        return ivMarkStar;
    }

    /**
     * Can be called before or after onCreate, because the handlers read the field only when a
     * click happens.
     */
    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }

    public void setHomeTitleVisible() {
        // Shows or hides the whole header box, including every child view.
        rlHeadView.setVisibility(View.VISIBLE);
    }

    public void setHeaderBgColor(int color) {
        rlHeadView.setBackgroundColor(color);
    }

    public void setHeaderBgResources(int resId) {
        rlHeadView.setBackgroundResource(resId);
    }

    public void setHomeTitleGone() {
        rlHeadView.setVisibility(View.GONE);
    }

    public RotateImageView getRivSetting() {
        return rivSetting;
    }

    public TextView getTitleTv() {
        return tvTitle;
    }

    /**
     * Returns the same field as getHomeContainer.
     */
    public View getHomeHeader(){
        return HomeContainer;
    }

    /**
     * For back clicks, return true to stop the activity from finishing. For conversion tabs, the
     * result is ignored.
     */
    public interface OnButtonClickListener {
        public boolean onClick(View v);
    }

}
