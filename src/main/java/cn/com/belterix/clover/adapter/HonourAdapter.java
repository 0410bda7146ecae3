/*
 * Fills a ListView of honours from the inherited list, reading the server host once at
 * construction from the httpUtils bean. Each row first tries the badge as an asset of the same
 * name. Otherwise it loads the badge from host plus static/images/honor/, so both sources use one
 * name.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.model.ProfileHonourModle;
import cn.com.belterix.clover.common.BeanFactoryProxy;

import com.lidroid.xutils.util.LogUtils;
import com.tools.BitmapUtils;
import com.tools.HttpUtils;
import com.melvirix.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one honour list of the honour wall: the badge and its name. A badge picture bundled in
 * the assets is shown directly, any other comes from the server's honour images.
 */
public class HonourAdapter extends ArrayListAdapter<ProfileHonourModle> {

	private ListView listView;
	private String host;

	public HonourAdapter(Activity context, ListView listView) {
		super(context);
		this.listView = listView;
		host = ((HttpUtils) BeanFactoryProxy.getBean("httpUtils")).getHost();
	}

	public void setData(List<ProfileHonourModle> data) {
		setList(data != null ? data : new ArrayList<ProfileHonourModle>());
		// Scrolls the owning list back to the top whenever new data arrives.
		listView.setSelection(0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_honour, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.honour_icon);
			holder.name = (TextView) convertView.findViewById(R.id.honour_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ProfileHonourModle honour = getItem(position);
		holder.name.setText(honour.getName());
		setIcon(honour.getImg(), holder.icon);
		return convertView;
	}

	private void setIcon(String img, ImageView icon) {
		Bitmap bitmap = null;
		if (img != null) {
			try {
				// An asset that cannot be opened is logged at debug level and falls through to the
				// remote picture.
				bitmap = BitmapUtils.loadBitmapFromAssets(mContext, img);
			} catch (IOException e) {
				LogUtils.d("honour " + img + " is not bundled");
			}
		}
		if (bitmap != null) {
			icon.setImageBitmap(bitmap);
		} else {
			// The placeholder is set first, so a recycled row never keeps another honour's badge
			// while the remote image loads.
			icon.setImageResource(R.drawable.ic_unknown_pic);
			AppContext.getInstance().getBitmapManager().displayImage(host + "static/images/honor/" + img, icon);
		}
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
	}
}
