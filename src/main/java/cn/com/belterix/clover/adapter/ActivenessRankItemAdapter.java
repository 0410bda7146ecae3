/*
 * Adapter for class activeness rankings, shown in either a popup or an activity depending on the
 * view type given to the constructor. Rows arrive through setList. While binding, each row caps
 * its percentage at 100, writes the capped value back into the item, works out its rank from the
 * rows above it, and stores that rank as the item's order. Ranks 1 to 3 get a medal icon beside
 * the name, and the activity layout also shows the percentage as a progress bar.
 */
package cn.com.belterix.clover.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.belterix.clover.entity.ActivenessClassItem;

import com.melvirix.R;

import java.util.List;

public class ActivenessRankItemAdapter extends BaseAdapter{
    private List<ActivenessClassItem> list;
    private Context mContext;
    /**
     * VIEW_POPUPWINDOW picks the compact layout without a progress bar. Any other value picks the
     * activity layout, though only VIEW_ACTIVITY fills the bar. The initial 1 is always replaced
     * by the constructor.
     */
    private int mViewType = 1;
    public static final int VIEW_POPUPWINDOW = 1;
    public static final int VIEW_ACTIVITY = 2;
    
    /**
     * The list stays null here, so the adapter has no rows until setList is called.
     */
    public ActivenessRankItemAdapter(Context context , int viewType){
        this.mContext = context;
        this.mViewType = viewType;
    }
    
    public void setList(List<ActivenessClassItem> mList){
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

    static class ViewHolder {
        TextView clazzNameTv;
        TextView clazzActivenessTv;
        TextView clazzRankTv;
        ImageView rankIconIv;
        /**
         * Stays null in the popup layout; getView touches it only for VIEW_ACTIVITY.
         */
        ProgressBar clazzActivenessPb;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView==null){
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // The layout is chosen when a row is first inflated and recycled rows keep it, which
            // works because the type is fixed for each adapter.
            if(mViewType == VIEW_POPUPWINDOW){
                convertView = inflater.inflate(R.layout.item_class_activeness_rank2, null);   
            }else{
                convertView = inflater.inflate(R.layout.item_class_activeness, null);   
                holder.clazzActivenessPb = (ProgressBar) convertView.findViewById(R.id.completion_pb);
            }
            holder.clazzNameTv = (TextView) convertView.findViewById(R.id.class_name_tv);
            holder.clazzActivenessTv = (TextView) convertView.findViewById(R.id.activeness_num_tv);
            holder.clazzRankTv = (TextView) convertView.findViewById(R.id.class_rank_tv);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        ActivenessClassItem item = (ActivenessClassItem) getItem(position);
        holder.clazzNameTv.setText(item.getClassName());
        double curPercent = (item.getPercent()>100?100:item.getPercent());
        String rate = String.format("%.2f", curPercent);
        // Writes the capped value back into the item, so a stored 130 becomes 100 in the caller's
        // data.
        item.setPercent(curPercent);
        holder.clazzActivenessTv.setText(rate);
        int max = 100;
        // Truncated toward zero for the progress bar, so 87.9 shows as 87 of 100.
        int progress = (int) curPercent;
        // Dense ranking, computed while binding. A row takes the previous row's order when the
        // clamped percentages are equal, and otherwise that order plus one, e.g. 90, 90, 80 rank
        // 1, 1, 2. It relies on the list being sorted by percentage in descending order, and walks
        // the rows from the top so it does not depend on which rows were bound first.
        int order = 1;
        // Each bind walks every row above this one, so binding row n costs n comparisons.
        for(int i=1;i<=position;i++){
            ActivenessClassItem preItem = (ActivenessClassItem)getItem(i-1);
            ActivenessClassItem curItem = (ActivenessClassItem)getItem(i);
            double preCurPercent = (preItem.getPercent()>100?100:preItem.getPercent());
            double itemCurPercent = (curItem.getPercent()>100?100:curItem.getPercent());
            if(preCurPercent != itemCurPercent){
                order++;
            }
        }
        item.setOrder(order);
        int rank = item.getOrder();
        // Medal icons go to the top three ranks; tied rows share a rank and so share a medal.
        if(rank == 1){
            holder.clazzNameTv.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.ic_rank_1), null);
            holder.clazzNameTv.setCompoundDrawablePadding(10);
        }else if(rank == 2){
            holder.clazzNameTv.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.ic_rank_2), null);
            holder.clazzNameTv.setCompoundDrawablePadding(10);
        }else if(rank == 3){
            holder.clazzNameTv.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.ic_rank_3), null);
            holder.clazzNameTv.setCompoundDrawablePadding(10);
        }else{
            // Other ranks clear the icon, which a recycled row may still carry from a top-three
            // row.
            holder.clazzNameTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        // Rank text reads like "4.".
        holder.clazzRankTv.setText(rank+".");
        if(mViewType == VIEW_ACTIVITY){
            holder.clazzActivenessPb.setMax(max);
            holder.clazzActivenessPb.setProgress(progress);
        }
        return convertView;
    }
}
