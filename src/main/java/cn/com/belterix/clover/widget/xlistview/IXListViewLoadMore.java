package cn.com.belterix.clover.widget.xlistview;

/**
 * Told by an IXListView (or a list using its footer) when the next page is wanted: the user
 * scrolled to the footer or tapped it. The listener ends the load with stopLoadMore(), or
 * setLoadFailed() when it failed.
 */
public interface IXListViewLoadMore {

    void onLoadMore();
}
