/*
 * Shows the interaction guide layout as a popup through PopupWindowHelper and closes it on any tap
 * on the inflated view; show is skipped while the anchor has no window token.
 */
package cn.com.belterix.clover.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import cn.com.belterix.clover.utils.PopupWindowHelper;

import com.melvirix.R;

public class GuideWindow extends PopupWindowHelper {

    public GuideWindow(Context mContext, View parent) {
        super(mContext, parent);
    }

    @Override
    public View getView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.interaction_guide, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void show() {
        // A view without a window token is not attached to a window, and a popup cannot be shown
        // against it, so the call quietly does nothing then.
        if (parent.getWindowToken() != null) {
            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        }
    }

}
