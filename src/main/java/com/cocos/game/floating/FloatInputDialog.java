/*
 * Shows a dialog holding one text field and a confirm button in an overlay window above other
 * apps. Set the initial text and the confirm listener before showing it. onCreate runs once on
 * first show: it drops the title, sets the content, configures the window, copies the initial text
 * in, wires the listeners and raises the keyboard 100 ms later. Confirm passes the current text to
 * the listener and dismisses; touching outside cancels without calling it, and both routes end in
 * the dismiss listener that hides the keyboard.
 */
package com.cocos.game.floating;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.zallenex.proactivity.R;

public class FloatInputDialog extends Dialog {

    private EditText largeInput;
    private Button confirmButton;

    private OnConfirmListener confirmListener;
    /**
     * Kept non-null by setInitialText, so initViews can call length() without a check.
     */
    private String initialText = "";

    public interface OnConfirmListener {
        void onConfirm(String text);
    }

    public FloatInputDialog(@NonNull Activity activity) {
        super(activity, R.style.b);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置窗口属性
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must stay after requestWindowFeature; requesting a feature once content is set throws.
        setContentView(R.layout.h);

        // 设置窗口布局与类型
        setupWindow();
        
        // 初始化视图
        initViews();
        
        // 设置监听器
        setupListeners();
        
        // 显示键盘
        showKeyboard();
    }

    private void setupWindow() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            
            WindowManager.LayoutParams params = window.getAttributes();
            // Full width, height wrapped to content, centred on screen.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            
            // 设置窗口类型为系统窗口（确保悬浮在最上层）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // TYPE_APPLICATION_OVERLAY on Android 8.0 and later, TYPE_SYSTEM_ALERT before;
                // both kinds of window need the app to hold the draw-over-other-apps permission.
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            
            // 设置软键盘模式
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
            );
            
            // The changed params are written back once, after every field is set.
            window.setAttributes(params);
        }
    }

    private void initViews() {
        largeInput = findViewById(R.id.A);
        confirmButton = findViewById(R.id.l);
        
        if (largeInput != null) {
            // initialText is read only here, so calling setInitialText after the first show leaves
            // the field unchanged.
            largeInput.setText(initialText);
            // Puts the cursor after the last character: for "hi" the selection index is 2.
            largeInput.setSelection(initialText.length()); // 光标移到末尾
        }
    }

    private void setupListeners() {
        // 确认按钮
        if (confirmButton != null) {
            confirmButton.setOnClickListener(v -> {
                // The listener runs only when both it and the field exist, but dismiss runs on
                // every click; the keyboard is hidden here and again by the dismiss listener.
                hideKeyboard();
                if (confirmListener != null && largeInput != null) {
                    String text = largeInput.getText().toString();
                    confirmListener.onConfirm(text);
                }
                dismiss();
            });
        }

        // 输入框文本监听（空实现）
        if (largeInput != null) {
            largeInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        // 点击外部关闭
        setCanceledOnTouchOutside(true);
        
        // 对话框关闭时隐藏键盘
        setOnDismissListener(dialog -> hideKeyboard());
    }

    /**
     * 显示键盘
     */
    private void showKeyboard() {
        if (largeInput != null) {
            // Posted to the field's queue with a 100 ms delay, so focus and the keyboard request
            // happen after onCreate returns and the window is showing.
            largeInput.postDelayed(() -> {
                largeInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) 
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // SHOW_IMPLICIT lets the system decline; the window's SOFT_INPUT_STATE_VISIBLE
                    // mode also asks for the keyboard.
                    imm.showSoftInput(largeInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 100);
        }
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        if (largeInput != null) {
            InputMethodManager imm = (InputMethodManager) 
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Hides by the field's window token, with no flags.
                imm.hideSoftInputFromWindow(largeInput.getWindowToken(), 0);
            }
        }
    }

    // ==================== Public Methods ====================

    /**
     * 设置确认回调
     */
    public void setOnConfirmListener(OnConfirmListener listener) {
        // The listener is read at click time, so it can be set or replaced any time before
        // confirm.
        this.confirmListener = listener;
    }

    /**
     * 设置初始文本
     */
    public void setInitialText(String text) {
        this.initialText = text != null ? text : "";
    }

    /**
     * 获取输入文本
     */
    public String getText() {
        // Returns an empty string until onCreate has found the field.
        return largeInput != null ? largeInput.getText().toString() : "";
    }
}
