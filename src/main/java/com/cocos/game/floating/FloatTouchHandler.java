/*
 * Turns raw touch events on the floating window into drag, long-press and release callbacks plus
 * Spine animation cues. ACTION_DOWN records the window and finger start points and schedules
 * handleLongPress on the main looper. A move past a small threshold cancels that timer unless it
 * already ran, starts a drag and moves the window through FloatWindowManager. Two modes share the
 * drag code: a hold, where the long press fired first, and a normal drag, each with its own lift,
 * move and release animations, chosen only while the external state is STATE_FREE. ACTION_UP or
 * ACTION_CANCEL picks the release animation and reports onDragEnd from its completion callback.
 */
package com.cocos.game.floating;

import static com.cocos.game.floating.FloatAnimationConstants.HEAVY_DRAG_DISTANCE_THRESHOLD;
import static com.cocos.game.floating.FloatAnimationConstants.HEAVY_DRAG_TIME_WINDOW_MS;
import static com.cocos.game.floating.FloatAnimationConstants.HOLD_IDLE;
import static com.cocos.game.floating.FloatAnimationConstants.HOLD_MOVE;
import static com.cocos.game.floating.FloatAnimationConstants.HOLD_RELEASE_FALL;
import static com.cocos.game.floating.FloatAnimationConstants.HOLD_RELEASE_LIGHT;
import static com.cocos.game.floating.FloatAnimationConstants.HOLD_UP;
import static com.cocos.game.floating.FloatAnimationConstants.RELEASE_FALL_PROB;
import static com.cocos.game.floating.FloatAnimationConstants.STATE_FREE;
import static com.cocos.game.floating.FloatAnimationConstants.STATE_REST;
import static com.cocos.game.floating.FloatAnimationConstants.STATE_STUDY;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

// 触摸事件处理器：长按 / 普通拖拽语义拆分（Spine 拖拽动画）
public class FloatTouchHandler {

    private static final String TAG = "FloatUtil";
    /**
     * Delay after ACTION_DOWN before handleLongPress runs; a move past MIN_DRAG_DISTANCE before
     * then cancels it.
     */
    private static final int LONG_PRESS_TIMEOUT = 500;   // ms
    /**
     * Checked per axis against the offset from the down point, so 6px right and 0px down already
     * counts as a drag.
     */
    private static final int MIN_DRAG_DISTANCE = 5;      // px
    /**
     * Minimum spacing between window updates during a move; events in between do not move the
     * window.
     */
    private static final long MOVE_THROTTLE_MS = 16;     // ms

    private final FloatWindowManager windowManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 触摸状态
    private int initialX, initialY;
    /**
     * initialX/initialY hold the window position at ACTION_DOWN and these hold the finger's raw
     * position; every new window position is the start position plus the finger's offset from
     * these.
     */
    private float initialTouchX, initialTouchY;
    private boolean isDragging = false;
    /**
     * Set by handleLongPress; isHolding is set alongside it and is what selects the hold
     * animations and the hold release path.
     */
    private boolean isLongPress = false;
    private boolean isHolding = false;
    /**
     * Ensures onDragStart is sent once per gesture, on the first move past the threshold.
     */
    private boolean hasDragStartFired = false;
    /**
     * Not reset on ACTION_DOWN, so the first move of a new gesture is throttled against the last
     * update of the previous one.
     */
    private long lastMoveUpdateTime = 0;

    // 拖拽情绪检测数据
    private float totalDragDistance = 0;
    /**
     * handleLongPress zeroes totalDragDistance and stamps this time, so heavy-drag detection
     * counts only movement made after the long press.
     */
    private long longPressStartTime = 0;
    private boolean isHeavyDrag = false;
    /**
     * Finger position at the previous qualifying move, used to add each segment's length to
     * totalDragDistance; a path out and back adds both ways.
     */
    private Point dragPosition = new Point();

    // 动画状态
    private boolean hasPlayedHoldUp = false;
    /**
     * Looping hold animation last requested; handleHoldDragAnimation compares against it so
     * HOLD_MOVE is requested once, not on every move event.
     */
    private String currentHoldPhase = null;  // "IX_tap/Body_hold_on", "IX_tap/Body_hold_move"
    private boolean hasPlayedDragStart = false;  // 记录是否已播放拖拽开始动画（用于普通模式）

    // 外部状态
    private int currentState = STATE_FREE;  // 自由活动状态

    // 长按检测 Runnable
    private final Runnable longPressRunnable = this::handleLongPress;

    // 事件监听器：细化动画阶段
    public interface TouchEventListener {
        void onSingleTap();
        void onDoubleTap();
        /**
         * 长按状态进入时触发
         */
        void onLongPressDetected();
        /**
         * 长按后切到浮空待机等阶段
         * @param animationName 动画名称
         * @param loop 是否循环
         * @param onComplete 动画完成回调（可为 null）
         */
        void onHoldAnimationChange(String animationName, boolean loop, Runnable onComplete);
        /**
         * 普通拖拽阶段动画切换
         * @param animationName 动画名称
         * @param loop 是否循环
         * @param onComplete 动画完成回调（可为 null）
         */
        void onDragAnimationChange(String animationName, boolean loop, Runnable onComplete);
        /**
         * 拖拽过程中位置更新
         */
        void onDragging(int x, int y);
        /**
         * 拖拽开始时触发
         */
        void onDragStart();
        /**
         * 拖拽结束时触发
         * @param wasHoldPhase 是否在长按过程中结束
         * @param isHeavyDrag 是否为大幅度拖拽
         */
        void onDragEnd(boolean wasHoldPhase, boolean isHeavyDrag);
    }

    /**
     * Optional; every call site checks for null, so with no listener the handler still moves the
     * window but reports nothing.
     */
    private TouchEventListener listener;

    public FloatTouchHandler(FloatWindowManager windowManager) {
        this.windowManager = windowManager;
    }

    public void setTouchEventListener(TouchEventListener listener) {
        this.listener = listener;
    }

    /**
     * Only STATE_FREE enables the animation cues; other states still move the window and report
     * drag ends.
     */
    public void setCurrentState(int state) {
        this.currentState = state;
        Log.d(TAG, "🖐️ TouchHandler 当前状态更新: " + stateToString(state));
    }

    // 处理触摸事件
    public boolean handleTouchEvent(MotionEvent event) {
        try {
            // getActionMasked strips the pointer index, so secondary-pointer events match no case;
            // ACTION_CANCEL is finished exactly like a lift.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    return handleActionDown(event);
                case MotionEvent.ACTION_MOVE:
                    return handleActionMove(event);
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    return handleActionUp(event);
            }
        } catch (Exception e) {
            // Any exception in a sub-handler is logged and the event is reported as unconsumed.
            Log.e(TAG, "❌ 触摸事件处理异常", e);
        }
        // Reached for unhandled actions such as a second finger going down, and after an
        // exception.
        return false;
    }

    // 处理按下
    private boolean handleActionDown(MotionEvent event) {
        // The window's own position, not the touch point, is the base for all later moves.
        initialX = windowManager.getX();
        initialY = windowManager.getY();
        initialTouchX = event.getRawX();
        initialTouchY = event.getRawY();

        // Every gesture flag is reset here, since ACTION_UP clears only isDragging, isLongPress
        // and isHolding.
        isDragging = false;
        isLongPress = false;
        isHolding = false;
        isHeavyDrag = false;
        hasDragStartFired = false;
        totalDragDistance = 0;
        longPressStartTime = 0;
        hasPlayedHoldUp = false;
        currentHoldPhase = null;
        hasPlayedDragStart = false;

        dragPosition.set((int)event.getRawX(), (int)event.getRawY());
        // Cancelled by a move past MIN_DRAG_DISTANCE before it runs, or by ACTION_UP.
        mainHandler.postDelayed(longPressRunnable, LONG_PRESS_TIMEOUT);
        Log.d(TAG, "🖐️ ACTION_DOWN 初始位置=(" + initialX + "," + initialY + ")");
        // Returning true claims the gesture so the following MOVE and UP events are delivered
        // here.
        return true;
    }

    // 处理移动：包含情绪检测
    private boolean handleActionMove(MotionEvent event) {
        // Multi-touch moves are consumed but ignored, leaving the window where it is.
        if (event.getPointerCount() > 1) return true;

        float rawDx = event.getRawX() - initialTouchX;
        float rawDy = event.getRawY() - initialTouchY;
        // Example: down at (100,100), move to (104,108) gives dx 4 and dy 8; dy exceeds 5, so the
        // drag starts although dx alone would not.
        if (Math.abs(rawDx) > MIN_DRAG_DISTANCE || Math.abs(rawDy) > MIN_DRAG_DISTANCE) {
            // Once the long press has run there is nothing pending, so only an earlier move needs
            // to cancel it.
            if (!isLongPress) {
                mainHandler.removeCallbacks(longPressRunnable);
            }
            isDragging = true;
            if (!hasDragStartFired) {
                hasDragStartFired = true;
                if (listener != null) listener.onDragStart();
            }

            // 情绪检测：累计拖拽距离
            float dragDelta = (float)Math.sqrt(
                Math.pow(event.getRawX() - dragPosition.x, 2) +
                Math.pow(event.getRawY() - dragPosition.y, 2)
            );
            totalDragDistance += dragDelta;
            dragPosition.set((int)event.getRawX(), (int)event.getRawY());

            // 超过 300px 且在长按后 4 秒内 → 大幅度拖拽
            if (!isHeavyDrag && isHolding &&
                longPressStartTime > 0 &&
                System.currentTimeMillis() - longPressStartTime <= HEAVY_DRAG_TIME_WINDOW_MS &&
                totalDragDistance > HEAVY_DRAG_DISTANCE_THRESHOLD) {
                // Latches for the rest of the gesture; leaving the time window later does not
                // clear it.
                isHeavyDrag = true;
            }

            // 拖拽动画切换（仅在自由状态）
            if (isFreeState()) {
                // A hold switches to the floating-move loop; a drag begun before the timeout plays
                // the lift animation first.
                if (isHolding) {
                    handleHoldDragAnimation();
                } else {
                    handleNormalDragAnimation();
                }
            }

            // 节流更新位置
            long now = System.currentTimeMillis();
            // With the last update at 1000 ms, an event at 1010 ms is skipped and one at 1016 ms
            // applies.
            if (now - lastMoveUpdateTime >= MOVE_THROTTLE_MS) {
                lastMoveUpdateTime = now;
                // Computed from the down point rather than accumulated, so skipped events lose no
                // distance; FloatWindowManager clamps the result to the screen.
                int newX = initialX + (int) rawDx;
                int newY = initialY + (int) rawDy;
                if (listener != null) listener.onDragging(newX, newY);
                windowManager.updatePosition(newX, newY);
            }
        }
        // Moves within the threshold are consumed without moving the window.
        return true;
    }

    // 处理抬起
    private boolean handleActionUp(MotionEvent event) {
        // Stops a pending long press so a short tap never reaches handleLongPress.
        mainHandler.removeCallbacks(longPressRunnable);

        float rawDx = event.getRawX() - initialTouchX;
        float rawDy = event.getRawY() - initialTouchY;
        int finalX = initialX + (int) rawDx;
        int finalY = initialY + (int) rawDy;
        // The final position bypasses the throttle so the window lands under the finger, subject
        // to clamping.
        windowManager.updatePosition(finalX, finalY);

        // Straight-line offset from the down point, used only for logging; totalDragDistance is
        // the path length.
        float totalMoved = (float)Math.sqrt(
            Math.pow(event.getRawX() - initialTouchX, 2) +
            Math.pow(event.getRawY() - initialTouchY, 2)
        );

        Log.d(TAG, "🖐️ ACTION_UP 总位移=" + totalMoved +
            " isDragging=" + isDragging +
            " isHolding=" + isHolding +
            " isHeavyDrag=" + isHeavyDrag +
            " isFreeState=" + isFreeState());

        // In free state a release is reported only after its animation completes; a tap or a move
        // that never reached handleNormalDragAnimation reports nothing.
        if (isFreeState()) {
            if (isHolding) {
                // 长按模式结束：长按保持不动/浮空移动后抬起
                handleHoldRelease();
            } else if (hasPlayedDragStart) {
                // 普通拖拽模式结束
                handleDragRelease();
            }
        } else {
            // 非自由活动状态
            if (isDragging && listener != null) {
                // Outside free state no animation runs, so onDragEnd is sent at once with heavy
                // drag always false.
                listener.onDragEnd(isHolding, false);
            }
        }

        // Pending lift callbacks from handleLongPress and handleNormalDragAnimation read these
        // later, see the gesture ended and skip their looping animations.
        isDragging = false;
        isLongPress = false;
        isHolding = false;
        return true;
    }

    // 普通拖拽模式结束处理：播放轻放下落 IX_tap/Body_hold_onoff
    private void handleDragRelease() {
        Log.d(TAG, "🎬 普通拖拽松开：播放轻放下落 IX_tap/Body_hold_onoff");
        if (listener != null) {
            // onDragEnd waits for the light-release animation to finish, then is posted to the
            // main looper instead of running inside the animation callback.
            listener.onDragAnimationChange(HOLD_RELEASE_LIGHT, false, () -> {
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onDragEnd(false, false);
                    }
                });
            });
        }
    }

    // 处理拖拽动画：长按后开始拖动为浮空移动（IX_tap/Body_hold_move）
    private void handleHoldDragAnimation() {
        // Compared via the constant's equals because currentHoldPhase may be null.
        if (!HOLD_MOVE.equals(currentHoldPhase)) {
            Log.d(TAG, "🎬 长按拖拽：切换到浮空移动 IX_tap/Body_hold_move");
            currentHoldPhase = HOLD_MOVE;
            if (listener != null) {
                listener.onHoldAnimationChange(HOLD_MOVE, true, null);
            }
        }
    }

    // 长按模式结束处理（长按 500ms 后保持不动或浮空移动后抬起）
    private void handleHoldRelease() {
        // 根据拖拽幅度决定最终动画
        // 大幅度拖拽可能为 "IX_tap/Body_hold_moveoff"（浮空放下落地）
        // 否则为 "IX_tap/Body_hold_onoff"（轻放下落地）
        Log.d(TAG, "🎬 长按松开，isHeavyDrag=" + isHeavyDrag);

        String finalAnimation;
        if (isHeavyDrag) {
            // 大幅度拖拽：30% 概率浮空放下落地，否则轻放落地
            int roll = (int)(Math.random() * 100);
            // roll ranges 0 to 99, so the fall animation is chosen with a RELEASE_FALL_PROB
            // percent chance.
            if (roll < RELEASE_FALL_PROB) {
                finalAnimation = HOLD_RELEASE_FALL;  // 浮空放下落地
            } else {
                finalAnimation = HOLD_RELEASE_LIGHT;  // 轻放落地
            }
            Log.d(TAG, "🎬 大幅度拖拽松开：roll=" + roll + " -> " + finalAnimation);
        } else {
            // 无大幅度拖拽：固定轻放下落
            finalAnimation = HOLD_RELEASE_LIGHT;  // 轻放下落
            Log.d(TAG, "🎬 无大幅度拖拽松开：" + finalAnimation);
        }

        // Captured now because the next ACTION_DOWN resets isHeavyDrag, possibly before this
        // completion callback runs.
        final boolean wasHeavyDrag = isHeavyDrag;
        if (listener != null) {
            listener.onHoldAnimationChange(finalAnimation, false, () -> {
                mainHandler.post(() -> {
                    currentHoldPhase = null;
                    if (listener != null) {
                        listener.onDragEnd(true, wasHeavyDrag);
                    }
                });
            });
        }
    }

    // 长按处理
    private void handleLongPress() {
        // Reaching here means the finger stayed within MIN_DRAG_DISTANCE on both axes for the
        // whole timeout.
        isLongPress = true;
        // Set even outside free state, so ACTION_UP there still reports wasHoldPhase true.
        isHolding = true;
        totalDragDistance = 0;
        longPressStartTime = System.currentTimeMillis();
        Log.d(TAG, "⏱️ 检测到长按，isFreeState=" + isFreeState());
        // 通知外部长按事件
        if (listener != null) {
            listener.onLongPressDetected();
        }

        // 仅自由活动状态播放长按动画
        if (!isFreeState()) {
            Log.d(TAG, "⏱️ 非自由活动状态，长按不触发动画");
            return;
        }

        // 播放被拎起（IX_tap/Body_hold_up），完成后切到 hold_on 保持悬空
        hasPlayedHoldUp = true;
        Log.d(TAG, "🎬 长按：播放被拎起动画 IX_tap/Body_hold_up");
        if (listener != null) {
            listener.onHoldAnimationChange(HOLD_UP, false, () -> {
                mainHandler.post(() -> {
                    // If the finger has moved or lifted by the time the lift ends, the idle loop
                    // is skipped and HOLD_MOVE or the release animation takes over.
                    if (isHolding && !isDragging) {
                        Log.d(TAG, "🎬 长按保持不动：切换到悬空待机 IX_tap/Body_hold_on");
                        currentHoldPhase = HOLD_IDLE;
                        if (listener != null) {
                            listener.onHoldAnimationChange(HOLD_IDLE, true, null);
                        }
                    }
                });
            });
        }
    }

    // 处理普通拖拽动画：按下后 500ms 内开始拖拽，播放被拎起动画 IX_tap/Body_hold_up
    private void handleNormalDragAnimation() {
        // Only the first qualifying move plays the lift; hasPlayedDragStart also tells ACTION_UP
        // that a light release is needed.
        if (!hasPlayedDragStart) {
            hasPlayedDragStart = true;
            Log.d(TAG, "🎬 普通拖拽开始：播放被拎起 IX_tap/Body_hold_up");
            if (listener != null) {
                listener.onDragAnimationChange(HOLD_UP, false, () -> {
                    mainHandler.post(() -> {
                        // 拖拽途中：播放浮空移动 IX_tap/Body_hold_move
                        if (isDragging && !isHolding) {
                            Log.d(TAG, "🎬 普通拖拽中：切换到浮空移动 IX_tap/Body_hold_move");
                            if (listener != null) {
                                listener.onDragAnimationChange(HOLD_MOVE, true, null);
                            }
                        }
                    });
                });
            }
        }
    }

    // 当前是否为自由活动状态
    private boolean isFreeState() {
        return currentState == STATE_FREE;  // 自由活动
    }

    // 状态值转字符串（日志辅助）
    private String stateToString(int state) {
        switch (state) {
            case STATE_REST: return "REST(休息)";
            case STATE_STUDY: return "STUDY(学习)";
            case STATE_FREE: return "FREE(自由活动)";
            default: return "UNKNOWN(" + state + ")";
        }
    }

    // 状态查询
    public boolean isDragging() { return isDragging; }
    public boolean isHolding() { return isHolding; }

    // 资源释放
    public void dispose() {
        // Removes only the long-press runnable; other runnables already posted to mainHandler
        // still run.
        mainHandler.removeCallbacks(longPressRunnable);
    }
}
