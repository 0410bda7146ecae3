/*
 * Stand-in for ShareSDK's Platform (not served by any registry): a sharing target (Wechat,
 * WechatMoments). No sharing service is reachable here, so share() shares nothing and tells the
 * listener so through onError.
 */
package cn.sharesdk.framework;

public abstract class Platform {

    private static final int ACTION_SHARE = 9;

    private PlatformActionListener listener;

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(ShareParams params) {
        if (listener != null)
            listener.onError(this, ACTION_SHARE, new IllegalStateException(
                    "no sharing service is available here: nothing was shared to " + getName()));
    }

    /**
     * What to share; FriendsInviteShare shares a web page (share type 4) with a url, a title, a
     * text and an image.
     */
    public static class ShareParams {

        private int shareType;
        private String url;
        private String title;
        private String text;
        private String imagePath;

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }
    }
}
