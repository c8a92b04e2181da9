/*
 * Shows a bottom-anchored chat input dialog together with the soft keyboard, passes its text to
 * the script side through JsbBridge, and can cover the field with a waiting mask until it is
 * unlocked. Each public method posts its view work to the main looper. isShowing flips at call
 * time so the show and hide guards follow the latest request, while the view fields are set only
 * when the posted show runs and are nulled by the posted hide. Sending posts "sendStr" and locks
 * the field, the history button posts "openChatHistory" and hides, and unlockInput clears the
 * field and brings the keyboard back. Input is capped at 50 characters, with a toast each time the
 * cap is reached.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.cocos.lib.JsbBridge;
import com.zallenex.proactivity.R;

import java.util.Objects;

public class KeyboardManager {
    /**
     * One limit serves both the length filter and the warning watcher, so the toast fires exactly
     * when the filter stops accepting characters.
     */
    private static final int MAX_INPUT_LENGTH = 50;

    private final Activity activity;
    /**
     * Tag for every log line written by this class, supplied by the owner.
     */
    private final String logTag;

    /**
     * The dialog and view fields are non-null only between a posted show and the next posted hide;
     * methods check them before use because they may run after a hide has cleared them.
     */
    private Dialog dialog;
    private EditText editText;
    private ImageView btnChatHistory;
    private ImageView btnChatSend;
    private View contentView;
    private TextView maskTv;
    private FrameLayout maskContainer;
    /**
     * Fetched once in the constructor; each keyboard call checks it for null first.
     */
    private InputMethodManager imm;
    /**
     * Set true when a show is posted and cleared when a hide is posted, so requests made before the
     * posted tasks run are judged by the last request. Cleared again if the show fails.
     */
    private boolean isShowing = false;


    public KeyboardManager(Activity activity, String logTag) {
        this.activity = activity;
        this.logTag = logTag;
        this.imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * 强制弹出键盘
     */
    private void forceShowKeyboard() {
        // Does nothing until showKeyboard has built the views.
        if (editText != null && imm!=null) {
            // The token stays null until the dialog window is attached, and showSoftInput needs an
            // attached view, so an early call is skipped with a warning.
            if (editText.getWindowToken() == null) {
                Log.w(logTag, "forceShowKeyboard: editText 未附加到 Window，跳过");
                return;
            }

            try {
                // SHOW_FORCED asks for the keyboard even when the user has not tapped the field.
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            } catch (Exception e) {
                Log.e(logTag, "forceShowKeyboard error", e);
            }
        }
    }

    /**
     * Empty or whitespace-only text is logged and dropped, leaving the dialog unchanged. Otherwise
     * the text is sent and the field is locked rather than closed, so unlockInput or hideKeyboard
     * must follow to make it usable again or remove it.
     */
    private void sendTextAndDismiss() {
        if (editText == null) return; // 健壮性：view 可能已经被 hide（editText = null）
        String content = editText.getText().toString().trim();
        if (content.isEmpty()) {
            Log.d(logTag, "输入内容为空，不发送");
            return;
        }
        JSONObject msg = new JSONObject();
        msg.put("text", content);
        // The script receives {"text": content} with the trimmed text.
        JsbBridge.sendToScript("sendStr", msg.toJSONString());
        lockInput("等待回复中…");
    }

    /**
     * 关闭键盘
     */
    public void hideKeyboard() {
        // A hide with nothing shown is ignored. The flag is cleared here, before the posted task
        // runs, so a showKeyboard called right after can queue its show behind this hide; the main
        // looper runs posts in order, so the old dialog is gone first.
        if (!isShowing) return;
        isShowing = false;

        // 始终在主线程执行
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            try {
                if (imm != null && editText != null) {
                    // The keyboard is hidden while the edit text still has its window token,
                    // before dismiss detaches it.
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Nulling the fields turns later lockInput, setInputText and unlockInput calls
                // into no-ops until the next show.
                dialog = null;
                contentView = null;
                editText = null;
                maskTv = null;
                maskContainer = null;
                btnChatHistory = null;
                btnChatSend = null;
            } catch (Exception e) {
                Log.e(logTag, "hideKeyboard error", e);
            }
        });
    }

    /**
     * 锁定输入框（显示等待回复遮罩）
     */
    public void lockInput(String message) {
        // Early check on the calling thread, so nothing is posted before a show has built the
        // views.
        if (maskTv == null || maskContainer == null) return;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            // Checked again because hideKeyboard may have cleared the views before this run.
            if (maskTv == null || maskContainer == null) return;
            // The mask replaces the edit text and both buttons are disabled, so no further send or
            // history request can start until unlockInput; sendTextAndDismiss uses this to show a
            // waiting message after each send.
            maskTv.setText(message);
            maskContainer.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
            btnChatHistory.setEnabled(false);
            btnChatSend.setEnabled(false);
        });
    }

    /**
     * 设置输入框内文本
     */
    public void setInputText(String text) {
        if (editText == null) return;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            // Checked again because hideKeyboard may have cleared the views before this run.
            if (editText == null) return;
            // A null text leaves the field empty and skips the caret move; otherwise the caret
            // goes to the end, so "hello" puts it at 5.
            editText.setText(text);
            if (text != null) {
                editText.setSelection(editText.length());
            }
        });
    }

    /**
     * 弹出键盘
     *
     * @param initialText 可选初始文本，为空则不设置
     */
    public void showKeyboard(String initialText) {
        // Ignored when the activity is gone or finishing, or when a show is already pending or on
        // screen.
        if (activity == null || activity.isFinishing() || isShowing) return;
        isShowing = true;

        // 必须始终在主线程创建 Dialog 和布局
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            try {
                // Each show makes a new dialog and view set; hideKeyboard releases the previous
                // ones.
                dialog = new Dialog(activity, R.style.KeyboardDialog);

                LayoutInflater inflater = LayoutInflater.from(activity);
                contentView = inflater.inflate(R.layout.dialog_keyboard_input, null);
                editText = contentView.findViewById(R.id.edit_text);
                maskTv = contentView.findViewById(R.id.mask_tv);
                maskContainer = contentView.findViewById(R.id.mask_container);
                btnChatHistory = contentView.findViewById(R.id.btn_chat_history);
                btnChatSend = contentView.findViewById(R.id.btn_chat_send);

                // 设置初始文本（仅在非空时）
                if (!Objects.equals(initialText, "")) {
                    editText.setText(initialText);
                }

                // Input past 50 characters is cut by the filter, so pasting 30 characters into 40
                // keeps 10.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_INPUT_LENGTH)});
                editText.addTextChangedListener(new TextWatcher() {
                    // Toasts once per reach of the cap; the flag resets when the text drops below
                    // 50, so deleting one character and typing it again warns again.
                    private boolean warned = false;

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s.length() >= MAX_INPUT_LENGTH) {
                            if (!warned) {
                                warned = true;
                                Toast.makeText(activity, "已达" + MAX_INPUT_LENGTH + "字输入上限", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            warned = false;
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                dialog.setContentView(contentView);
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    WindowManager.LayoutParams lp = window.getAttributes();
                    // Full width and content height, anchored to the bottom of the screen.
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lp.gravity = Gravity.BOTTOM;
                    // STATE_VISIBLE asks for the keyboard when the window gains focus, and
                    // ADJUST_RESIZE shrinks the window so the input bar sits above the keyboard.
                    lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                    // The flags are assigned rather than combined, so these two become the
                    // window's flags. NOT_TOUCH_MODAL passes touches outside the dialog to the
                    // windows behind it, and WATCH_OUTSIDE_TOUCH still reports them to the dialog
                    // as ACTION_OUTSIDE.
                    lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                    window.setAttributes(lp);
                }
                // Back presses cannot close the dialog; hideKeyboard is what removes it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                // 聊天历史
                btnChatHistory.setOnClickListener(v -> {
                    // hideKeyboard runs only after the message is sent, so a failure while sending
                    // leaves the dialog open.
                    try {
                        // The current trimmed text travels with the history request, and the
                        // dialog is hidden afterwards.
                        String text = editText.getText().toString().trim();
                        JSONObject openChat = new JSONObject();
                        openChat.put("text", text);
                        JsbBridge.sendToScript("openChatHistory", openChat.toJSONString());
                        Log.d(logTag, "打开聊天历史");
                        hideKeyboard();
                        Log.d(logTag, "接着关闭输入框");
                    } catch (Exception e) {
                        Log.e(logTag, "发送openChatHistory失败，输入框暂不关闭", e);
                    }
                });
                // 发送按钮
                btnChatSend.setOnClickListener(v -> sendTextAndDismiss());
                // 输入法完成键收起键盘
                editText.setOnEditorActionListener((v, actionId, event) -> {
                    // The Done action only lowers the keyboard; the dialog stays open and nothing
                    // is sent.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (imm != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                });
                // 点击空白处收起键盘
                contentView.setOnTouchListener((v, event) -> {
                    // A touch outside the edit text's rectangle lowers the keyboard; returning
                    // false leaves the event unconsumed.
                    float x = event.getX();
                    float y = event.getY();
                    int[] location = new int[2];
                    editText.getLocationInWindow(location);

                    int left = location[0];
                    int right = left + editText.getWidth();
                    int top = location[1];
                    int bottom = top + editText.getHeight();

                    if (!(x >= left && x <= right && y >= top && y <= bottom)) {
                        if (imm != null && editText != null) {
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        }
                    }
                    return false;
                });

                dialog.show();

                // 延迟确保 Window 完全挂载后再请求焦点 + 弹键盘
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (editText != null) {
                        editText.requestFocus();
                        forceShowKeyboard();
                    }
                }, 100);

            } catch (Exception e) {
                // Cleared so a later showKeyboard can retry.
                isShowing = false;
                Log.e(logTag, "showKeyboard error", e);
            }
        });
    }

    /**
     * 解锁输入框
     */
    public void unlockInput() {
        // Checked both before posting and inside the task, since a hide may clear the views in
        // between.
        if (maskTv == null || maskContainer == null) return;
        if (editText == null) return;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            if (editText == null || maskContainer == null || imm == null) {
                Log.w(logTag, "unlockInput: views already released, skip");
                return;
            }
            try {
                // Undoes what lockInput changed, empties the field for the next message and brings
                // the keyboard back.
                maskContainer.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                editText.setEnabled(true);
                editText.setText("");
                btnChatHistory.setEnabled(true);
                btnChatSend.setEnabled(true);
                editText.requestFocus();
                forceShowKeyboard();
            } catch (Exception e) {
                Log.e(logTag, "unlockInput error", e);
            }
        });
    }
}
