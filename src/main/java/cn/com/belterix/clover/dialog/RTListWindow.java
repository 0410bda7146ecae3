/*
 * Popup list window for a list of OperItem rows, each showing an icon and a title string from
 * resources. The constructor fixes the background, width and horizontal offset from resources.
 * show sets the window alpha to 0.8 and places the popup under the anchor, and the dismiss
 * listener sets it back to 1.
 */
package cn.com.belterix.clover.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import cn.com.belterix.clover.entity.OperItem;

import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.melvirix.R;

import java.util.List;

public class RTListWindow extends PopupListWindow{
    private Context mContext;
    /**
     * Read from a dimension resource in pixels and added to the horizontal position in show.
     */
    int xOffet;


    public RTListWindow(Context context) {
        super(context);
        mContext = context;

        Resources r = mContext.getResources();
        Drawable shape = r.getDrawable(R.drawable.popup_right);

        setBackgroundDrawable(shape);
        setWidth(r.getDimensionPixelSize(R.dimen.call_window_width));

        xOffet = r.getDimensionPixelSize(R.dimen.right_popup_x_offet);

        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
    }

    public void setList(List<OperItem> datas) {
        setAdapter(new QuickAdapter<OperItem>(mContext, R.layout.item_popup_list, datas) {
            @Override
            protected void convert(BaseAdapterHelper helper, OperItem item) {
                helper.setImageResource(R.id.image, item.getResImageId());
                // The title is stored as a string resource id and resolved through the context for
                // each row.
                helper.setText(R.id.text, mContext.getString(item.getResTitleId()));

            }
        });
    }

    public void show(View parent) {
        setWindowAlpha(0.8f);

        int[] location = new int[2];
        parent.getLocationOnScreen(location);

        // x is the anchor's left minus half its width plus xOffet, using integer division: for
        // left 500 and width 101, 500 + 50 - 101 = 449 before the offset; y is the anchor's bottom
        // edge on screen.
        showAtLocation(parent, Gravity.NO_GRAVITY, location[0]+parent.getWidth()/2-parent.getWidth() + xOffet, location[1] + parent.getHeight());
    }
}
