/*
 * Binds RelateMeDTO entries to item_relate rows. Each bind loads the avatar through the app's
 * bitmap manager, from a URL built from the host and the item's uid. It attaches a listener that
 * passes uid, role and name to UIhelper.toSinature, maps the type string to an action label, and
 * fills the name, time, content and feed text. Rows are recycled through ViewHolder, so every view
 * is reset on each bind.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.manager.dto.RelateMeDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.LinkTextView;

import com.tools.HttpUtils;
import com.tools.ImageSpanUtils;
import com.utils.DateUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.List;

/**
 * Rows of RelatedMeActivity: who did what to one of my feed items (comment, praise, mention),
 * the words of it and of the item. The list is the activity's own; it calls
 * notifyDataSetChanged after changing it. The avatar opens that user's profile.
 */
public class RelateMeAdapter extends ArrayListAdapter<RelateMeDTO> {

    /**
     * Only its host is used here, to build the avatar URLs.
     */
    private final HttpUtils httpUtils;
    private final LayoutInflater inflater;
    /**
     * One instance, shared by every row's setLinkText call.
     */
    private final ImageSpanUtils imageSpanUtils = new ImageSpanUtils();

    public RelateMeAdapter(HttpUtils httpUtils, List<RelateMeDTO> items, Activity activity) {
        super(activity);
        this.httpUtils = httpUtils;
        // mList is the base class's list field; it is set to the given list, not to a copy.
        this.mList = items;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_relate, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.relate_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.relate_name);
            holder.action = (TextView) convertView.findViewById(R.id.relate_action);
            holder.time = (TextView) convertView.findViewById(R.id.relate_time);
            holder.content = (LinkTextView) convertView.findViewById(R.id.relate_content);
            holder.feedContent = (TextView) convertView.findViewById(R.id.relate_feed_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final RelateMeDTO item = mList.get(position);
        AppContext.getInstance().getBitmapManager().displayAvatarImage(
                Constants.buildAvatarUrl(httpUtils.getHost(), item.getUid()), holder.avatar);
        // A new listener replaces the old one on every bind. It captures this row's final item, so
        // a recycled row never opens the previous user.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIhelper.toSinature(mContext, item.getUid(), item.getRole(), item.getName());
            }
        });
        holder.name.setText(item.getName());
        holder.action.setText(actionText(item.getType()));
        // The dateline is multiplied by 1000, so it is taken as seconds. For example, 1000000000
        // becomes 1000000000000 ms. The L suffix makes the product a long, so it cannot overflow
        // an int.
        holder.time.setText(DateUtils.getDateToStr(item.getDateline() * 1000L));
        // Both branches set visibility, because a recycled row may have been hidden for an earlier
        // item with no content.
        if (StringUtils.isEmpty(item.getContent())) {
            holder.content.setVisibility(View.GONE);
        } else {
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setLinkText(imageSpanUtils, item.getContent());
        }
        holder.feedContent.setText(item.getFeedContent());
        return convertView;
    }

    /**
     * Maps the server type: "comment" and "like" get their own labels. Any other value, including
     * null, falls through to the mentioned label, since equals is called on the literal.
     */
    private int actionText(String type) {
        if ("comment".equals(type)) {
            return R.string.relate_me_commented;
        } else if ("like".equals(type)) {
            return R.string.relate_me_praised;
        }
        return R.string.relate_me_mentioned;
    }

    static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView action;
        TextView time;
        LinkTextView content;
        TextView feedContent;
    }
}
