package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.cocos.game.floating.FloatUtil;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.JsbBridge;

/**
 * The app's start: the engine's activity, which hands each event the script sends to the class that
 * owns it.
 */
public class AppActivity extends CocosActivity {
    private static final String TAG = "AppLog";
    private static final int REQUEST_FLOAT_PERMISSION = 1008;
    private static AppActivity instance;
    private JSONObject desktopPetsParams;

    public static AppActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        UmInitConfig.init(this);
        FloatUtil.getInstance(this).setCurrentActivity(this);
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
            case "openDesktopPets":
                openDesktopPets(args);
                break;
            case "closeDesktopPets":
                FloatUtil.getInstance(this).hide();
                break;
            case "desktopPetsBubble":
                FloatUtil.getInstance(this).showBubble(args.getString("text"));
                break;
            default:
                Log.w(TAG, "unhandled script event: " + arg0);
                break;
        }
    }

    private void openDesktopPets(JSONObject params) {
        FloatUtil floatUtil = FloatUtil.getInstance(this);
        if (floatUtil.hasPermission()) {
            floatUtil.init(params);
        } else {
            desktopPetsParams = params;
            floatUtil.requestPermission(this, REQUEST_FLOAT_PERMISSION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FLOAT_PERMISSION
                && FloatUtil.getInstance(this).onActivityResult(requestCode, resultCode, data)) {
            FloatUtil.getInstance(this).init(desktopPetsParams);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FloatUtil.getInstance(this).pauseUI();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FloatUtil.getInstance(this).showOnBackground();
    }
}
