/*
 * Shows ClassModel entries from the inherited list as single-line text rows, putting the level
 * before the name when a level is set.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.belterix.clover.album.model.ClassModel;

import com.melvirix.R;

public class SelectClassAdapter extends ArrayListAdapter<ClassModel> {

	public SelectClassAdapter(Activity context) {
		super(context);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder viewHolder ;
		// A new row is inflated only when no recycled view is offered; the text view is kept in
		// the tag for reuse.
		if(v == null){
			viewHolder = new ViewHolder();
			v = LayoutInflater.from(mContext).inflate(R.layout.simple_list_item_1, null);
			
			viewHolder.className = (TextView)v.findViewById(R.id.text1);
			v.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)v.getTag();
		}
		ClassModel result = mList.get(position);
		// The level and name are joined with no separator, so level 3 and name "B" show as "3B".
		if(null != result.getLevel()){
			viewHolder.className.setText(new StringBuilder(String.valueOf(result.getLevel())).append(result.getName()).toString());
		}else{
			viewHolder.className.setText(result.getName());
		}
		
		return v;
	}
	
	class ViewHolder {
		TextView className;
	}
}
