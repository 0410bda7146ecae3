/*
 * Binds UploadProvider to Tweet, so drafts are stored and reloaded as Tweet rows. The single
 * provider is made in the constructor and is always the one returned.
 */
package cn.com.belterix.clover.utils.upload;

import android.content.Context;

import cn.com.belterix.tweet.entity.Tweet;

/**
 * The tweets (notes, notices, homework...) UploadService posts.
 */
public class UploadTweetManager implements UploadManager<Tweet> {

    private final UploadProvider<Tweet> provider;

    public UploadTweetManager(Context context) {
        provider = new UploadProvider<Tweet>(context, Tweet.class);
    }

    @Override
    public UploadProvider<Tweet> getUploadJobProvider() {
        return provider;
    }
}
