/*
 * Builds and drives a Spine character view on Android. loadSpine turns a skin list and a JSON
 * preview object into a render config, wraps a SpineRenderer in a transparent GLSurfaceView placed
 * in the caller's FrameLayout, and arms a load timeout. The renderer reports load results and
 * bounds changes, and the handling of those reports is posted to the main thread: success stores
 * the animation list, applies nielian colours and positions and informs the SpineLoadListener,
 * while a bounds change resizes the container. Playback, flip, padding, pause/resume and offset
 * calls forward to the renderer, and playback is refused until spineAvailable is true. dispose
 * cancels the timeout, pauses GL, releases the renderer and resets state, so loadSpine can run
 * again.
 */
package com.cocos.game.floating;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * FloatSpineManager - Spine 动画管理器
 * 负责 Spine 3.8 资源管理、动画播放和渲染控制
 * GLSurfaceView + SpineRenderer 方案
 */
public class FloatSpineManager {
    /**
     * Milliseconds loadSpine gives the renderer to report success before the posted timeout task
     * checks spineAvailable.
     */
    private static final int SPINE_TIMEOUT_MS = 10000;
    private static final String TAG = "FloatUtil";

    // Spine 资源配置
    private String skeletonAtlasName = "Char_body.atlas.txt";  // atlas 文件名
    /**
     * Both asset names are read only by buildSpineConfig during loadSpine and by checkSpineAssets.
     * Changing them after a load affects only the next load.
     */
    private String skeletonJsonName = "Char_body.json";        // json 文件名
    private String skinName = "body/Body_1_front";             // 默认 skin 名称
    /**
     * Passed into the config on the next load. playDefaultAnimation only logs it and leaves the
     * choice of clip to the renderer.
     */
    private String defaultAnimation = FloatAnimationConstants.IDLE_STAND;       // 默认待机动画
    private float skeletonScale = -1f;                  // skeleton 缩放系数（<=0 表示使用 FloatDisplayConfig 中的值）

    private final Context context;
    /**
     * Main-looper handler used for the load timeout, load results, container resizing, resume,
     * translation and the no-renderer padding callback.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so setSpineTranslationX can move the view later. dispose clears it, and offsets posted
     * after that are ignored.
     */
    private FrameLayout spineContainer;
    private GLSurfaceView glSurfaceView;
    private SpineRenderer spineRenderer;

    // Spine 状态
    private AtomicBoolean spineAvailable = new AtomicBoolean(false);
    /**
     * Filled only in handleLoadSuccess and emptied by dispose. Callers receive a copy from
     * getAvailableAnimations, never this list.
     */
    private List<String> availableAnimations = new ArrayList<>();
    private volatile boolean isFlipped = false;              // 是否水平翻转
    /**
     * Written by the renderer's bounds callback before it posts to the main thread, hence
     * volatile. 180 and 200 apply before the first report and again after dispose.
     */
    private volatile int spineBoundsWidth = 180;             // 从渲染器动态获取
    private volatile int spineBoundsHeight = 200;            // 从渲染器动态获取
    /**
     * Guards pause and resume so GLSurfaceView.onPause or onResume is issued once per change.
     * dispose sets it before pausing and clears it at the end, so a later load starts unpaused.
     */
    private volatile boolean isRenderingPaused = false;      // 渲染是否暂停
    /**
     * Replaced on each loadSpine call. It is removed from the handler on success, on renderer
     * error, on a setup exception or on dispose.
     */
    private Runnable spineTimeoutRunnable;                   // 加载超时回调
    
    // 加载回调
    private SpineLoadListener loadListener;
    
    /**
     * onSpineLoaded arrives through a main-thread post. onSpineLoadFailed may also be called
     * directly on the loadSpine caller's thread, for a null container or a setup exception.
     */
    public interface SpineLoadListener {
        void onSpineLoaded(List<String> animations);
        void onSpineLoadFailed(String error);
    }

    /**
     * Only stores the context; no view or GL work happens until loadSpine.
     */
    public FloatSpineManager(Context context) {
        // 使用 ApplicationContext 避免内存泄漏
        this.context = context.getApplicationContext();
    }

    /**
     * 构建 Spine 完整配置
     * 先添加 nielianPreviewParams 中的皮肤，再添加 skinIds 中的皮肤；
     * 没有可用的皮肤配置时使用默认文件夹
     */
    private SpineRenderConfig buildSpineConfig(JSONArray skinIds, JSONObject nielianPreviewParams) {
        // Copies the current resource fields into a fresh config, so setter changes reach a
        // renderer only through the next loadSpine.
        SpineRenderConfig config = new SpineRenderConfig();
        config.skeletonAtlasName = skeletonAtlasName;
        config.skeletonJsonName = skeletonJsonName;
        config.skinName = skinName;
        config.defaultAnimation = defaultAnimation;
        
        // ✅ 缩放比例：如果调用者未设置（-1），从配置文件读取并适配屏幕
        if (skeletonScale <= 0) {
            FloatDisplayConfig displayConfig = FloatDisplayConfig.get(context);
            // A scale of zero or less, including the -1 default, defers to the display config. For
            // example, setSkeletonScale(0.8f) bypasses the display config and 0.8 goes into the
            // config as is.
            config.scale = displayConfig.getSpineScale();
        } else {
            // 调用者显式设置了缩放，直接使用
            config.scale = skeletonScale;
        }
        Log.d(TAG, "📐 Spine 缩放值: " + config.scale + " (适配后)");

        // 🎯 从 nielianPreviewParams 提取皮肤ID列表（已带目录前缀）
        List<String> nielianSkinIds = extractNielianSkins(nielianPreviewParams);
        // Preview skins are added before skinIds, so they come first among the config's folder
        // skins. Each one is filed under the nielian folder and already carries its body/ or
        // nielian_beauty/ prefix as part of the skin name.
        if (!nielianSkinIds.isEmpty()) {
            // 每个皮肤ID都添加到 "nielian" 文件夹皮肤中
            for (String skinId : nielianSkinIds) {
                config.addFolderSkin(SpineRenderConfig.NIELIAN_FOLDER, skinId);
            }
        }
        
        // 检查是否有 skinIds 配置
        if (skinIds != null && !skinIds.isEmpty()) {
            // When skinIds is null or empty, this loop is skipped and the else branch sets
            // useDefaultFolder even if preview skins were added above.
            for (int i = 0; i < skinIds.size(); i++) {
                String skinPath = skinIds.getString(i);

                // 空值检查
                if (skinPath == null || skinPath.trim().isEmpty()) {
                    continue;
                }

                String cleanPath = skinPath.trim();

                // 解析格式 "{folder}/{skinName}"
                int slashIndex = cleanPath.indexOf('/');
                // The path is split at the first slash only. "hair/Hair_2" gives folder hair and
                // skin Hair_2, and "a/b/c" gives folder a and skin b/c. An entry with no slash, or
                // with a leading or trailing slash, is skipped.
                if (slashIndex != -1) {
                    String folder = cleanPath.substring(0, slashIndex);
                    // This local shadows the skinName field. config.skinName above was set from
                    // the field, not from this value.
                    String skinName = cleanPath.substring(slashIndex + 1);

                    if (!folder.isEmpty() && !skinName.isEmpty()) {
                        config.addFolderSkin(folder, skinName);
                    }
                }
            }
            
            // 如果没有任何配置，使用默认模式
            if (!config.hasSkinConfig()) {
                // Falls back to the default folder when, after both passes, the config reports no
                // skin configuration. For example, skinIds ["", "noslash"] adds nothing in this
                // loop.
                config.useDefaultFolder = true;
            }
        } else {
            // 没有外观配置时使用默认文件夹
            config.useDefaultFolder = true;
        }
        
        return config;
    }

    /**
     * 从 nielianPreviewParams 的 color 字段提取捏脸颜色映射
     *
     * color 字段是一个 JSON 对象字符串，键为皮肤名称，值为颜色字符串
     *
     * @param nielianPreviewParams 完整的预览参数对象
     * @return 皮肤路径 -> 颜色的映射，皮肤路径格式为 "nielian_beauty/{key}"
     */
    private Map<String, String> extractNielianColors(JSONObject nielianPreviewParams) {
        // Returns an empty map for a null object, a missing or blank color string, or a string
        // that parses to nothing. handleLoadSuccess relies on a non-null map for its isEmpty
        // check.
        Map<String, String> colorMap = new HashMap<>();

        if (nielianPreviewParams == null) {
            return colorMap;
        }

        // 获取 color 子对象
        String colorStr = nielianPreviewParams.getString("color");
        if (colorStr == null || colorStr.trim().isEmpty()) {
            return colorMap;
        }

        // color holds JSON text rather than a nested object, so it is read with getString and then
        // parsed a second time.
        try {
            // 解析 color JSON
            JSONObject colorJson = JSON.parseObject(colorStr);
            if (colorJson == null || colorJson.isEmpty()) {
                return colorMap;
            }

            // 遍历 color 对象的所有键值对
            for (String key : colorJson.keySet()) {
                String value = colorJson.getString(key);

                if (value != null && !value.trim().isEmpty()) {
                    // Keys and values are trimmed and the keys prefixed. For example, key " Eye_3
                    // " with value "#FF8800 " becomes nielian_beauty/Eye_3 -> #FF8800. If two keys
                    // are equal after trimming, the later one in iteration order wins.
                    String skinPath = "nielian_beauty/" + key.trim();
                    colorMap.put(skinPath, value.trim());

                    Log.d(TAG, "🎨 提取捏脸颜色: 皮肤=" + skinPath + ", 颜色=" + value.trim());
                }
            }
        } catch (Exception e) {
            // A parse error is logged, and any entries gathered before it are still returned.
            Log.e(TAG, "❌ color对象解析失败: " + e.getMessage(), e);
        }

        return colorMap;
    }

    /**
     * 从 nielianPreviewParams 的 pos 字段提取捏脸位置映射
     *
     * pos 字段是一个 JSON 对象字符串，键为皮肤名称，值为带 x、y 的对象
     *
     * @param nielianPreviewParams 完整的预览参数对象
     * @return 皮肤路径 -> [x, y] 的映射，皮肤路径格式为 "nielian_beauty/{key}"
     */
    private Map<String, float[]> extractNielianPositions(JSONObject nielianPreviewParams) {
        // Same empty-map rules as the colour extractor: null, blank or empty input yields an empty
        // map.
        Map<String, float[]> posMap = new HashMap<>();

        if (nielianPreviewParams == null) {
            return posMap;
        }

        // 获取 pos 子对象
        String posStr = nielianPreviewParams.getString("pos");
        if (posStr == null || posStr.trim().isEmpty()) {
            return posMap;
        }

        try {
            // 解析 pos JSON
            JSONObject posJson = JSON.parseObject(posStr);
            if (posJson == null || posJson.isEmpty()) {
                return posMap;
            }

            // 遍历 pos 对象的所有键值对
            for (String key : posJson.keySet()) {
                JSONObject posObj = posJson.getJSONObject(key);

                // Each value must be an object with both x and y. For example,
                // {"Nose_1":{"x":3,"y":-2}} gives nielian_beauty/Nose_1 -> [3.0, -2.0], while an
                // entry lacking y is dropped.
                if (posObj != null) {
                    Float x = posObj.getFloat("x");
                    Float y = posObj.getFloat("y");

                    if (x != null && y != null) {
                        String skinPath = "nielian_beauty/" + key.trim();
                        float[] position = new float[]{x, y};
                        posMap.put(skinPath, position);

                        Log.d(TAG, "📍 提取捏脸位置: 皮肤=" + skinPath + ", x=" + x + ", y=" + y);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop, and the positions already collected are kept.
            Log.e(TAG, "❌ pos对象解析失败: " + e.getMessage(), e);
        }

        return posMap;
    }

    /**
     * 从 nielianPreviewParams 中提取皮肤ID列表
     *
     * Body_1_front / Body_1_back 使用 "body/" 前缀，其他皮肤使用 "nielian_beauty/" 前缀
     *
     * @param nielianPreviewParams 完整的预览参数对象
     * @return 带目录前缀的皮肤ID列表
     */
    private List<String> extractNielianSkins(JSONObject nielianPreviewParams) {
        // Unlike the colour and position maps, where every key gets nielian_beauty/, here
        // Body_1_front and Body_1_back get body/ instead.
        List<String> skinIds = new ArrayList<>();

        if (nielianPreviewParams == null) {
            return skinIds;
        }

        // 获取 skinIds 数组
        JSONArray arr = nielianPreviewParams.getJSONArray("skinIds");
        if (arr == null || arr.isEmpty()) {
            return skinIds;
        }

        // 遍历皮肤ID，根据皮肤ID分别加前缀
        for (int i = 0; i < arr.size(); i++) {
            String skinId = arr.getString(i);

            // Null or blank entries are skipped, so the result can be shorter than the array. For
            // example, ["Body_1_front", " ", "Hair_5"] gives body/Body_1_front and
            // nielian_beauty/Hair_5. Duplicates are kept.
            if (skinId != null && !skinId.trim().isEmpty()) {
                String cleanSkinId = skinId.trim();
                
                String fullSkinId;
                if ("Body_1_front".equals(cleanSkinId) || "Body_1_back".equals(cleanSkinId)) {
                    // Body_1 皮肤使用body目录前缀
                    fullSkinId = "body/" + cleanSkinId;
                } else {
                    // 其他皮肤使用nielian_beauty目录前缀
                    fullSkinId = "nielian_beauty/" + cleanSkinId;
                }
                skinIds.add(fullSkinId);
            }
        }

        return skinIds;
    }

    /**
     * 检查 Spine 资源文件（atlas 和 json）是否存在于 assets 根目录
     */
    public boolean checkSpineAssets() {
        boolean hasAtlas;
        boolean hasJson;
        // Lists only the assets root, so files in subfolders are not found, and names must match
        // exactly. Each missing file is logged separately before false is returned. An exception
        // while listing also returns false.
        try {
            String[] assets = context.getAssets().list("");
            hasAtlas = Arrays.asList(assets).contains(skeletonAtlasName);
            hasJson = Arrays.asList(assets).contains(skeletonJsonName);
            if (!hasAtlas) {
                Log.e(TAG, "❌ MISSING skeleton atlas: " + skeletonAtlasName);
            }
            if (!hasJson) {
                Log.e(TAG, "❌ MISSING skeleton json: " + skeletonJsonName);
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Asset check failed", e);
            return false;
        }
        return hasAtlas && hasJson;
    }

    /**
     * 加载 Spine 资源（自动根据配置选择单皮肤或多文件夹模式）
     */
    public void loadSpine(FrameLayout container, JSONArray skinIds, JSONObject nielianPreviewParams) {
        // A null container fails at once on the caller's thread, before any timeout is armed.
        if (container == null) {
            Log.e(TAG, "❌ Spine container not found");
            notifyLoadFailed("Spine container not found");
            return;
        }
        
        // Stored for setSpineTranslationX. The bounds callback below uses the container parameter
        // captured in its lambda instead.
        this.spineContainer = container;
        
        // 启动加载超时定时器
        spineTimeoutRunnable = () -> {
            if (!spineAvailable.get()) {
                Log.e(TAG, "❌ Spine loading timeout after " + SPINE_TIMEOUT_MS + "ms");
                notifyLoadFailed("Spine loading timeout");
            }
        };
        // The timeout is armed before any GL work and is cancelled by handleLoadSuccess,
        // handleLoadError, a failure below or dispose. If none runs within 10000 ms while
        // spineAvailable is still false, listeners get "Spine loading timeout".
        mainHandler.postDelayed(spineTimeoutRunnable, SPINE_TIMEOUT_MS);
        
        try {
            // ✅ 创建 Spine 3.8 渲染器（GLSurfaceView方案）
            Log.d(TAG, "🔄 创建GLSurfaceView用于Spine 3.8渲染（多文件夹皮肤合并模式）");
            
            // 1. 创建配置
            SpineRenderConfig config = buildSpineConfig(skinIds, nielianPreviewParams);
            // The renderer is built from a config snapshot taken now, so later setter calls do not
            // change this load.
            spineRenderer = new SpineRenderer(context, config);
            
            // 2. 创建GLSurfaceView（透明背景 + 持续渲染）
            glSurfaceView = new GLSurfaceView(context);
            // GLSurfaceView needs the client version and the EGL config chooser set before
            // setRenderer, and setRenderMode only after it. Reordering these calls fails.
            glSurfaceView.setEGLContextClientVersion(2);  // OpenGL ES 2.0
            
            // EGL config 需要 alpha 通道才能透明背景
            // 参数：R8, G8, B8, A8（32位带透明）, Depth16, Stencil0
            glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            
            // The translucent holder format, together with the 8-bit alpha chooser and top
            // Z-order, lets the character draw over whatever lies beneath the surface.
            glSurfaceView.getHolder().setFormat(android.graphics.PixelFormat.TRANSLUCENT);  // 透明背景
            glSurfaceView.setZOrderOnTop(true);  // 显示在最上层
            // Keeping the EGL context across pauses lets GL resources survive onPause where the
            // device allows it.
            glSurfaceView.setPreserveEGLContextOnPause(true);  // 暂停时保留 EGL 上下文
            
            // 3. 设置渲染器
            glSurfaceView.setRenderer(spineRenderer);
            
            // 4. 设置持续渲染模式
            glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            
            // 提取颜色和位置映射（供后续使用）
            Map<String, String> nielianColors = extractNielianColors(nielianPreviewParams);
            // Both maps are computed here on the calling thread and captured by the load callback.
            // They are applied only after the renderer reports success.
            Map<String, float[]> nielianPositions = extractNielianPositions(nielianPreviewParams);
            
            // ✅ 监听边界尺寸变化，动态调整容器大小，GLSurfaceView 保持充满容器
            spineRenderer.setOnBoundsChangedCallback((width, height) -> {
                // 更新内部变量
                spineBoundsWidth = width;
                // The size is stored first and the layout change is posted. For example, a report
                // of 240 by 310 sets the container to 240 by 310 px, while the surface stays
                // MATCH_PARENT inside it.
                spineBoundsHeight = height;
                
                // 切回主线程调整容器大小
                mainHandler.post(() -> {
                    // Checked when the post runs. dispose nulls glSurfaceView, so a resize queued
                    // before dispose is dropped.
                    if (container != null && glSurfaceView != null) {
                        // 调整容器大小（跟随 Spine 尺寸变化）
                        ViewGroup.LayoutParams containerParams = container.getLayoutParams();
                        if (containerParams != null) {
                            containerParams.width = width;
                            containerParams.height = height;
                            container.setLayoutParams(containerParams);
                        }
                        
                        // The cast holds because the surface is added to this FrameLayout
                        // container below with FrameLayout params.
                        FrameLayout.LayoutParams glParams = (FrameLayout.LayoutParams) glSurfaceView.getLayoutParams();
                        if (glParams != null) {
                            // GLSurfaceView 充满父容器
                            glParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                            glParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                            glSurfaceView.setLayoutParams(glParams);
                        }
                    }
                });
            });
            
            // 设置加载回调
            spineRenderer.setOnLoadedCallback(new SpineRenderer.OnLoadedCallback() {
                @Override
                public void onLoaded(java.util.List<String> animations) {
                    // Results are posted so handleLoadSuccess and handleLoadError run on the main
                    // thread, like the timeout task. The state they share is therefore changed on
                    // one thread.
                    mainHandler.post(() -> handleLoadSuccess(animations, nielianColors, nielianPositions));
                }
                
                @Override
                public void onError(String errorMsg) {
                    mainHandler.post(() -> handleLoadError(errorMsg));
                }
            });
            
            // 将 GLSurfaceView 添加到容器
            container.removeAllViews();
            // ✅ 初始尺寸设为 MATCH_PARENT（等待渲染器回调后再调整容器）
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            );
            // removeAllViews above clears any earlier surface from the container. The initial
            // MATCH_PARENT size holds until the first bounds report resizes the container.
            glSurfaceView.setLayoutParams(params);
            // Attaching the view lets its surface be created so GL work can start. Both callbacks
            // are registered before this point, so they are in place before the surface exists.
            container.addView(glSurfaceView);
            Log.d(TAG, "✅ GLSurfaceView已添加到容器，OpenGL即将初始化");
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Spine加载异常", e);
            // Cancelling the timeout here means the listener hears this failure alone, not a
            // second timeout report ten seconds later.
            mainHandler.removeCallbacks(spineTimeoutRunnable);
            spineAvailable.set(false);
            notifyLoadFailed(e.getMessage());
        }
    }

    /**
     * 处理 Spine 加载成功回调
     * @param animations 动画列表
     * @param nielianColors 捏脸颜色映射
     * @param nielianPositions 捏脸位置映射
     */
    private void handleLoadSuccess(java.util.List<String> animations,
                                   Map<String, String> nielianColors,
                                   Map<String, float[]> nielianPositions) {
        // dispose may have run between the renderer's report and this posted call.
        if (spineRenderer == null) {
            return;
        }

        // 取消超时回调
        if (spineTimeoutRunnable != null) {
            // Order matters: the timeout is cancelled and spineAvailable set before colours and
            // positions are applied and the listener is told. Playback calls made from
            // onSpineLoaded are therefore accepted.
            mainHandler.removeCallbacks(spineTimeoutRunnable);
        }
        
        // 更新动画列表和状态标记
        availableAnimations.clear();
        // Copies the reported list, replacing any earlier load's animations.
        availableAnimations.addAll(animations);
        spineAvailable.set(true);

        // 🎨 应用捏脸颜色（通过皮肤名称）
        if (!nielianColors.isEmpty()) {
            Log.d(TAG, "🎨 应用捏脸颜色（通过皮肤名称），共 " + nielianColors.size() + " 个");
            // Colours and positions go to the renderer only after it has loaded, and only when the
            // preview object supplied any.
            spineRenderer.setColorsBySkinNames(nielianColors);
        }
        
        // 📍 应用捏脸位置（通过皮肤名称）
        if (!nielianPositions.isEmpty()) {
            Log.d(TAG, "📍 应用捏脸位置（通过皮肤名称），共 " + nielianPositions.size() + " 个");
            spineRenderer.setPositionsBySkinNames(nielianPositions);
        }

        Log.d(TAG, "✅ Spine资源加载完成（OpenGL已初始化，持续渲染中）");

        notifyLoadSuccess(animations);
    }
    
    /**
     * 处理 Spine 加载失败回调
     */
    private void handleLoadError(String errorMsg) {
        // Cancels the timeout and clears availability so playback calls are refused, then forwards
        // the renderer's message.
        if (spineTimeoutRunnable != null) {
            mainHandler.removeCallbacks(spineTimeoutRunnable);
        }
        spineAvailable.set(false);
        notifyLoadFailed(errorMsg);
    }
    
    /**
     * 通知加载成功
     */
    private void notifyLoadSuccess(List<String> animations) {
        // The listener is optional. With none set, results are dropped, and a listener set after a
        // load finishes does not receive the earlier result.
        if (loadListener != null) {
            loadListener.onSpineLoaded(animations);
        }
    }
    
    /**
     * 通知加载失败
     */
    private void notifyLoadFailed(String error) {
        // Runs on the main thread for renderer errors and timeouts, but on the loadSpine caller's
        // thread for a null container or a setup exception.
        if (loadListener != null) {
            loadListener.onSpineLoadFailed(error);
        }
    }

    /**
     * 释放 Spine 资源
     * 
     * 步骤：
     * 1. 先停止渲染
     * 2. 释放渲染器（SpineRenderer.dispose）
     * 3. 置空 GLSurfaceView 引用（本身已暂停）
     * 4. 重置所有状态
     */
    public void dispose() {
        Log.d(TAG, "🗑️ 开始销毁Spine资源");

        // A load still pending reports no timeout after the dispose.
        if (spineTimeoutRunnable != null) {
            mainHandler.removeCallbacks(spineTimeoutRunnable);
        }
        
        // 1. 暂停渲染（如果还没暂停）
        if (!isRenderingPaused && glSurfaceView != null) {
            // Pausing first stops the GL thread's drawing before spineRenderer.dispose runs.
            isRenderingPaused = true;
            glSurfaceView.onPause();
            Log.d(TAG, "⏸️ dispose: GLSurfaceView 渲染已暂停");
        }
        
        // 2. 释放渲染器资源
        if (spineRenderer != null) {
            spineRenderer.dispose();
            // Nulling the field makes playback and padding calls skip the renderer, and makes a
            // late handleLoadSuccess return early.
            spineRenderer = null;
        }
        
        // 3. 释放 GLSurfaceView（已暂停，直接置空引用）
        if (glSurfaceView != null) {
            // Only the reference is dropped. A later loadSpine on the same container clears the
            // old view with removeAllViews.
            glSurfaceView = null;
        }
        
        // 4. 重置所有状态
        spineAvailable.set(false);
        // State returns to its initial values. The resource names, scale, default animation and
        // listener are kept, so the same setup can load again.
        availableAnimations.clear();
        isFlipped = false;
        // Cleared last so that, after the next load, pauseRendering and resumeRendering act
        // normally.
        isRenderingPaused = false;
        spineContainer = null;
        spineBoundsWidth = 180;
        spineBoundsHeight = 200;
        
        Log.d(TAG, "✅ Spine资源已销毁");
    }

    /**
     * 播放指定动画
     * @param animationName 动画名称
     * @param loop 是否循环播放
     * @param callback 动画播放完成回调
     */
    public void playAnimation(String animationName, boolean loop, Runnable callback) {
        // Refused until a load has succeeded. In that case the callback is never run, so a caller
        // waiting on it gets no completion.
        if (spineRenderer != null && spineAvailable.get()) {
            spineRenderer.playAnimation(animationName, loop, callback);
            Log.d(TAG, "▶️ 播放动画: " + animationName);
        } else {
            Log.w(TAG, "⚠️ Spine未准备好，无法播放动画: " + animationName);
        }
    }

    /**
     * 播放默认动画（待机动画）
     */
    public void playDefaultAnimation() {
        if (spineRenderer != null && spineAvailable.get()) {
            // The renderer decides which clip plays from its config. The name logged below may
            // differ if setDefaultAnimation ran after loading.
            spineRenderer.playDefaultAnimation();
            Log.d(TAG, "▶️ 播放默认动画: " + defaultAnimation);
        } else {
            Log.w(TAG, "⚠️ Spine未准备好，无法播放默认动画");
        }
    }

    /**
     * 水平翻转（朝右）
     */
    public void flipHorizontal() {
        // The flag is recorded even with no renderer, and only an actual change is forwarded.
        // Repeating the call does nothing.
        if (!isFlipped) {
            isFlipped = true;
            if (spineRenderer != null) {
                spineRenderer.setFlipHorizontal(true);
            }
            Log.d(TAG, "↔️ Spine 水平翻转（向右）");
        }
    }

    /**
     * 恢复默认方向（朝左或正常）
     */
    public void resetFlip() {
        // Mirror of flipHorizontal: only a change from true to false calls the renderer.
        if (isFlipped) {
            isFlipped = false;
            if (spineRenderer != null) {
                spineRenderer.setFlipHorizontal(false);
            }
            Log.d(TAG, "↔️ Spine 翻转重置（朝左/正常）");
        }
    }

    /**
     * 获取可用动画列表
     */
    public List<String> getAvailableAnimations() {
        // Returns a copy so callers cannot alter the internal list. It is empty before a load
        // succeeds and after dispose.
        return new ArrayList<>(availableAnimations);
    }

    /**
     * 检查 Spine 是否可用
     */
    public boolean isSpineAvailable() {
        return spineAvailable.get();
    }

    /**
     * 是否已翻转
     */
    public boolean isFlipped() {
        return isFlipped;
    }
    
    /**
     * 获取Spine实际宽度（由SpineRenderer动态计算）
     */
    public int getSpineBoundsWidth() {
        // Last width the renderer reported, or 180 before any report and after dispose.
        return spineBoundsWidth;
    }
    
    /**
     * 获取Spine实际高度（由SpineRenderer动态计算）
     */
    public int getSpineBoundsHeight() {
        // Last height the renderer reported, or 200 before any report and after dispose.
        return spineBoundsHeight;
    }
    
    /**
     * 设置边界框额外空间
     * @param paddingWidth 宽度方向padding
     * @param paddingHeight 高度方向padding
     */
    public void setBoundsPadding(int paddingWidth, int paddingHeight) {
        // Without a renderer this does nothing, and the padding is not remembered for a later
        // load.
        if (spineRenderer != null) {
            spineRenderer.setBoundsPadding(paddingWidth, paddingHeight);
        }
    }
    
    /**
     * 重置边界框padding为默认值
     * 使用 FloatDisplayConfig 中配置的默认 padding
     */
    public void resetBoundsPadding() {
        FloatDisplayConfig config = FloatDisplayConfig.get(context);
        // Applies the display config's default padding with no completion callback.
        setBoundsPadding(config.getDefaultBoundsPaddingW(), config.getDefaultBoundsPaddingH());
    }

    /**
     * 根据助手状态设置边界框 padding
     * @param status 助手状态（0 或 1 使用大尺寸 padding）
     */
    public void setBoundsPaddingForState(int status) {
        // Same as the two-argument form, with no completion callback.
        setBoundsPaddingForState(status, null);
    }

    /**
     * 根据助手状态设置边界框 padding（带回调）
     * @param status 助手状态
     * @param callback 尺寸变化完成后的回调（在主线程执行）
     */
    public void setBoundsPaddingForState(int status, Runnable callback) {
        FloatDisplayConfig config = FloatDisplayConfig.get(context);
        // STATE_REST or STATE_STUDY picks the rest/study padding. Any other status, including an
        // unknown value, falls back to the default padding.
        if (status == FloatAnimationConstants.STATE_REST || status == FloatAnimationConstants.STATE_STUDY) {
            // 休息/学习状态：使用大尺寸 padding
            setBoundsPadding(config.getRestStudyBoundsPaddingW(), config.getRestStudyBoundsPaddingH(), callback);
            Log.d(TAG, "📐 状态=" + status + " 设置大尺寸 padding: W=" + config.getRestStudyBoundsPaddingW() + " H=" + config.getRestStudyBoundsPaddingH());
        } else {
            // 其他状态：使用默认 padding
            setBoundsPadding(config.getDefaultBoundsPaddingW(), config.getDefaultBoundsPaddingH(), callback);
            Log.d(TAG, "📐 状态=" + status + " 设置默认 padding: W=" + config.getDefaultBoundsPaddingW() + " H=" + config.getDefaultBoundsPaddingH());
        }
    }
    
    /**
     * 设置边界框额外空间（带回调）
     * @param paddingWidth 宽度方向padding
     * @param paddingHeight 高度方向padding
     * @param callback 尺寸变化完成后的回调（在主线程执行）
     */
    public void setBoundsPadding(int paddingWidth, int paddingHeight, Runnable callback) {
        if (spineRenderer != null) {
            // Without a renderer, the callback is posted rather than run inline, so it still
            // arrives on the main thread, after this method returns.
            spineRenderer.setBoundsPadding(paddingWidth, paddingHeight, callback);
        } else if (callback != null) {
            // spineRenderer 为 null 时直接回调
            mainHandler.post(callback);
        }
    }
    
    // ===== Spine 资源配置方法 =====

    /**
     * 设置Spine文件名
     * @param atlasName atlas文件名
     * @param jsonName json文件名
     */
    public void setSkeletonResource(String atlasName, String jsonName) {
        // Takes effect on the next loadSpine or checkSpineAssets call. A running renderer keeps
        // its files.
        this.skeletonAtlasName = atlasName;
        this.skeletonJsonName = jsonName;
    }
    
    /**
     * 设置 Spine Skin名称
     * @param skinName Skin名称
     */
    public void setSkinName(String skinName) {
        // Copied into config.skinName at the next load only.
        this.skinName = skinName;
    }
    
    /**
     * 设置默认动画名称
     * @param animationName 动画名称
     */
    public void setDefaultAnimation(String animationName) {
        this.defaultAnimation = animationName;
    }
    
    /**
     * 设置 Spine 缩放系数
     * @param scale 缩放系数（1.0f = 100%）
     */
    public void setSkeletonScale(float scale) {
        // A value of zero or less restores the display-config scale at the next load.
        this.skeletonScale = scale;
    }
    
    /**
     * 设置Spine加载回调
     */
    public void setSpineLoadListener(SpineLoadListener listener) {
        // Held until replaced; dispose keeps it.
        this.loadListener = listener;
    }

    // ===== 渲染控制方法 =====
    
    /**
     * 暂停渲染（屏幕熄灭时调用）
     */
    public void pauseRendering() {
        if (isRenderingPaused) {
            return;
        }
        
        // The flag is set even with no surface. Unlike resumeRendering, onPause runs on the
        // calling thread rather than being posted.
        isRenderingPaused = true;
        
        // 直接在当前线程调用 onPause()
        if (glSurfaceView != null) {
            glSurfaceView.onPause();
            Log.d(TAG, "⏸️ GLSurfaceView 渲染已暂停");
        }
    }
    
    /**
     * 恢复渲染（屏幕点亮时调用）
     */
    public void resumeRendering() {
        if (!isRenderingPaused) {
            return;
        }
        
        // The flag flips immediately, but onResume is posted and checks glSurfaceView when it
        // runs. A dispose in between leaves nothing to resume.
        isRenderingPaused = false;
        
        // 在主线程恢复渲染
        mainHandler.post(() -> {
            if (glSurfaceView != null) {
                glSurfaceView.onResume();
                Log.d(TAG, "▶️ GLSurfaceView 渲染已恢复（亮屏）");
            }
        });
    }
    
    /**
     * 设置 Spine 容器水平偏移
     * @param offsetDpX X轴偏移（dp单位，负数=向左，正数=向右）
     */
    public void setSpineTranslationX(float offsetDpX) {
        // The offset is converted from dp to px on the main thread. For example, -20 dp at a
        // density of 2.75 becomes -55 px.
        mainHandler.post(() -> {
            // spineContainer is read when the post runs, so the offset is dropped if dispose ran
            // first.
            if (spineContainer == null) {
                return;
            }
            
            // dp 转 px
            float density = context.getResources().getDisplayMetrics().density;
            float offsetPx = offsetDpX * density;
            
            spineContainer.setTranslationX(offsetPx);
            Log.d(TAG, "↔️ Spine 容器水平偏移: " + offsetDpX + "dp = " + offsetPx + "px");
        });
    }
    
    /**
     * 重置 Spine 容器水平偏移
     */
    public void resetSpineTranslationX() {
        // Zero dp gives zero px, putting the container back at its layout position.
        setSpineTranslationX(0);
    }
    
    /**
     * 获取渲染暂停状态
     */
    public boolean isRenderingPaused() {
        return isRenderingPaused;
    }

}
