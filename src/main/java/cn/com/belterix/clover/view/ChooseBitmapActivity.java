/*
 * Configures the shared publish screen for a work: its camera action, its title, and a check that
 * passes only when pictures have been picked.
 */
package cn.com.belterix.clover.view;

import cn.com.belterix.clover.manager.utils.Constants;

import com.melvirix.R;

/**
 * 作品: shows a work (pictures are required) with a few words on the class feed. Pictures are picked
 * with the camera action Constants.OPUS_FILE; the item goes to UploadService.
 */
public class ChooseBitmapActivity extends BasePublishActivity {

    @Override
    protected String getCameraAction() {
        return Constants.OPUS_FILE;
    }

    @Override
    protected int getTitleRes() {
        return R.string.choose_opus_title;
    }

    @Override
    protected boolean validate() {
        // No text check is made here, so a work with pictures but no words is accepted.
        return checkPictures();
    }
}
