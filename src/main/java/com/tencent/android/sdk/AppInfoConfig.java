/*
 * Holds the SDK credentials and connection settings as static constants behind static getters;
 * only PLATFORM_ID can change at runtime, through setPLATFORM_ID. getLoginType asks the package
 * manager whether this package has a launcher activity. showTestEnvToast checks the settings and
 * warns through both Logger and a toast on OpenApiSdk's context. createAllAppInfo formats every
 * setting into a newline-separated text report.
 */
package com.tencent.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.tencent.android.sdk.common.CommonUtil;
import com.tencent.android.sdk.common.Logger;

import java.util.List;

public class AppInfoConfig {
    private static final String APP_ID = "YOUR_APP_ID";
    public static final boolean B_LOG_OPEN = true;
    private static final boolean B_TEST_ENVIRONMENT = false;
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    private static final String INVITE_CONTENT_ID = "20";
    private static final String LOGIN_SCREEN_INTENT = "1";
    /**
     * Not final because setPLATFORM_ID replaces it; createAllAppInfo reports whatever value it
     * holds at call time.
     */
    private static String PLATFORM_ID = "1009";
    private static int GET_SHENZHEN_PROXY_IP = 0;
    private static int GET_BEIJIN_PROXY_IP = 1;
    /**
     * Copied from GET_BEIJIN_PROXY_IP during class initialization, which runs after that field is
     * set, so getLONG_CONNECT_TYPE returns 1; GET_SHENZHEN_PROXY_IP is the 0 alternative.
     */
    private static final int LONG_CONNECT_TYPE = GET_BEIJIN_PROXY_IP;

    public static String getConsumerKey() {
        return CONSUMER_KEY;
    }

    public static String getConsumerSecret() {
        return CONSUMER_SECRET;
    }

    public static String getAppid() {
        return APP_ID;
    }

    public static String getPLATFORM_ID() {
        return PLATFORM_ID;
    }

    /**
     * Stores the value only if Integer.parseInt accepts it. For example, "1009" is kept as is,
     * while "abc", "", null or "99999999999" (past int range) all fall back to "1003". Only the
     * numeric format is checked, so "-5" is stored.
     */
    public static void setPLATFORM_ID(String platformId) {
        try {
            Integer.parseInt(platformId);
        } catch (Exception e) {
            platformId = "1003";
        }
        PLATFORM_ID = platformId;
    }

    public static String getLOGIN_SCREEN_INTENT() {
        return LOGIN_SCREEN_INTENT;
    }

    public static String getInviteContentId() {
        return INVITE_CONTENT_ID;
    }

    public static int getLONG_CONNECT_TYPE() {
        return LONG_CONNECT_TYPE;
    }

    public static boolean getIsTestEnvironment() {
        return B_TEST_ENVIRONMENT;
    }

    /**
     * Returns 1 when this package declares at least one activity matching MAIN with the LAUNCHER
     * category, otherwise 0; a null or empty query result also gives 0.
     */
    public static int getLoginType(Context context) {
        int ret = 0;
        Intent intent = new Intent("android.intent.action.MAIN", (Uri) null);
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setPackage(context.getPackageName());
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);
        if (apps != null && apps.size() > 0) {
            ret = 1;
        }
        return ret;
    }

    /**
     * The three checks are independent, so one call can log and toast several warnings. Any
     * exception is caught and logged, so nothing propagates to the caller.
     */
    public static void showTestEnvToast() {
        try {
            if (getIsTestEnvironment()) {
                Logger.dev("\u5f53\u524d\u662f\u6d4b\u8bd5\u73af\u5883");
                CommonUtil.showWaningToast(OpenApiSdk.getmContext(), "\u5f53\u524d\u662f\u6d4b\u8bd5\u73af\u5883");
            }
            // Compares against the literal "1", so only that exact app id triggers this warning.
            if ("1".equals(getAppid())) {
                Logger.dev("\u8bf7\u4f7f\u7528\u60a8\u81ea\u5df1\u7684app\u4fe1\u606f\u8fdb\u884c\u8c03\u8bd5");
                CommonUtil.showWaningToast(OpenApiSdk.getmContext(), "\u8bf7\u4f7f\u7528\u60a8\u81ea\u5df1\u7684app\u4fe1\u606f\u8fdb\u884c\u8c03\u8bd5");
            }
            // Warns if any of the three credentials is empty as judged by CommonUtil.ckIsEmpty.
            if (CommonUtil.ckIsEmpty(getAppid()) || CommonUtil.ckIsEmpty(getConsumerKey()) || CommonUtil.ckIsEmpty(getConsumerSecret())) {
                Logger.dev("\u8bf7\u5728AppInfoConfig\u91cc\u586b\u5165\u60a8\u81ea\u5df1\u7684app\u4fe1\u606f\u8fdb\u884c\u8c03\u8bd5");
                CommonUtil.showWaningToast(OpenApiSdk.mContext, "\u8bf7\u5728AppInfoConfig\u91cc\u586b\u5165\u60a8\u81ea\u5df1\u7684app\u4fe1\u606f\u8fdb\u884c\u8c03\u8bd5");
            }
        } catch (Exception ex) {
            Logger.error("on AppInfoConfig.showTestEnvToast exception, msg:" + ex.getMessage());
        }
    }

    /**
     * Emits one line per setting, each ending in "\n". The SDK version is a fixed literal, and the
     * test flag is printed as one of two text labels rather than true or false.
     */
    public static String createAllAppInfo() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("APP_ID=" + APP_ID + "\n");
        buffer.append("CONSUMER_KEY =" + CONSUMER_KEY + "\n");
        buffer.append("CONSUMER_SECRET =" + CONSUMER_SECRET + "\n");
        buffer.append("INVITE_CONTENT_ID (邀请模板ID)=" + INVITE_CONTENT_ID + "\n");
        buffer.append("SDK_VERSION (SDK版本)=2.0.6\n");
        buffer.append("B_TEST_ENVIRONMENT (连接服务器环境)=" + (B_TEST_ENVIRONMENT ? "测试环境" : "正式环境") + "\n");
        buffer.append("B_LOG_OPEN (是否打印调试信息)=" + B_LOG_OPEN + "\n");
        buffer.append("LONG_CONNECT_TYPE (长连接类型 0深圳代理,1北京代理)=" + LONG_CONNECT_TYPE + "\n");
        buffer.append("PLATFORM_ID (统计用平台ID)=" + PLATFORM_ID + "\n");
        return buffer.toString();
    }
}
