/*
 * Binds TweetItem entries to item_vote_list rows, reusing row views through ViewHolder. Each bind
 * reads the item straight from the base class's mList and fills its title, owner, date and comment
 * count.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.belterix.clover.model.TweetItem;

import com.utils.DateUtils;
import com.utils.StringUtils;
import com.melvirix.R;

/**
 * Rows of the "my votes" list of RelatedMeActivity: the vote's question, its author, date and
 * comment count. getItem gives the TweetItem of a row.
 */
public class VoteListAdapter extends ArrayListAdapter<TweetItem> {

    public VoteListAdapter(Activity activity) {
        // built with the screen (a field of it), before the screen has its context
        super(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_vote_list, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.vote_title);
            holder.owner = (TextView) convertView.findViewById(R.id.vote_owner);
            holder.date = (TextView) convertView.findViewById(R.id.vote_date);
            holder.comments = (TextView) convertView.findViewById(R.id.vote_comments);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TweetItem item = mList.get(position);
        // Falls back to the item's words when the title is empty, so a vote without a title still
        // shows its text.
        holder.title.setText(StringUtils.isEmpty(item.getTitle()) ? item.getWords() : item.getTitle());
        holder.owner.setText(item.getOwenerName());
        // A null create date shows an empty string. The text is still set, so a recycled row does
        // not keep the previous item's date.
        holder.date.setText(item.getCreateDate() == null ? "" : DateUtils.getDateToStr(item.getCreateDate().getTime()));
        // String.valueOf makes the count text. An int passed to setText would be taken as a string
        // resource id.
        holder.comments.setText(String.valueOf(item.getCommentsCount()));
        return convertView;
    }

    static class ViewHolder {
        TextView title;
        TextView owner;
        TextView date;
        TextView comments;
    }
}
