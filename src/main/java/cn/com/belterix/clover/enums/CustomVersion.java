/*
 * Maps each customized build of the app to four fixed strings: a version key, a friend-invite
 * address, a homepage address and the download address of its update APK. Every constant overrides
 * all four abstract methods with constant returns, so the enum holds no mutable state and callers
 * only pick a constant and read from it. Only the update address depends on input: each constant
 * appends its own download path to the host string the caller passes in.
 */
package cn.com.belterix.clover.enums;

/**
 * 各定制版本的版本标识及相关地址
 */
public enum CustomVersion {

    /**
     * Default build; its update APK sits directly under download/ rather than in a per-build
     * subfolder.
     */
    NORMAL{
        @Override
        public String getValue() {
            // The version key is not unique: MMJY returns the same string, so code that maps a key
            // back to a constant cannot tell these two apart.
            return "version";
        }
        @Override
        public String getFriendInviteUrl() {
            return "http://app.vendor.example";
        }
        @Override
        public String getUpdateAPKUrl(String h) {
            // Plain concatenation with no separator, so the host must end with a slash: a host of
            // "H/" gives "H/download/fleaf.apk", while "H" gives "Hdownload/fleaf.apk"; a null
            // host yields a string starting with "null".
            return h + "download/fleaf.apk";
        }
        @Override
        public String getHomepageUrl() {
            return "http://www.vendor.example";
        }
    },

    /**
     * Same invite and homepage addresses as NORMAL; only the version key and the APK subfolder
     * differ.
     */
    APPSTORE{
        @Override
        public String getValue() {
            return "appstore-version";
        }
        @Override
        public String getFriendInviteUrl() {
            return "http://app.vendor.example";
        }
        @Override
        public String getUpdateAPKUrl(String h) {
            return h+"download/appstore/fleaf.apk";
        }
        @Override
        public String getHomepageUrl() {
            return "http://www.vendor.example";
        }
    },

    HD_ERXIAO{
        @Override
        public String getValue() {
            return "erxiao-version";
        }
        @Override
        public String getFriendInviteUrl() {
            return "http://m.vendor.example";
        }
        @Override
        public String getUpdateAPKUrl(String h) {
            return h+"download/erxiao/fleaf.apk";
        }
        @Override
        public String getHomepageUrl() {
            return "http://www.vendor.example";
        }
    },

    DAXING{
        @Override
        public String getValue() {
            return "daxing-version";
        }
        @Override
        public String getFriendInviteUrl() {
            // Here, as in several other constants, the invite address is the homepage address plus
            // "/m", but other constants use unrelated pairs, so neither address can be derived
            // from the other in general.
            return "http://school-a.vendor.example/m";
        }
        @Override
        public String getUpdateAPKUrl(String h) {
            return h + "download/daxing/fleaf.apk";
        }
        @Override
        public String getHomepageUrl() {
            return "http://school-a.vendor.example";
        }
    },

    FCD{
        @Override
        public String getValue() {
            return "fcd-version";
        }
        @Override
        public String getFriendInviteUrl() {
            return "http://school-b.vendor.example/m";
        }
        @Override
        public String getUpdateAPKUrl(String h) {
            return h + "download/fcd/fleaf.apk";
        }
        @Override
        public String getHomepageUrl() {
            return "http://school-b.vendor.example";
        }
    },

    JXUT{
        @Override
        public String getValue() {
            return "jxut-version";
        }
        @Override
        public String getFriendInviteUrl() {
            return "http://portal.university.example/m";
        }
        @Override
        public String getUpdateAPKUrl(String h) {
            return h + "download/jxut/fleaf.apk";
        }
        @Override
        public String getHomepageUrl() {
            return "http://portal.university.example";
        }
    },

    LEZHIYUNYS{
        @Override
        public String getValue() {
            return "lezhiyunys-version";
        }
        @Override
        public String getFriendInviteUrl() {
            return "http://app.vendor.example";
        }
        @Override
        public String getUpdateAPKUrl(String h) {
            return h + "download/lezhiyunys/fleaf.apk";
        }
        @Override
        public String getHomepageUrl() {
            return "http://www.vendor.example";
        }
    },

    /**
     * 为开发人员准备
     */
    DEV{
        @Override
        public String getValue() {
            return "dev-version";
        }
        @Override
        public String getFriendInviteUrl() {
            return "http://app.vendor.example";
        }
        @Override
        public String getUpdateAPKUrl(String h) {
            // The developer build keeps its APK directly under download/ with its own file name
            // instead of using a subfolder.
            return h + "download/fleaf-dev.apk";
        }
        @Override
        public String getHomepageUrl() {
            return "http://www.vendor.example";
        }
    },

    HUAYANGSHIYAN{
        @Override
        public String getValue() {
            return "cdhysyxx-version";
        }
        @Override
        public String getFriendInviteUrl() {
            return "http://school-c.vendor.example/m";
        }
        @Override
        public String getUpdateAPKUrl(String h) {
            return h + "download/cdhysyxx/fleaf.apk";
        }
        @Override
        public String getHomepageUrl() {
            return "http://school-c.vendor.example";
        }
    },

    MMJY{
        @Override
        public String getValue() {
            // Returns the same key as NORMAL, so this constant cannot be told apart from NORMAL by
            // its key alone.
            return "version";
        }
        @Override
        public String getFriendInviteUrl() {
            return "http://m.partner-a.example";
        }
        @Override
        public String getUpdateAPKUrl(String h) {
            return h + "download/mmjy/fleaf.apk";
        }
        @Override
        public String getHomepageUrl() {
            return "http://www.partner-a.example";
        }
    },

    WHGGWX{
        @Override
        public String getValue() {
            return "whggwx-version";
        }
        @Override
        public String getFriendInviteUrl() {
            return "http://school-d.vendor.example/m";
        }
        @Override
        public String getUpdateAPKUrl(String h) {
            return h + "download/whggwx/fleaf.apk";
        }
        @Override
        public String getHomepageUrl() {
            return "http://school-d.vendor.example";
        }
    },

    HSJJ{
        @Override
        public String getValue() {
            return "cdhysyxxjj-version";
        }
        @Override
        public String getFriendInviteUrl() {
            return "http://school-e.vendor.example/m";
        }
        @Override
        public String getUpdateAPKUrl(String h) {
            return h + "download/cdhysyxxjj/fleaf.apk";
        }
        @Override
        public String getHomepageUrl() {
            return "http://school-e.vendor.example";
        }
    },

    CKJY{
        @Override
        public String getValue() {
            return "bjckjyxy-version";
        }
        @Override
        public String getFriendInviteUrl() {
            return "http://school-f.vendor.example/m";
        }
        @Override
        public String getUpdateAPKUrl(String h) {
            return h + "download/bjckjyxy/fleaf.apk";
        }
        @Override
        public String getHomepageUrl() {
            return "http://school-f.vendor.example";
        }
    },

    SXJYZY{
        @Override
        public String getValue() {
            return "sxjyzy-version";
        }
        @Override
        public String getFriendInviteUrl() {
            return "http://m.partner-b.example";
        }
        @Override
        public String getUpdateAPKUrl(String h) {
            // Resolves to the same update path as NORMAL, so both builds download the same APK
            // file from a given host.
            return h + "download/fleaf.apk";
        }
        @Override
        public String getHomepageUrl() {
            return "http://www.partner-b.example";
        }
    },

    CHANGYAN {
        @Override
        public String getValue() {
            return "changyan-version";
        }
        @Override
        public String getFriendInviteUrl() {
            return "http://school-g.vendor.example/m";
        }
        @Override
        public String getUpdateAPKUrl(String h) {
            // Besides DEV, the only constant whose APK file name differs from the fleaf.apk used
            // by the rest.
            return h + "download/changyan/changyanxiaoxin.apk";
        }
        @Override
        public String getHomepageUrl() {
            return "http://school-g.vendor.example";
        }
    },

    QSX365{
        @Override
        public String getValue() {
            return "qsx365-version";
        }
        @Override
        public String getFriendInviteUrl() {
            return "http://m.partner-c.example";
        }
        @Override
        public String getUpdateAPKUrl(String h) {
            return h + "download/qsx365/fleaf.apk";
        }
        @Override
        public String getHomepageUrl() {
            return "http://www.partner-c.example";
        }
    },

    /**
     * Ends the constant list; any new constant must override all four abstract methods below or
     * the enum will not compile.
     */
    ;
    /**
     * Key string identifying the build; values are not guaranteed unique across constants.
     */
    public abstract String getValue();

    public abstract String getFriendInviteUrl();

    /**
     * host is used as a raw prefix, so its trailing slash decides whether the result is well
     * formed; no constant checks or normalizes it.
     */
    public abstract String getUpdateAPKUrl(String host);

    public abstract String getHomepageUrl();
}
