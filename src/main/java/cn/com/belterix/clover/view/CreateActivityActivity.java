/*
 * A publish screen for a class activity that differs from the base only in its camera action and
 * title text, and in requiring a title.
 */
package cn.com.belterix.clover.view;

import cn.com.belterix.clover.manager.utils.Constants;

import com.melvirix.R;

/**
 * 发起活动: announces a class activity to the class feed: its name (title), description, pictures and
 * voice. Pictures are picked with the camera action Constants.CAMERA_CREATE_ACTIVITY; the item
 * goes to UploadService.
 */
public class CreateActivityActivity extends BasePublishActivity {

    @Override
    protected String getCameraAction() {
        return Constants.CAMERA_CREATE_ACTIVITY;
    }

    @Override
    protected int getTitleRes() {
        return R.string.create_activity_title;
    }

    @Override
    protected boolean hasTitle() {
        return true;
    }

    @Override
    protected boolean validate() {
        // checkTitle runs first, so a missing title stops validation before the base checks run.
        return checkTitle() && super.validate();
    }
}
