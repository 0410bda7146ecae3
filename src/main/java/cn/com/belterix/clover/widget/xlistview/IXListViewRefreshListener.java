package cn.com.belterix.clover.widget.xlistview;

/**
 * Told by an IXListView when its list is to be loaded afresh: the user pulled the header down far
 * enough, or startRefresh() was called. The listener ends the refresh with stopRefresh().
 */
public interface IXListViewRefreshListener {

    void onRefresh();
}
