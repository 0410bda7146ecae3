/*
 * Asks the server whether a newer app build exists and returns its Update record, or null.
 * initBeans lazily builds the XML bean factory and the HTTP helper on the first call, so it must
 * run before any use of httpUtils.
 */
package cn.com.belterix.clover.manager.app;

import android.content.Context;

import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.exception.HttpException;
import cn.com.belterix.lechat.core.entity.Update;

import com.google.gson.Gson;
import com.ioc.bean.BeanFactory;
import com.ioc.xmlbeanfactory.XmlBeanFactory;
import com.tools.HttpUtils;
import com.utils.StringUtils;

public class AppServiceImpl implements AppService
{

    private BeanFactory beanFactory;
    private HttpUtils httpUtils;

    private void initBeans(Context ctx)
    {
        if (beanFactory == null)
        {
            beanFactory = new XmlBeanFactory("beans.xml", ctx);
            httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
        }
    }

    @Override
    public Update isExistNewVersion(String versionId, Context ctx)  throws HttpException
    {
        initBeans(ctx);
        StringBuilder uBuilder = new StringBuilder(String.valueOf(httpUtils.getHost()));
        uBuilder.append(Constants.APP_UPDATE_URI);
        try
        {
            String result = httpUtils.httpGetForString(ctx, uBuilder.toString());
            if (StringUtils.isJson(result))
            {
                Gson gson = new Gson();
                Update update = gson.fromJson(result, Update.class);
                // Any version string that differs from the caller's counts as new, and no ordering
                // is compared. A reply that is not JSON, or any exception during the request or
                // parsing, falls through to null.
                if (!versionId.equals(update.getVersion()))
                    return update;
            }
        }

        catch (Exception e)
        {
        }
        return null;
    }

}
