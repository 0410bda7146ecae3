/*
 * Stand-in for the DbManager the code imports from xUtils' package (no registry serves it): holds
 * the one DbUtils over the app's database Constants.DB_NAME (version Constants.DB_VERSION).
 * Written from its callers: AppContext.onCreate calls init first, the tasks, views and helpers
 * call getCloverDbUtils, and Main calls clearCurUserRecord before sending the user back to login.
 */
package com.lidroid.xutils.db;

import android.content.Context;

import cn.com.belterix.clover.entity.Account;
import cn.com.belterix.clover.manager.utils.Constants;

import com.lidroid.xutils.db.sqlite.WhereBuilder;

public class DbManager {

    private static Context appContext;
    private static DbUtils cloverDbUtils;

    private DbManager() {
    }

    /**
     * Keeps the application context, so callers that have no context (getCloverDbUtils(null))
     * still reach the database.
     */
    public static synchronized void init(Context context) {
        appContext = applicationContextOf(context);
    }

    public static synchronized DbUtils getCloverDbUtils(Context context) {
        if (cloverDbUtils == null) {
            Context dbContext = context != null ? applicationContextOf(context) : appContext;
            if (dbContext == null)
                throw new IllegalStateException("DbManager.init(Context) has not been called");
            cloverDbUtils = new DbUtils(dbContext, Constants.DB_NAME, Constants.DB_VERSION);
        }
        return cloverDbUtils;
    }

    /**
     * Deletes the stored login account of the user uid (the tb_account rows whose userId is uid).
     */
    public static void clearCurUserRecord(Context context, String uid) throws DbException {
        if (uid == null)
            return;
        getCloverDbUtils(context).delete(Account.class, WhereBuilder.b("userId", "=", uid));
    }

    private static Context applicationContextOf(Context context) {
        Context application = context.getApplicationContext();
        return application != null ? application : context;
    }
}
