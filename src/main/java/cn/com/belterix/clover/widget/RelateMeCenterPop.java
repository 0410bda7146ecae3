/*
 * Shows a list of strings in a focusable pop-up under an anchor view, centred on it horizontally.
 * The row at the stored position has its text selected and its tick shown. The inner adapter reads
 * the outer items and position fields directly, so a new list or position only needs
 * notifyDataSetChanged to redraw. Taps on the pop-up's background dismiss it, row taps go to the
 * host's listener, and show() does nothing for a finishing activity.
 */
package cn.com.belterix.clover.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down list under a title: one row per choice, the current one ticked. The host hands in
 * the choices and the item listener, marks the current choice with setPosition before show(), and
 * dismisses the pop-up from its listener.
 */
public class RelateMeCenterPop {

    private final Activity activity;
    private final View anchor;
    private final PopupWindow popupWindow;
    private final ListView listView;
    private final ItemAdapter adapter = new ItemAdapter();
    private List<String> items = new ArrayList<String>();
    /**
     * Index of the current row; it starts at 0, so the first row is ticked until setPosition is
     * called.
     */
    private int position;

    public RelateMeCenterPop(Activity activity, View anchor) {
        this.activity = activity;
        this.anchor = anchor;
        View content = LayoutInflater.from(activity).inflate(R.layout.relate_me_center_popuwindow, null);
        listView = (ListView) content.findViewById(R.id.relate_pop_list);
        listView.setAdapter(adapter);
        // Taps on the content outside the list rows close the window.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The width comes from resources, and the window is focusable, so it takes the back key.
        popupWindow = new PopupWindow(content, activity.getResources().getDimensionPixelSize(
                R.dimen.feed_center_pop_width), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent background lets a touch outside close the window.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
    }

    public void setInitAdapter(List<String> items) {
        // The given list is kept rather than copied, so later changes to it appear on the next
        // redraw; null becomes an empty list.
        this.items = items == null ? new ArrayList<String>() : items;
        adapter.notifyDataSetChanged();
    }

    public void setListViewItemListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    /** The row shown as the current choice. */
    public void setPosition(int position) {
        this.position = position;
        adapter.notifyDataSetChanged();
    }

    public void show() {
        if (activity.isFinishing()) {
            return;
        }
        // Centres under the anchor: an anchor 400 wide and a pop-up 240 wide give xoff 80, and a
        // pop-up wider than the anchor gets a negative offset.
        int xoff = (anchor.getWidth() - popupWindow.getWidth()) / 2;
        popupWindow.showAsDropDown(anchor, xoff, 0);
    }

    public void dismiss() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // Rows are recycled, so the selected state and the tick visibility must be set again
            // on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.center_dialog_item, parent, false);
            }
            TextView text = (TextView) convertView.findViewById(R.id.dialog_item_title);
            ImageView check = (ImageView) convertView.findViewById(R.id.dialog_item_check);
            text.setText(items.get(i));
            boolean current = i == position;
            text.setSelected(current);
            // INVISIBLE rather than GONE keeps the tick's space in every row.
            check.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
