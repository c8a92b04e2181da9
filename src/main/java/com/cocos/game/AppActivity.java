/*
 * Runs the game's script events on Android. onCreate builds the keyboard manager and most dialogs
 * once, then registers a bridge callback that hops each event to the UI thread. onScript parses
 * the event's JSON and switches on its name to reach dialogs, app jumps, analytics, the album
 * picker, Bluetooth provisioning or the floating window. Results go back to the script through
 * dialog callbacks, or come in through onActivityResult and onRequestPermissionsResult, which
 * forward them to the helpers. Desktop pets share state across calls: when overlay permission is
 * missing, the params wait in a field until the permission result returns.
 */
package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.cocos.game.bluetooth.BluetoothUtil;
import com.cocos.game.floating.FloatUtil;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.JsbBridge;

/**
 * The app's start: the engine's activity, which hands each event the script sends to the class that
 * owns it.
 */
public class AppActivity extends CocosActivity {
    private static final String TAG = "AppLog";
    /**
     * REQ_ALBUM and REQ_ALBUM_PERMISSION are only handed to AlbumPickerUtil.openAlbum; this class
     * compares a request code only against REQUEST_FLOAT_PERMISSION.
     */
    private static final int REQ_ALBUM = 9530;
    private static final int REQ_ALBUM_PERMISSION = 9531;
    private static final int REQUEST_FLOAT_PERMISSION = 1008;
    /**
     * Set in each onCreate, so getInstance returns the activity created last, or null before any
     * has been created.
     */
    private static AppActivity instance;
    private KeyboardManager keyboardManager;
    private InputChatRoomDialog inputChatRoomDialog;
    private InputPopDialog inputPopDialog;
    private ToastNormalDialog toastNormalDialog;
    /**
     * Holds the openDesktopPets params only while the overlay permission request is pending;
     * onActivityResult passes them to FloatUtil.init once permission comes back.
     */
    private JSONObject desktopPetsParams;
    private InputPhoneDialog phoneDialog;
    /**
     * Unlike the dialogs above, this one is created fresh on each openCheckIDCard, so it stays
     * null until the first open.
     */
    private InputCheckIDCardDialog idCardDialog;
    private UpdateDialog updateDialog;

    public static AppActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        keyboardManager = new KeyboardManager(this, TAG);
        inputChatRoomDialog = new InputChatRoomDialog(this);
        inputPopDialog = new InputPopDialog(this);
        toastNormalDialog = new ToastNormalDialog(this);
        phoneDialog = new InputPhoneDialog(this, this);
        updateDialog = new UpdateDialog(this);
        UmInitConfig.init(this);
        // FloatUtil is a shared instance, so it is pointed at this activity before any desktop-pet
        // event or lifecycle call uses it.
        FloatUtil.getInstance(this).setCurrentActivity(this);
        // The engine calls back on its game thread; the dialogs are made on the UI thread.
        JsbBridge.setCallback((arg0, arg1) -> runOnUiThread(() -> onScript(arg0, arg1)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result goes to both helpers together with its request code, whatever that code is.
        AlbumPickerUtil.onActivityResult(this, requestCode, resultCode, data);
        BluetoothUtil.getInstance().onActivityResult(this, requestCode, resultCode, data);
        // Only the overlay permission result is checked here; init runs only when FloatUtil
        // reports the result as handled, and it reuses the params stored by openDesktopPets.
        if (requestCode == REQUEST_FLOAT_PERMISSION
                && FloatUtil.getInstance(this).onActivityResult(requestCode, resultCode, data)) {
            FloatUtil.getInstance(this).init(desktopPetsParams);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the album picker receives permission answers, which lets chooseAlbum continue or
        // fail after its permission request.
        AlbumPickerUtil.onRequestPermissionsResult(requestCode, grantResults);
    }

    // arg1 is the event's JSON text, or "" for events without one.
    private void onScript(String arg0, String arg1) {
        Log.d(TAG, "script event: " + arg0 + " " + arg1);
        // Null or empty text gives an empty object, so the getString calls below return null
        // instead of failing on a null args.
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
                // Analytics gets the raw text rather than the parsed object, with its type and
                // arguments still in it.
                UmInitConfig.judgeEvent(arg1, this);
                break;
            case "openKeyBoard":
                keyboardManager.showKeyboard(args.getString("text"));
                break;
            case "closeKeyBoard":
                keyboardManager.hideKeyboard();
                break;
            case "unlockKeyBoard":
                keyboardManager.unlockInput();
                break;
            case "setKeyBoardText":
                keyboardManager.setInputText(args.getString("text"));
                break;
            case "openKeyBoardChatRoom":
                inputChatRoomDialog.show(args.getString("text"));
                break;
            case "closeKeyBoardChatRoom":
                inputChatRoomDialog.dismiss();
                break;
            case "openInputPop":
                // The callback repacks the dialog's six values under "arguments", so the script
                // receives {"arguments":{"type":...,"title":...,...}} as inputPopToCocos.
                inputPopDialog.show(args, (type, title, subTitle, subTitleMax, content, contentMax) -> {
                    JSONObject result = new JSONObject();
                    result.put("type", type);
                    result.put("title", title);
                    result.put("subTitle", subTitle);
                    result.put("subTitleMax", subTitleMax);
                    result.put("content", content);
                    result.put("contentMax", contentMax);
                    JSONObject msg = new JSONObject();
                    msg.put("arguments", result);
                    JsbBridge.sendToScript("inputPopToCocos", msg.toJSONString());
                });
                break;
            case "closeInputPop":
                inputPopDialog.dismiss();
                break;
            case "openToastNormal":
                toastNormalDialog.show(args, null);
                break;
            case "chooseAlbum":
                // The raw JSON text and both request codes go to the picker, which sends
                // chooseAlbumResult back to the script itself.
                AlbumPickerUtil.openAlbum(this, arg1, REQ_ALBUM, REQ_ALBUM_PERMISSION);
                break;
            case "startBLEProvisioning":
                BluetoothUtil.getInstance().startBLEProvisioning(this);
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
            case "openPhone":
                // The event defaults to "login" only when the key is missing, so {"event":"bind"}
                // opens the dialog for bind.
                phoneDialog.show((String) args.getOrDefault("event", "login"));
                break;
            case "phoneCodeSent":
                // The countdown runs on the phone dialog already made in onCreate, so this only
                // makes sense after openPhone.
                phoneDialog.startCountDown();
                break;
            case "closePhone":
                phoneDialog.dismiss();
                break;
            case "openCheckIDCard":
                // An open while the dialog is already showing does nothing, so repeated events
                // don't stack dialogs.
                if (idCardDialog == null || !idCardDialog.isShowing()) {
                    idCardDialog = new InputCheckIDCardDialog(this);
                    idCardDialog.show();
                }
                break;
            case "closeCheckIDCard":
                // A close before any open finds null and does nothing.
                if (idCardDialog != null) {
                    idCardDialog.dismiss();
                }
                break;
            case "openUpdate":
                // The update action builds a new TapTapHelper each time the dialog fires it.
                updateDialog.show(args, () -> new TapTapHelper(this).updateGame());
                break;
            default:
                // Unknown event names are only logged, so the script gets no reply.
                Log.w(TAG, "unhandled script event: " + arg0);
                break;
        }
    }

    /**
     * With overlay permission the pet starts at once; without it, the params are stored and
     * onActivityResult finishes the start under REQUEST_FLOAT_PERMISSION.
     */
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
    protected void onResume() {
        super.onResume();
        // pauseUI runs on every resume and showOnBackground on every stop, which ties the floating
        // window to the activity leaving and returning to the foreground.
        FloatUtil.getInstance(this).pauseUI();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FloatUtil.getInstance(this).showOnBackground();
    }
}
