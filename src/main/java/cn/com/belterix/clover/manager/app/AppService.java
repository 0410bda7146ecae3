package cn.com.belterix.clover.manager.app;

import android.content.Context;

import cn.com.belterix.exception.HttpException;
import cn.com.belterix.lechat.core.entity.Update;

/**
 * 版本更新
 */
public interface AppService
{
    /**
     * Returns the server's update record when its version differs from versionId, else null.
     */
    Update isExistNewVersion(String versionId, Context ctx) throws HttpException;
}
