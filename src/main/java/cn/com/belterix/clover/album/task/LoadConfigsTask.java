/*
 * Makes one preload request for three config sections, parses it with Gson into a PreloadBean,
 * saves the notice settings, records a notice-center message and returns the ads list. A null
 * bean, or one not marked successful, returns null at once, so none of the later steps run. If
 * parsing succeeds but saving the settings throws, the error is published, yet the notice message
 * and ads are still taken from the parsed bean.
 */
package cn.com.belterix.clover.album.task;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.SettingApiImpl;
import cn.com.belterix.clover.bean.PreloadBean;
import cn.com.belterix.clover.entity.Advertisement;
import cn.com.belterix.clover.model.NativeSetting;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.utils.NativeUtils;
import cn.com.belterix.lechat.core.model.XmppMsgController;

import com.google.gson.Gson;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

/**
 * 预加载配置信息（广告、通知设置、通知中心），返回广告列表
 */
public class LoadConfigsTask extends BaseTask<Void, List<Advertisement>> {

    @Override
    protected List<Advertisement> doInBackground(Void... params) {
        SettingApiImpl service = new SettingApiImpl();
        PreloadBean preLoadBean = null;
        try {
            String preLoadConfig = service.preLoadConfig("ad,notice_config,notice_center");
            preLoadBean = new Gson().fromJson(preLoadConfig, PreloadBean.class);
            if (preLoadBean == null || !preLoadBean.isSuccess())
                return null;
            initSettings(preLoadBean.getNoticeConfig());
        } catch (Exception e) {
            // Catches every exception, not only AlbumConnectException, so a Gson parse error also
            // reaches the listener through onFailed.
            publishProgress(new AlbumConnectException(e.getMessage()));
        }
        List<Advertisement> ads = null;
        if (preLoadBean != null && preLoadBean.getNoticeCenterMap() != null) {
            try {
                // The app message counter goes up only when updateXmppMsg returns true. Errors
                // here are only logged and do not stop the ads from being returned.
                if(XmppDbTool.getInstance(mContext).updateXmppMsg(preLoadBean.getNoticeCenterMap().getMessage().convert()))
                    XmppMsgController.appMsgCounter.incrementAndGet();
            } catch (Exception e) {
                LogUtils.e(e.getMessage());
            }
        }
        if (preLoadBean != null) {
            ads = preLoadBean.getAdsList();
        }
        return ads;
    }

    /**
     * Copies the server's notice flags into a new NativeSetting keyed by the current host id,
     * saves it to the database and installs it in NativeUtils. The setting is installed in memory
     * even if the save fails.
     */
    private void initSettings(NativeSetting config) {
        AppContext app = AppContext.getInstance();
        NativeSetting setting = new NativeSetting();
        setting.setUserId(app.getHost().getId());
        setting.setIsSoundRemind(config.isSoundRemind());
        setting.setIsVibrationRemind(config.isVibrationRemind());
        setting.setIsTweet(config.isTweenNotice());
        setting.setInfoNotice(config.isInfoNotice());
        setting.setGroupNotice(config.isGroupNotice());
        setting.setWeiKeNotice(config.isWeiKeNotice());
        setting.setHomeWorkNotice(config.isHomeWorkNotice());
        setting.setExamNotice(config.isExamNotice());
        setting.setAtMeNotice(config.isAtMeNotice());
        try {
            DbManager.getCloverDbUtils(mContext).saveOrUpdate(setting);
        } catch (DbException e) {
           LogUtils.e(e.getMessage());
        }
        NativeUtils.getInstance(app).setNativeSetting(setting);
    }
}
