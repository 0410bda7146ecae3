/*
 * Shows channel threads from the inherited list, keeping a ViewHolder in each row's tag so
 * recycled rows skip findViewById.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.belterix.clover.manager.dto.ChannelDTO;

import com.utils.DateUtils;
import com.melvirix.R;

import java.util.List;

/**
 * Threads of a parents' or teachers' channel: subject, author, reply count and date.
 */
public class ChannelAdapter extends ArrayListAdapter<ChannelDTO> {

	public ChannelAdapter(Activity context) {
		super(context);
	}

	public void setData(List<ChannelDTO> data) {
		// Keeps the given list itself, as setList does, so later changes to it show on the next
		// redraw.
		setList(data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_channel, parent, false);
			holder = new ViewHolder();
			holder.subject = (TextView) convertView.findViewById(R.id.channel_subject);
			holder.author = (TextView) convertView.findViewById(R.id.channel_author);
			holder.replies = (TextView) convertView.findViewById(R.id.channel_replies);
			holder.date = (TextView) convertView.findViewById(R.id.channel_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ChannelDTO item = getItem(position);
		holder.subject.setText(item.getSubject());
		holder.author.setText(item.getAuthor());
		holder.replies.setText(mContext.getString(R.string.channel_replies_form, item.getReplies()));
		// The dateline is treated as seconds and DateUtils takes milliseconds, hence the multiply
		// by 1000; for example, 60 becomes 60000.
		holder.date.setText(DateUtils.getDateToStr(item.getDateline() * 1000));
		return convertView;
	}

	static class ViewHolder {
		TextView subject;
		TextView author;
		TextView replies;
		TextView date;
	}
}
