/*
 * Binds a list of behaviour-evaluation items to reusable rows, each showing the item name, a
 * signed score and a thumbnail. Each row's views are found once at inflation and kept in a
 * ViewHolder tag, along with the score view's inflated text and colours so they can be put back
 * later. The thumbnail URL is built from the adapter's base URL and the item's resource fields,
 * and the app-wide bitmap manager loads it into the row icon.
 */
package cn.com.belterix.clover.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.BehaviorEvaluateItem;

import com.media.FoxBitmap;
import com.melvirix.R;

import java.util.List;

public class EvaluateAdapter extends BaseAdapter {

	private Context mContext;
	private List<BehaviorEvaluateItem> list;
	/**
	 * Prefix passed to Constants.buildThumbPictureUrl for every row's thumbnail.
	 */
	private String baseUrl;
	
	public EvaluateAdapter(Context mContext, List<BehaviorEvaluateItem> list,String baseUrl) {
		this.mContext = mContext;
		this.list = list;
		this.baseUrl = baseUrl;
	}

	/**
	 * Replaces the backing list, which may be null, and asks the list view to redraw; getCount
	 * then reports zero for a null list.
	 */
	public void setList(List<BehaviorEvaluateItem> list) {
		this.list = list;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this does not check for a null list.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_behavior_evaluate, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.view_icon);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tvNumber = (TextView) convertView.findViewById(R.id.tv_number);
			// Saved once per inflated row so the zero-score branch in getView can restore them
			// after recycling.
			holder.defaultNumberText = holder.tvNumber.getText();
			holder.defaultNumberColors = holder.tvNumber.getTextColors();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BehaviorEvaluateItem item = list.get(position);
		holder.tvContent.setText(item.getbName());
		// A score of zero restores tvNumber's inflated text and colour, so a recycled row does not
		// keep the previous item's.
		if(item.getScore() > 0) {
			// A score of 5 is shown as "+5" in the header colour.
			holder.tvNumber.setTextColor(mContext.getResources().getColor(R.color.view_header_bg_color));
			holder.tvNumber.setText("+"+item.getScore());
		}else if(item.getScore() < 0) {
			holder.tvNumber.setTextColor(mContext.getResources().getColor(R.color.red));
			// The minus sign comes from the number itself, so -3 is shown as "-3" in red.
			holder.tvNumber.setText(item.getScore() + "");
		}else {
			holder.tvNumber.setTextColor(holder.defaultNumberColors);
			holder.tvNumber.setText(holder.defaultNumberText);
		}
		FoxBitmap foxBitmap = new FoxBitmap();
		foxBitmap.setResName(item.getResName());
		foxBitmap.setResPath(item.getResPath());
		foxBitmap.setThumbSuffix(item.getResSuffix());
		// Built and requested on every bind, including for recycled rows.
		String url = Constants.buildThumbPictureUrl(baseUrl, foxBitmap);
		AppContext.getInstance().getBitmapManager().displayImage(url, holder.icon);
		return convertView;
	}

	
	class ViewHolder {
		ImageView icon;
		TextView tvContent;
		TextView tvNumber;
		/**
		 * Inflated values of tvNumber.
		 */
		CharSequence defaultNumberText;
		ColorStateList defaultNumberColors;
	}
}
