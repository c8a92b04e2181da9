/*
 * Runs a desktop pet overlay as a lazily created singleton that owns the window, Spine, touch,
 * auto-action and bubble managers and wires their callbacks to one another. init() copies the
 * business parameters and posts a main-thread task that starts the foreground service, builds and
 * adds the overlay view, begins loading Spine and hides the UI again after 500 ms.
 * showOnBackground() then reveals the UI and starts the auto-action state machine, pauseUI() hides
 * it again, and hide() tears everything down. All view work goes through one main-looper Handler,
 * and atomic flags are the shared state each entry point checks before acting. A cancel flag plus
 * stored Runnables let hide() abort an init still in flight, and heavy disposal is deferred 100 ms
 * but runs at once if a new init starts first.
 */
package com.cocos.game.floating;

import static com.cocos.game.floating.FloatAnimationConstants.STATE_FREE;
import static com.cocos.game.floating.FloatAnimationConstants.STATE_REST;
import static com.cocos.game.floating.FloatAnimationConstants.STATE_STUDY;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.cocos.game.AppActivity;
import com.cocos.game.http.ApiService;
import com.cocos.game.http.HttpCallback;
import com.cocos.game.http.HttpResult;
import com.cocos.lib.JsbBridge;
import com.zallenex.proactivity.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  桌宠悬浮窗工具类（单例）
 *
 */
public class FloatUtil {
    private static final String TAG = "FloatUtil";
    private static final int AUTO_START_DELAY = 1000;
    private static final int DRAG_RESUME_DELAY = 2000;
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a partly constructed instance.
     */
    private static volatile FloatUtil instance;


    private FloatWindowManager windowManager;
    private FloatSpineManager spineManager;
    private FloatTouchHandler touchHandler;
    private FloatAutoActionManager autoActionManager;
    private FloatBubbleManager bubbleManager;

    /**
     * Every view change and delayed resume is posted here, so public methods called off the UI
     * thread still touch views on the main thread; hide() may clear this whole queue in one case.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Application context taken once in the constructor and used for the window, service intents
     * and toasts, so it outlives any single Activity.
     */
    private Context appContext;
    /**
     * Only needed to host the large input dialog; when null or finishing the dialog is refused
     * with a toast.
     */
    private Activity currentActivity;

    /**
     * True from a successful init task until hide(); the auto-action listener reports it as
     * isActive.
     */
    private final AtomicBoolean isShowing = new AtomicBoolean(false);
    /**
     * Set only at the end of a successful init task, so most public entry points are no-ops until
     * the posted task has actually run.
     */
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);
    /**
     * True while the UI is hidden and waiting for the app to go to the background; cleared when
     * showOnBackground's task runs.
     */
    private final AtomicBoolean pendingShowOnBackground = new AtomicBoolean(false);
    /**
     * True only after showOnBackground's posted task runs; pauseUI's task and hide() set it back
     * to false.
     */
    private final AtomicBoolean isUIVisible = new AtomicBoolean(false);
    /**
     * Lets the delayed resumes scheduled by onScreenOn and onUserPresent bail out if the screen
     * went off again before they ran.
     */
    private final AtomicBoolean isScreenOff = new AtomicBoolean(false);
    /**
     * Snapshot of isUIVisible taken at screen-off, so wake-up handling resumes auto actions only
     * if the pet was visible before.
     */
    private volatile boolean wasUIVisibleBeforeScreenOff = false;

    /**
     * One object reused across requests; every sendMessage overwrites the same six keys before the
     * call.
     */
    private JSONObject sendParm;

    /**
     * Copied from init's parameters; a null value (missing key) makes getCurrentStateType fall
     * back to STATE_FREE.
     */
    private Integer type;
    private Integer userId;
    private Integer chatId;
    private String status;
    private String customNpcId;
    private String topic;
    private JSONObject faceData;

    /**
     * Kept from init; skinArray and faceData are read from it and passed to loadSpine.
     */
    private JSONObject  spineInfo;
    private JSONArray skinArray ;

    private EditText inputEditText;
    private Button sendButton;

    /**
     * Holds at most one dialog; a showing one is dismissed before a new one is made, and
     * doHideCleanup dismisses it on close.
     */
    private FloatInputDialog inputDialog;

    // 取消待执行的 init 任务（hide() 调用时使用）
    private final AtomicBoolean pendingCancel = new AtomicBoolean(false);
    // 保存待执行的 init Runnable，hide() 可通过 removeCallbacks() 立即移除
    private Runnable pendingInitRunnable;
    // 保存待执行的 hideUI 延迟 Runnable，hide() 时一并清理
    private Runnable pendingHideUIRunnable;
    // 保存 doHideCleanup 中延迟 100ms 的销毁 Runnable，新的 init 任务会先立即执行它
    private Runnable pendingDisposeRunnable;

    // ==================== 单例生命周期方法 ====================

    private FloatUtil(Context context) {
        // Uses the application context so the singleton does not hold the caller's Activity.
        this.appContext = context.getApplicationContext();
        this.sendParm = new JSONObject();
        // Submodules must exist before setupCallbacks, which registers listeners on them.
        initSubModules();
        setupCallbacks();
    }

    /**
     * The context argument only matters on the first call; later calls return the existing
     * instance and ignore it.
     */
    public static FloatUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (FloatUtil.class) {
                if (instance == null) {
                    instance = new FloatUtil(context);
                }
            }
        }
        return instance;
    }

    /**
     * Order matters: the touch handler and auto-action manager receive windowManager (and
     * spineManager) in their constructors, so those are built first.
     */
    private void initSubModules() {
        windowManager = new FloatWindowManager(appContext);
        spineManager = new FloatSpineManager(appContext);
        touchHandler = new FloatTouchHandler(windowManager);
        autoActionManager = new FloatAutoActionManager(windowManager, spineManager);
        bubbleManager = new FloatBubbleManager(appContext);
        Log.d(TAG, "🔧 子模块初始化完成");
    }

    private void setupCallbacks() {
        // The close button runs the full hide() teardown, not pauseUI().
        windowManager.setOnCloseClickListener(this::hide);

        touchHandler.setTouchEventListener(new FloatTouchHandler.TouchEventListener() {
            @Override
            public void onSingleTap() {
                toggleInputContainer();
            }

            @Override
            public void onDoubleTap() {
                returnToAppAndPause();
            }

            @Override
            public void onDragging(int x, int y) {
            }

            // In FREE state both the wall offset and the bounding-box padding are reset; in REST
            // and STUDY only the offset is, and auto actions are paused in every state while
            // dragging.
            @Override
            public void onDragStart() {
                spineManager.resetSpineTranslationX(); // 重置 Spine 贴墙偏移
                if (getCurrentStateType() == STATE_FREE) {
                    // 自由活动：重置贴墙偏移 + 包围盒padding
                    spineManager.resetBoundsPadding();
                    Log.d(TAG, "🖐️ 拖拽开始（自由活动），重置 Spine 贴墙偏移和包围盒 padding");
                } else {
                    // 休息/学习：只重置贴墙偏移，保持包围盒padding
                    Log.d(TAG, "🖐️ 拖拽开始（" + getCurrentStateType() + "），仅重置 Spine 贴墙偏移，保持包围盒 padding");
                }
                autoActionManager.pause();
            }

            @Override
            public void onDragEnd(boolean isHoldRelease, boolean isHeavyDrag) {
                Log.d(TAG, "🖐️ 拖拽结束 isHoldRelease=" + isHoldRelease + " isHeavyDrag=" + isHeavyDrag);
                // 300ms 后通知状态机拖拽结束
                mainHandler.postDelayed(() -> autoActionManager.onDragEnd(isHeavyDrag), 300L);
            }

            @Override
            public void onHoldAnimationChange(String animationName, boolean loop, Runnable onComplete) {
                spineManager.playAnimation(animationName, loop, onComplete);
            }

            @Override
            public void onDragAnimationChange(String animationName, boolean loop, Runnable onComplete) {
                spineManager.playAnimation(animationName, loop, onComplete);
            }

            // A long press pauses auto actions only in FREE state; REST and STUDY keep running.
            @Override
            public void onLongPressDetected() {
                if (getCurrentStateType() == STATE_FREE) {
                    autoActionManager.pause();
                }
            }
        });

        autoActionManager.setAutoActionListener(new FloatAutoActionManager.AutoActionListener() {
            @Override
            public boolean isActive() {
                return isShowing.get();
            }

            // Starting an action needs more than isActive: the UI must be visible and the pet
            // neither dragged nor held.
            @Override
            public boolean canStartAutoAction() {
                return isShowing.get() &&
                       isUIVisible.get() &&
                       !touchHandler.isDragging() &&
                       !touchHandler.isHolding();
            }
        });

        spineManager.setSpineLoadListener(new FloatSpineManager.SpineLoadListener() {
            @Override
            public void onSpineLoaded(List<String> animationNames) {
                Log.d(TAG, "✅ Spine 加载完成，可用动画数=" + animationNames.size());
            }

            @Override
            public void onSpineLoadFailed(String errorMessage) {
                Log.e(TAG, "❌ Spine 加载失败: " + errorMessage);
            }
        });

        Log.d(TAG, "🔧 回调设置完成");
    }

    /**
     * Runs inside each init task against the freshly created view, so sendButton is rebound every
     * time. Each touch event goes first to the GestureDetector (confirmed single tap toggles the
     * input area, double tap returns to the app) and then to touchHandler, whose return value
     * decides whether the event is consumed.
     */
    private void setupFloatViewComponents(View floatView) {

        inputEditText = null;
        sendButton = floatView.findViewById(R.id.send_button);

        setupInputListener();
        setupSendButton();

        GestureDetector gestureDetector = new GestureDetector(appContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggleInputContainer();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                returnToAppAndPause();
                return true;
            }
        });

        floatView.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return touchHandler.handleTouchEvent(event);
        });
    }

    private void setupInputListener() {

    }

    private void setupSendButton() {
        // The layout may lack a send button; then no click handling is installed.
        if(sendButton == null){
            return;
        }
        sendButton.setOnClickListener(v -> {
            // 用户点击对话按钮，打开大型输入框弹窗
            Log.d(TAG, "📤 用户点击对话按钮，打开大型输入框");
            showLargeInputDialog();
        });
    }

    /**
     * Shows the waiting state, fills sendParm and issues the request; ApiService callbacks are
     * reposted to the main thread before they touch the bubble. For example, after show() with its
     * defaults, "hi" sends user_id 0, content "hi", id 0 and empty status, custom_npc_id and
     * topic.
     */
    private void sendMessage(String message) {

        bubbleManager.showWaiting();

        sendParm.put("user_id",  userId);
        sendParm.put("content", message);
        sendParm.put("id", chatId);
        sendParm.put("status", status);
        sendParm.put("custom_npc_id", customNpcId);
        sendParm.put("topic", topic);

        Log.d(TAG, "📤 发送 AI 请求: " + sendParm.toJSONString());

        ApiService.getInstance().getAIReply(sendParm, new HttpCallback() {
            @Override
            public void onSuccess(HttpResult result) {
                mainHandler.post(() -> handleSuccess(result));
            }

            @Override
            public void onError(int code, String msg) {
                mainHandler.post(() -> handleError(msg));
            }

            private void handleSuccess(HttpResult result) {
                // A response without "reply" shows an empty-text bubble rather than an error.
                String reply = result.getString("reply", "");
                bubbleManager.showBubble(reply);
                Log.d(TAG, "🤖 AI 回复: " + reply);
            }

            private void handleError(String errorMsg) {
                bubbleManager.showError(errorMsg);
                Log.e(TAG, "❌ AI 回复失败: " + errorMsg);
            }
        });

        // The 30000 ms reply timeout is armed after the request has been handed to ApiService.
        bubbleManager.setReplyTimeout(30000); // 设置30秒超时
    }

    /**
     * 显示大型输入框弹窗
     * - 弹窗内容为空
     * - 发送后关闭输入框，2秒后恢复自动行为
     */
    private void showLargeInputDialog() {
        // A dialog needs an Activity window; the application context is not enough, so the call is
        // refused without a live Activity.
        if (currentActivity == null || currentActivity.isFinishing()) {
            Log.e(TAG, "❌ Activity 不可用，无法显示对话框");
            toast("当前无法打开输入框");
            return;
        }

        if (inputDialog != null && inputDialog.isShowing() == true) {
            inputDialog.dismiss();
        }

         inputDialog = new FloatInputDialog(currentActivity);
        inputDialog.setInitialText("");

        // Text is trimmed and whitespace-only input is dropped, but either way the input area and
        // close button are hidden and the window flags updated; 2000 ms later auto actions resume
        // only if the pet is still showing, visible and not being dragged.
        inputDialog.setOnConfirmListener(message -> {
            if (message != null && !message.trim().isEmpty()) {
                Log.d(TAG, "📤 大型输入框发送消息: " + message);
                sendMessage(message.trim());
            } else {
                Log.d(TAG, "⚠️ 大型输入框内容为空，忽略");
            }

            windowManager.setInputContainerVisibility(View.GONE);
            windowManager.setCloseButtonVisibility(View.GONE);
            windowManager.updateLayoutFlags(View.GONE);

            mainHandler.postDelayed(() -> {
                if (isShowing.get() && isUIVisible.get() && !touchHandler.isDragging()) {
                    autoActionManager.resume();
                }
            }, 2000);
        });

        inputDialog.show();
        Log.d(TAG, "📝 显示大型输入对话框");
    }

    /**
     * Toggles the input area: hiding it schedules the same guarded 2000 ms resume as the dialog,
     * showing it pauses auto actions at once; the close button ends up GONE in both branches.
     */
    private void toggleInputContainer() {
        if (windowManager.getInputContainer() == null) {
            return;
        }

        if (windowManager.getInputContainer().getVisibility() == View.VISIBLE) {
            windowManager.setInputContainerVisibility(View.GONE);
            windowManager.setCloseButtonVisibility(View.GONE);
            windowManager.updateLayoutFlags(View.GONE);

            mainHandler.postDelayed(() -> {
                if (isShowing.get() && isUIVisible.get() && !touchHandler.isDragging()) {
                    autoActionManager.resume();
                }
            }, 2000);
        } else {
            windowManager.setInputContainerVisibility(View.VISIBLE);
            windowManager.setCloseButtonVisibility(View.GONE);

            autoActionManager.pause();
        }
    }

    /**
     * From API 26 (O) a background start needs startForegroundService; failures are only logged,
     * so init goes on without the service.
     */
    private void startFloatService() {
        try {
            Intent intent = new Intent(appContext, FloatWindowService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                appContext.startForegroundService(intent);
            } else {
                appContext.startService(intent);
            }
            Log.d(TAG, "🔧 前台 Service 已启动");
        } catch (Exception e) {
            Log.e(TAG, "❌ 启动前台 Service 失败: " + e.getMessage(), e);
        }
    }

    private void stopFloatService() {
        try {
            Intent intent = new Intent(appContext, FloatWindowService.class);
            appContext.stopService(intent);
            Log.d(TAG, "🔧 前台 Service 已停止");
        } catch (Exception e) {
            Log.e(TAG, "❌ 停止前台 Service 失败: " + e.getMessage(), e);
        }
    }

    /**
     * pauseUI posts its hide task first, then AppActivity is started with NEW_TASK (required from
     * a non-Activity context) and SINGLE_TOP so an existing top instance is reused.
     */
    private void returnToAppAndPause() {
        try {
            pauseUI();

            Intent intent = new Intent(appContext, AppActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            appContext.startActivity(intent);

            // APP 通知前端暂停
            mainHandler.post(() -> {
                try {
                    JSONObject asyncResult = new JSONObject();
                    asyncResult.put("arguments", new JSONObject());
                    JsbBridge.sendToScript("backCocos", asyncResult.toJSONString());
                    Log.d(TAG, "📱 双击返回 APP，已发送 backCocos");
                } catch (Exception e) {
                    Log.e(TAG, "❌ 发送 backCocos 失败", e);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "❌ 返回 APP 失败", e);
        }
    }

    // ==================== 屏幕状态变化处理 ====================

    /**
     * 屏幕熄灭：暂停渲染和自动行为
     */
    public void onScreenOff() {
        // Screen events before init, or after hide(), are ignored.
        if (!isInitialized.get()) return;

        isScreenOff.set(true);
        wasUIVisibleBeforeScreenOff = isUIVisible.get();

        Log.d(TAG, "📺 息屏处理: wasUIVisible=" + wasUIVisibleBeforeScreenOff);

        // Stops actions, rendering and bubble but leaves isUIVisible untouched, so the wake-up
        // handlers can still tell whether the pet was on screen.
        autoActionManager.pause();
        spineManager.pauseRendering();
        bubbleManager.hideBubble();
    }

    /**
     * 屏幕点亮：恢复渲染，延迟恢复自动行为
     */
    public void onScreenOn() {
        if (!isInitialized.get()) return;

        Log.d(TAG, "📺 亮屏处理: wasUIVisible=" + wasUIVisibleBeforeScreenOff);
        isScreenOff.set(false);
        // Rendering resumes on every screen-on, whether or not the UI is currently visible.
        spineManager.resumeRendering();

        // Resumes only if the UI was visible both before screen-off and now; the 500 ms task
        // rechecks the flags, so a screen that goes off again within that time keeps actions
        // paused.
        if (wasUIVisibleBeforeScreenOff && isUIVisible.get()) {
            mainHandler.postDelayed(() -> {
                if (isShowing.get() && isUIVisible.get() && !isScreenOff.get()) {
                    Log.d(TAG, "📺 亮屏 -> 恢复自动行为");
                    autoActionManager.resume();
                }
            }, 500);
        }
    }

    /**
     * 用户解锁：确认可以恢复
     */
    public void onUserPresent() {
        if (!isInitialized.get()) return;

        Log.d(TAG, "📺 用户解锁处理");

        // Unlock may arrive after screen-on has already resumed rendering, hence the check; both
        // handlers can schedule a resume, so resume() may be called twice.
        if (spineManager.isRenderingPaused()) {
            spineManager.resumeRendering();
        }

        if (wasUIVisibleBeforeScreenOff && isUIVisible.get()) {
            mainHandler.postDelayed(() -> {
                if (isShowing.get() && isUIVisible.get() && !isScreenOff.get()) {
                    Log.d(TAG, "📺 解锁 -> 确认自动行为恢复");
                    autoActionManager.resume();
                }
            }, 300);
        }
    }

    // ==================== 权限相关 ====================

    public boolean hasPermission() {
        // Overlay permission check through Settings.canDrawOverlays, used by show() and init()
        // before any window work.
        return Settings.canDrawOverlays(appContext);
    }

    /**
     * Opens the system overlay-permission screen for this package; the outcome comes back through
     * the Activity's own onActivityResult with requestCode.
     */
    public void requestPermission(Activity activity, int requestCode) {
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The request and result codes are not examined; the answer is simply a fresh permission
     * check.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return hasPermission();
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    // ==================== Spine 配置方法 ====================

    public FloatUtil setSkeletonResource(String jsonAssetPath, String atlasAssetPath) {
        spineManager.setSkeletonResource(atlasAssetPath, jsonAssetPath);
        return this;
    }

    public FloatUtil setSkeletonScale(float scale) {
        spineManager.setSkeletonScale(scale);
        return this;
    }

    public FloatUtil setSkinName(String skinName) {
        spineManager.setSkinName(skinName);
        return this;
    }

    public FloatUtil setDefaultAnimation(String animationName) {
        spineManager.setDefaultAnimation(animationName);
        return this;
    }

    // ==================== 核心业务方法 ====================

    public void show() {
        if (!hasPermission()) {
            toast("请先开启悬浮窗权限");
            return;
        }

        // 已经初始化过，直接显示后台（复用资源）
        if (isShowing.get()) {
            if (!isUIVisible.get()) {
                showOnBackground();
            }
            return;
        }

        // 调用 init() 时传入完整参数，确保 spineInfo 等字段被正确设置
        JSONObject defaultParams = new JSONObject();
        // Defaults: FREE state, zero user and chat ids, empty strings, and a spineInfo with an
        // empty skin list and empty face data.
        defaultParams.put("type", STATE_FREE);
        defaultParams.put("user_id", 0);
        defaultParams.put("id", 0);
        defaultParams.put("status", "");
        defaultParams.put("custom_npc_id", "");
        defaultParams.put("topic", "");
        
        // 添加默认的 spineInfo 结构
        JSONObject defaultSpineInfo = new JSONObject();
        defaultSpineInfo.put("clothingSkinNames", new JSONArray());
        defaultSpineInfo.put("faceData", new JSONObject());
        defaultParams.put("spineInfo", defaultSpineInfo);
        
        // 调用 init() 完成资源加载和 Spine 初始化
        init(defaultParams);
        
        // 尝试显示 UI（init 任务尚未执行完成时会被跳过）
        showOnBackground();
    }

    /**
     * Sets the cancel flag and drops any queued init or hideUI task first, so an init racing with
     * this call stops at its next flag check.
     */
    public void hide() {
        // 立即设置取消标志，阻止任何后续初始化步骤继续执行
        pendingCancel.set(true);

        // 立即取消待执行的 init Runnable
        if (pendingInitRunnable != null) {
            mainHandler.removeCallbacks(pendingInitRunnable);
            pendingInitRunnable = null;
            Log.d(TAG, "⚠️ hide: 取消了待执行的 init 任务");
        }

        // 立即取消待执行的 hideUI 延迟任务（init 中 postDelayed 的 Runnable）
        if (pendingHideUIRunnable != null) {
            mainHandler.removeCallbacks(pendingHideUIRunnable);
            pendingHideUIRunnable = null;
            Log.d(TAG, "⚠️ hide: 取消了待执行的 hideUI 延迟任务");
        }

        // 如果 init 尚未开始（未初始化且未显示），直接清除 mainHandler 队列
        if (!isInitialized.get() && !isShowing.get()) {
            Log.d(TAG, "⚠️ hide: 未初始化且未显示，仅设置取消标志");
            // Drops every queued message on the main Handler, including pending toasts and delayed
            // resumes, not just the init task.
            mainHandler.removeCallbacksAndMessages(null); // 清除所有待执行消息，防止 init 任务执行
            // 上次关闭的延迟销毁也随队列被清除，这里立即执行
            if (pendingDisposeRunnable != null) {
                // Its delayed post was just removed with the queue, so the disposal runs here; the
                // Runnable clears its own reference.
                pendingDisposeRunnable.run();
            }
            return;
        }

        Log.d(TAG, "🔒 ========== 彻底关闭悬浮窗（销毁所有资源）==========");

        // 通知前端关闭悬浮窗
        JsbBridge.sendToScript("desktopPetsClose", "");

        // 立即更新状态标志
        isInitialized.set(false);
        isShowing.set(false);
        pendingShowOnBackground.set(false);
        isUIVisible.set(false);
        isScreenOff.set(false);

        // 在主线程执行清理
        mainHandler.post(this::doHideCleanup);
    }

    /**
     * 悬浮窗关闭的核心清理逻辑
     * 轻量资源先停，重量资源延迟 100ms 销毁
     */
    private void doHideCleanup() {
        try {
            // 1. 关闭输入对话框
            if (inputDialog != null && inputDialog.isShowing() == true) {
                inputDialog.dismiss();
                inputDialog = null;
            }

            // 2. 停止动作状态机
            autoActionManager.stop();

            // 3. 销毁气泡
            bubbleManager.dispose();

            // 4. 立即暂停渲染
            spineManager.pauseRendering();

            // 5. 关闭 FloatWindowService
            stopFloatService();

            // 6. 延迟 100ms 销毁重量资源（Spine、WindowManager）
            pendingDisposeRunnable = () -> {
                // Spine is disposed before the window is removed and the other managers are
                // released. This runs 100 ms after the light steps, or earlier when a new init task
                // starts first, so rendering is already paused when it starts.
                pendingDisposeRunnable = null;
                try {
                    spineManager.dispose();

                    windowManager.removeFromWindow();
                    windowManager.dispose();
                    touchHandler.dispose();
                    autoActionManager.dispose();

                    inputEditText = null;
                    sendButton = null;

                    Log.d(TAG, "✅ 悬浮窗已彻底关闭");
                } catch (Exception e) {
                    Log.e(TAG, "❌ hide cleanup 异常: " + e.getMessage(), e);
                }
            };
            // If nothing runs it sooner, the heavy disposal happens 100 ms after the light steps.
            mainHandler.postDelayed(pendingDisposeRunnable, 100);

        } catch (Exception e) {
            Log.e(TAG, "❌ doHideCleanup 异常: " + e.getMessage(), e);
        }
    }

    /**
     * Returns early without permission or when already initialized; otherwise it copies parameters
     * on the caller's thread and posts all view work as one task. Missing keys leave the matching
     * fields null.
     */
    public void init(JSONObject businessParams) {
        if (!hasPermission()) {
            Log.e(TAG, "❌ init: 无悬浮窗权限");
            toast("请先开启悬浮窗权限");
            return;
        }

        if (isInitialized.get()) {
            Log.d(TAG, "⚠️ init: 已初始化，跳过");
            return;
        }

        Log.d(TAG, "🔧 ========== 开始初始化悬浮窗（完整加载 Spine + OpenGL）==========");

        // 重置取消标志（新的初始化开始）
        pendingCancel.set(false);

        Log.d(TAG, "📐 屏幕适配参数: " + FloatDisplayConfig.get(appContext).toString());

        this.type = businessParams.getInteger("type");
        this.userId = businessParams.getInteger("user_id");
        this.chatId = businessParams.getInteger("id");
        this.status = businessParams.getString("status");
        this.customNpcId = businessParams.getString("custom_npc_id");
        this.topic = businessParams.getString("topic");
        spineInfo = businessParams.getJSONObject("spineInfo");
        // A missing spineInfo becomes an empty object so the two reads below do not fail;
        // skinArray and faceData can still be null.
        if(spineInfo == null){
            spineInfo = new JSONObject();
        }

         skinArray = spineInfo.getJSONArray("clothingSkinNames");
         faceData = spineInfo.getJSONObject("faceData");

        Log.d(TAG, "🔧 状态类型: " + type + " (" + stateToString(getCurrentStateType()) + ")");

        // The touch handler learns the state before any view exists, so drag behaviour matches the
        // state from the first touch.
        touchHandler.setCurrentState(getCurrentStateType());

        // 保存 Runnable 引用，hide() 通过 removeCallbacks(pendingInitRunnable) 立即取消
        pendingInitRunnable = () -> {
            // 清空引用（任务已开始执行）
            pendingInitRunnable = null;

            // Covers a hide() that set the flag but could not remove this task in time.
            if (pendingCancel.get()) {
                Log.w(TAG, "⚠️ init 任务被取消（hide() 已抢先调用），终止初始化");
                return;
            }

            try {
                // 上次关闭的延迟销毁尚未执行时先立即执行，免得它稍后销毁本次新建的窗口和 Spine
                if (pendingDisposeRunnable != null) {
                    mainHandler.removeCallbacks(pendingDisposeRunnable);
                    pendingDisposeRunnable.run();
                }
                startFloatService();

                // 再次检查取消标志（startFloatService 后）
                if (pendingCancel.get()) {
                    Log.w(TAG, "⚠️ init 任务被取消（startFloatService 后），终止初始化");
                    stopFloatService();
                    return;
                }

                // The view is created, wired, added and shown before Spine starts loading; the 500
                // ms task below hides it again.
                View floatView = windowManager.createFloatView();
                setupFloatViewComponents(floatView);
                windowManager.addToWindow();
                windowManager.showUI();

                FrameLayout bubbleContainer = floatView.findViewById(R.id.bubble_container);
                bubbleManager.createBubbleView(bubbleContainer, null);

                // Missing Spine assets throw into the catch, which tears down what was built and
                // toasts the message.
                if (spineManager.checkSpineAssets()) {
                    Log.d(TAG, "📂 开始加载 Spine 资源...");

                    spineManager.loadSpine(windowManager.getSpineContainer(), skinArray, faceData);

                    // 保存 hideUI Runnable 引用，hide() 时可一并取消
                    pendingHideUIRunnable = () -> {
                        pendingHideUIRunnable = null;
                        if (pendingCancel.get()) {
                            Log.w(TAG, "⚠️ init 延迟任务被取消（hideUI 阶段），执行清理");
                            doHideCleanup();
                            return;
                        }
                        windowManager.hideUI();
                        Log.d(TAG, "✅ Spine 加载中，UI 已隐藏，等待 APP 进入后台后显示");
                    };
                    mainHandler.postDelayed(pendingHideUIRunnable, 500);

                    // The flags are set only after every step above has succeeded. Any exception
                    // falls into the catch, which tears down what was already set up and leaves
                    // the instance uninitialized so a later init() can retry.
                    isInitialized.set(true);
                    isShowing.set(true);
                    isUIVisible.set(false);
                    // Marks the UI as waiting for the app to go to the background.
                    pendingShowOnBackground.set(true);

                    Log.d(TAG, "✅ 悬浮窗初始化完成（Spine 加载中，UI 隐藏，等待后台激活）");
                } else {
                    throw new RuntimeException("Spine 资源文件缺失");
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ init 异常: " + e.getMessage(), e);
                // Partial setup is torn down and the flags reset; the error text is shown to the
                // user.
                doHideCleanup();
                isInitialized.set(false);
                isShowing.set(false);
                isUIVisible.set(false);
                toast("悬浮窗初始化失败: " + e.getMessage());
            }
        };
        mainHandler.post(pendingInitRunnable);
    }

    /**
     * Flag checks run on the caller's thread while the work is posted, so isUIVisible becomes true
     * only when the task runs. The task resumes rendering if it was paused (for example by
     * screen-off), shows the UI with input area and close button hidden, and starts the state
     * machine in the current state.
     */
    public void showOnBackground() {
        if (!isInitialized.get()) {
            Log.w(TAG, "⚠️ showOnBackground: 未初始化，跳过");
            return;
        }

        if (isUIVisible.get()) {
            Log.d(TAG, "⚠️ showOnBackground: 已可见，跳过");
            return;
        }

        Log.d(TAG, "📱 ========== APP 进入后台，显示悬浮窗 UI ==========");

        mainHandler.post(() -> {
            try {
                if (spineManager.isRenderingPaused()) {
                    spineManager.resumeRendering();
                }

                windowManager.showUI();
                windowManager.setInputContainerVisibility(View.GONE);
                windowManager.setCloseButtonVisibility(View.GONE);

                isUIVisible.set(true);
                pendingShowOnBackground.set(false);

                // isUIVisible was just set, so this effectively checks isShowing: after hide() the
                // state machine is not started.
                if (isShowing.get() && isUIVisible.get()) {
                    Log.d(TAG, "🤖 启动自动行为状态机，状态=" + stateToString(getCurrentStateType()));
                    autoActionManager.startWithState(getCurrentStateType());
                }

                Log.d(TAG, "✅ 悬浮窗 UI 已显示");
            } catch (Exception e) {
                Log.e(TAG, "❌ showOnBackground 异常: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Uses stop rather than pause, so the next showOnBackground starts the state machine fresh via
     * startWithState; Spine rendering is not paused here.
     */
    public void pauseUI() {
        if (!isInitialized.get() || !isUIVisible.get()) {
            Log.d(TAG, "⚠️ pauseUI: 跳过（未初始化或已隐藏）");
            return;
        }

        Log.d(TAG, "📱 ========== APP 进入前台，暂停悬浮窗 UI ==========");

        mainHandler.post(() -> {
            try {
                autoActionManager.stop();
                bubbleManager.hideBubble();
                windowManager.hideUI();

                isUIVisible.set(false);
                pendingShowOnBackground.set(true);

                Log.d(TAG, "✅ 悬浮窗 UI 已暂停（Spine 保持渲染）");
            } catch (Exception e) {
                Log.e(TAG, "❌ pauseUI 异常: " + e.getMessage(), e);
            }
        });
    }

    // ==================== 动作控制 ====================

    public void showBubble(String message) {
        // Delegates on the caller's thread without posting to the main Handler.
        bubbleManager.showBubble(message);
    }

    // ==================== 状态查询 ====================

    public boolean isShowing() {
        return isShowing.get();
    }

    public boolean isInitialized() {
        return isInitialized.get();
    }

    public boolean isUIVisible() {
        return isUIVisible.get();
    }

    /**
     * True between a successful init or pauseUI and the next showOnBackground task.
     */
    public boolean isPendingShowOnBackground() {
        return pendingShowOnBackground.get();
    }

    // ==================== 内部工具方法 ====================

    // 未设置状态时默认为自由活动（2）
    private int getCurrentStateType() {
        return type != null ? type : STATE_FREE;
    }

    /**
     * Log label only; unknown values keep their number, for example 7 gives "UNKNOWN(7)".
     */
    private String stateToString(int stateType) {
        switch (stateType) {
            case STATE_REST:
                return "REST(休息)";
            case STATE_STUDY:
                return "STUDY(学习)";
            case STATE_FREE:
                return "FREE(自由活动)";
            default:
                return "UNKNOWN(" + stateType + ")";
        }
    }

    /**
     * Posted so it can be called from any thread; a queued toast is lost if hide() clears the
     * Handler queue.
     */
    private void toast(String msg) {
        mainHandler.post(() -> {
            try {
                Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e(TAG, "❌ Toast 失败", e);
            }
        });
    }
}
