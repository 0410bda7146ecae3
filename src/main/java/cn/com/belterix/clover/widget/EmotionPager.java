/*
 * Bundles a grid view with the adapter that fills it; getTotalPage forwards to the adapter, and
 * getGridView hands out the grid itself.
 */
package cn.com.belterix.clover.widget;

import android.widget.GridView;

import cn.com.belterix.clover.adapter.EmotionPagerAdapter;

/**
 * One page of the emotion panel: its grid and the adapter filling it.
 */
public class EmotionPager {

    private final GridView gridView;
    private final EmotionPagerAdapter adapter;

    public EmotionPager(GridView gridView, EmotionPagerAdapter adapter) {
        this.gridView = gridView;
        this.adapter = adapter;
    }

    /** Number of pages the whole emotion set takes. */
    public int getTotalPage() {
        return adapter.getTotalPage();
    }

    public GridView getGridView() {
        return gridView;
    }
}
