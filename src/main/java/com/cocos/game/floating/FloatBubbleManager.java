/*
 * Shows short text bubbles inside a caller-supplied FrameLayout and tracks whether a reply is
 * awaited. createBubbleView must run first: it inflates the bubble into the container and records
 * both views, and every show call returns early until it has. Text and visibility changes are
 * posted to a main-looper Handler, with an auto-hide callback that each new message replaces.
 * showWaiting, setReplyTimeout and showTimeout form a wait cycle around the isWaitingForReply
 * flag, which any later accepted message clears.
 */
package com.cocos.game.floating;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zallenex.proactivity.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 气泡视图管理器。
 * <p>
 * 封装悬浮气泡（聊天气泡）的创建、显示、自动隐藏、错误提示等逻辑。
 */
public class FloatBubbleManager {
    private static final String TAG = "FloatUtil";

    // ── 常量 ─────────────────────────────────────────────────
    private static final int AUTO_HIDE_DELAY = 5000;   // 自动隐藏延迟(ms)
    private static final int ERROR_HIDE_DELAY = 3000;  // 错误提示隐藏延迟(ms)

    // ── 视图引用 ─────────────────────────────────────────────
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private View bubbleView;
    private TextView bubbleTextView;
    private FrameLayout bubbleContainer;
    private Runnable hideBubbleRunnable;
    /**
     * Set only by showWaiting; cleared by each accepted showBubble, by showError and by dispose.
     */
    private AtomicBoolean isWaitingForReply = new AtomicBoolean(false);

    public FloatBubbleManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * 创建气泡视图
     *
     * @param container 气泡容器
     * @param text 要显示的文本
     */
    public void createBubbleView(FrameLayout container, String text) {
        if (container == null) {
            Log.w(TAG, "⚠️ Bubble container is null");
            return;
        }

        this.bubbleContainer = container;

        // 加载气泡视图
        bubbleView = LayoutInflater.from(context).inflate(R.layout.o, null);
        bubbleTextView = bubbleView.findViewById(R.id.r);

        // 设置最大宽度 (200dp)
        if (bubbleTextView != null) {
            float density = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.75, 200 ×
            // 2.75 + 0.5 = 550.5, giving 550 px.
            int maxWidthPx = (int) (200 * density + 0.5f);
            bubbleTextView.setMaxWidth(maxWidthPx);
        }

        bubbleContainer.addView(bubbleView);

        // 如果有文本，显示气泡
        if (text != null && !text.isEmpty()) {
            showBubble(text, AUTO_HIDE_DELAY);
        } else {
            // Null or empty text hides the whole container, not just the bubble, until a later
            // showBubble makes it visible.
            bubbleContainer.setVisibility(View.GONE);
        }

        Log.d(TAG, "✅ 气泡视图创建完成");
    }

    /**
     * 释放资源
     */
    public void dispose() {
        removeBubbleView();
        isWaitingForReply.set(false);
        Log.d(TAG, "🧹 FloatBubbleManager disposed");
    }

    /**
     * 隐藏气泡
     */
    public void hideBubble() {
        // Posted so the check and the hide run on the main thread from any caller; it also serves
        // as the delayed auto-hide callback.
        mainHandler.post(() -> {
            if (bubbleContainer != null && bubbleContainer.getVisibility() == View.VISIBLE) {
                bubbleContainer.setVisibility(View.GONE);
                Log.d(TAG, "💬 Bubble hidden");
            }
        });
    }

    /**
     * 检查是否在等待回复
     */
    public boolean isWaitingForReply() {
        return isWaitingForReply.get();
    }

    /**
     * 移除气泡视图
     */
    public void removeBubbleView() {
        // Only the auto-hide callback is cancelled here; reply-timeout callbacks stay queued and
        // rely on the isWaitingForReply check in showTimeout.
        if (hideBubbleRunnable != null) {
            mainHandler.removeCallbacks(hideBubbleRunnable);
            hideBubbleRunnable = null;
        }

        if (bubbleContainer != null) {
            // Removes every child of the container, not only the bubble view.
            bubbleContainer.removeAllViews();
        }

        bubbleView = null;
        bubbleTextView = null;
        bubbleContainer = null;

        Log.d(TAG, "🗑️ 气泡视图已移除");
    }

    /**
     * 设置等待回复超时回调
     *
     * @param timeoutMs 超时时间(ms)
     */
    public void setReplyTimeout(int timeoutMs) {
        // Each call queues another callback and none is cancelled here. Example: showWaiting, then
        // setReplyTimeout(10000); a reply shown through showBubble at 4 s clears the flag, so the
        // callback at 10 s does nothing.
        mainHandler.postDelayed(this::showTimeout, timeoutMs);
        Log.d(TAG, "⏰ 设置回复超时: " + timeoutMs + "ms");
    }

    /**
     * 显示气泡消息
     *
     * @param text 消息内容
     */
    public void showBubble(String text) {
        showBubble(text, AUTO_HIDE_DELAY);
    }

    /**
     * 显示错误消息
     *
     * @param error 错误信息
     */
    public void showError(String error) {
        showBubble(error, ERROR_HIDE_DELAY);
        isWaitingForReply.set(false);

        Log.e(TAG, "❌ 显示错误消息: " + error);
    }

    /**
     * 显示超时消息
     */
    public void showTimeout() {
        if (isWaitingForReply.get()) {
            showError("回复超时，请稍后再试");
            Log.w(TAG, "⏰ 回复超时");
        }
    }

    /**
     * 显示等待状态
     */
    public void showWaiting() {
        // A hideDelay of 0 schedules no auto-hide and still cancels any earlier one, so this text
        // stays until the next message or hideBubble.
        showBubble("接收中...", 0);  // 不自动隐藏
        // Must follow showBubble, which clears the flag before returning; in the reverse order the
        // wait would be cancelled at once.
        isWaitingForReply.set(true);

        Log.d(TAG, "⏳ 显示等待状态");
    }

    /**
     * 显示气泡消息
     *
     * @param text 消息内容
     * @param hideDelay 自动隐藏延迟(ms)，0表示不自动隐藏
     */
    public void showBubble(String text, int hideDelay) {
        // Both early returns come before the flag is cleared, so a rejected message leaves a
        // pending wait in place.
        if (bubbleTextView == null || bubbleContainer == null) {
            Log.w(TAG, "⚠️ Bubble views not initialized");
            return;
        }

        if (text == null || text.isEmpty()) {
            Log.w(TAG, "⚠️ Bubble content is empty");
            return;
        }

        // Cleared on the calling thread, so isWaitingForReply reads false at once even though the
        // text change is still queued.
        isWaitingForReply.set(false);
        mainHandler.post(() -> {
            // The views may have been removed between the post and this run.
            if (bubbleTextView == null || bubbleContainer == null) {
                return;
            }
            bubbleTextView.setText(text);
            bubbleContainer.setVisibility(View.VISIBLE);

            // Drops the previous auto-hide so an older timer can't hide the new text: an error at
            // 0 ms (3000 ms delay) followed by a message at 2000 ms hides at 7000 ms, not 3000 ms.
            if (hideBubbleRunnable != null) {
                mainHandler.removeCallbacks(hideBubbleRunnable);
            }

            // Zero and negative delays both leave the bubble showing.
            if (hideDelay > 0) {
                hideBubbleRunnable = this::hideBubble;
                mainHandler.postDelayed(hideBubbleRunnable, hideDelay);
            }

            Log.d(TAG, "💬 Bubble shown: " + text);
        });
    }
}
