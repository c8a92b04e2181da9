/*
 * Builds and shows a phone-number dialog used for login, binding or changing a binding, and relays
 * user actions to the script side through JsbBridge. Each show(event) call builds a new dialog and
 * adapts the title, button text, height and visible rows to the event. It also wires handlers that
 * read the input fields and send JSON under "arguments": a code request on phoneCodeToCocos, and
 * confirm or close on phoneToCocos. The 60-second resend countdown starts separately through
 * startCountDown, and dismiss tears down the timer, any policy web dialog and the dialog itself.
 * The isAgreed, btnGetCode and countDownTimer fields are shared between these paths.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.alibaba.fastjson2.JSONObject;
import com.cocos.lib.JsbBridge;
import com.zallenex.proactivity.R;

public class InputPhoneDialog {
    private static final String TAG = "AppLog";
    private Context context;
    private final Activity activity;
    /**
     * Gates the confirm button and the second login button. Every show call resets it by event,
     * and toggleAgreement flips it.
     */
    private boolean isAgreed = false;
    private Dialog dialog;
    private WebViewDialog webViewDialog; // 声名 WebView 对话框引用
    private ImageView radioCheckIv;
    /**
     * Created and initialised on the first click of the second login button, then reused on later
     * clicks for the life of this object.
     */
    private TapTapHelper tapTapHelper;  // 添加TapTap助手
    /**
     * Set in show and nulled in dismiss. startCountDown checks it to tell whether a dialog is
     * live.
     */
    private TextView btnGetCode;  // 获取验证码按钮引用
    private CountDownTimer countDownTimer;  // 倒计时器
    private final Handler mainHandler = new Handler(Looper.getMainLooper());  // 主线程Handler
    private String event = "login";  // login, bind or changeBind

    public InputPhoneDialog(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public void dismiss() {
        // 取消倒计时
        if (countDownTimer != null) {
            // Cancelling stops further onTick and onFinish calls, which would otherwise keep
            // writing to the button after teardown.
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // 清理WebView对话框
        if (webViewDialog != null) {
            webViewDialog.dismiss();
            webViewDialog = null;
        }
        // 释放对话框
        if (dialog != null && dialog.isShowing()) {
            // The dialog reference is cleared only when the dialog was showing; otherwise the
            // field keeps it.
            dialog.dismiss();
            dialog = null;
        }
        // 清理按钮引用
        btnGetCode = null;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        // Defaults to login, which shows the agreement row and starts with isAgreed false.
        show("login");
    }

    /**
     * This may be called off the main thread, so all view work is posted to mainHandler. The null
     * check runs on the caller's thread and again in the posted task, after a dismiss.
     */
    public void startCountDown() {  // 开始倒计时
        if (btnGetCode == null) return;
        // 在主线程执行UI操作
        mainHandler.post(() -> {
            if (btnGetCode == null) return;
            // A disabled view does not fire its click listener, so no further code request can be
            // sent while the countdown runs.
            btnGetCode.setEnabled(false);  // 禁用按钮
            // 取消之前的计时器
            if (countDownTimer != null) {
                // Cancelling first means a second call restarts the count from 60 rather than
                // running two timers on the same button.
                countDownTimer.cancel();
            }
            countDownTimer = new CountDownTimer(60000, 1000) {  // 60秒倒计时，每秒回调
                @Override
                public void onTick(long millisUntilFinished) {
                    // Example: with 45500 ms left, 45500 / 1000 = 45, so the button reads 45s.
                    btnGetCode.setText((millisUntilFinished / 1000) + "s");
                }
                @Override
                public void onFinish() {
                    btnGetCode.setText("获取验证码");
                    btnGetCode.setEnabled(true);  // 确保按钮一定会被启用
                }
            };
            countDownTimer.start();
        });
    }
    public void show(String event) {
        this.event = event;
        // 如果已经显示，先关闭
        if (dialog != null && dialog.isShowing()) {
            // The old dialog is dismissed, and the field is reassigned below, so only the newest
            // dialog is referenced.
            dialog.dismiss();
        }
        // 绑定手机号事件默认同意协议
        if ("bind".equals(event) || "changeBind".equals(event)) {
            // Bind modes hide the agreement row, so agreement is preset there. Login starts
            // unticked, and the user must toggle it.
            isAgreed = true;
        } else {
            isAgreed = false;
        }

        // 创建Dialog
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 加载布局
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_input_phone, null);
        dialog.setContentView(view);

        // 设置Dialog属性
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // 设置透明背景
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;  // 占满屏幕宽度
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;  // 高度自适应
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }

        // 获取控件
        EditText etPhoneNumber = view.findViewById(R.id.input_et_one);
        EditText etVerificationCode = view.findViewById(R.id.input_et_two);
        btnGetCode = view.findViewById(R.id.btn_get_code);
        FrameLayout btnConfirm = view.findViewById(R.id.btn_confirm);
        FrameLayout btnTapTapLogin = view.findViewById(R.id.btn_taptap_login);
        ImageView btnClose = view.findViewById(R.id.iv_close);
        radioCheckIv = view.findViewById(R.id.radio_check_iv);

        TextView agreementText = view.findViewById(R.id.agreement_text);
        TextView titleView = view.findViewById(R.id.title_text);
        // 切换高度为 contentContainer height
        FrameLayout contentContainer = view.findViewById(R.id.content_container);
        // The value is in dp. On a screen with density 2.0, applyDimension turns 380 dp into 760
        // px.
        int newHeight = 380; // 登录默认高度
        // 绑定和changeBind手机号高度为280dp
        if ("bind".equals(event) || "changeBind".equals(event)) {
            newHeight = 280;
        }

        int heightInPixels = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                newHeight,
                context.getResources().getDisplayMetrics()
        );
        // The cast requires the container's parent to be a FrameLayout; with any other parent it
        // throws ClassCastException.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
        layoutParams.height = heightInPixels;
        contentContainer.setLayoutParams(layoutParams);

        // 获取按钮内的TextView（第二个子元素）
        TextView confirmTextView = (TextView) btnConfirm.getChildAt(1);
        // Hiding the text's parent removes the whole agreement row, not just the text.
        View agreement = (View) agreementText.getParent();
        if ("bind".equals(event) || "changeBind".equals(event)) {
            if ("changeBind".equals(event)) {
                titleView.setText("手机号换绑");
                etPhoneNumber.setHint("请输入当前绑定的手机号");
            } else {
                titleView.setText("手机号绑定");
            }

            confirmTextView.setText("绑定");
            btnTapTapLogin.setVisibility(View.GONE);
            agreement.setVisibility(View.GONE);
        } else {
            titleView.setText("账号登录");
            confirmTextView.setText("登录游戏");
            btnTapTapLogin.setVisibility(View.VISIBLE);
            agreement.setVisibility(View.VISIBLE);
            // Spans are set only in login mode, because the row is hidden in the other modes.
            setupAgreementText(agreementText);  // 设置协议文本
        }
        // 设置勾选按钮点击事件
        radioCheckIv.setOnClickListener(v -> toggleAgreement());
        // 获取验证码按钮点击事件
        btnGetCode.setOnClickListener(v -> {
            String phoneNumber = etPhoneNumber.getText().toString().trim();

            // The phone number is checked by length alone: 11 characters after the trim.
            if (phoneNumber.length() != 11) {
                Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonArguments = new JSONObject();
            jsonArguments.put("phone",phoneNumber);
            jsonObject.put("arguments",jsonArguments);
            // This only sends the request. The button is disabled and counts down only when
            // startCountDown is called.
            JsbBridge.sendToScript("phoneCodeToCocos",jsonObject.toJSONString());
        });
        // 确认（登录/绑定）按钮点击事件
        btnConfirm.setOnClickListener(v -> {
            // In bind modes isAgreed was preset to true, so in practice this check stops only a
            // login that has not been agreed to.
            if (!isAgreed) {
                Toast.makeText(context, "请先同意用户协议和隐私政策", Toast.LENGTH_SHORT).show();
                return;
            }

            String phoneNumber = etPhoneNumber.getText().toString().trim();
            String verificationCode = etVerificationCode.getText().toString().trim();

            // 基本验证
            if (phoneNumber.length() != 11) {
                Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                return;
            }

            if (verificationCode.isEmpty()) {
                Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            // 开始登录/绑定
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonArguments = new JSONObject();
            // Uses the event parameter of show, captured when this dialog was built.
            jsonArguments.put("event",event);  // login or bind
            jsonArguments.put("type","confirm");
            jsonArguments.put("phone",phoneNumber);
            jsonArguments.put("code",verificationCode);
            jsonArguments.put("platform",1);
            jsonObject.put("arguments",jsonArguments);

            JsbBridge.sendToScript("phoneToCocos", jsonObject.toJSONString());
            // 不记录验证码
            Log.d(TAG, "登录/绑定: " + event);
        });
        // TapTap 登录
        btnTapTapLogin.setOnClickListener(v -> {
            if (!isAgreed) {  // 请先同意用户协议和隐私政策
                Toast.makeText(context, "请先同意用户协议和隐私政策", Toast.LENGTH_SHORT).show();
                return;
            }
            // The helper is created and initialised once, then reused for every later login tap on
            // this object, across show calls.
            if (tapTapHelper == null) {
                tapTapHelper = new TapTapHelper(activity);
                tapTapHelper.init();
            }
            tapTapHelper.login();
            Log.d(TAG, "TapTap登录");
        });
        // 关闭按钮点击事件
        btnClose.setOnClickListener(v -> {
            // Teardown of the timer, web dialog and dialog happens before the close message is
            // sent.
            dismiss();
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonArguments = new JSONObject();
            jsonArguments.put("event",event);  // login or bind
            jsonArguments.put("type","close");
            jsonObject.put("arguments",jsonArguments);

            JsbBridge.sendToScript("phoneToCocos", jsonObject.toJSONString());
        });

        // 显示Dialog
        dialog.show();
    }

    private void toggleAgreement() {  // 切换协议勾选状态
        isAgreed = !isAgreed;
        // Swaps the icon to match the new flag. show resets isAgreed without touching the icon, so
        // the icon reflects the flag only after a toggle.
        radioCheckIv.setImageResource(isAgreed ? R.drawable.radio_checked : R.drawable.radio_unchecked);
    }

    private void setupAgreementText(TextView textView) {  // 设置协议文本点击事件
        // The span offsets below depend on this exact string. Offsets 0 to 6 cover the leading
        // phrase, 6 to 12 the first bracketed title, 12 to 13 the joining character and 13 to 19
        // the second title, so any change to the text means recomputing them.
        String text = "已阅读并同意《用户协议》和《隐私政策》";
        SpannableString ss = new SpannableString(text);

        // "已阅读并同意" 文本
        ClickableSpan CheckToggleSpan1 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                toggleAgreement();  // 使用统一的切换方法
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#BD805B"));
                ds.setUnderlineText(false);
            }
        };
        // The plain wording is clickable too and toggles agreement, so tapping the text outside
        // the two titles also flips the check state.
        ss.setSpan(CheckToggleSpan1, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // "用户协议" 文本
        ClickableSpan agreementSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Log.d(TAG, "点击了《用户协议》");
                showWebView("用户协议", "https://www.game.example/agreement");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#AD6A42"));
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
            }
        };
        // Tapping the first title opens the agreement page in a web dialog instead of toggling
        // agreement.
        ss.setSpan(agreementSpan, 6, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // "和" 文本
        ClickableSpan CheckToggleSpan2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                toggleAgreement();  // 使用统一的切换方法
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#BD805B"));
                ds.setUnderlineText(false);
            }
        };
        ss.setSpan(CheckToggleSpan2, 12, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // "隐私政策" 文本
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Log.d(TAG, "点击了《隐私政策》");
                showWebView("隐私政策", "https://www.game.example/privacy");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#AD6A42"));
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
            }
        };
        // The second title's span ends at 19, the length of the text, so it covers the closing
        // bracket.
        ss.setSpan(privacySpan, 13, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(ss);
        // LinkMovementMethod routes taps to the ClickableSpan onClick handlers. Without it the
        // spans would only colour the text.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight removes the coloured flash on a tapped span.
        textView.setHighlightColor(Color.TRANSPARENT);
    }
    /**
     * 显示WebView内容
     * @param title 标题
     * @param url 要显示的URL
     */
    private void showWebView(String title, String url) {
        // 如果已有WebView对话框在显示，先关闭
        if (webViewDialog != null) {
            // Only one policy dialog is kept: the previous one is dismissed before the reference
            // is replaced.
            webViewDialog.dismiss();
        }
        // 创建新的WebView对话框
        webViewDialog = new WebViewDialog();
        webViewDialog.show(context, title, url);
    }
}
