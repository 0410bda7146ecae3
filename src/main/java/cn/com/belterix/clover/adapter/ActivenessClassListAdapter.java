/*
 * Adapter for a list of classes and their activeness. Each row shows the class name, its
 * percentage capped at 100 with two decimals, and its rank. Tapping a row opens the week detail
 * screen for that class. Tapping the cheer button on a class not yet supported plays a short hint
 * animation and reports the class id to the registered listener. The caller later passes the
 * updated item to freshItem, which marks the class supported, copies its new order and percentage,
 * and re-sorts the list so the display follows.
 */
package cn.com.belterix.clover.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.com.belterix.clover.entity.ActivenessClassItem;
import cn.com.belterix.clover.view.ActivenessWeekDetailView;

import com.melvirix.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivenessClassListAdapter extends BaseAdapter {
    /**
     * Held by reference, so the in-place sort in freshItem reorders the very list object the
     * caller passed in.
     */
    private List<ActivenessClassItem> list;
    private Context mContext;
    /**
     * Optional; while it is null the cheer button does nothing.
     */
    private ButtonItemClickListener listener;
    
    public ActivenessClassListAdapter(Context context , List<ActivenessClassItem> mList){
        this.list = mList;
        this.mContext = context;
    }
    
    //当点赞之后，刷新对应的Item
    public void freshItem(ActivenessClassItem item){
        // A null or empty list is left alone and no refresh is posted.
        if(list == null || list.size()==0) return;
        //查找对应项
        for(ActivenessClassItem t:list){
            // Every entry with the matching class id is updated, not only the first. Each is
            // marked supported, so its button turns gray on the next bind.
            if(item.getClassId() == t.getClassId()){
                t.setOrder(item.getOrder());
                t.setPrecent(item.getPrecent());
                t.setIsSupport(true);
            }
        }
        // Sorts descending by percentage because rhs is compared to lhs: values 40, 75, 60 come
        // out as 75, 60, 40. getPrecent must not return null here, or compareTo throws.
        Collections.sort(list, new Comparator<ActivenessClassItem>() {
            public int compare(ActivenessClassItem lhs, ActivenessClassItem rhs) {
                return rhs.getPrecent().compareTo(lhs.getPrecent());
            }
        });
        
        notifyDataSetChanged();
    }
    
    public void setList(List<ActivenessClassItem> mList){
        this.list = mList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view never asks getItem for a row of a null
        // list.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever freshItem re-sorts.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;  
        final ActivenessClassItem item = (ActivenessClassItem)getItem(position);
        // A new row inflates the layout and caches its views in the tag; a recycled row reads them
        // back.
        if(convertView==null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_class_activeness_info, null);      
            holder.clazzNameTv = (TextView) convertView.findViewById(R.id.class_name_tv);
            holder.clazzActivenessTv = (TextView) convertView.findViewById(R.id.class_activeness_percent_tv);
            holder.clazzRankTv = (TextView) convertView.findViewById(R.id.week_rank_num_tv);
            holder.cheerHintTv = (TextView) convertView.findViewById(R.id.activeness_cheer_hint_tv);
            holder.cheerBt = (Button)convertView.findViewById(R.id.activeness_cheer_bt);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        
        // Both click listeners are set on every bind, not only at inflation. They capture this
        // position's item, so a recycled row must not keep the previous item's class id.
        convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, ActivenessWeekDetailView.class);
				intent.putExtra("classId",item.getClassId());
				mContext.startActivity(intent);
			}
		});
        
        holder.cheerBt.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A cheer starts only with a registered listener and a class not yet supported.
                // The item is not marked supported here, so repeated taps keep firing until
                // freshItem runs.
                if(listener!=null && !item.getIsSupport()){
                    AnimationSet animations = new AnimationSet(true);
                    // Moves the hint up by half its own height over 500 ms while it fades from
                    // half to full opacity over 1000 ms; the true argument makes both share one
                    // interpolator.
                    TranslateAnimation translate = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.5f);
                    translate.setDuration(500);
                    animations.addAnimation(translate);
                    AlphaAnimation alpha = new AlphaAnimation(0.5f, 1.0f);  
                    alpha.setDuration(1000);  
                    animations.addAnimation(alpha);  
                    // The hint is looked up through the button's parent, so it must sit inside the
                    // same parent view as the button.
                    final View tipTv = ((View) v.getParent()).findViewById(R.id.activeness_cheer_hint_tv);
                    animations.setAnimationListener(new Animation.AnimationListener() {
                        
                        @Override
                        public void onAnimationStart(Animation animation) {
                            
                        }
                        
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            
                        }
                        
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Hides the hint again once the animation ends.
                            tipTv.setVisibility(View.GONE);
                        }
                    });
                    tipTv.setVisibility(View.VISIBLE);
                    tipTv.startAnimation(animations); 
                    listener.onSupportButtonClick(item.getClassId());
                }
            }
        });
        holder.clazzNameTv.setText(item.getClassName());
        // The percentage is capped at 100 before formatting, so 123.456 shows as 100.00 and 87.654
        // as 87.65.
        double curPercent = (item.getPrecent()>100?100:item.getPrecent());
        String rate = String.format("%.2f", curPercent);
        holder.clazzActivenessTv.setText(rate);
        holder.clazzRankTv.setText(String.valueOf(item.getOrder()));
        // Each bind hides the hint, so a recycled row does not show one left over from an earlier
        // cheer.
        holder.cheerHintTv.setVisibility(View.GONE);
        // A supported class gets a gray button with the already-powered text; otherwise the button
        // is orange with the power text.
        if(item.getIsSupport()){
            holder.cheerBt.setBackgroundResource(R.color.gray);
            holder.cheerBt.setText(R.string.already_powered);
        }else{
            holder.cheerBt.setBackgroundResource(R.color.activeness_orange);
            holder.cheerBt.setText(R.string.string_power);
        }
        return convertView;
    }
    
    public void setButtonItemClickListener(ButtonItemClickListener listener){
        this.listener = listener;
    }
    
    public interface ButtonItemClickListener {
        /**
         * Receives the class id of the row whose cheer button was tapped.
         */
        void onSupportButtonClick(long id);
    }
    
    static class ViewHolder {
        TextView clazzNameTv;
        TextView clazzActivenessTv;
        TextView clazzRankTv;
        TextView cheerHintTv;
        Button cheerBt;
    }

}
