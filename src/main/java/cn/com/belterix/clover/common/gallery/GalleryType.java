/*
 * Names the kinds of image gallery and builds the matching GalleryHelper for each. Each constant
 * keeps a no-argument constructor found by reflection, a type string and a flag for showing
 * originals. fromRaw maps a type string back to its constant, and create makes a new helper
 * instance on every call.
 */
package cn.com.belterix.clover.common.gallery;

import com.lidroid.xutils.util.LogUtils;

import java.lang.reflect.Constructor;

public class GalleryType {

    /**
     * The only type built with showOrgin set to true.
     */
    public final static GalleryType tweetImages = new GalleryType(CommenGalleryHelper.class, "tweet", true);

    public final static GalleryType chatImages = new GalleryType(ChatGalleryHelp.class, "chat");

    public final static GalleryType testImages = new GalleryType(TestGalleryHelper.class, "test");
    public boolean isShowOrgin() {
        return showOrgin;
    }

    public String getType() {
        return type;
    }

    private  Constructor<? extends GalleryHelper> constructor;
    private  String type;
    private boolean showOrgin;

    /**
     * Exact, case-sensitive match on "chat", "tweet" or "test"; any other string, including null,
     * gives null.
     */
    public static GalleryType fromRaw(String type){

        if(chatImages.getType().equals(type)){
            return chatImages;
        }else if(tweetImages.getType().equals(type)){
            return tweetImages;
        }else if(testImages.getType().equals(type)){
            return testImages;
        }

        return  null;
    }

    private GalleryType(Class<? extends GalleryHelper> clazz, String type) {
        this(clazz, type, false);
    }

    private GalleryType(Class<? extends GalleryHelper> clazz, String type ,boolean showOrgin) {
        try
        {
            // Requires a public no-argument constructor; if none is found, the error is logged and
            // create later returns null.
            this.constructor = clazz.getConstructor();
            this.type = type;
            this.showOrgin = showOrgin;
        }
        catch (Exception e)
        {
            LogUtils.e("Cannot find GalleryHelp constructor: ",e);
            this.constructor = null;
        }
    }

    /**
     * Returns a new helper on each call, or null when the constructor is missing or instantiation
     * throws.
     */
    public GalleryHelper create()
    {
        if (constructor != null)
        {
            try
            {
                return constructor.newInstance();
            }
            catch (Exception e)
            {
                LogUtils.e("Cannot find instanciate GalleryHelp: ", e);
            }
        }

        return null;
    }

}
