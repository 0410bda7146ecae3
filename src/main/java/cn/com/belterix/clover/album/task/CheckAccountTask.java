/*
 * Logs in with params[0] as username and params[1] as password, stores the returned Account as the
 * default account, and may then fetch the splash image. The result is false only when the login
 * error's message equals the invalid username-or-password string. Every other path returns true,
 * and connection and other login errors go through publishProgress so the listener gets onFailed.
 */
package cn.com.belterix.clover.album.task;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.TweetApi;
import cn.com.belterix.clover.album.api.TweetApiImpl;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.entity.Account;
import cn.com.belterix.clover.manager.chat.ContactServiceImpl;
import cn.com.belterix.lechat.core.exception.ContactLoginException;
import cn.com.belterix.lechat.core.service.ContactService;

import com.tools.SharedPreferenceUtils;
import com.melvirix.R;

public class CheckAccountTask extends BaseTask<String, Boolean> {

    private ContactService contactService = new ContactServiceImpl();
    private SettingManager setting = AppContext.getInstance().getSettingManager();
    private String username;
    private String password;

    @Override
    protected Boolean doInBackground(String... params) {
        username = params[0];
        password = params[1];
        SharedPreferenceUtils prefer = AppContext.getSharedPreferenceUtils();
        AppContext app = AppContext.getInstance();
        try {
            Account account = contactService.login(username, password, mContext);
            // A null account means the server's reply was empty or unreadable, a failure.
            if (account == null) {
                publishProgress(new AlbumConnectException(mContext.getString(R.string.warn_service_repose_isnull)));
                return true;
            }
            account.setUsername(username);
            account.setPassword(password);
            // Clears the cached host before the new default account is stored; getHost() is read
            // again below for the school id.
            app.setHost(null);
            app.setDefaultAccount(prefer, account);
            //登录成功后，请求启动广告页
            long latestTime = account.getLoadingLatestTime();
            // The splash image is requested only when isSwitchSplash accepts the account's loading
            // time. Its reply is not used here, and an error from it is reported like a login
            // failure even though the account is already stored.
            if(setting.isSwitchSplash(latestTime)){
                TweetApi service = new TweetApiImpl();
                String shid = app.getHost().getSchoolId();
                String listview_img_width = String.valueOf(UIhelper.getScreenWidth());
                String listview_img_height = String.valueOf(UIhelper.getScreenHeight());
                String loadingLatestTime = String.valueOf(latestTime);
                service.getSplashImage(mContext, shid, listview_img_width, listview_img_height, loadingLatestTime);
            }
        } catch (ContactLoginException e) {
            // Matching the localized message text separates bad credentials, a normal false
            // result, from other login errors.
            if (mContext.getString(R.string.ex_login_failed_username_or_password_invalide).equals(e.getMessage())) {
                return false;
            }
            publishProgress(new AlbumConnectException(e.getMessage()));
        } catch (AlbumConnectException e) {
            publishProgress(e);
        }
        return true;
    }

}
