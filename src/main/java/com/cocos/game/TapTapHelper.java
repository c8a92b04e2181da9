/*
 * Wraps the TapTap SDK for one Activity. init configures the SDK and registers a compliance
 * callback. login takes the cached account, or runs a login flow, and starts the compliance check
 * with the account's openId. The callback then acts on result codes: it logs out, shows toasts,
 * shows a one-time health dialog that logs out and exits, or, on code 500, calls verifyNameAuth,
 * which passes the access token's kid and macKey to the script side and records the user with
 * TapTapEvent. currentTapAccount is set by login and read by the callback, so init has to register
 * the callback before login's results arrive.
 */
package com.cocos.game;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.cocos.lib.JsbBridge;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapEvent;
import com.taptap.sdk.core.TapTapEventOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.AccessToken;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.update.TapTapUpdate;
import com.taptap.sdk.update.TapTapUpdateCallback;

import java.util.Map;

import org.json.JSONObject;

public final class TapTapHelper {

    private static final String TAG = "AppLog";

    private final Activity activity;
    /**
     * Set the first time code 1050 or 1100 arrives and not cleared anywhere in this class, so the
     * health dialog opens at most once per helper instance.
     */
    private boolean ishealthDialogShown = false;
    /**
     * Account captured by login; the compliance callback reads it on code 500 to send credentials
     * to the script side.
     */
    private TapTapAccount currentTapAccount;
    /**
     * Kept so an earlier health dialog can be dismissed before a new one replaces it.
     */
    private HealthDialog healthDialog ;

    public TapTapHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Static, so every helper instance passes the same id and token into TapTapSdkOptions in init.
     */
    static String clientId = "YOUR_TAPTAP_CLIENT_ID";

    static String clientToken = "YOUR_TAPTAP_CLIENT_TOKEN";
    /**
     * Passed to setEnableLog in init, so changing it only takes effect before init runs.
     */
    static boolean enableLog = false;

    public void init() {
        //taptap初始化
        TapTapSdkOptions sdkOptions = new TapTapSdkOptions(clientId, clientToken, 0);
        sdkOptions.setEnableLog(enableLog);
        sdkOptions.setDisableReflectionOAID(true);
        TapTapComplianceOptions complianceOptions = new TapTapComplianceOptions(true, true);
        // Event options: automatic in-app purchase events off, built-in parameters not overridden,
        // an empty custom property object, and automatic device-login logging left on.
        TapTapEventOptions options = TapTapEventOptions.builder()
                .channel("channel")
                .autoIAPEventEnabled(false)
                .overrideBuiltInParameters(false)
                .properties(new JSONObject())
                .disableAutoLogDeviceLogin(false)
                .build();
        // The SDK is initialized twice from the same sdkOptions, first with the compliance options
        // and then with the event options, using the AppActivity singleton rather than the
        // helper's own activity.
        TapTapSdk.init(AppActivity.getInstance(), sdkOptions, complianceOptions);
        TapTapSdk.init(AppActivity.getInstance(), sdkOptions, options);
        TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
            @Override
            public void onComplianceResult(int i, Map map) {
                // Codes not listed here are ignored; only 9002 and 1001 log out, and only 500
                // sends credentials.
                switch (i) {
                    case 1200:
                        Log.d(TAG, "onComplianceResult: 数据请求失败，游戏需检查当前设置的应用信息是否正确及判断当前网络连接是否正常\n");
                        break;
                    case 9002:
                        logout();
                        Log.d(TAG, "onComplianceResult: 实名过程中点击了关闭实名窗，游戏可重新开始防沉迷认证\n");
                        break;
                    case 1000:
                        Log.d(TAG, "onComplianceResult: 退出防沉迷认证及检查，当开发者调用 Exit 接口时或用户认证信息无效时触发，游戏应返回到登录页");
                        break;
                    case 1001:
                        logout();
                        Log.d(TAG, "onComplianceResult: 用户点击切换账号，游戏应返回到登录页");
                        break;
                    case 1030:
                        // toast goes through runOnUiThread, so it works from whatever thread
                        // delivers this callback.
                        toast(activity, "您当前时间无法进行游戏,请退出游戏或切换账号");
                        Log.d(TAG, "onComplianceResult: 用户当前时间无法进行游戏，此时用户只能退出游戏或切换账号");
                        break;
                    case 1050:
                    // 1050 and 1100 share the dialog path; only 1050 also shows a toast first.
                    case 1100:
                        if (i == 1050) {
                            toast(activity, "您无可玩时长,请退出游戏或切换账号");
                            Log.d(TAG, "onComplianceResult: 用户无可玩时长，此时用户只能退出游戏或切换账号");
                        }
                        // 健康提示弹窗只弹出一次
                        if (!ishealthDialogShown) {
                            ishealthDialogShown = true;
                            if (healthDialog != null) {
                                healthDialog.dismiss();
                            }
                            healthDialog = new HealthDialog(AppActivity.getInstance());
                            // Confirming the health dialog logs out and then exits the app.
                            healthDialog.show(() -> {
                                logoutAndExit();
                            });
                            Log.d(TAG, "onComplianceResult: 当前用户因触发应用设置的年龄限制无法进入游戏，该回调的优先级高于 1030，触发该回调无弹窗提示");
                        }
                        break;
                    case 500:
                        Log.d(TAG, "onComplianceResult:玩家未受到限制，正常进入游戏 ");
                        // If login never stored an account, code 500 only logs and nothing is sent
                        // to the script side.
                        if (currentTapAccount != null) {
                            verifyNameAuth(currentTapAccount);
                        }
                        break;
                }
            }

            // Logs out at once, then posts AppExit.exit to the decor view with a 1000 ms delay, so
            // the exit runs on the UI thread one second after logout starts.
            private void logoutAndExit() {
                logout(); // 调用登出逻辑
                AppActivity.getInstance().getWindow().getDecorView().postDelayed(() -> {
                    // 执行退出逻辑
                    AppExit.exit();
                }, 1000);
            }
        });
    }

    //taptap登录
    public void login() {
        // 判断taptap是否登录
        // 如果登录 则直接拉起防沉迷
        // 如果未登录 则进行登录
        currentTapAccount = TapTapLogin.getCurrentTapAccount();
        // With a cached account the login UI is skipped, and compliance starts directly with the
        // stored openId.
        if (currentTapAccount != null) {
            AccessToken accessToken = currentTapAccount.getAccessToken();
            String openId = currentTapAccount.getOpenId();
            Log.d(TAG, "onSuccess:【已登录】用户信息accessToken " + accessToken + ",openId:" + openId);
            TapTapCompliance.startup(activity, openId);
        } else {
            // Only the public_profile scope is requested.
            String[] permissions = new String[]{"public_profile"};
            TapTapLogin.loginWithScopes(activity, permissions, new TapTapCallback<TapTapAccount>() {
                @Override
                public void onSuccess(TapTapAccount tapTapAccount) {
                    Log.d(TAG, "onSuccess:登录成功 ");
                    // Re-reads the current account from the SDK instead of using the callback
                    // argument; if that is null, compliance is never started and only a log line
                    // is written.
                    currentTapAccount = TapTapLogin.getCurrentTapAccount();
                    if (currentTapAccount != null) {
                        AccessToken accessToken = currentTapAccount.getAccessToken();
                        String openId = currentTapAccount.getOpenId();
                        Log.d(TAG, "onSuccess:【登录】用户信息accessToken " + accessToken + ",openId:" + openId);
                        TapTapCompliance.startup(activity, openId);
                    } else {
                        Log.d(TAG, "onSuccess:用户信息无");
                    }
                }

                @Override
                public void onFail(TapTapException e) {
                    // Failure and cancel only log, so no compliance check starts and login must be
                    // called again.
                    Log.e(TAG, "onFail: 登录失败");
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "onCancel:登录取消");
                }

            });
        }
    }

    //taptap登出
    public void logout() {
        // Ends the TapTap session, clears the event user and reports sign-off to Umeng analytics,
        // in that order.
        TapTapLogin.logout();
        TapTapEvent.clearUser();
        UmInitConfig.ProfileSignOff();//友盟上报退出登录
    }

    public void updateGame() {
        // Only cancellation is handled here, with a toast; other update outcomes are left to the
        // SDK.
        TapTapUpdate.updateGame(activity, new TapTapUpdateCallback() {

            @Override
            public void onCancel() {
                toast(activity, "更新已取消");
            }
        });
    }

    /*
     * 防沉迷通过后，将 kid 与 macKey 发送给脚本，并上报登录
     */
    public void verifyNameAuth(TapTapAccount account) {
        // A null account does nothing: no script message and no login event.
        if (account != null) {
            // Builds {"arguments":{"kid":...,"macKey":...}} and sends it to the script side under
            // the event name "taptapLoginResult".
            com.alibaba.fastjson2.JSONObject jsonData = new com.alibaba.fastjson2.JSONObject();
            com.alibaba.fastjson2.JSONObject jsonArguments = new com.alibaba.fastjson2.JSONObject();
            AccessToken accessToken = account.getAccessToken();
            String kid = accessToken.getKid();
            String macKey = accessToken.getMacKey();
            jsonArguments.put("kid", kid);
            jsonArguments.put("macKey", macKey);
            jsonData.put("arguments", jsonArguments);
            JsbBridge.sendToScript("taptapLoginResult", jsonData.toJSONString());
            buryLogin(account.getOpenId(), account.getUnionId(), kid, macKey);
        }
    }

    /**
     * Packs openId, unionId, kid and macKey into an org.json object and passes it as user
     * properties to TapTapEvent.setUserId, keyed by openId.
     */
    public void buryLogin(String openId, String unionId, String kid, String macKey) {
        JSONObject init = new JSONObject();
        try {
            init.put("openId", openId);
            init.put("unionId", unionId);
            init.put("kid", kid);
            init.put("macKey", macKey);
            // The log line prints kid but leaves out macKey.
            Log.d(TAG, "上报登录："
                    + "openId：" + openId
                    + "；unionId：" + unionId
                    + "；kid：" + kid);
        } catch (Exception e) {
            // put declares JSONException; if one is thrown, the trace is logged and setUserId
            // still runs with whatever fields were already added.
            e.printStackTrace();
            Log.e(TAG, "报错：" + e);
        }
        TapTapEvent.setUserId(openId, init);
    }

    /**
     * Posts a short Toast through runOnUiThread so callers on any thread can use it.
     */
    private static void toast(Activity activity, String msg) {
        activity.runOnUiThread(()->Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
    }

}
