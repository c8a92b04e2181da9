/*
 * Turns the screen size into scale factors for the floating pet's layout and hands out pre-scaled
 * sizes. On first use the private constructor reads the real display metrics once. It derives two
 * factors from the screen's short side: scaleFactor against 1080 px for pixel paddings and the
 * Spine scale, and dpScaleFactor against 540 dp for dp sizes. Every getter multiplies a fixed base
 * value by one of these, rounding the integer results. Values never refresh after construction,
 * and all callers share the one instance returned by get.
 */
package com.cocos.game.floating;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

/**
 * 悬浮球分辨率配置管理器。
 * <p>
 * 自动检测屏幕 density 和分辨率，换算所有基于像素/DP 的硬编码数值，
 * 使悬浮球在不同分辨率和黑色区域面积的条件下都能保持视觉一致性。
 * <h3>设计依据</h3>
 * 基准设备：density=2.0, 屏幕短边=1080px, short边=540dp。
 * 最大黑色区域：180dp×200dp。
 * <p>
 * 换算规则：
 * <ul>
 *   <li>像素常量 × (actual_short_px / base_short_px) = 目标 px</li>
 *   <li>DP 常量 × dpScaleFactor（详见 {@link #getDpScaleFactor()}）</li>
 * </ul>
 * 使用单例模式，全局共享同一实例。
 */
public class FloatDisplayConfig {

    // ── 基准设备参数（设计稿基准：540dp 短边）──

    /** 基准屏幕 density（540dp × 2.0 = 1080px 短边） */
    private static final float BASE_DENSITY = 2.0f;

    /** 基准屏幕短边（px） */
    private static final float BASE_SCREEN_WIDTH_PX = 1080f;

    /** 基准屏幕短边（dp），用于计算 dpScaleFactor */
    private static final float BASE_SCREEN_WIDTH_DP = 540f;

    /** 基准屏幕长边（px） */
    private static final float BASE_SCREEN_HEIGHT_PX = 1920f;

    // ── 基准容器常量（DP）— 基于最大黑色区域边界 ──

    /** 干净窗口宽度（DP） */
    private static final int BASE_CONTAINER_WIDTH_DP = 180;

    /** 干净窗口高度（DP） */
    private static final int BASE_CONTAINER_HEIGHT_DP = 200;

    /** 爬墙时窗口高度增量（DP） */
    private static final float BASE_CLIMB_OFFSET_DP = 60f;

    // ── 基准 bounds 边界常量（像素）──

    /** 默认基准边界水平内边距（px） */
    private static final int BASE_DEFAULT_PADDING_W = 140;

    /** 默认基准边界垂直内边距（px） */
    private static final int BASE_DEFAULT_PADDING_H = 100;

    /** 降落状态基准边界水平内边距（px） */
    private static final int BASE_FALL_PADDING_W = 300;

    /** 降落状态基准边界垂直内边距（px） */
    private static final int BASE_FALL_PADDING_H = 140;

    /** 休息/学习状态基准边界水平内边距（px） */
    private static final int BASE_REST_STUDY_PADDING_W = 500;

    /** 休息/学习状态基准边界垂直内边距（px） */
    private static final int BASE_REST_STUDY_PADDING_H = 400;

    /** 初始基准边界水平内边距（px） */
    private static final int BASE_BOUNDS_PADDING_W = 140;

    /** 初始基准边界垂直内边距（px） */
    private static final int BASE_BOUNDS_PADDING_H = 100;

    // ── 基准偏移常量（DP）— 基于最大黑色区域边界 ──

    /** 基准骨骼偏移（DP） */
    private static final float BASE_SKELETON_OFFSET_DP = 25f;

    /** 基准 Spine 缩放因子 */
    private static final float BASE_SPINE_SCALE = 0.30f;

    // ── 实际运行时参数 ──

    private final float density;
    private final int screenWidthPx;
    private final int screenHeightPx;

    /** 缩放因子：实际短边像素 / 基准短边像素（物理像素换算，用于像素边界） */
    private final float scaleFactor;

    /** DP 缩放因子：实际短边 DP / 基准短边 DP（dp 值直接乘此因子，不再额外乘 density） */
    private final float dpScaleFactor;

    // ── 单例 ──

    private static final String TAG = "FloatUtil";
    /**
     * volatile makes the instance written inside the lock visible, fully constructed, to threads
     * that pass the unlocked first check in get.
     */
    private static volatile FloatDisplayConfig sInstance;

    private FloatDisplayConfig(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics measures the whole display, system bars included; width and height keep
        // the orientation at construction, while both factors use the short side and come out the
        // same in either orientation.
        wm.getDefaultDisplay().getRealMetrics(metrics);

        this.density = metrics.density;
        this.screenWidthPx = metrics.widthPixels;
        this.screenHeightPx = metrics.heightPixels;
        // 短边像素，用于像素边界换算
        float shortSidePx = Math.min(screenWidthPx, screenHeightPx);
        // Examples: a short side of 720 px gives 0.667, 1080 px gives 1.0, 1440 px gives 1.333.
        this.scaleFactor = shortSidePx / BASE_SCREEN_WIDTH_PX;
        // 短边 dp / 基准短边 dp（消除 density 差异，纯粹分辨率缩放）
        // 例：density=1.0,短边540dp vs 基准540dp → dpScaleFactor=1.0（不变）
        // 例：density=2.0,短边540dp vs 基准540dp → dpScaleFactor=1.0（不变）
        // 例：density=2.0,短边480dp vs 基准540dp → dpScaleFactor=0.889（缩小）
        float shortSideDp = shortSidePx / density;
        // Example: 1080 × 2400 at density 2.75 is 392.7 dp on the short side, so dpScaleFactor =
        // 392.7 / 540 = 0.727.
        this.dpScaleFactor = shortSideDp / BASE_SCREEN_WIDTH_DP;

        Log.d(TAG, "📐 FloatDisplayConfig 初始化："
                + " screen=" + screenWidthPx + "x" + screenHeightPx
                + " density=" + density
                + " scaleFactor=" + String.format("%.3f", scaleFactor)
                + " dpScaleFactor=" + String.format("%.3f", dpScaleFactor));
    }

    /**
     * 获取单例实例。
     * 首次调用需要传入非 null Context（建议传 application context）。
     */
    public static FloatDisplayConfig get(Context context) {
        // After the first call the context argument is never read, so that first caller fixes the
        // metrics for the rest of the process.
        if (sInstance == null) {
            synchronized (FloatDisplayConfig.class) {
                if (sInstance == null) {
                    sInstance = new FloatDisplayConfig(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    // ── DP → Px 换算工具 ──

    /**
     * DP 转换为物理像素，会根据实际 density 换算
     */
    public float dpToPx(float dp) {
        // Uses the unscaled density. Applied to a dp getter the density cancels out: container
        // width becomes about 180 × shortSidePx / 540, one third of the short side, e.g. 360 px on
        // a 1080 px short side at any density.
        return dp * density;
    }

    // ── 容器尺寸 DP 获取 ──

    /**
     * 爬墙时干净窗口高度增量（DP），基于最大黑色区域边界。
     */
    public float getClimbOffsetDp() {
        // Not rounded, unlike the container sizes: 60 × 0.727 = 43.6 dp on the 1080 × 2400,
        // density 2.75 screen.
        return BASE_CLIMB_OFFSET_DP * dpScaleFactor;
    }

    /**
     * 获取缩放后的容器高度（DP），基于最大黑色区域边界。
     */
    public int getContainerHeightDp() {
        // On that same screen, round(200 × 0.727) = round(145.45) = 145 dp.
        return Math.round(BASE_CONTAINER_HEIGHT_DP * dpScaleFactor);
    }

    /**
     * 获取缩放后的容器宽度（DP），基于最大黑色区域边界。
     */
    public int getContainerWidthDp() {
        // On that same screen, round(180 × 0.727) = round(130.9) = 131 dp.
        return Math.round(BASE_CONTAINER_WIDTH_DP * dpScaleFactor);
    }

    // ── bounds padding（px）获取（已乘 scaleFactor）──

    /**
     * 默认边界垂直内边距（px）
     */
    public int getDefaultBoundsPaddingH() {
        // Padding getters use scaleFactor, not dpScaleFactor: with a 720 px short side, round(100
        // × 0.667) = 67 px.
        return Math.round(BASE_DEFAULT_PADDING_H * scaleFactor);
    }

    /**
     * 默认边界水平内边距（px）
     */
    public int getDefaultBoundsPaddingW() {
        // With a 720 px short side, round(140 × 0.667) = 93 px.
        return Math.round(BASE_DEFAULT_PADDING_W * scaleFactor);
    }

    public float getDensity() {
        return density;
    }

    /**
     * 获取当前 DP 缩放因子
     */
    public float getDpScaleFactor() {
        return dpScaleFactor;
    }

    /**
     * 降落状态边界垂直内边距（px）
     */
    public int getFallBoundsPaddingH() {
        // With a 720 px short side, round(140 × 0.667) = 93 px.
        return Math.round(BASE_FALL_PADDING_H * scaleFactor);
    }

    /**
     * 降落状态边界水平内边距（px）
     */
    public int getFallBoundsPaddingW() {
        // With a 720 px short side, 300 × 0.667 = 200 px.
        return Math.round(BASE_FALL_PADDING_W * scaleFactor);
    }

    /**
     * 初始状态边界垂直内边距（px）
     */
    public int getInitBoundsPaddingH() {
        // Same base values as the default paddings, 140 and 100, so the init and default getters
        // return equal results.
        return Math.round(BASE_BOUNDS_PADDING_H * scaleFactor);
    }

    /**
     * 初始状态边界水平内边距（px）
     */
    public int getInitBoundsPaddingW() {
        return Math.round(BASE_BOUNDS_PADDING_W * scaleFactor);
    }

    /**
     * 休息/学习状态边界垂直内边距（px）
     */
    public int getRestStudyBoundsPaddingH() {
        // With a 720 px short side, round(400 × 0.667) = 267 px, the largest vertical padding
        // here.
        return Math.round(BASE_REST_STUDY_PADDING_H * scaleFactor);
    }

    /**
     * 休息/学习状态边界水平内边距（px）
     */
    public int getRestStudyBoundsPaddingW() {
        // With a 720 px short side, round(500 × 0.667) = 333 px.
        return Math.round(BASE_REST_STUDY_PADDING_W * scaleFactor);
    }

    /**
     * 获取当前像素缩放因子
     */
    public float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * 获取屏幕高度（px）
     */
    public int getScreenHeightPx() {
        return screenHeightPx;
    }

    /**
     * 获取屏幕宽度（px）
     */
    public int getScreenWidthPx() {
        return screenWidthPx;
    }

    // ── 工具方法 ──

    /**
     * 骨骼偏移（DP），基于最大黑色区域边界。
     */
    public float getSkeletonOffsetDp() {
        // Not rounded: 25 × 0.727 = 18.2 dp on the 1080 × 2400, density 2.75 screen.
        return BASE_SKELETON_OFFSET_DP * dpScaleFactor;
    }

    /**
     * 获取适配当前分辨率的 Spine 缩放因子。
     */
    public float getSpineScale() {
        // Follows pixel count only: 0.20 for a 720 px short side, 0.30 for 1080 px, 0.40 for 1440
        // px, whatever the density.
        return BASE_SPINE_SCALE * scaleFactor;
    }

    @Override
    public String toString() {
        // String.format here uses the default locale, so the decimals may print with a comma.
        return "FloatDisplayConfig{"
                + "screen=" + screenWidthPx + "x" + screenHeightPx
                + ", density=" + density
                + ", scaleFactor=" + String.format("%.3f", scaleFactor)
                + ", dpScaleFactor=" + String.format("%.3f", dpScaleFactor)
                + ", spineScale=" + String.format("%.4f", getSpineScale())
                + ", climbOffsetDp=" + String.format("%.1f", getClimbOffsetDp())
                + ", defaultPaddingW=" + getDefaultBoundsPaddingW()
                + ", defaultPaddingH=" + getDefaultBoundsPaddingH()
                + '}';
    }
}
