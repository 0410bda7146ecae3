/*
 * All page adapters share the static codes and icons lists, which load builds on the first
 * construction and later constructions reuse; each instance keeps only its start index into them.
 * getView and getItem map a cell to start + position, except position PAGE_SIZE, which is always
 * the delete cell.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.belterix.clover.widget.EmotionSelector;

import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of one page of the emotion panel: PAGE_SIZE emotions, blank cells filling the last
 * page, and a delete cell at the end of every page. Each cell's view is tagged with what it is:
 * the emotion's code ("[name]", the text EmotionTagHelper turns back into the picture), the blank
 * tag or the delete tag. getItem gives the drawable id of a cell. Emotion i of
 * R.array.emotions_name is drawn with the i-th existing picture f001, f002 ... f090.
 */
public class EmotionPagerAdapter extends BaseAdapter {

    /** Emotions on one page; the delete cell comes after them. */
    public static final int PAGE_SIZE = 20;

    private static final String TAG_DELETE = "tag_emotion_delete";

    /**
     * Null until the first adapter is built; getTotalPage and getView rely on it being loaded.
     */
    private static List<String> codes;
    private static List<Integer> icons;

    private final LayoutInflater inflater;
    private final int start;

    /**
     * @param type the emotion set; only 0 (the normal set) exists
     * @param page the page, from 1
     */
    public EmotionPagerAdapter(int type, int page, Activity activity) {
        this.inflater = LayoutInflater.from(activity);
        load(activity.getResources(), activity.getPackageName());
        // Pages below 1 are treated as page 1; for example, page 3 starts at index 40.
        this.start = (Math.max(page, 1) - 1) * PAGE_SIZE;
    }

    /**
     * Synchronized, and returns at once once codes is set, so concurrent first constructions load
     * only once.
     */
    private static synchronized void load(Resources res, String packageName) {
        if (codes != null) {
            return;
        }
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 1; i <= 90; i++) {
            // Missing pictures are skipped, so the i-th name pairs with the i-th existing drawable
            // rather than with f00i.
            int id = res.getIdentifier(String.format("f%03d", i), "drawable", packageName);
            if (id != 0) {
                ids.add(id);
            }
        }
        String[] names = res.getStringArray(R.array.emotions_name);
        // Keeps only as many emotions as there are both names and pictures; extras on either side
        // are dropped.
        int count = Math.min(names.length, ids.size());
        List<String> c = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) {
            String name = names[i];
            // Names are wrapped in brackets unless they already start with one; for example, smile
            // becomes [smile].
            c.add(name.startsWith("[") ? name : "[" + name + "]");
        }
        icons = ids.subList(0, count);
        codes = c;
    }

    public int getTotalPage() {
        // Rounds up and gives at least one page; 90 emotions make (90 + 19) / 20 = 5 pages, and
        // none make 1.
        return Math.max(1, (codes.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    @Override
    public int getCount() {
        // Every page has the same 21 cells, so the last page is padded with blanks.
        return PAGE_SIZE + 1;
    }

    @Override
    public Object getItem(int position) {
        if (position == PAGE_SIZE) {
            return R.drawable.delete;
        }
        int index = start + position;
        // Cells past the last emotion return 0 instead of a drawable id.
        return index < icons.size() ? icons.get(index) : Integer.valueOf(0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_emotion, parent, false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.emotion_item_image);
        int index = start + position;
        if (position == PAGE_SIZE) {
            image.setImageResource(R.drawable.delete);
            convertView.setTag(TAG_DELETE);
        } else if (index < codes.size()) {
            image.setImageResource(icons.get(index));
            convertView.setTag(codes.get(index));
        } else {
            image.setImageDrawable(null);
            convertView.setTag(EmotionSelector.ETAG);
        }
        return convertView;
    }
}
