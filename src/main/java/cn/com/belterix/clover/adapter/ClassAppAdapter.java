/*
 * Binds ClassApp items into grid cells through a recycled ViewHolder. setBgResid and setImageSize
 * change the look of every cell; the size applies only to cells inflated after it is set. Items
 * with an empty id are drawn blank and made unclickable through isEnabled.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.entity.ClassApp;

import com.melvirix.R;

/**
 * Cells of an app grid. An app shows its icon (a drawable when it has one, else the icon address it
 * came with) and its name; while its installer downloads (status 1) the cell shows the progress.
 * An app with no id is an empty cell that fills up the last row.
 */
public class ClassAppAdapter extends ArrayListAdapter<ClassApp> {

	/**
	 * 0 keeps the layout's own background.
	 */
	private int bgResid;
	/**
	 * 0 or less keeps the icon size from the layout.
	 */
	private int imageSize;

	public ClassAppAdapter(Activity context) {
		super(context);
	}

	public void setBgResid(int bgResid) {
		this.bgResid = bgResid;
	}

	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}

	@Override
	public boolean isEnabled(int position) {
		return !TextUtils.isEmpty(getItem(position).getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.app_grid_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
			holder.name = (TextView) convertView.findViewById(R.id.app_name);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.app_progress);
			// Applied only when a cell is first inflated, so recycled cells keep the size they
			// were built with; the cast needs the icon to sit in a LinearLayout.
			if (imageSize > 0) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.icon.getLayoutParams();
				lp.width = imageSize;
				lp.height = imageSize;
				holder.icon.setLayoutParams(lp);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (bgResid != 0) {
			convertView.setBackgroundResource(bgResid);
		}
		ClassApp app = getItem(position);
		// Filler cells are cleared fully because a recycled cell may still show a real app.
		if (TextUtils.isEmpty(app.getId())) {
			holder.icon.setImageDrawable(null);
			holder.name.setText("");
			holder.progress.setVisibility(View.GONE);
			return convertView;
		}
		// Icon priority: the bundled drawable, then the remote icon, then app_default.
		if (app.getResId() != 0) {
			holder.icon.setImageResource(app.getResId());
		} else if (!TextUtils.isEmpty(app.getIcon())) {
			// Set first so a recycled cell does not show the previous app's icon while the remote
			// image loads.
			holder.icon.setImageResource(R.drawable.app_default);
			AppContext.getInstance().getBitmapManager().displayImage(app.getIcon(), holder.icon);
		} else {
			holder.icon.setImageResource(R.drawable.app_default);
		}
		holder.name.setText(app.getName());
		// Progress shows only while status is 1; any other status hides it.
		if (app.getStatus() == 1) {
			holder.progress.setVisibility(View.VISIBLE);
			holder.progress.setProgress(app.getProgress());
		} else {
			holder.progress.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
		ProgressBar progress;
	}
}
