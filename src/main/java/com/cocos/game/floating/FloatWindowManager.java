/*
 * Creates the floating view and its overlay layout parameters, attaches and detaches it through
 * the system WindowManager, and moves it on request. createFloatView must run first: it inflates
 * the layout, builds layoutParams and looks up the child views. Until then, and after dispose, the
 * other methods do nothing or return defaults. updatePosition clamps requested coordinates to the
 * screen using cached display metrics and the view's measured size, and skips changes under
 * MIN_POSITION_DELTA. The close button starts hidden and forwards clicks to an optional listener.
 */
package com.cocos.game.floating;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zallenex.proactivity.R;

/**
 * 悬浮窗生命周期与布局参数管理：负责创建、定位、可见性控制
 * 与事件处理解耦，专注生命周期
 */
public class FloatWindowManager {

    private static final String TAG = "FloatUtil";

    // 位置变化阈值：2px 以内视为无效移动
    private static final int MIN_POSITION_DELTA = 2;

    private final Context context;
    private final WindowManager windowManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private View floatView;
    private FrameLayout spineContainer;
    private FrameLayout inputContainer;
    private ImageView closeBtn;
    private WindowManager.LayoutParams layoutParams;

    // 缓存屏幕尺寸（减少 WindowManager 查询）；配置变化（旋转、屏幕尺寸）后重新读取
    private int cachedScreenWidth = -1;
    private int cachedScreenHeight = -1;
    /**
     * Copy of the configuration at the last metrics read; a current configuration that differs
     * forces a re-read.
     */
    private Configuration cachedScreenConfig;

    // 关闭按钮点击回调
    public interface OnCloseClickListener {
        void onCloseClick();
    }
    private OnCloseClickListener closeClickListener;

    public FloatWindowManager(Context context) {
        // Keeps the application context, which outlives any Activity passed in.
        this.context = context.getApplicationContext();
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * 创建悬浮窗视图
     */
    public View createFloatView() {
        // Inflated with no parent, so the window size and position come only from layoutParams
        // below.
        floatView = LayoutInflater.from(context).inflate(R.layout.float_window, null);
        floatView.setClickable(true);
        floatView.setFocusable(true);
        floatView.setFocusableInTouchMode(true);

        // 不获取焦点、允许超出屏幕边界；8.1 以下额外在锁屏上显示并解除锁屏
        int flags = Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1
                ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        // WRAP_CONTENT sizes the window to the inflated view; TRANSLUCENT allows transparent
        // areas.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getWindowType(),
                flags,
                PixelFormat.TRANSLUCENT
        );

        // TOP|LEFT makes x and y offsets from the screen's top-left corner, matching the clamping
        // in updatePosition; the window starts at (100, 200).
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 100;
        layoutParams.y = 200;

        spineContainer = floatView.findViewById(R.id.spine_container);
        inputContainer = floatView.findViewById(R.id.input_container);
        closeBtn = floatView.findViewById(R.id.close_btn);

        if (closeBtn != null) {
            // Hidden until setCloseButtonVisibility shows it; the click handler reads
            // closeClickListener at click time, so the listener may be set later.
            closeBtn.setVisibility(View.GONE);
            closeBtn.setOnClickListener(v -> {
                if (closeClickListener != null) {
                    closeClickListener.onCloseClick();
                }
            });
        }

        return floatView;
    }

    private int getWindowType() {
        // TYPE_APPLICATION_OVERLAY is the overlay type from API 26 on; older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_PHONE;
        }
    }

    /**
     * 布局 Flags 变更时调用，需 updateViewLayout 生效
     */
    public void updateLayoutFlags(int flags) {
        // Does nothing, not even storing the flags, unless the view is attached; the given flags
        // replace the whole set rather than adding to it.
        if (layoutParams == null || floatView == null || floatView.getWindowToken() == null) return;
        layoutParams.flags = flags;
        try {
            windowManager.updateViewLayout(floatView, layoutParams);
        } catch (Exception e) {
            Log.w(TAG, "⚠️ updateLayoutFlags error: " + e.getMessage());
        }
    }

    /**
     * 添加到窗口
     */
    public void addToWindow() {
        if (floatView != null && layoutParams != null) {
            // Unlike removal and layout updates, addView is not wrapped in a try, so its
            // exceptions reach the caller.
            windowManager.addView(floatView, layoutParams);
        }
    }

    /**
     * 从窗口移除
     */
    public void removeFromWindow() {
        // The window token is non-null only while attached, so removal is skipped for a view never
        // added or already removed.
        if (floatView != null && floatView.getWindowToken() != null) {
            try {
                windowManager.removeView(floatView);
            } catch (Exception e) {
                Log.w(TAG, "⚠️ removeFromWindow error: " + e.getMessage());
            }
        }
    }

    /**
     * 更新位置：clamp 至 [0, maxX/Y]，裁剪非法触摸，减少 updateViewLayout 抖动
     */
    public void updatePosition(int x, int y) {
        if (layoutParams == null) return;
        // Example: screen width 1080 and view width 220 allow x from 0 to 860, so a request for
        // 900 becomes 860 and one for -15 becomes 0.
        int clampedX = Math.max(0, Math.min(x, getScreenWidth() - getFloatViewWidth()));
        int clampedY = Math.max(0, Math.min(y, getScreenHeight() - getFloatViewHeight()));
        // Skipped only when both axes move less than 2px; from (300,400) a request for (301,405)
        // still updates.
        if (Math.abs(clampedX - layoutParams.x) < MIN_POSITION_DELTA &&
            Math.abs(clampedY - layoutParams.y) < MIN_POSITION_DELTA) {
            return; // 2px 以内，无效
        }
        // Stored even when detached, so getX/getY and a later addToWindow use the new position.
        layoutParams.x = clampedX;
        layoutParams.y = clampedY;
        if (floatView != null && floatView.getWindowToken() != null) {
            try {
                windowManager.updateViewLayout(floatView, layoutParams);
            } catch (Exception e) {
                Log.w(TAG, "⚠️ updateViewLayout error: " + e.getMessage());
            }
        }
    }

    /**
     * 显示/隐藏 UI 容器
     */
    public void setInputContainerVisibility(int visibility) {
        if (inputContainer != null) {
            inputContainer.setVisibility(visibility);
        }
    }

    public void setCloseButtonVisibility(int visibility) {
        if (closeBtn != null) {
            closeBtn.setVisibility(visibility);
        }
    }

    /**
     * 销毁
     */
    public void dispose() {
        // Only references are dropped; call removeFromWindow first, since afterwards this manager
        // can no longer reach the view to remove it.
        floatView = null;
        spineContainer = null;
        inputContainer = null;
        closeBtn = null;
        layoutParams = null;
    }

    /**
     * 订阅关闭按钮点击
     */
    public void setOnCloseClickListener(OnCloseClickListener listener) {
        this.closeClickListener = listener;
    }

    // Getters
    public View getFloatView() { return floatView; }
    public FrameLayout getSpineContainer() { return spineContainer; }
    public FrameLayout getInputContainer() { return inputContainer; }
    public ImageView getCloseButton() { return closeBtn; }
    /**
     * Returns 0 before createFloatView or after dispose.
     */
    public int getX() { return layoutParams != null ? layoutParams.x : 0; }
    public int getY() { return layoutParams != null ? layoutParams.y : 0; }

    /**
     * 是否已附着到窗口
     */
    public boolean isAttached() {
        return floatView != null && floatView.getWindowToken() != null;
    }

    public void showUI() {
        if (floatView != null) {
            floatView.setVisibility(View.VISIBLE);
        }
    }

    public void hideUI() {
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
        }
    }

    /**
     * 屏幕尺寸缓存
     */
    public int getScreenWidth() {
        // One metrics read fills both width and height. Real metrics include the system bars.
        // A rotation or display size change alters the configuration, which reads them again.
        Configuration config = context.getResources().getConfiguration();
        // Either getter refreshes both sizes, so width and height always come from the same read.
        if (cachedScreenWidth <= 0 || !config.equals(cachedScreenConfig)) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            cachedScreenWidth = metrics.widthPixels;
            cachedScreenHeight = metrics.heightPixels;
            cachedScreenConfig = new Configuration(config);
        }
        return cachedScreenWidth;
    }

    public int getScreenHeight() {
        Configuration config = context.getResources().getConfiguration();
        // Same refresh as getScreenWidth, triggered here by a missing height or a changed
        // configuration.
        if (cachedScreenHeight <= 0 || !config.equals(cachedScreenConfig)) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            cachedScreenWidth = metrics.widthPixels;
            cachedScreenHeight = metrics.heightPixels;
            cachedScreenConfig = new Configuration(config);
        }
        return cachedScreenHeight;
    }

    public int getFloatViewWidth() {
        // Before the view is measured its width is 0, so a fixed fallback keeps the clamp range
        // usable.
        return floatView != null ? (floatView.getWidth() > 0 ? floatView.getWidth() : 220) : 220;
    }

    public int getFloatViewHeight() {
        return floatView != null ? (floatView.getHeight() > 0 ? floatView.getHeight() : 300) : 300;
    }
}
