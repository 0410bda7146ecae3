/*
 * Backs the attachment grid with a fixed list that AttachModel loads once at construction for the
 * given view type. Each cell shows the entry's icon and name and forwards taps by entry id. The
 * listener may be set or replaced at any time, because each click reads the field when it happens.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belterix.clover.model.AttachModel;
import cn.com.belterix.clover.widget.ViewType;

import com.melvirix.R;

import java.util.List;

/**
 * The attachment grid of the input bar (picture, camera, video, document, comment), with the
 * entries AttachModel gives for the view type. A tap hands the entry's id to the listener.
 */
public class AttachmentAdapter extends BaseAdapter {

    /** Told which attachment entry was tapped (one of the R.id.widget_input_attachments_* ids). */
    public interface onAttachClickListener {
        void onAttachClick(int id);
    }

    private final LayoutInflater inflater;
    private final List<AttachModel.AttachMentBean> attachments;
    private onAttachClickListener listener;

    public AttachmentAdapter(Activity activity, ViewType type) {
        this.inflater = LayoutInflater.from(activity);
        // Loaded only here, so the grid keeps the entries of the type given at construction.
        this.attachments = new AttachModel().load(type);
    }

    public void setOnAttachClickListener(onAttachClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public AttachModel.AttachMentBean getItem(int position) {
        return attachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the entries' own ids rather than positions, the same value the click
        // listener receives.
        return attachments.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_attachment, parent, false);
        }
        final AttachModel.AttachMentBean bean = attachments.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.attachment_icon);
        TextView name = (TextView) convertView.findViewById(R.id.attachment_name);
        icon.setImageResource(bean.getResId());
        name.setText(bean.getName());
        // A new listener is set on every bind because a recycled cell may show another entry; the
        // final bean captures this position's entry.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps are ignored.
                if (listener != null) {
                    listener.onAttachClick(bean.getId());
                }
            }
        });
        return convertView;
    }
}
