/*
 * Hosts a homework-submission screen. It registers itself with ActivityManager, passes the
 * launching intent's extras to a new HomeWorkStdSubmitFragment in the fragment container, and
 * builds a header whose style depends on whether the current host is a teacher. The back key goes
 * to the fragment first, and the header's back and close buttons end screens through
 * ActivityManager. As the fragment's title listener, it rewrites the header title whenever it is
 * given a new title.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.common.ActivityManager;
import cn.com.belterix.clover.view.fragment.HomeWorkStdSubmitFragment;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.tweet.service.HomeWorkService;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.ioc.view.FoxIocFragment;
import com.tools.HttpUtils;
import com.widget.RotateImageView;
import com.melvirix.R;

public class HomeWorkStdSubmitActivity extends FoxIocActivity implements HomeWorkStdSubmitFragment.OnTitleChangedListener {

    public TextView annexText;

    private RotateImageView headerBack;

    private HeaderView headerView;

    @ViewInject(id = R.id.view_tweet_publish_voice_icon)
    private ImageView ivVoiceIcon;

    @ViewInject(id = R.id.attach_layout)
    private LinearLayout attachLayout;

    private AppContext appContext;

    @Inject
    private HomeWorkService homeWorkService;
    @Inject
    private HttpUtils httpUtils;

    int screenWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityManager.getInstance().addActivity(this);

        setContentView(R.layout.homework_submit);
        // Must be set before initHeader and onTitleChanged run, since both read the host from it.
        appContext = (AppContext) getApplication();

        Bundle bundle = getIntent().getExtras();
        HomeWorkStdSubmitFragment homeWorkStdSubmitFragment = new HomeWorkStdSubmitFragment();
        homeWorkStdSubmitFragment.setArguments(bundle);
        // The intent extras become the fragment's arguments unchanged, so a null bundle reaches
        // the fragment as null arguments.
        addFragment(homeWorkStdSubmitFragment);
        initHeader(savedInstanceState);
    }

    public void addFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace removes whatever already sits in the container. onCreate runs again after
        // recreation, so a fresh fragment built from the intent takes the place of any restored
        // one.
        ft.replace(R.id.fragment_container, fragment);
        // Allows the commit even after state has been saved, at the cost that this transaction can
        // be lost if that state is later restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment != null) {
                // The cast assumes the container holds a FoxIocFragment; any other Fragment type
                // throws ClassCastException here.
                boolean handle = ((FoxIocFragment) fragment).onKeyDown(keyCode, event);
                // Back is consumed and the activity finished only when the fragment reports it did
                // not handle the key; a handled key is consumed without the default behaviour.
                if (!handle) {
                    ActivityManager.getInstance().finishActivity();
                }
                return true;
            }
        }
        // Reached for keys other than back, and for back when the container is empty.
        return super.onKeyDown(keyCode, event);
    }

    void initHeader(Bundle savedInstanceState) {
        // Teachers get a header built with FROM_HOMEWORK; every other host gets the default
        // header.
        if (appContext.getHost().isTeacher()) {
            headerView = new HeaderView(this, ViewType.FROM_HOMEWORK);
        } else {
            headerView = new HeaderView(this);
        }
        headerView.onCreate(savedInstanceState);
        headerView.setTitle(R.string.hw_homework_content_title2);

        headerView.getTvClose().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Close ends every activity tracked by ActivityManager, not only this one, unlike
                // the back button below.
                ActivityManager.getInstance().finishAllActivity();
            }
        });
        headerBack = headerView.getRivBack();
        // Uses the same call as an unhandled hardware back in onKeyDown, so both back paths end
        // the screen the same way.
        headerBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityManager.getInstance().finishActivity();
            }

        });
    }

    @Override
    public void onTitleChanged(String title) {
        // Example: the title "Unit 3" for a teacher gives format_submit_homework filled with "Unit
        // 3". A null title or a non-teacher host always falls back to the fixed
        // hw_homework_content_title2.
        if (title != null && appContext.getHost().isTeacher())
            headerView.setTitle(getString(R.string.format_submit_homework, title));
        else
            headerView.setTitle(R.string.hw_homework_content_title2);
    }

}
