/*
 * Sets up Umeng analytics and reports user sign-in and sign-out. init runs preInit once per
 * process and runs the full UMinit only when the stored "uminit" preference is "1", which is also
 * the default when nothing is stored. judgeEvent parses a script message with a type and an
 * arguments object, initializes before any login report, and sends sign-off for logout.
 * isInitialized and sharedPreferencesHelper are static and shared by every caller.
 */
package com.cocos.game;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class UmInitConfig {
    private static final String TAG = "AppLog";
    private static final String Appkey = "YOUR_UMENG_APP_KEY";
    private static final String Channl = "Android";
    /**
     * Set at the end of init whether or not UMinit ran, so later calls skip init even if the
     * stored preference changes.
     */
    private static boolean isInitialized = false;
    static SharedPreferencesHelper sharedPreferencesHelper;

    /**
     * -----------------------------------初始化-----------------------------------
     */
    //初始化友盟
    public static void UMinit(Context context) {
        UMConfigure.init(context, Appkey, Channl, UMConfigure.DEVICE_TYPE_PHONE, "");
        // Umeng's own uncaught-exception collection is turned off.
        MobclickAgent.setCatchUncaughtExceptions(false);//是否开启友盟自带的错误收集
        UMConfigure.setProcessEvent(true);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);//场景自动统计
    }

    //判断是否初始化
    public static void init(Context context) {
        if (isInitialized) {
            Log.d(TAG, "友盟已初始化，跳过");
            return;
        }
        sharedPreferencesHelper = new SharedPreferencesHelper(context, "umeng");
        UMConfigure.setLogEnabled(true);
        //初始化
        Log.d(TAG, "友盟init: 开始预初始化");
        //只初始化推送和预加载功能
        UMConfigure.preInit(context, Appkey, Channl);
        Log.d(TAG, "友盟init: 预初始化完成");
        // 根据是否同意来决定是否进行正式初始化
        Object uminit = sharedPreferencesHelper.getSharedPreference("uminit", "1");
        Log.d(TAG, "友盟uminit: " + uminit);
        // Only a value equal to the string "1" runs full initialization; anything else leaves only
        // preInit done.
        if (uminit.equals("1")) {
            //点击同意
            UMinit(context);
        }
        isInitialized = true; // 标记为已初始化
    }

    public static void judgeEvent(String arg, Context context) {
        // Expects {"type":...,"arguments":{"userId":...}}; login types need arguments, while
        // logout does not.
        JSONObject jsonArg = JSON.parseObject(arg);
        String type = jsonArg.getString("type");//获取类型
        JSONObject arguments = jsonArg.getJSONObject("arguments");//获取载荷
        if (type.equals("mobileLogin") && arguments != null) {
            // init comes first, so preferences and any full initialization are in place before the
            // sign-in is reported.
            init(context);
            ProfileSign(false, arguments.getString("userId"));
        }
        if (type.equals("taptapLogin") && arguments != null) {
            init(context);
            ProfileSign(true, arguments.getString("userId"));
        }
        // Logout reports sign-off without calling init.
        if (type.equals("mobileLogout")) {
            ProfileSignOff();
        }
    }

    //上报登录 （登录后调用） 用于在程序内建立一个可以唯一识别用户的ID标识
    public static void ProfileSign(boolean isTaptap, String userID) {
        Log.d(TAG, "友盟上报登录: " + userID);
        // TapTap logins are reported under the provider "TapTap"; mobile logins use the default
        // provider.
        if (isTaptap) {
            MobclickAgent.onProfileSignIn("TapTap", userID);
        } else {
            MobclickAgent.onProfileSignIn(userID);
        }
    }

    //上报退出登录（退出登录时调用
    public static void ProfileSignOff() {
        Log.d(TAG, "友盟上报退出登录");
        MobclickAgent.onProfileSignOff();
    }

}
