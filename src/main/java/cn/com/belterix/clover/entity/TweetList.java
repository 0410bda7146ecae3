/*
 * Wraps a list of tweets so it can be written with Java serialization. Every TweetItem must itself
 * be Serializable, or writing fails with NotSerializableException.
 */
package cn.com.belterix.clover.entity;

import cn.com.belterix.clover.model.TweetItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The cached tweets, written to and read from a CacheUtils file.
 */
public class TweetList implements Serializable {

    /**
     * Keep this at 1L while the field layout still matches cached files; changing it makes older
     * cache files fail to read with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private List<TweetItem> tweetItems;

    public TweetList(List<TweetItem> tweetItems) {
        // A copy, so later changes to the live list do not reach the object being written.
        this.tweetItems = tweetItems == null ? new ArrayList<TweetItem>()
                : new ArrayList<TweetItem>(tweetItems);
    }

    /**
     * Returns the internal copy itself, so changes made through it alter this object.
     */
    public List<TweetItem> getTweetItems() {
        return tweetItems;
    }
}
