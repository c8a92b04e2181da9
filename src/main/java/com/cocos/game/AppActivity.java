package com.cocos.game;

import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.JsbBridge;

/**
 * The app's start: the engine's activity, which hands each event the script sends to the class that
 * owns it.
 */
public class AppActivity extends CocosActivity {
    private static final String TAG = "AppLog";
    private static AppActivity instance;
    private InputPhoneDialog phoneDialog;
    private InputCheckIDCardDialog idCardDialog;
    private UpdateDialog updateDialog;

    public static AppActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        UmInitConfig.init(this);
        JsbBridge.setCallback(this::onScript);
    }

    // arg1 is the event's JSON text, or "" for events without one.
    private void onScript(String arg0, String arg1) {
        Log.d(TAG, "script event: " + arg0 + " " + arg1);
        JSONObject args = arg1 == null || arg1.isEmpty() ? new JSONObject() : JSON.parseObject(arg1);
        switch (arg0) {
            case "showToast":
                CustomToast.show(this, args.getString("text"));
                break;
            case "openBiliUser":
                AppJumpUtil.openBiliUser(this, args.getString("uid"));
                break;
            case "openQQGroup":
                AppJumpUtil.openQQGroup(this, args.getString("groupId"));
                break;
            case "openTapTapGame":
                AppJumpUtil.openTapTapGame(this, args.getString("appId"));
                break;
            case "openXhsUser":
                AppJumpUtil.openXhsUser(this, args.getString("userId"));
                break;
            case "umengEvent":
                UmInitConfig.judgeEvent(arg1, this);
                break;
            case "openPhone":
                // One instance for the activity, so its TapTap helper is set up only once.
                if (phoneDialog == null) {
                    phoneDialog = new InputPhoneDialog(this, this);
                }
                phoneDialog.show((String) args.getOrDefault("event", "login"));
                break;
            case "phoneCodeSent":
                if (phoneDialog != null) {
                    phoneDialog.startCountDown();
                }
                break;
            case "closePhone":
                if (phoneDialog != null) {
                    phoneDialog.dismiss();
                }
                break;
            case "openCheckIDCard":
                if (idCardDialog == null || !idCardDialog.isShowing()) {
                    idCardDialog = new InputCheckIDCardDialog(this);
                    idCardDialog.show();
                }
                break;
            case "closeCheckIDCard":
                if (idCardDialog != null) {
                    idCardDialog.dismiss();
                }
                break;
            case "openUpdate":
                if (updateDialog == null) {
                    updateDialog = new UpdateDialog(this);
                }
                updateDialog.show(args, () -> new TapTapHelper(this).updateGame());
                break;
            default:
                Log.w(TAG, "unhandled script event: " + arg0);
                break;
        }
    }
}
