/*
 * Adapter listing the users who powered a class. Each row shows the user name, the date of the
 * power if one is recorded, and an avatar. The avatar URL is built from the host of the shared
 * HTTP helper and the user's id, and the app-wide bitmap manager loads it. Both helpers are
 * fetched once, in the constructor.
 */
package cn.com.belterix.clover.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.entity.ActivenessPowerUser;
import cn.com.belterix.clover.manager.utils.Constants;

import com.tools.HttpUtils;
import com.utils.BitmapManager;
import com.melvirix.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivenessClassPowerRecordAdapter extends BaseAdapter {
    private List<ActivenessPowerUser> list;
    private Context mContext;
    private BitmapManager manger;
    private HttpUtils httpUtils;
    private SimpleDateFormat dateFormat;
    
    public ActivenessClassPowerRecordAdapter(Context context, List<ActivenessPowerUser> mList){
        this.list = mList;
        this.mContext = context;
        manger = AppContext.getInstance().getBitmapManager();
        // Taken from the bean factory under "httpUtils"; only its host is used, to build avatar
        // URLs.
        httpUtils = (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
        // One formatter per adapter prints the day only, with no time of day, in the device
        // locale.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }
    
    public void setList(List<ActivenessPowerUser> mList){
        this.list = mList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;  
        ActivenessPowerUser item = (ActivenessPowerUser)getItem(position);
        
        if(convertView==null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_class_activeness_power, null);      
            holder.user_name_tv = (TextView) convertView.findViewById(R.id.user_name_tv);
            holder.power_time_tv = (TextView) convertView.findViewById(R.id.power_time_tv);
            holder.user_profile_iv = (ImageView) convertView.findViewById(R.id.user_profile_iv);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        holder.user_name_tv.setText(item.getUname());
        // A dateline of zero means no time is recorded, so the date view is hidden.
        if(item.getDateline()!=0){
        	holder.power_time_tv.setVisibility(View.VISIBLE);
        	// The dateline is in seconds. Multiplying by 1000L does the math in long, so
        	// 1,500,000,000 s becomes 1,500,000,000,000 ms instead of overflowing int.
        	holder.power_time_tv.setText(dateFormat.format(new Date(item.getDateline()*1000L)));
        }else{
        	holder.power_time_tv.setVisibility(View.GONE);
        }
        
        // The avatar is requested anew on every bind, using this row's user id.
        String avatarUrl = Constants.buildAvatarUrl(httpUtils.getHost(), String.valueOf(item.getUid()));
        manger.displayAvatarImage(avatarUrl, holder.user_profile_iv);
        return convertView;
    }
    
    static class ViewHolder {
        TextView user_name_tv;
        TextView power_time_tv;
        ImageView user_profile_iv;
    }

}
