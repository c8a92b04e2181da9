/*
 * Drives a floating character window through an endless chain of Spine animations and timed window
 * moves, all on the main looper. Each step plays an animation or runs a move, and its completion
 * callback or a delayed handler post starts the next step. startWithState waits for usable Spine
 * bounds and centers the window. It then either loops the study or rest state animations, or runs
 * the free cycle of walking, climbing at an edge, wall jumps, falls and balloon floats. Every step
 * first checks isRunning and the listener, so pause, stop and setState end the chain by clearing
 * the handler queue and cancelling the current move.
 */
package com.cocos.game.floating;

import static com.cocos.game.floating.FloatAnimationConstants.ADSORPTION_IDLE;
import static com.cocos.game.floating.FloatAnimationConstants.ADSORPTION_IDLE_DELAY_MAX_MS;
import static com.cocos.game.floating.FloatAnimationConstants.ADSORPTION_IDLE_DELAY_MIN_MS;
import static com.cocos.game.floating.FloatAnimationConstants.ADSORPTION_ON;
import static com.cocos.game.floating.FloatAnimationConstants.CLIMB_FALL_LR;
import static com.cocos.game.floating.FloatAnimationConstants.CLIMB_FALL_SPEED;
import static com.cocos.game.floating.FloatAnimationConstants.CLIMB_GET_UP_LR;
import static com.cocos.game.floating.FloatAnimationConstants.CLIMB_IDLE;
import static com.cocos.game.floating.FloatAnimationConstants.CLIMB_IDLE_DELAY_MAX_MS;
import static com.cocos.game.floating.FloatAnimationConstants.CLIMB_IDLE_DELAY_MIN_MS;
import static com.cocos.game.floating.FloatAnimationConstants.CLIMB_JUMP_DOWN;
import static com.cocos.game.floating.FloatAnimationConstants.CLIMB_JUMP_SPEED;
import static com.cocos.game.floating.FloatAnimationConstants.CLIMB_JUMP_UP;
import static com.cocos.game.floating.FloatAnimationConstants.CLIMB_MOVE;
import static com.cocos.game.floating.FloatAnimationConstants.CLIMB_MOVE_SPEED;
import static com.cocos.game.floating.FloatAnimationConstants.CLIMB_PROB_IDLE;
import static com.cocos.game.floating.FloatAnimationConstants.FALL_WALK_DELAY_MAX_MS;
import static com.cocos.game.floating.FloatAnimationConstants.FALL_WALK_DELAY_MIN_MS;
import static com.cocos.game.floating.FloatAnimationConstants.FLOAT_FALL;
import static com.cocos.game.floating.FloatAnimationConstants.FLOAT_GET_UP;
import static com.cocos.game.floating.FloatAnimationConstants.FLOAT_IDLE;
import static com.cocos.game.floating.FloatAnimationConstants.FLOAT_OFF;
import static com.cocos.game.floating.FloatAnimationConstants.FLOAT_ON;
import static com.cocos.game.floating.FloatAnimationConstants.FLOAT_SPEED;
import static com.cocos.game.floating.FloatAnimationConstants.IDLE_REST;
import static com.cocos.game.floating.FloatAnimationConstants.IDLE_SIT;
import static com.cocos.game.floating.FloatAnimationConstants.IDLE_STAND;
import static com.cocos.game.floating.FloatAnimationConstants.INITIAL_WALK_DELAY_MAX_MS;
import static com.cocos.game.floating.FloatAnimationConstants.INITIAL_WALK_DELAY_MIN_MS;
import static com.cocos.game.floating.FloatAnimationConstants.MOVE_DURATION_MAX_MS;
import static com.cocos.game.floating.FloatAnimationConstants.MOVE_DURATION_MIN_MS;
import static com.cocos.game.floating.FloatAnimationConstants.RANDOM_ANIM_DELAY_MAX_MS;
import static com.cocos.game.floating.FloatAnimationConstants.RANDOM_ANIM_DELAY_MIN_MS;
import static com.cocos.game.floating.FloatAnimationConstants.STATE_FREE;
import static com.cocos.game.floating.FloatAnimationConstants.STATE_RANDOM_ANIM_DELAY_MAX_MS;
import static com.cocos.game.floating.FloatAnimationConstants.STATE_RANDOM_ANIM_DELAY_MIN_MS;
import static com.cocos.game.floating.FloatAnimationConstants.STATE_REST;
import static com.cocos.game.floating.FloatAnimationConstants.STATE_STUDY;
import static com.cocos.game.floating.FloatAnimationConstants.WALK_NORMAL;
import static com.cocos.game.floating.FloatAnimationConstants.WALK_NORMAL_PROB_LOWER;
import static com.cocos.game.floating.FloatAnimationConstants.WALK_NORMAL_PROB_UPPER;
import static com.cocos.game.floating.FloatAnimationConstants.WALK_SPEED;
import static com.cocos.game.floating.FloatAnimationConstants.WALK_TIRED;
import static com.cocos.game.floating.FloatAnimationConstants.WALK_TIRED_SPEED;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 悬浮窗自主行为管理器
 * <p>
 * 负责控制自由活动、状态随机动画与移动行为逻辑
 * 使用 SpineManager 设置动画和包围盒
 */
public class FloatAutoActionManager {

    private static final String TAG = "FloatUtil";

    // ==================== 依赖 ====================

    private final FloatWindowManager windowManager;
    /**
     * Plays Spine animations and reports the character's bounds size; every target range in this
     * class subtracts those bounds from the screen size to keep the whole figure inside the
     * screen.
     */
    private final FloatSpineManager spineManager;
    /**
     * Filled on the first successful lookup in getDisplayConfig. While it is null, callers fall
     * back to a fixed 45 dp climb offset and 300 by 120 fall padding.
     */
    private FloatDisplayConfig displayConfig;

    // ==================== 内部状态 ====================

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One generator drives every roll, delay and target position across all steps.
     */
    private final Random random = new Random();

    // 0 = 休息，1 = 学习，2 = 自由活动
    private int currentState = STATE_FREE;

    /**
     * Written by the public controls and read by every step through checkRunning; clearing it also
     * makes a running move cancel itself on its next frame.
     */
    private volatile boolean isRunning = false;

    /**
     * Set once initializePosition has centered the window; resume uses it to continue from the
     * current position instead of re-centering through startWithState.
     */
    private boolean positionInitialized = false;

    /**
     * Raised by startWithState and cleared when initializePosition finds usable bounds.
     */
    private boolean pendingPositionInit = false;

    /**
     * Set when the character jumps onto a side wall in doWalkJudgment, and cleared when a wall
     * fall or top drop puts it back on the ground.
     */
    private boolean isClimbing = false;

    /**
     * 是否在左侧
     */
    private boolean isClimbingLeft = false;

    /**
     * 是否为首次进入爬行状态（入口必须先向上爬+待机）
     */
    private boolean isFirstClimb = true;

    /**
     * The previous free-state random pick, passed to pickRandom as the entry to exclude next time.
     */
    private String lastRandomAnim = null;

    /**
     * At most one window move runs at a time, because animateTo cancels any running move before it
     * creates a new one.
     */
    private ValueAnimator moveAnimator;

    /**
     * Optional. When set, isActive gates every step through checkRunning, and canStartAutoAction
     * additionally gates doWalk.
     */
    private AutoActionListener listener;

    // ==================== 构造 ====================

    public FloatAutoActionManager(FloatWindowManager windowManager,
                                  FloatSpineManager spineManager) {
        this.windowManager = windowManager;
        this.spineManager = spineManager;
    }

    // ==================== 移动封装 ====================

    /**
     * 匀速 ValueAnimator 移动窗口到目标位置
     */
    private void animateTo(int targetX, int targetY,
                           int durationMs, Runnable onArrive) {
        // Cancelling the previous move sets that move's own cancelled flag, so its onArrive never
        // fires and the chain that started it ends here.
        cancelMoveAnimator();

        // The start point is captured once, and every frame interpolates from this fixed start
        // toward the target.
        int startX = windowManager.getX();
        int startY = windowManager.getY();

        // ✅ 已在目标位置，无需移动
        if (startX == targetX && startY == targetY) {
            Log.d(TAG, "📍 已在目标位置，无需移动 当前=(" + startX + "," + startY + ")");
            // Arrival is still reported, but it is posted so the caller's next step runs after
            // this call returns, as it would after a real move.
            if (onArrive != null) handler.post(onArrive);
            return;
        }

        Log.d(TAG, "📍 【移动开始】起点=(" + startX + "," + startY + ")"
                + " -> 终点=(" + targetX + "," + targetY + ")"
                + " 时长=" + durationMs + "ms（匀速）");

        // Single-element arrays let the lambdas and the anonymous listener change per-call state;
        // each animateTo call gets its own pair.
        long[] lastTime = {0L};
        boolean[] cancelled = {false};
        // 位置更新最小间隔 16ms，间隔内的帧跳过
        final long FRAME_INTERVAL = 16L;

        // Animates a 0 to 1 fraction with a linear interpolator, so the speed is constant over the
        // duration; the position is derived from the fraction instead of being animated directly.
        moveAnimator = ValueAnimator.ofFloat(0f, 1f);
        moveAnimator.setDuration(durationMs);
        moveAnimator.setInterpolator(new LinearInterpolator());

        moveAnimator.addUpdateListener(anim -> {
            // pause and stop clear isRunning, and the next frame then cancels the animator, which
            // leaves the window where it is.
            if (!isRunning) {
                anim.cancel();
                return;
            }

            long now = System.currentTimeMillis();

            float fraction = anim.getAnimatedFraction();

            // ✅ 最后一帧强制执行，保证到底
            if (fraction >= 1f || now - lastTime[0] >= FRAME_INTERVAL) {
                lastTime[0] = now;

                // Linear interpolation truncated toward zero. For example, start 100 and target
                // 300 at fraction 0.25 gives 150; at fraction 1 the result equals the target.
                int curX = (int) (startX + (targetX - startX) * fraction);
                int curY = (int) (startY + (targetY - startY) * fraction);

                try {
                    windowManager.updatePosition(curX, curY);
                } catch (Exception e) {
                    // A failed window update cancels the move, which also suppresses onArrive and
                    // so ends this action chain.
                    Log.e(TAG, "❌ 移动更新位置失败", e);
                    anim.cancel();
                }
            }
        });

        moveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // ValueAnimator calls onAnimationEnd after onAnimationCancel, so this flag is what
                // stops a cancelled move from snapping to the target and running onArrive.
                cancelled[0] = true;
                Log.d(TAG, "📍 【移动取消】停留在当前位置=("
                        + windowManager.getX() + "," + windowManager.getY() + ")");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled[0]) {
                    return;
                }
                // Snaps to the exact target, because the last frame may have been truncated,
                // before handing off to the next step.
                windowManager.updatePosition(targetX, targetY);
                Log.d(TAG, "📍 【移动完成】终点=(" + targetX + "," + targetY + ")");

                if (onArrive != null) {
                    // Runs synchronously here. Every caller in this class wraps its follow-up in
                    // handler.post, so the next step becomes a separate main-thread message that
                    // pause and stop can remove.
                    onArrive.run();
                }
            }
        });

        moveAnimator.start();
    }

    /**
     * 根据匀速 px/ms 计算时长（毫秒）
     *
     * @param distancePx   移动距离 px
     * @param speedPxPerMs 速度 px/ms
     * @return 最终时长 ms（限制在 500~8000）
     */
    private int calcDuration(double distancePx, float speedPxPerMs) {
        // A speed of zero or less would divide by zero or give a negative time, so the minimum
        // duration is returned instead.
        if (speedPxPerMs <= 0) return MOVE_DURATION_MIN_MS;
        // Distance over speed, truncated, then clamped into [MOVE_DURATION_MIN_MS,
        // MOVE_DURATION_MAX_MS]. For example, 600 px at 0.3 px/ms gives 2000 ms before clamping; a
        // clamped move no longer keeps the requested speed.
        int raw = (int) (distancePx / speedPxPerMs);
        return Math.min(Math.max(raw, MOVE_DURATION_MIN_MS), MOVE_DURATION_MAX_MS);
    }

    /**
     * 计算小范围闲逛目标坐标
     *
     * @param goRight true 向右，false 向左
     * @return int[]{x, y}
     */
    private int[] calcWalkTarget(boolean goRight) {
        int screenWidth = windowManager.getScreenWidth();
        int viewWidth = spineManager.getSpineBoundsWidth();
        int curX = windowManager.getX();
        int curY = windowManager.getY();

        // ✅ 小范围闲逛，只移动屏幕宽度 20%~40%
        int minMove = (int) (screenWidth * 0.20f);
        int maxMove = (int) (screenWidth * 0.40f);
        // moveX lies in [minMove, maxMove - 1]; on a 1080 px screen that is 216 to 431 px. max(1,
        // ...) keeps nextInt valid when the range would be empty.
        int moveX = minMove + random.nextInt(Math.max(1, maxMove - minMove));

        // Overshooting walks stop exactly at 0 or at screenWidth - viewWidth, and doWalkJudgment
        // treats those positions as wall contact.
        int newX = goRight
                ? Math.min(curX + moveX, screenWidth - viewWidth)
                : Math.max(curX - moveX, 0);

        // Y is unchanged, so walks are purely horizontal.
        return new int[]{newX, curY};
    }

    /**
     * Only a running animator is cancelled and cleared; a finished one stays referenced until the
     * next animateTo replaces it.
     */
    private void cancelMoveAnimator() {
        if (moveAnimator != null && moveAnimator.isRunning()) {
            moveAnimator.cancel();
            moveAnimator = null;
        }
    }

    /**
     * Every step and every deferred callback starts with this gate. It is false when stopped or
     * paused, or when the listener reports inactive; without a listener only isRunning counts.
     */
    private boolean checkRunning() {
        if (!isRunning){
            return false;
        }
        if (listener!=null){
            return listener.isActive();
        }
        return true;
    }

    // ============================================================
    //  自由活动 -- 探头
    // ============================================================

    private void doAdsorption() {
        if (!checkRunning()) return;

        Log.d(TAG, "🧗 【探头 Step1】播放吸附开始: " + ADSORPTION_ON);
        // Three timed phases follow: the one-shot ADSORPTION_ON, then looping ADSORPTION_IDLE for
        // a delay drawn from the ADSORPTION_IDLE_DELAY range, then one more wait before the climb
        // decision.
        spineManager.playAnimation(ADSORPTION_ON, false, () ->
                handler.post(() -> {
                    if (!checkRunning()) return;

                    int idleRandom = randInt(ADSORPTION_IDLE_DELAY_MIN_MS, ADSORPTION_IDLE_DELAY_MAX_MS);

                    Log.d(TAG, "🧗 【探头 Step2】播放吸附待机: "
                            + ADSORPTION_IDLE
                            + "，随机 " + idleRandom + "ms 后跳到第四步（范围 1000~3000ms）");
                    spineManager.playAnimation(ADSORPTION_IDLE, true, null);
                    handler.postDelayed(() -> {
                        if (!checkRunning()) return;

                        // randInt excludes its upper bound, so this second wait is 2000 to 2999
                        // ms.
                        int nextRandom = randInt(2000, 3000);
                        Log.d(TAG, "🧗 【探头 Step4】吸附待机结束，" + nextRandom + "ms 后执行【爬行】决策（范围 2000~3000ms）");
                        handler.postDelayed(() -> {
                            if (!checkRunning()) return;

                            Log.d(TAG, "🧗 【探头】延迟结束，执行【爬行】决策");
                            // The probe goes back to the shared climb decision, so it is one
                            // branch of the climbing loop and not a separate state.
                            doClimb();
                        }, nextRandom);
                    }, idleRandom);
                }));
    }

    // ============================================================
    //  统一爬行 -- 10%爬行待机 / 20%探头 / 30%向上爬 / 30%左右侧掉落 / 10%左右侧跳跃
    // ============================================================

    private void doClimb() {
        if (!checkRunning()) return;

        // ✅ 首次进入爬行状态：强制先向上爬 + 待机
        if (isFirstClimb) {
            // The flag is cleared before dispatch so the forced climb runs only once; wall
            // contact, wall jumps, top drops, stop and startWithState set it back to true.
            isFirstClimb = false;
            Log.d(TAG, "🧗 【爬行】首次进入爬行状态 -> 强制执行【首次向上爬+待机】");
            doClimbUpThenIdle();
            return;
        }

        int screenHeight = windowManager.getScreenHeight();
        int viewHeight = spineManager.getSpineBoundsHeight();
        int currentX = windowManager.getX();
        int currentY = windowManager.getY();

        // At or above the top edge there is no room to climb, so the character drops to the
        // horizontal center of the bottom edge instead of rolling.
        if (currentY <= 0) {
            int groundY = screenHeight - viewHeight;
            // Horizontal center: a 1080 px screen with 200 px bounds gives 440.
            int groundXLeft = (windowManager.getScreenWidth() - spineManager.getSpineBoundsWidth()) / 2;

            Log.d(TAG, "🧗 【爬行】当前在顶部 -> 执行【左右侧掉落】到底部中间"
                    + " 起点=(" + currentX + "," + currentY + ")"
                    + " -> 终点=(" + groundXLeft + "," + groundY + ")");

            spineManager.resetSpineTranslationX();

            // Using the straight-line distance keeps the diagonal fall at CLIMB_FALL_SPEED before
            // calcDuration clamps it.
            double dist = Math.sqrt(
                    Math.pow(groundXLeft - currentX, 2)
                            + Math.pow(groundY - currentY, 2));

            int duration = calcDuration(dist, CLIMB_FALL_SPEED);

            FloatDisplayConfig cfg = getDisplayConfig();
            int padW = cfg != null ? cfg.getFallBoundsPaddingW() : 300;
            int padH = cfg != null ? cfg.getFallBoundsPaddingH() : 120;
            // The fall animation and the move start only after setBoundsPadding runs its callback,
            // so the enlarged padding is in place before the character moves.
            spineManager.setBoundsPadding(padW, padH, () ->
                    handler.post(() -> {
                        if (!checkRunning()) return;

                        // ✅ 在右侧时水平翻转，在左侧时保持正常朝向；起身后恢复
                        boolean needFlip = !isClimbingLeft;

                        if (!isClimbingLeft){
                            spineManager.flipHorizontal();
                        }else {
                            spineManager.resetFlip();
                        }

                        spineManager.playAnimation(CLIMB_FALL_LR, false, null);

                        animateTo(groundXLeft, groundY, duration, () ->
                                handler.post(() -> {
                                    if (!checkRunning()) return;

                                    spineManager.playAnimation(CLIMB_GET_UP_LR, false, () -> handler.post(() ->
                                    {
                                        if (!checkRunning()) return;

                                        if (needFlip){
                                            spineManager.resetFlip();
                                        }

                                        // Landing ends climbing and re-arms the forced first climb
                                        // for the next wall contact.
                                        isClimbing = false;

                                        isFirstClimb = true;

                                        spineManager.resetSpineTranslationX();

                                        // Translation and padding return to ground values before
                                        // startDefaultAnimAndSchedule restarts the cycle; in the
                                        // free state that means a new first-walk delay.
                                        spineManager.resetBoundsPadding();

                                        Log.d(TAG, "🧗 【顶部掉落】起身完成，位置=(" + windowManager.getX() + "," + windowManager.getY() + ")，重新开始默认流程");

                                        // ✅ 重新开始默认流程（会开始新的决策周期）
                                        handler.post(() -> startDefaultAnimAndSchedule());
                                    }));
                                }));
                    }));
            return;
        }
        // ✅ 不在顶部才进行随机决策
        int roll = random.nextInt(100);
        Log.d(TAG, "🧗 【爬行】决策: 当前位置=(" + currentX + "," + currentY + ")"
                + " isClimbingLeft=" + isClimbingLeft
                + " roll=" + roll
                + "\n  ├─ [0,10) 10% → 【爬行待机】"
                + "\n  ├─ [10,30) 20% → 【探头】"
                + "\n  ├─ [30,60) 30% → 【向上爬】"
                + "\n  ├─ [60,90) 30% → 【左右侧掉落】"
                + "\n  └─ [90,100) 10% → 【左右侧跳跃】");
        // roll is 0 to 99, and the branches split it at CLIMB_PROB_IDLE, 30, 60 and 90. For
        // example, roll 45 passes the first two checks and climbs up, while roll 95 jumps to the
        // other wall.
        if (roll < CLIMB_PROB_IDLE) {
            Log.d(TAG, "🧗 命中【爬行待机】(roll=" + roll + " < 10)");
            doClimbIdle();
        } else if (roll < 30) {
            Log.d(TAG, "🧗 命中【探头】(roll=" + roll + " in [10,30))");
            doAdsorption();
        } else if (roll < 60) {
            Log.d(TAG, "🧗 命中【向上爬】(roll=" + roll + " in [30,60))");
            doClimbUp();
        } else if (roll < 90) {
            Log.d(TAG, "🧗 命中【左右侧掉落】(roll=" + roll + " in [60,90))");
            doClimbFallLR();
        } else {
            Log.d(TAG, "🧗 命中【左右侧跳跃】(roll=" + roll + " >= 90)");
            doClimbJumpLR();
        }
    }

    // ============================================================
    //  爬行 -- 向上爬（决策中 30% 概率）
    // ============================================================

    private void doClimbUp() {
        if (!checkRunning()) return;

        int currentX = windowManager.getX();
        int currentY = windowManager.getY();

        // The target can be at most one pixel above the current Y, so a climb always moves
        // strictly upward.
        int limitY = Math.max(0, currentY - 1);
        // ✅ 已在顶部，执行爬行待机再重新决策
        if (limitY <= 0 && currentY <= 0){
            Log.d(TAG, "🧗 【向上爬】已在顶部 当前=(" + currentX + "," + currentY + ") -> 执行爬行待机");
            spineManager.resetSpineTranslationX();
            doClimbIdle();
            return;
        }
        // Uniform in [0, limitY]; for example, currentY 500 gives a target from 0 to 499.
        int targetY = random.nextInt(Math.max(1, limitY + 1));

        double dist = Math.abs(targetY - currentY);

        int duration = calcDuration(dist, CLIMB_MOVE_SPEED);

        // ✅ 向上爬时应用贴墙偏移（左侧时镜像偏移）
        FloatDisplayConfig cfg = getDisplayConfig();

        // The offset shifts the Spine drawing sideways while on a wall; it is negated on the left
        // wall so the two sides mirror each other.
        float offsetDp = cfg != null ? cfg.getClimbOffsetDp() : 45f;

        if (isClimbingLeft){
            offsetDp = -offsetDp;
        }

        spineManager.setSpineTranslationX(offsetDp);

        Log.d(TAG, "🧗 【向上爬】起点=(" + currentX + "," + currentY + ")"
                + " -> 终点=(" + currentX + "," + targetY + ")"
                + " 距离=" + String.format("%.1f", dist) + "px"
                + " 计算时长=" + duration + "ms"
                + " Spine偏移=" + offsetDp + "dp"
                + " 动画=" + CLIMB_MOVE);

        // CLIMB_MOVE loops for the whole move and is replaced only when doClimbIdle starts the
        // idle loop.
        spineManager.playAnimation(CLIMB_MOVE, true, null);
        animateTo(currentX, targetY, duration, () -> handler.post(() -> {
            if (!checkRunning()){
                return;
            }
            // ✅ 爬行结束恢复 padding
            spineManager.resetBoundsPadding();
            Log.d(TAG, "🧗 【向上爬】到达终点=(" + windowManager.getX() + "," + windowManager.getY() + ") -> 执行【爬行待机】决策，" + randInt(CLIMB_IDLE_DELAY_MIN_MS, CLIMB_IDLE_DELAY_MAX_MS) + "ms 后执行【爬行】决策");
            // Every climb-up ends in idle, and idle schedules the next climb decision.
            doClimbIdle();
        }));
    }

    /**
     * Runs the forced first climb after reaching a wall. It makes the same strictly upward move as
     * doClimbUp and always ends in idle, so each wall stay opens with a climb and a rest before
     * random decisions start.
     */
    private void doClimbUpThenIdle() {
        if (!checkRunning()) return;

        int currentX = windowManager.getX();
        int currentY = windowManager.getY();

        int limitY = Math.max(0, currentY - 1);

        // ✅ 已在顶部，直接进入待机
        if (limitY <= 0 && currentY <= 0) {
            Log.d(TAG, "🧗 【首次向上爬】已在顶部 当前=("
                    + currentX + "," + currentY + ") -> 直接执行爬行待机");

            spineManager.resetSpineTranslationX();
            // At the top already, it idles, and the decision after that drops the character to the
            // ground.
            doClimbIdle();
            return;
        }

        // ✅ 始终只向上爬（上半段）
        int targetY = random.nextInt(Math.max(1, limitY + 1));

        double dist = Math.abs(targetY - currentY);

        int duration = calcDuration(dist, CLIMB_MOVE_SPEED);

        // ✅ 应用贴墙偏移
        FloatDisplayConfig cfg = getDisplayConfig();

        // Same wall offset as doClimbUp: the configured or 45 dp value, negated on the left wall.
        float offsetDp = cfg != null ? cfg.getClimbOffsetDp() : 45f;

        if (isClimbingLeft) {
            offsetDp = -offsetDp;
        }

        spineManager.setSpineTranslationX(offsetDp);

        Log.d(TAG, "🧗 【首次向上爬】起点=(" + currentX + "," + currentY + ")"
                + " -> 终点=(" + currentX + "," + targetY + ")"
                + " 距离=" + String.format("%.1f", dist) + "px"
                + " 计算时长=" + duration + "ms"
                + " Spine偏移=" + offsetDp + "dp"
                + " 动画=" + CLIMB_MOVE);

        spineManager.playAnimation(CLIMB_MOVE, true, null);

        animateTo(currentX, targetY, duration, () -> handler.post(() -> {

            if (!checkRunning()) return;

            // ✅ 恢复 padding
            spineManager.resetBoundsPadding();

            Log.d(TAG, "🧗 【首次向上爬】到达终点=("
                    + windowManager.getX() + "," + windowManager.getY()
                    + ") -> 执行【爬行待机】（后续走概率）");

            // ✅ 始终进入待机，由 doClimbIdle 再触发下一次决策
            doClimbIdle();
        }));
    }

    // ============================================================
    //  爬行 -- 爬行待机
    // ============================================================

    private void doClimbIdle() {
        if (!checkRunning()) return;

        // The delay is in [CLIMB_IDLE_DELAY_MIN_MS, CLIMB_IDLE_DELAY_MAX_MS), because randInt
        // excludes the upper bound.
        int delay = randInt(CLIMB_IDLE_DELAY_MIN_MS, CLIMB_IDLE_DELAY_MAX_MS);
        Log.d(TAG, "🧗 【爬行待机】播放: " + CLIMB_IDLE + "，" + delay + "ms 后执行【爬行】决策（范围 2000~3000ms）");
        // The looping idle keeps playing until doClimb picks the next action and replaces it.
        spineManager.playAnimation(CLIMB_IDLE, true, null);
        handler.postDelayed(() -> {
            if (!checkRunning()){
                return;
            }

            Log.d(TAG, "🧗 【爬行待机】延迟结束，执行【爬行】决策");
            doClimb();
        }, delay);
    }

    // ============================================================
    //  爬行 -- 向下跳跃（仅左右贴墙时可用）
    // ============================================================

    private void doClimbJumpLR() {
        if (!checkRunning()) return;

        int screenWidth = windowManager.getScreenWidth();
        int screenHeight = windowManager.getScreenHeight();
        int viewWidth = spineManager.getSpineBoundsWidth();
        int viewHeight = spineManager.getSpineBoundsHeight();
        int currentX = windowManager.getX();
        int currentY = windowManager.getY();

        int targetX;
        boolean flip;

        // The target is the opposite wall's edge: from the left wall to screenWidth - viewWidth
        // with a mirrored sprite, and from the right wall to 0 with normal facing.
        if (isClimbingLeft) {
            targetX = screenWidth - viewWidth;
            flip = true;
        } else {
            targetX = 0;
            flip = false;
        }

        // ✅ 禁止原地不动：如果已经在最底部，Y 不能在底部范围内

        int bottomY = screenHeight - viewHeight;

        int minY;

        // Targets lie in [minY, maxY - 1]. For example, screen height 2000 with 300 px bounds
        // gives bottomY 1700 and maxY 1699.
        int maxY = bottomY - 1;

        // Near the bottom there is no room below, so minY becomes bottomY - 2, which is 1698 in
        // that example. Elsewhere the jump never lands above its start.
        if (currentY >= maxY) {
            // 在底边，落点取底边上方
            minY = Math.max(0, bottomY - 2);
        } else {
            // 非底边，只能往下跳
            minY = currentY;
        }

        // For example, currentY 800 gives targets from 800 to 1698. max(1, ...) keeps nextInt
        // valid when minY reaches maxY.
        int targetY = random.nextInt(Math.max(1, maxY - minY)) + minY;

        double dist = Math.sqrt(
                Math.pow(targetX - currentX, 2) + Math.pow(targetY - currentY, 2));

        int duration = calcDuration(dist, CLIMB_JUMP_SPEED);

        Log.d(TAG, "🧗 【左右侧跳跃】从" + (isClimbingLeft ? "左" : "右") + "侧跳到" + (flip ? "右" : "左") + "侧"
                + " 起点=(" + currentX + "," + currentY + ")"
                + " -> 终点=(" + targetX + "," + targetY + ")"
                + " Y范围[" + minY + "," + maxY + "]（只能跳到起点往下）"
                + " 距离=" + String.format("%.1f", dist) + "px"
                + " 速度=" + CLIMB_JUMP_SPEED + "px/ms"
                + " 计算时长=" + duration + "ms"
                + " jumpRight=" + flip);

        // Faces the direction of travel before the jump animation starts.
        flipForDirection(flip);
        Log.d(TAG, "🧗 【左右侧跳跃 Step1】播放跳跃动画: " + CLIMB_JUMP_DOWN + "，同时从(" + currentX + "," + currentY + ")移动到(" + targetX + "," + targetY + ")");

        // Translation is cleared for the airborne part; the wall offset for the new side is
        // applied on landing.
        spineManager.resetSpineTranslationX();

        spineManager.playAnimation(CLIMB_JUMP_DOWN, false, null);

        animateTo(targetX, targetY, duration, () -> handler.post(() -> {
            if (!checkRunning()) return;

            int arriveX = windowManager.getX();
            int arriveY = windowManager.getY();

            // ✅ 到达后切换侧边状态
            boolean oldLeft = isClimbingLeft;

            // The side changes only after arrival, so the mirror and offset below use the new
            // side.
            isClimbingLeft = !oldLeft;

            // ✅ 重置首次标记（跳跃后可能再次进入需要先向上爬）
            isFirstClimb = true;

            // oldLeft false means the jump started at the right wall and landed on the left, so
            // the mirror is removed; otherwise the sprite is mirrored for the right wall.
            if (!oldLeft) {

                spineManager.resetFlip();

                Log.d(TAG, "🧗 【左右侧跳跃 Step2】到达左侧=("
                        + arriveX + "," + arriveY + ")，重置翻转为正常朝向");

            } else {
                spineManager.flipHorizontal();
                Log.d(TAG, "🧗 【左右侧跳跃 Step2】到达右侧=("
                        + arriveX + "," + arriveY + ")，水平翻转 Spine");
            }

            // ✅ 播放爬行待机（增加 offset）
            int idleRandom = randInt(CLIMB_IDLE_DELAY_MIN_MS, CLIMB_IDLE_DELAY_MAX_MS);
            Log.d(TAG, "🧗 【左右侧跳跃 Step3】播放爬行待机: "
                    + CLIMB_IDLE
                    + "，" + idleRandom + "ms 后执行【爬行】决策"
                    + "（范围 2000~3000ms）");

            // ✅ 应用贴墙偏移（边缘贴墙站位）
            FloatDisplayConfig cfg = getDisplayConfig();

            float climbOffsetDp = cfg != null ? cfg.getClimbOffsetDp() : 45f;

            if (isClimbingLeft) {
                climbOffsetDp = -climbOffsetDp;
            }

            spineManager.setSpineTranslationX(climbOffsetDp);

            Log.d(TAG, "🧗 【左右侧跳跃 Step3】应用贴墙偏移: "
                    + climbOffsetDp + "dp"
                    + "（" + (isClimbingLeft ? "左侧" : "右侧") + "）");

            spineManager.playAnimation(CLIMB_IDLE, true, null);
            // After this idle, doClimb sees isFirstClimb set and forces a climb-up before random
            // decisions resume on the new wall.
            handler.postDelayed(() -> {
                if (!checkRunning()) return;
                Log.d(TAG, "🧗 【左右侧跳跃】待机结束，当前位置=("
                        + windowManager.getX() + "," + windowManager.getY()
                        + ")，执行【爬行】决策");
                doClimb();
            }, idleRandom);
        }));
    }

    // ============================================================
    //  爬行 -- 左右侧掉落（仅左右贴墙时可用）
    // ============================================================

    private void doClimbFallLR() {
        if (!checkRunning()) return;

        int screenWidth = windowManager.getScreenWidth();
        int screenHeight = windowManager.getScreenHeight();
        int viewWidth = spineManager.getSpineBoundsWidth();
        int viewHeight = spineManager.getSpineBoundsHeight();
        int currentX = windowManager.getX();
        int currentY = windowManager.getY();

        // The ground row. Targets run from currentY + 1 to maxY inclusive, so the fall goes down;
        // minY is capped at maxY, so on the ground row the target is maxY itself.
        int maxY = screenHeight - viewHeight;
        int minY = Math.min(currentY + 1, maxY);
        // ✅ Y落点：必须在当前高度之下（不能原地、不能往上）
        int targetY = random.nextInt(Math.max(1, maxY - minY + 1)) + minY;
        // ✅ 落点X：只落在当前墙边所在的半屏
        int targetX;
        // ✅ 记录落点X范围用于日志
        int minX;
        int maxX;
        boolean flip;

        // The landing X stays in the half of the screen on the wall's side. For example, width
        // 1080 with 200 px bounds gives 0 to 340 on the left and 540 to 880 on the right.
        if (isClimbingLeft) {
            // ✅ 左侧贴墙 -> 最大X只能是 screenWidth/2 - viewWidth（落到左半边）
            minX = 0;
            // Clamped at 0, so a figure wider than half the screen lands at the left edge.
            maxX = Math.max(0, (screenWidth / 2) - viewWidth);
            targetX = random.nextInt(Math.max(1, maxX - minX + 1));
            flip = false;
        } else {
            // ✅ 右侧贴墙 -> 最小X只能是 screenWidth/2（落到右半边）
            minX = (screenWidth / 2);
            maxX = screenWidth - viewWidth;
            // If the bounds are wider than half the screen, maxX falls below minX and max(1, ...)
            // makes the target exactly screenWidth / 2.
            targetX = random.nextInt(Math.max(1, maxX - minX + 1)) + minX;
            // flip is not applied here; it only records a right-wall fall so the mirror is removed
            // after the get-up animation.
            flip = true;
        }

        double dist = Math.sqrt(
                Math.pow(targetX - currentX, 2) + Math.pow(targetY - currentY, 2));
        int duration = calcDuration(dist, CLIMB_FALL_SPEED);

        Log.d(TAG, "🧗 【左右侧掉落】从" + (isClimbingLeft ? "左" : "右") + "侧墙壁掉落"
                + " 起点=(" + currentX + "," + currentY + ")"
                + " -> 终点=(" + targetX + "," + targetY + ")"
                + " X范围[" + minX + "," + maxX + "]"
                + " Y范围[" + minY + "," + maxY + "]"
                + " 距离=" + String.format("%.1f", dist) + "px"
                + " 速度=" + CLIMB_FALL_SPEED + "px/ms"
                + " 计算时长=" + duration + "ms"
                + " needFlip=" + flip);

        FloatDisplayConfig cfg = getDisplayConfig();

        int padW = cfg != null ? cfg.getFallBoundsPaddingW() : 300;
        int padH = cfg != null ? cfg.getFallBoundsPaddingH() : 120;

        // As in the top drop, the fall waits until setBoundsPadding runs its callback before
        // animating.
        spineManager.setBoundsPadding(padW, padH, () ->
                handler.post(() -> {
                    if (!checkRunning()) return;
                    Log.d(TAG, "🧗 【左右侧掉落 Step1】播放掉落动画: "
                            + CLIMB_FALL_LR + "，同时从(" + currentX + "," + currentY + ")移动到(" + targetX + "," + targetY + ")");

                    spineManager.playAnimation(CLIMB_FALL_LR, false, null);
                    animateTo(targetX, targetY, duration, () -> handler.post(() -> {
                        if (!checkRunning()){
                            return;
                        }
                        Log.d(TAG, "🧗 【左右侧掉落 Step2】到达终点=("
                                + windowManager.getX() + "," + windowManager.getY()
                                + ")，播放起身: " + CLIMB_GET_UP_LR);

                        spineManager.playAnimation(CLIMB_GET_UP_LR, false, () -> handler.post(() -> {
                            if (!checkRunning()){
                                return;
                            }
                            if (flip) {
                                Log.d(TAG, "🧗 【左右侧掉落 Step3】起身完成（右侧掉落），翻转回正常朝向");
                                spineManager.resetFlip();
                            } else {
                                Log.d(TAG, "🧗 【左右侧掉落 Step3】起身完成（左侧掉落），已是正常朝向");
                            }
                            // Back on the ground, so climbing, wall translation and the fall
                            // padding are all reset before walking.
                            isClimbing = false;

                            spineManager.resetSpineTranslationX();

                            spineManager.resetBoundsPadding();

                            String stateAnim = getDefaultAnimation();
                            Log.d(TAG, "🧗 【左右侧掉落 Step4】立即播放默认动画: "
                                    + stateAnim
                                    + " 当前位置=("
                                    + windowManager.getX() + ","
                                    + windowManager.getY() + ")");
                            // The default animation loops during the FALL_WALK delay, and then
                            // doWalk continues the free cycle on the ground.
                            spineManager.playAnimation(stateAnim, true, null);
                            int nextRandom = randInt(FALL_WALK_DELAY_MIN_MS, FALL_WALK_DELAY_MAX_MS);
                            Log.d(TAG, "⏰ 【左右侧掉落→走路】"
                                    + nextRandom
                                    + "ms 后执行【走路】（范围 2000~3000ms）");
                            handler.postDelayed(() -> {
                                if (!checkRunning()){
                                    return;
                                }
                                Log.d(TAG, "🧗 【左右侧掉落】延迟结束，当前位置=("
                                        + windowManager.getX() + ","
                                        + windowManager.getY() + ")，执行【走路】");
                                doWalk();
                            }, nextRandom);
                        }));
                    }));
                }));
    }

    // ============================================================
    //  气球悬浮
    // ============================================================

    private void doFloatBalloon() {
        if (!checkRunning()) return;

        int screenWidth = windowManager.getScreenWidth();
        int screenHeight = windowManager.getScreenHeight();
        int viewWidth = spineManager.getSpineBoundsWidth();
        int viewHeight = spineManager.getSpineBoundsHeight();
        int currentX = windowManager.getX();
        int currentY = windowManager.getY();

        // The target X below is nextInt(max(1, maxX - 2)) + 1, which gives 1 to maxX - 2; for maxX
        // 880 that is 1 to 878, leaving a margin at both edges.
        int maxX = screenWidth - viewWidth;
        // ✅ 气球悬浮只能向上飘（Y必须小于当前）
        int maxY = Math.max(0, currentY - 1);
        if (maxY <= 0 && currentY <= 0){
            Log.w(TAG, "⚠️ 【气球悬浮】当前已在顶部，改为【普通走路】");
            doNormalWalk();
            return;
        }
        // ✅ X随机，可左可右（留边缘避免紧贴）
        int targetX = random.nextInt(Math.max(1, maxX - 2)) + 1;

        // ✅ Y必须向上（0 ~ currentY-1）
        int targetY = random.nextInt(Math.max(1, maxY + 1));

        // ✅ 根据X比较决定 flip
        boolean needFlip = targetX > currentX;

        double dist = Math.sqrt(
                Math.pow(targetX - currentX, 2) + Math.pow(targetY - currentY, 2));
        // The speed applies to the diagonal distance, and the duration is clamped like every other
        // move.
        int duration = calcDuration(dist, FLOAT_SPEED);

        Log.d(TAG, "🎈 【气球悬浮】起点=(" + currentX + "," + currentY + ")"
                + " -> 终点=(" + targetX + "," + targetY + ")"
                + " 向" + (needFlip ? "右（水平翻转Spine）" : "左（正常朝向）")
                + " 距离=" + String.format("%.1f", dist) + "px"
                + " 速度=" + FLOAT_SPEED + "px/ms"
                + " 计算时长=" + duration + "ms");

        // ✅ 向右时水平翻转，向左时保持正常朝向
        flipForDirection(needFlip);

        Log.d(TAG, "🎈 【气球悬浮 Step1】播放开始悬浮: "
                + FLOAT_ON);

        // Steps chain through completion callbacks: FLOAT_ON once, FLOAT_IDLE looping during the
        // move, then FLOAT_OFF, FLOAT_FALL and FLOAT_GET_UP in turn, all at the target position.
        spineManager.playAnimation(FLOAT_ON, false, () ->
                handler.post(() -> {
                    if (!checkRunning()) return;

                    Log.d(TAG, "🎈 【气球悬浮 Step2】播放悬浮待机: "
                            + FLOAT_IDLE
                            + "，同时开始移动: " + "(" + windowManager.getX() + "," + windowManager.getY() + ")" + " -> (" + targetX + "," + targetY + ")" + " 时长=" + duration + "ms");

                    spineManager.playAnimation(FLOAT_IDLE, true, null);

                    // The move starts only after FLOAT_ON finishes, so the take-off plays in
                    // place.
                    animateTo(targetX, targetY, duration, () -> {
                        handler.post(() -> {
                            if (!checkRunning()) return;
                            Log.d(TAG, "🎈 【气球悬浮 Step3】到达终点("
                                    + windowManager.getX() + "," + windowManager.getY()
                                    + ")，播放悬浮结束: "
                                    + FLOAT_OFF);
                            spineManager.playAnimation(FLOAT_OFF, false, () -> handler.post(() -> {
                                        if (!checkRunning()){
                                            return;
                                        }
                                        Log.d(TAG, "🎈 【气球悬浮 Step4】播放悬浮落地: "
                                                + FLOAT_FALL);

                                        spineManager.playAnimation(FLOAT_FALL, false, () -> handler.post(() -> {
                                                    if (!checkRunning()){
                                                        return;
                                                    }
                                                    Log.d(TAG, "🎈 【气球悬浮 Step5】播放落地起身: "
                                                            + FLOAT_GET_UP);

                                                    spineManager.playAnimation(FLOAT_GET_UP, false, () -> handler.post(() -> {
                                                                if (!checkRunning()){
                                                                    return;
                                                                }
                                                                // Undoes the rightward mirror set before take-off.
                                                                if (needFlip) {
                                                                    Log.d(TAG, "🎈 【气球悬浮 Step6】起身完成，翻转回正常朝向");
                                                                    resetFlipIfNeeded(true);
                                                                }
                                                                // Goes to doWalk rather than doWalkJudgment, so a
                                                                // float is followed by a fresh walk decision.
                                                                Log.d(TAG, "🎈 【气球悬浮】全流程完成，当前位置=(" + windowManager.getX() + "," + windowManager.getY() + ")，立即执行【走路】");
                                                                // ✅ 执行【走路】流程
                                                                doWalk();
                                                            })
                                                    );
                                                })
                                        );
                                    })
                            );
                        });
                    });
                }));
    }

    // ============================================================
    //  走路 -- 普通走路
    // ============================================================

    private void doNormalWalk() {
        if (!checkRunning()){
            return;
        }
        // The direction is a coin toss. calcWalkTarget clamps at the edges, so a walk toward a
        // nearby side ends exactly on it.
        boolean goRight = random.nextBoolean();
        int[] target = calcWalkTarget(goRight);
        int currentX = windowManager.getX();
        int currentY = windowManager.getY();
        double dist = Math.sqrt(
                Math.pow(target[0] - currentX, 2) + Math.pow(target[1] - currentY, 2));

        int duration = calcDuration(dist, WALK_SPEED);

        Log.d(TAG, "🚶 【普通走路】向" + (goRight ? "右（水平翻转Spine）" : "左（正常朝向）")
                + " 起点=(" + currentX + "," + currentY + ")"
                + " -> 终点=(" + target[0] + "," + target[1] + ")"
                + " 距离=" + String.format("%.1f", dist) + "px"
                + " 速度=" + WALK_SPEED + "px/ms"
                + " 计算时长=" + duration + "ms"
                + " 动画=" + WALK_NORMAL);

        // Rightward walks are mirrored, and the mirror is undone on arrival.
        flipForDirection(goRight);

        spineManager.playAnimation(WALK_NORMAL, true, null);

        animateTo(target[0], target[1], duration, () -> {
            handler.post(() -> {
                if (!checkRunning()){
                    return;
                }
                if (goRight) {
                    Log.d(TAG, "🚶 【普通走路】移动完成，翻转回正常朝向");
                    resetFlipIfNeeded(true);
                }
                Log.d(TAG, "🚶 【普通走路】完成，立即执行【走路判断】");
                // Every finished walk goes through doWalkJudgment, which chooses between climbing
                // at an edge and idling in place.
                doWalkJudgment();
            });
        });
    }

    // ============================================================
    //  走路 -- 精疲力尽走路
    // ============================================================

    private void doTiredWalk() {
        if (!checkRunning()){
            return;
        }
        // Same path as doNormalWalk, but with WALK_TIRED_SPEED and the WALK_TIRED animation.
        boolean goRight = random.nextBoolean();
        int[] target = calcWalkTarget(goRight);
        int currentX = windowManager.getX();
        int currentY = windowManager.getY();
        double dist = Math.sqrt(
                Math.pow(target[0] - currentX, 2) + Math.pow(target[1] - currentY, 2));
        int duration = calcDuration(dist, WALK_TIRED_SPEED);

        Log.d(TAG, "😩 【精疲力尽走路】向" + (goRight ? "右（水平翻转Spine）" : "左（正常朝向）")
                + " 起点=(" + currentX + "," + currentY + ")"
                + " -> 终点=(" + target[0] + "," + target[1] + ")"
                + " 距离=" + String.format("%.1f", dist) + "px"
                + " 速度=" + WALK_TIRED_SPEED + "px/ms"
                + " 计算时长=" + duration + "ms"
                + " 动画=" + WALK_TIRED);

        flipForDirection(goRight);

        spineManager.playAnimation(WALK_TIRED, true, null);

        animateTo(target[0], target[1], duration, () -> {
            handler.post(() -> {
                if (!checkRunning()){
                    return;
                }
                if (goRight) {
                    Log.d(TAG, "😩 【精疲力尽走路】移动完成，翻转回正常朝向");
                    resetFlipIfNeeded(true);
                }
                Log.d(TAG, "😩 【精疲力尽走路】完成，立即执行【走路判断】");
                doWalkJudgment();
            });
        });
    }

    // ============================================================
    //  走路 -- 走路主入口（每次走路动作触发）
    // ============================================================

    private void doWalk() {
        if (!checkRunning()){
            return;
        }

        // While the listener blocks auto actions, the check repeats every 1000 ms; each retry
        // re-enters doWalk, so checkRunning still ends it once the manager stops.
        if (!isConditionOk()) {
            Log.d(TAG, "⚠️ doWalk: 条件不满足，1000ms 后重试");
            handler.postDelayed(() -> {
                doWalk();
            }, 1000);
            return;
        }

        int screenHeight = windowManager.getScreenHeight();
        int currentY = windowManager.getY();
        // Upper half means the window's top edge is above the screen midline; for example, height
        // 2000 and Y 900 counts as upper. Balloon floats are offered only in the lower half.
        boolean isUpperHalf = currentY < screenHeight / 2;
        int roll = random.nextInt(100);

        if (isUpperHalf) {
            Log.d(TAG, "🚶 【走路】决策: currentY=" + currentY
                    + " 位于【上半屏】 roll=" + roll
                    + "\n  ├─ [0,75) 75% → 【普通走路】"
                    + "\n  └─ [75,100) 25% → 【精疲力尽走路】");
            // roll is 0 to 99; a roll below WALK_NORMAL_PROB_UPPER gives a normal walk, and any
            // other roll gives a tired one.
            if (roll < WALK_NORMAL_PROB_UPPER) {
                Log.d(TAG, "🚶 命中【普通走路】(roll=" + roll + " < 75)");
                doNormalWalk();
            } else {
                Log.d(TAG, "😩 命中【精疲力尽走路】(roll=" + roll + " >= 75)");
                doTiredWalk();
            }
        } else {
            Log.d(TAG, "🚶 【走路】决策: currentY=" + currentY
                    + " 位于【下半屏】 roll=" + roll
                    + "\n  ├─ [0,45) 45% → 【普通走路】"
                    + "\n  ├─ [45,60) 15% → 【精疲力尽走路】"
                    + "\n  └─ [60,100) 40% → 【气球悬浮】");
            // In the lower half, a roll below WALK_NORMAL_PROB_LOWER walks normally, anything
            // below 60 walks tired, and 60 or above floats; for example, roll 70 floats.
            if (roll < WALK_NORMAL_PROB_LOWER) {
                Log.d(TAG, "🚶 命中【普通走路】(roll=" + roll + " < 45)");
                doNormalWalk();
            } else if (roll < 60) {
                Log.d(TAG, "😩 命中【精疲力尽走路】(roll=" + roll + " in [45,60))");
                doTiredWalk();
            } else {
                Log.d(TAG, "🎈 命中【气球悬浮】(roll=" + roll + " >= 60)");
                doFloatBalloon();
            }
        }
    }

    // ============================================================
    //  走路判断 -- 判断是否在屏幕边缘
    // ============================================================

    private void doWalkJudgment() {
        if (!checkRunning()){
            return;
        }

        int screenWidth = windowManager.getScreenWidth();
        int viewWidth = spineManager.getSpineBoundsWidth();
        int currentX = windowManager.getX();

        // Left contact must be exact, while right contact allows 2 px of slack; with screen 1080
        // and 200 px bounds, any X from 878 up counts.
        boolean atLeft = currentX <= 0;
        boolean atRight = currentX >= screenWidth - viewWidth - 2;

        Log.d(TAG, "🤔 走路判断: currentX=" + currentX
                + " atLeft=" + atLeft
                + " atRight=" + atRight);

        FloatDisplayConfig cfg = getDisplayConfig();

        float climbOffsetDp = cfg != null ? cfg.getClimbOffsetDp() : 45f;

        if (atLeft) {

            Log.d(TAG, "🧗 在最左侧 -> 正常朝向，播放跳上动画: " + CLIMB_JUMP_UP + " 进入【爬行】");

            // Entering a wall sets the side and re-arms the forced first climb, so the doClimb
            // after the jump-up animation starts with a climb-up.
            isClimbing = true;

            isClimbingLeft = true;

            // ✅ 标记首次进入爬行
            isFirstClimb = true;

            // The left wall keeps normal facing and a negative offset; the right branch mirrors
            // both.
            spineManager.resetFlip();

            spineManager.setSpineTranslationX(-climbOffsetDp);

            Log.d(TAG, "🧗 【跳上左侧】应用贴墙偏移: -" + climbOffsetDp + "dp");

            spineManager.playAnimation(CLIMB_JUMP_UP, false, () -> handler.post(() -> {
                        if (!checkRunning()){
                            return;
                        }

                        Log.d(TAG, "🧗 跳上动画完成（左侧），立即执行【爬行】决策");
                        doClimb();
                    }));
        } else if (atRight) {

            Log.d(TAG, "🧗 在最右侧 -> 立即水平翻转，播放跳上动画: " + CLIMB_JUMP_UP + " 进入【爬行】");

            isClimbing = true;

            isClimbingLeft = false;

            // ✅ 标记首次进入爬行
            isFirstClimb = true;

            spineManager.flipHorizontal();

            spineManager.setSpineTranslationX(climbOffsetDp);

            Log.d(TAG, "🧗 【跳上右侧】应用贴墙偏移: +" + climbOffsetDp + "dp");

            spineManager.playAnimation(CLIMB_JUMP_UP, false, () -> handler.post(() -> {
                        if (!checkRunning()){
                            return;
                        }
                        Log.d(TAG, "🧗 跳上动画完成（右侧），立即执行【爬行】决策");
                        doClimb();
                    }));
        } else {

            Log.d(TAG, "🚶 不在边缘 -> 立即播放默认动画（单次）: "
                    + getDefaultAnimation());

            // Away from an edge, the default animation plays once, then loops through the
            // RANDOM_ANIM_DELAY wait before a random free animation.
            spineManager.playAnimation(getDefaultAnimation(), false, () -> handler.post(() -> {
                        if (!checkRunning()){
                            return;
                        }
                        Log.d(TAG, "🚶 默认动画（单次）播完 -> 切换为默认动画（循环）");
                        spineManager.playAnimation(getDefaultAnimation(), true, null);
                        int delay = randInt(RANDOM_ANIM_DELAY_MIN_MS, RANDOM_ANIM_DELAY_MAX_MS);
                        Log.d(TAG, "⏰ 【走路判断→随机动画】" + delay + "ms 后播放随机动画（范围 2000~4000ms）");

                        handler.postDelayed(() -> {
                            if (!checkRunning()){
                                return;
                            }
                            doFreeRandomAnimThenWalk();
                        }, delay);
                    }));
        }
    }

    /**
     * true mirrors the Spine for rightward travel and false restores normal facing. Both branches
     * set the flip explicitly, so the result does not depend on the previous state.
     */
    private void flipForDirection(boolean goRight) {
        if (goRight) {
            spineManager.flipHorizontal();
        } else {
            spineManager.resetFlip();
        }
    }

    /**
     * Undoes a rightward mirror; nothing changes when the action went left.
     */
    private void resetFlipIfNeeded(boolean wasRight) {
        if (wasRight) {
            spineManager.resetFlip();
        }
    }

    // ============================================================
    //  自由活动 -- 随机动画 -> 走路
    // ============================================================

    private void doFreeRandomAnimThenWalk() {
        if (!checkRunning()){
            return;
        }

        List<String> pool = FloatAnimationConstants.FREE_RANDOM_ANIMATIONS;

        // pickRandom drops one occurrence of the last pick, so with two or more distinct entries
        // the same free animation is not chosen twice in a row.
        String picked = pickRandom(pool, lastRandomAnim);

        lastRandomAnim = picked;

        int poolSize = pool.size();

        Log.d(TAG, "🎲 【自由活动随机动画】播放: " + picked + "（从 " + poolSize + " 个动画中排除上次 [" + (lastRandomAnim != null ? "有排除" : "无排除") + "]）");

        spineManager.playAnimation(picked, false, () -> {
            handler.post(() ->  {
                if (!checkRunning()){
                    return;
                }

                Log.d(TAG, "✅ 随机动画完成: " + picked + " -> 立即播放默认动画: " + getDefaultAnimation());
                spineManager.playAnimation(getDefaultAnimation(), true, null);

                // Waits 2000 to 3999 ms with the default animation looping before the next walk,
                // which closes the free cycle of walk, judgment, random animation and walk.
                int walkDelay = randInt(2000, 4000);

                Log.d(TAG, "⏰ 【随机动画后→走路】" + walkDelay + "ms 后执行【走路】（范围 2000~4000ms）");
                handler.postDelayed(() ->  {
                    if (!checkRunning()){
                        return;
                    }

                    Log.d(TAG, "🚶 随机动画延迟结束，执行【走路】");
                    doWalk();
                }, walkDelay);
            });
        });
    }

    // ============================================================
    //  初始化位置
    // ============================================================

    private int randInt(int min, int max) {
        // Half-open range [min, max): randInt(2000, 3000) yields 2000 to 2999. An empty or
        // inverted range returns min instead of letting nextInt throw.
        if (max <= min) return min;
        return min + random.nextInt(max - min);
    }

    private FloatDisplayConfig getDisplayConfig() {
        if (displayConfig == null) {
            try {
                // Reads the private static sInstance of FloatDisplayConfig by reflection. A
                // non-null result is cached; a failure or a null result is retried on the next
                // call, and callers use their defaults meanwhile.
                Field f = FloatDisplayConfig.class.getDeclaredField("sInstance");
                f.setAccessible(true);
                displayConfig = (FloatDisplayConfig) f.get(null);
            } catch (Exception e) {
                Log.e(TAG, "❌ 无法获取 FloatDisplayConfig 单例", e);
            }
        }
        return displayConfig;
    }

    private void initializePosition() {
        if (!checkRunning()) return;

        int screenWidth = windowManager.getScreenWidth();
        int screenHeight = windowManager.getScreenHeight();
        int spineWidth = spineManager.getSpineBoundsWidth();
        int spineHeight = spineManager.getSpineBoundsHeight();

        // Bounds of 20 px or less count as not yet measured. The check reposts itself every 50 ms
        // until they are usable, and checkRunning ends the polling after a stop.
        if (spineWidth <= 20 || spineHeight <= 20) {
            Log.d(TAG, "⏳ 包围盒尚未就绪 spineW=" + spineWidth + " spineH=" + spineHeight + "，50ms 后重试");
            handler.postDelayed(() -> initializePosition(), 50);
            return;
        }

        pendingPositionInit = false;

        // Centers the window; for example, a 1080 by 2000 screen with 200 by 300 bounds gives
        // (440, 850).
        int initX = (screenWidth - spineWidth) / 2;
        int initY = (screenHeight - spineHeight) / 2;

        Log.d(TAG, "📍 【初始化位置】-> (" + initX + "," + initY + ") 屏幕正中央" + " screenW=" + screenWidth
                + " screenH=" + screenHeight
                + " spineW=" + spineWidth
                + " spineH=" + spineHeight);

        windowManager.updatePosition(initX, initY);

        positionInitialized = true;

        // The state's animation schedule begins only once a valid position is set.
        startDefaultAnimAndSchedule();
    }

    // ============================================================
    //  其他工具方法
    // ============================================================

    private void playStateRandomAnim() {
        if (!checkRunning()){
            return;
        }

        List<String> pool;

        // Any state other than rest uses the study pool; this method is only scheduled in the
        // study and rest states.
        if (currentState == STATE_REST) {
            pool = FloatAnimationConstants.REST_RANDOM_ANIMATIONS;
        } else {
            pool = FloatAnimationConstants.STUDY_RANDOM_ANIMATIONS;
        }

        // An empty pool skips playing but keeps the timer loop alive.
        if (pool.isEmpty()) {
            scheduleStateRandomAnim();
            return;
        }

        // No exclusion here, so state animations can repeat back to back.
        String picked = pickRandom(pool, null);

        Log.d(TAG, "🎬 状态随机动画: " + picked);

        spineManager.playAnimation(picked, false, () -> {
            handler.post(() -> {
                if (!checkRunning()){
                    return;
                }

                Log.d(TAG, "✅ 状态随机动画完成: " + picked + " -> 回到默认动画");
                spineManager.playAnimation(getDefaultAnimation(), true, null);
                // Rescheduling after each animation forms an endless loop that only pause, stop or
                // setState break.
                scheduleStateRandomAnim();
            });
        });
    }

    private String pickRandom(List<String> list, String exclude) {
        // An empty list gives null, and a single entry is returned even if it equals exclude.
        // Otherwise one occurrence of exclude is removed from a copy, and if the copy becomes
        // empty the full list is used.
        if (list.isEmpty()) return null;
        if (list.size() == 1) return list.get(0);
        List<String> candidates = new ArrayList<>(list);
        if (exclude != null) candidates.remove(exclude);
        if (candidates.isEmpty()) candidates = list;
        return candidates.get(random.nextInt(candidates.size()));
    }

    private String getDefaultAnimation() {
        // Study sits, rest rests, and free or any unknown state stands.
        switch (currentState) {
            case STATE_STUDY:
                return IDLE_SIT;
            case STATE_REST:
                return IDLE_REST;
            default:
                return IDLE_STAND;
        }
    }

    private boolean isConditionOk() {
        // With no listener, auto actions are always allowed; otherwise both isActive and
        // canStartAutoAction must hold.
        if (listener == null){
            return true;
        }
        if (!listener.isActive()){
            return false;
        }
        return listener.canStartAutoAction();
    }

    private void scheduleFirstWalk() {
        if (!checkRunning()){
            return;
        }
        // The delay comes from the INITIAL_WALK_DELAY range, and the default animation started by
        // the caller loops meanwhile.
        int inlineWait = randInt(INITIAL_WALK_DELAY_MIN_MS, INITIAL_WALK_DELAY_MAX_MS);
        Log.d(TAG, "⏰ 安排首次走路，延迟=" + inlineWait + "ms");
        handler.postDelayed(() ->{
            doWalk();
        }, inlineWait);
    }

    private void scheduleStateRandomAnim() {
        if (!checkRunning()){
            return;
        }

        // The delay comes from the STATE_RANDOM_ANIM_DELAY range before the next state animation
        // is picked.
        int delay = randInt(STATE_RANDOM_ANIM_DELAY_MIN_MS, STATE_RANDOM_ANIM_DELAY_MAX_MS);

        Log.d(TAG, "⏰ 安排状态随机动画，延迟=" + delay + "ms state=" + stateToString(currentState));
        handler.postDelayed(() -> playStateRandomAnim(), delay);
    }

    private void startDefaultAnimAndSchedule() {
        if (!checkRunning()){
            return;
        }

        // Clears any wall offset and applies the state's padding, which makes this the common
        // reset point after drags, resumes and top drops.
        spineManager.resetSpineTranslationX();

        spineManager.setBoundsPaddingForState(currentState);

        String defaultAnim = getDefaultAnimation();

        Log.d(TAG, "▶️ 播放状态默认动画: " + defaultAnim);

        spineManager.playAnimation(defaultAnim, true, null);

        // Study and rest loop state random animations, free starts the walk cycle, and any other
        // value just keeps the default loop.
        switch (currentState) {
            case STATE_STUDY:
            case STATE_REST:
                scheduleStateRandomAnim();
                break;
            case STATE_FREE:
                scheduleFirstWalk();
                break;
        }
    }

    private String stateToString(int state) {
        switch (state) {
            case STATE_FREE:
                return "FREE(自由活动)";
            case STATE_STUDY:
                return "STUDY(学习)";
            case STATE_REST:
                return "REST(休息)";
            default:
                return "UNKNOWN(" + state + ")";
        }
    }

    // ============================================================
    //  公开接口
    // ============================================================

    public void dispose() {
        // Has the same effect as stop, so the manager can be started again afterwards.
        stop();
    }

    public void onDragEnd(boolean isHeavyDrag) {

        // Re-enables the gates without clearing the handler queue or the climb flags; isHeavyDrag
        // is only logged.
        isRunning = true;

        Log.d(TAG, "🤖 拖拽结束，isHeavyDrag=" + isHeavyDrag
                + " state=" + stateToString(currentState));

        if (currentState == STATE_FREE) {
            int delay = 500;
            Log.d(TAG, "⏰ 拖拽结束（自由活动）：" + delay + "ms 后执行走路判断");
            // In the free state, the drop point is judged after 500 ms, so releasing the window at
            // a side edge starts a climb.
            handler.postDelayed(() -> doWalkJudgment(), delay);
        } else {
            int delay = 500;
            Log.d(TAG, "⏰ 拖拽结束（" + stateToString(currentState) + "）：" + delay + "ms 后恢复默认动画");
            // Other states restart their default animation and random-animation loop after 500 ms.
            handler.postDelayed(() -> startDefaultAnimAndSchedule(), delay);
        }
    }

    public void pause() {
        Log.d(TAG, "🤖 AutoActionManager 暂停，清空所有待执行任务");
        isRunning = false;
        // Passing null removes every callback and message on this handler, which discards all
        // pending steps. Unlike stop, pause keeps the climb flags.
        handler.removeCallbacksAndMessages(null);
        cancelMoveAnimator();
    }

    public void resume() {
        isRunning = true;
        // Once the window has been placed, the state's default schedule restarts from the current
        // position, so a character paused mid-climb comes back with the ground default animation.
        // Before placement, startWithState runs the full center-and-start sequence.
        if (positionInitialized) {
            Log.d(TAG, "🤖 AutoActionManager 恢复，状态=" + stateToString(currentState));
            isRunning = true;
            startDefaultAnimAndSchedule();
        } else {
            startWithState(currentState);
        }
    }

    public void setAutoActionListener(AutoActionListener listener) {
        this.listener = listener;
    }

    public void setState(int newState) {
        Log.d(TAG, "🤖 AutoActionManager 切换状态: "
                + stateToString(currentState) + " -> " + stateToString(newState));
        // Stopping first discards the old state's pending steps, and then startWithState
        // re-centers the window in the new state.
        stop();
        startWithState(newState);
    }

    public void startWithState(int state) {

        this.currentState = state;

        isRunning = true;

        positionInitialized = false;

        isClimbing = false;

        // ✅ 重置首次爬行标记
        isFirstClimb = true;

        Log.d(TAG, "🤖 AutoActionManager 启动，状态=" + stateToString(state));

        pendingPositionInit = true;

        // Padding for the new state is set before initializePosition reads the bounds.
        spineManager.setBoundsPaddingForState(state);

        // Posted rather than called directly, so positioning runs as a separate main-thread
        // message after this call returns.
        handler.post(() -> initializePosition());
    }

    public void stop() {
        Log.d(TAG, "🤖 AutoActionManager 停止，清空所有待执行任务");
        isRunning = false;

        // Unlike pause, stop also re-arms the forced first climb and clears climbing, so the first
        // climb after a restart begins with a climb-up.
        isFirstClimb = true;

        isClimbing = false;

        handler.removeCallbacksAndMessages(null);
        cancelMoveAnimator();
    }

    /**
     * Host hooks. isActive is checked by every step and can halt the whole chain, while
     * canStartAutoAction is checked only when a walk starts, which then retries every second.
     */
    public interface AutoActionListener {
        boolean isActive();

        boolean canStartAutoAction();
    }
}
