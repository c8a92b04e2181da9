/*
 * Holds the fixed values the floating pet code shares: integer state codes, Spine animation names
 * written as slash-separated group and animation paths, millisecond delay ranges, movement speeds,
 * probability weights, heavy-drag thresholds and per-state lists of random animations. Every field
 * is static final and the lists are unmodifiable, so nothing here changes at run time.
 */
package com.cocos.game.floating;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 浮游状态动画常量类。
 * <p>
 * 统一管理 Spine 骨骼动画名称、速度参数、延迟与概率等常量。
 */
public class FloatAnimationConstants {

    /**
     * Private constructor, so the class only holds static constants and can't be instantiated.
     */
    private FloatAnimationConstants() {}

    // ── 状态常量 ─────────────────────────────────────────────

    public static final int STATE_REST  = 0;
    /**
     * REST, STUDY and FREE are the consecutive codes 0, 1 and 2; the random-animation lists
     * further down carry the same three prefixes.
     */
    public static final int STATE_STUDY = 1;
    public static final int STATE_FREE  = 2;

    // ── 动画名称 ──────────────────────────────────────────────

    // 休息状态
    public static final String IDLE_REST      = "Companion/rest/rest_sleep_front";
    /**
     * IDLE_REST stays out of REST_RANDOM_ANIMATIONS; these two names are that list's only entries.
     */
    public static final String REST_SNACK     = "Companion/rest/rest_snack_front";
    public static final String REST_PHONE     = "Companion/rest/rest_phone_front";

    // 学习状态
    public static final String IDLE_SIT        = "Companion/study/study_read_front";
    /**
     * IDLE_SIT stays out of STUDY_RANDOM_ANIMATIONS; the other three study names make up that
     * list.
     */
    public static final String STUDY_WRITE     = "Companion/study/study_write_front";
    public static final String STUDY_RELAX     = "Companion/study/study_relax_front";
    public static final String STUDY_SLEEPY    = "Companion/study/study_sleepy_front";

    // 自由状态
    public static final String IDLE_STAND                   = "Idle/idle_front";

    // 浮游状态
    public static final String FLOAT_IDLE = "DesktopPet/float_idle";
    public static final String FLOAT_ON   = "DesktopPet/float_on";
    public static final String FLOAT_OFF  = "DesktopPet/float_off";
    public static final String FLOAT_FALL = "DesktopPet/float_fall";
    public static final String FLOAT_GET_UP = "DesktopPet/float_getUp";

    // 吸附状态
    public static final String ADSORPTION_ON        = "DesktopPet/adsorption_on";
    public static final String ADSORPTION_OFF       = "DesktopPet/adsorption_off";
    public static final String ADSORPTION_IDLE      = "DesktopPet/adsorption_idle";

    // 吊状态
    public static final String CLIMB_IDLE       = "DesktopPet/climb_idle";
    public static final String CLIMB_MOVE       = "DesktopPet/climb_move";
    public static final String CLIMB_FALL_LR    = "DesktopPet/climb_fall_LR";
    /**
     * The _UP constants hold names ending in _U while the _LR ones keep LR, so match skeleton data
     * by the stored string, not the constant name.
     */
    public static final String CLIMB_FALL_UP    = "DesktopPet/climb_fall_U";
    public static final String CLIMB_GET_UP_LR  = "DesktopPet/climb_getUp_LR";
    public static final String CLIMB_GET_UP_UP  = "DesktopPet/climb_getUp_U";
    public static final String CLIMB_JUMP_DOWN  = "DesktopPet/climb_jumpDown_LR";
    public static final String CLIMB_JUMP_UP    = "DesktopPet/climb_jumpUp_LR";

    // 走路动画
    public static final String WALK_NORMAL      = "Move/walk_front";
    /**
     * WALK_SPEED and WALK_TIRED_SPEED below are both 0.04, so the two walk variants move at the
     * same rate.
     */
    public static final String WALK_TIRED       = "Move/walk_tired_front";

    // Body 部位交互
    public static final String HOLD_IDLE        = "IX_tap/Body_hold_on";
    public static final String HOLD_MOVE        = "IX_tap/Body_hold_move";
    public static final String HOLD_UP          = "IX_tap/Body_hold_up";

    // 释放动画
    public static final String HOLD_RELEASE_LIGHT = "IX_tap/Body_hold_onoff";
    public static final String HOLD_RELEASE_FALL  = "IX_tap/Body_hold_moveoff";

    // ── 延迟与速度 ───────────────────────────────────────────

    public static final int INITIAL_WALK_DELAY_MIN_MS = 2000;
    /**
     * Each delay below is a MIN and MAX pair in milliseconds with MIN never above MAX; initial and
     * fall walk delays both span 2000 to 3000 ms.
     */
    public static final int INITIAL_WALK_DELAY_MAX_MS = 3000;
    public static final int FALL_WALK_DELAY_MIN_MS    = 2000;
    public static final int FALL_WALK_DELAY_MAX_MS    = 3000;
    public static final float WALK_SPEED = 0.04f;
    public static final float FLOAT_SPEED = 0.15f;
    public static final float CLIMB_FALL_SPEED = 0.8f;
    public static final float CLIMB_JUMP_SPEED = 0.8f;
    public static final float CLIMB_MOVE_SPEED = 0.03f;
    public static final float WALK_TIRED_SPEED = 0.04f;

    // ── 动画时长与概率 ──────────────────────────────────────

    public static final int STATE_RANDOM_ANIM_DELAY_MIN_MS = 60000;
    /**
     * State random delays span 60000 to 180000 ms, one to three minutes, far longer than the 2000
     * to 4000 ms general random delay.
     */
    public static final int STATE_RANDOM_ANIM_DELAY_MAX_MS = 180000;
    public static final int RANDOM_ANIM_DELAY_MIN_MS = 2000;
    public static final int RANDOM_ANIM_DELAY_MAX_MS = 4000;
    public static final int ADSORPTION_IDLE_DELAY_MIN_MS = 1000;
    public static final int ADSORPTION_IDLE_DELAY_MAX_MS = 3000;
    public static final int CLIMB_IDLE_DELAY_MIN_MS = 2000;
    public static final int CLIMB_IDLE_DELAY_MAX_MS = 3000;
    /**
     * Move duration spans 500 to 8000 ms, half a second to eight seconds.
     */
    public static final int MOVE_DURATION_MIN_MS = 500;
    public static final int MOVE_DURATION_MAX_MS = 8000;
    /**
     * Normal walk bounds are 45 to 75 and tired walk 15 to 25, so the two upper bounds total 100
     * and the lower bounds 60.
     */
    public static final int WALK_NORMAL_PROB_LOWER = 45;
    public static final int WALK_NORMAL_PROB_UPPER = 75;
    public static final int WALK_TIRED_PROB_LOWER  = 15;
    public static final int WALK_TIRED_PROB_UPPER  = 25;
    public static final int RELEASE_FALL_PROB = 30;

    // ── 吊状态随机动画概率 ──────────────────────────────────

    public static final int CLIMB_PROB_IDLE     = 10;
    /**
     * The five climb weights, 10, 30, 30, 10 and 20, add up to exactly 100; changing one without
     * adjusting another breaks that total.
     */
    public static final int CLIMB_PROB_FALL_LR  = 30;
    public static final int CLIMB_PROB_UP       = 30;
    public static final int CLIMB_PROB_JUMP_LR  = 10;
    public static final int CLIMB_PROB_ADSORPTION = 20;

    // ── 重操作检测 ─────────────────────────────────────────

    public static final float HEAVY_DRAG_DISTANCE_THRESHOLD = 300f;
    /**
     * A long in milliseconds, 4 seconds, paired with the 300 distance threshold above.
     */
    public static final long HEAVY_DRAG_TIME_WINDOW_MS = 4000;

    // ── 状态随机动画列表 ────────────────────────────────────

    public static final List<String> REST_RANDOM_ANIMATIONS = Collections.unmodifiableList(Arrays.asList(
            REST_SNACK, REST_PHONE
    ));

    /**
     * Wrapping Arrays.asList in unmodifiableList makes add, remove and set throw
     * UnsupportedOperationException, so the lists can be shared without copying.
     */
    public static final List<String> STUDY_RANDOM_ANIMATIONS = Collections.unmodifiableList(Arrays.asList(
            STUDY_WRITE, STUDY_RELAX, STUDY_SLEEPY
    ));

    /**
     * Fifteen free-state names written as literals rather than constants, each in the Idle group
     * with the _front suffix; IDLE_STAND is not among them.
     */
    public static final List<String> FREE_RANDOM_ANIMATIONS = Collections.unmodifiableList(Arrays.asList(
            "Idle/idle_look_front", "Idle/idle_stretch_front", "Idle/idle_snack_front",
            "Idle/idle_rice_front", "Idle/idle_coffee_front", "Idle/idle_phone_front",
            "Idle/idle_singing_front", "Idle/idle_cola_front", "Idle/idle_sweeping_front",
            "Idle/idle_mopping_front", "Idle/idle_dusting_front", "Idle/idle_reading_front",
            "Idle/idle_yawn_front", "Idle/idle_music_front", "Idle/idle_hungry_front"
    ));
}
