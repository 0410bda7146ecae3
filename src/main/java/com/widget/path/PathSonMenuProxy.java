/*
 * Sets the default label and icon of a PathSonMenu from its slot around the home menu and from
 * whether the current host is a teacher. The host is read from the AppContext singleton when the
 * proxy is created, so a null host fails in the constructor, where its name is logged. Callers
 * pass one of the four slot codes to setDefaultImage, which dispatches to one setter per slot.
 */
package com.widget.path;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.model.ContactItem;

import com.lidroid.xutils.util.LogUtils;
import com.melvirix.R;

@Deprecated
public class PathSonMenuProxy {
    private PathSonMenu pathSonMenu;
    private static final int LEFT = 1;
    private static final int LEFT_ABOVE = 2;
    private static final int RIGHT_ABOVE = 3;
    private static final int RIGHT = 4;
    /**
     * The field initializer runs before the constructor body, so the host is fixed for the proxy's
     * lifetime.
     */
    private ContactItem host = AppContext.getInstance().getHost();
    public PathSonMenuProxy(PathSonMenu pathSonMenu) {
        this.pathSonMenu = pathSonMenu;
        LogUtils.d(host.getName());
    }

    /**
     * The LEFT slot leaves the menu's text and image unchanged.
     */
    private void setLeftMenuImag() {
    }

    /**
     * For example, slot 2 gives a teacher the view_tweet_type_eassy text with the album icon, and
     * anyone else the camera icon with the from_camara text.
     */
    private void setLeftAboveMenuImag() {
        if (host.isTeacher()) {
            pathSonMenu.SetText(R.string.view_tweet_type_eassy);
            pathSonMenu.setImageResource(R.drawable.icon_menu_note_album);
        } else {
            pathSonMenu.setImageResource(R.drawable.icon_menu_note_camera);
            pathSonMenu.SetText(R.string.from_camara);
        }
    }

    private void setRightAboveHomeMenuImag() {
        if (host.isTeacher()) {
            pathSonMenu.SetText(R.string.from_emotion);
            pathSonMenu.setImageResource(R.drawable.icon_menu_note_emotion);
        } else {
            pathSonMenu.setImageResource(R.drawable.icon_menu_note_album);
            pathSonMenu.SetText(R.string.from_album);
        }
    }

    private void setRightHomeMenuImag() {
        if (host.isTeacher()) {
            pathSonMenu.SetText(R.string.appliction_homework);
            pathSonMenu.setImageResource(R.drawable.icon_menu_note_words);
        } else {
            pathSonMenu.setImageResource(R.drawable.icon_menu_note_emotion);
            pathSonMenu.SetText(R.string.from_emotion);
        }
    }

    public void setDefaultImage( int position ) {
        switch ( position ) {
            case LEFT:
                setLeftMenuImag();
                break;
            case LEFT_ABOVE:
                setLeftAboveMenuImag();
                break;
            case RIGHT_ABOVE:
                setRightAboveHomeMenuImag();
                break;
            case RIGHT:
                setRightHomeMenuImag();
                break;
            // Codes outside 1 to 4 leave the menu unchanged.
            default:
                break;
        }
    }
}
