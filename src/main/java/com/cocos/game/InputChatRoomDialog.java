/*
 * Shows a non-modal chat input bar along the bottom of the screen and reports its events to the
 * Cocos script side through JsbBridge. show and dismiss set isShowing on the calling thread and
 * post the window work to the main looper, so repeated calls are filtered at once. When the field
 * has focus, the chat button sends its text as "sendOK"; otherwise the button toggles a hot pop
 * with "openHotPop" and "closeHotPop". Gaining focus or dismissing closes an open hot pop. Taps
 * outside the field hide the keyboard and clear its focus.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson2.JSONObject;
import com.cocos.lib.JsbBridge;
import com.zallenex.proactivity.R;

public class InputChatRoomDialog {
    private static final String TAG = "AppLog";

    private final Activity activity;

    private Dialog dialog;
    private View contentView;
    private EditText editText;
    private ImageView btnChat;

    /**
     * Tracks the requested state rather than the window itself, because it changes before the
     * posted work runs.
     */
    private boolean isShowing = false;
    /**
     * True after "openHotPop" has been sent, until a matching "closeHotPop" goes out.
     */
    private boolean isHotPopShowing = false;

    private InputMethodManager imm;

    public InputChatRoomDialog(Activity activity) {
        this.activity = activity;
        // Looked up once, and each use still checks it for null.
        imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * 传给 Cocos
     */
    private void sendToCocos(String action, String text) {
        try {
            // Builds a payload of the form {"arguments":{"type":action,"text":text}} and sends it
            // under the event name openKeyBoardChatRoomToCocos; for example, sendToCocos("sendOK",
            // "hi") gives type "sendOK" and text "hi". Any failure is logged and swallowed.
            JSONObject json = new JSONObject();
            JSONObject args = new JSONObject();
            args.put("type", action);
            args.put("text", text);
            json.put("arguments", args);
            JsbBridge.sendToScript("openKeyBoardChatRoomToCocos", json.toJSONString());
            Log.d(TAG, "sendToCocos:" + json.toJSONString());
        } catch (Exception e) {
            Log.e(TAG, "sendToCocos error", e);
        }
    }

    public void dismiss() {
        // isShowing becomes true when a show is posted, so a dismiss made before it has run is
        // posted after it.
        if (!isShowing) return;
        isShowing = false;

        // On the main thread, the hot pop is closed first so Cocos hears about it, then the
        // keyboard is hidden while the field is still attached. After that the dialog is dismissed
        // and all view references are dropped, so the next show inflates fresh views.
        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (isHotPopShowing) {
                    sendToCocos("closeHotPop", "");
                    isHotPopShowing = false;
                }

                if (imm != null && editText != null) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
                contentView = null;
                editText = null;
                btnChat = null;
            } catch (Exception e) {
                Log.e(TAG, "dismiss error", e);
            }
        });
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void show(String defaultText) {
        // Ignored for a null or finishing activity and while already showing.
        if (activity == null || activity.isFinishing() || isShowing) return;
        isShowing = true;

        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            try {
                // ACTION_OUTSIDE reaches this override because of FLAG_WATCH_OUTSIDE_TOUCH, set
                // below. A tap outside the bar hides the keyboard and clears the field's focus.
                dialog = new Dialog(activity, R.style.c) {
                    @Override
                    public boolean onTouchEvent(MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            if (editText != null) {
                                if (imm != null)
                                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                editText.clearFocus();
                            }
                        }
                        return super.onTouchEvent(event);
                    }
                };

                contentView = LayoutInflater.from(activity).inflate(R.layout.j, null);
                editText = contentView.findViewById(R.id.z);
                btnChat = contentView.findViewById(R.id.i);

                // The caret goes to the end of the preset text, so "abc" gives selection 3. Null
                // or empty text leaves the field as inflated.
                if (defaultText != null && !defaultText.isEmpty()) {
                    editText.setText(defaultText);
                    editText.setSelection(defaultText.length());
                }

                btnChat.setImageResource(R.drawable.a);

                // The button shows icon g while the field has focus and a otherwise, matching its
                // two roles below. Focusing the field also closes an open hot pop.
                editText.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        btnChat.setImageResource(R.drawable.g);
                        if (isHotPopShowing) {
                            sendToCocos("closeHotPop", "");
                            isHotPopShowing = false;
                        }
                    } else {
                        btnChat.setImageResource(R.drawable.a);
                    }
                });

                // The Done key hides the keyboard, drops focus and consumes the action; other
                // actions return false for default handling.
                editText.setOnEditorActionListener((v, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (imm != null)
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        editText.clearFocus();
                        return true;
                    }
                    return false;
                });

                btnChat.setOnClickListener(v -> {
                    // Focus decides the role: the field's text is sent only while the field is
                    // focused, and otherwise the press toggles the hot pop.
                    if (editText.isFocused()) {
                        // The text is trimmed before sending, so text made only of spaces goes out
                        // as an empty string.
                        String text = editText.getText().toString().trim();
                        if (imm != null)
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        editText.clearFocus();
                        // Cleared after reading, so the next message starts empty.
                        editText.setText("");
                        sendToCocos("sendOK", text);
                    } else {
                        if (!isHotPopShowing) {
                            sendToCocos("openHotPop", "");
                            isHotPopShowing = true;
                        } else {
                            sendToCocos("closeHotPop", "");
                            isHotPopShowing = false;
                        }
                    }
                });

                // A press reaching the bar's root view outside the field's rectangle hides the
                // keyboard and clears focus. Returning false leaves the touch to normal handling.
                contentView.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        int[] loc = new int[2];
                        editText.getLocationInWindow(loc);

                        float x = event.getX();
                        float y = event.getY();

                        if (x < loc[0] || x > loc[0] + editText.getWidth() ||
                                y < loc[1] || y > loc[1] + editText.getHeight()) {

                            if (imm != null)
                                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            editText.clearFocus();
                        }
                    }
                    return false;
                });

                dialog.setContentView(contentView);
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.gravity = Gravity.BOTTOM;

                    // The keyboard stays hidden on open, and the window resizes when the keyboard
                    // appears so the bar sits above it.
                    lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

                    // 非模态，并接收窗口外的触摸事件
                    lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

                    window.setAttributes(lp);
                }

                // The back key and outside taps can't close the bar; only dismiss does.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                Log.d(TAG, "InputChatRoomDialog 显示成功");

            } catch (Exception e) {
                // On failure isShowing is cleared, so show can be tried again.
                isShowing = false;
                Log.e(TAG, "show error", e);
            }
        });
    }
}
