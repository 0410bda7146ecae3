/*
 * Inherits the homework setup of HWAddHomeWorkActivity and changes only the camera action and the
 * title. Its validate replaces the parent's entirely with a picture check, so neither the title
 * check nor the base checks run.
 */
package cn.com.belterix.clover.view;

import cn.com.belterix.clover.manager.utils.Constants;

import com.melvirix.R;

/**
 * 拍照布置作业: homework given as photos (of the book or the worksheet) with optional words, to the
 * chosen classes. Pictures are required. Its camera action is "start_from_upload".
 */
public class HomeWorkPubView extends HWAddHomeWorkActivity {

    @Override
    protected String getCameraAction() {
        return Constants.CAMERA_UPLOAD_HOMEWORK;
    }

    @Override
    protected int getTitleRes() {
        return R.string.pub_homework;
    }

    @Override
    protected boolean validate() {
        return checkPictures();
    }
}
