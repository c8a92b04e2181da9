/*
 * Stand-in for the app's Spine GL renderer (GL drawing cannot run here). It hands the skeleton to
 * spine-libgdx: the config's skeleton JSON is read from assets by SkeletonJson over
 * FaultTolerantAtlasAttachmentLoader with an empty TextureAtlas, animations run on AnimationState
 * with a main-looper tick, and bounds come from the skeleton size, scale and padding. It draws
 * nothing.
 */
package com.cocos.game.floating;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.Skin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SpineRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "FloatUtil";
    private static final long TICK_MS = 16;

    public interface OnLoadedCallback {
        void onLoaded(List<String> animations);

        void onError(String errorMsg);
    }

    public interface OnBoundsChangedCallback {
        void onBoundsChanged(int width, int height);
    }

    private final Context context;
    private final SpineRenderConfig config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnLoadedCallback loadedCallback;
    private OnBoundsChangedCallback boundsCallback;
    private SkeletonData skeletonData;
    private Skeleton skeleton;
    private AnimationState state;
    private int paddingWidth;
    private int paddingHeight;
    private long lastTick;
    private boolean ticking;
    private boolean disposed;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (disposed || state == null || state.getCurrent(0) == null) {
                ticking = false;
                return;
            }
            long now = android.os.SystemClock.uptimeMillis();
            state.update((now - lastTick) / 1000f);
            lastTick = now;
            state.apply(skeleton);
            skeleton.updateWorldTransform();
            mainHandler.postDelayed(this, TICK_MS);
        }
    };

    public SpineRenderer(Context context, SpineRenderConfig config) {
        this.context = context;
        this.config = config;
        FloatDisplayConfig displayConfig = FloatDisplayConfig.get(context);
        paddingWidth = displayConfig.getInitBoundsPaddingW();
        paddingHeight = displayConfig.getInitBoundsPaddingH();
        // The real renderer loads once GL is up; here the load runs on the main looper after the
        // caller has set its callbacks.
        mainHandler.post(this::load);
    }

    private void load() {
        if (disposed) {
            return;
        }
        try {
            SkeletonJson json = new SkeletonJson(new FaultTolerantAtlasAttachmentLoader(new TextureAtlas()));
            json.setScale(config.scale);
            skeletonData = json.readSkeletonData(new FileHandle(config.skeletonJsonName) {
                @Override
                public InputStream read() {
                    try {
                        return context.getAssets().open(config.skeletonJsonName);
                    } catch (IOException e) {
                        throw new RuntimeException("missing asset " + config.skeletonJsonName, e);
                    }
                }
            });
            skeleton = new Skeleton(skeletonData);
            Skin skin = skeletonData.findSkin(config.skinName);
            if (skin != null) {
                skeleton.setSkin(skin);
            }
            skeleton.setToSetupPose();
            skeleton.updateWorldTransform();
            state = new AnimationState(new AnimationStateData(skeletonData));
        } catch (Exception e) {
            Log.e(TAG, "❌ Spine 骨骼读取失败", e);
            if (loadedCallback != null) {
                loadedCallback.onError(e.getMessage());
            }
            return;
        }
        reportBounds();
        List<String> names = new ArrayList<>();
        for (Animation animation : skeletonData.getAnimations()) {
            names.add(animation.getName());
        }
        if (loadedCallback != null) {
            loadedCallback.onLoaded(names);
        }
    }

    private void reportBounds() {
        if (skeletonData == null || boundsCallback == null) {
            return;
        }
        int width = Math.round(skeletonData.getWidth() * config.scale) + paddingWidth;
        int height = Math.round(skeletonData.getHeight() * config.scale) + paddingHeight;
        boundsCallback.onBoundsChanged(width, height);
    }

    public void setOnLoadedCallback(OnLoadedCallback callback) {
        this.loadedCallback = callback;
    }

    public void setOnBoundsChangedCallback(OnBoundsChangedCallback callback) {
        this.boundsCallback = callback;
    }

    /** Plays an animation on track 0; a non-looping one runs onComplete on the main looper when it ends. */
    public void playAnimation(String name, boolean loop, Runnable onComplete) {
        if (state == null || disposed) {
            return;
        }
        if (skeletonData.findAnimation(name) == null) {
            Log.w(TAG, "⚠️ 动画不存在: " + name);
            return;
        }
        AnimationState.TrackEntry entry = state.setAnimation(0, name, loop);
        if (onComplete != null) {
            entry.setListener(new AnimationState.AnimationStateAdapter() {
                @Override
                public void complete(AnimationState.TrackEntry trackEntry) {
                    if (!trackEntry.getLoop()) {
                        onComplete.run();
                    }
                }
            });
        }
        if (!ticking) {
            ticking = true;
            lastTick = android.os.SystemClock.uptimeMillis();
            mainHandler.postDelayed(tick, TICK_MS);
        }
    }

    public void playDefaultAnimation() {
        playAnimation(config.defaultAnimation, true, null);
    }

    public void setFlipHorizontal(boolean flip) {
        if (skeleton != null) {
            skeleton.setScaleX(flip ? -1f : 1f);
        }
    }

    public void setBoundsPadding(int paddingWidth, int paddingHeight) {
        setBoundsPadding(paddingWidth, paddingHeight, null);
    }

    /** Reports the new bounds, then posts the callback to the main looper. */
    public void setBoundsPadding(int paddingWidth, int paddingHeight, Runnable callback) {
        this.paddingWidth = paddingWidth;
        this.paddingHeight = paddingHeight;
        reportBounds();
        if (callback != null) {
            mainHandler.post(callback);
        }
    }

    /** Tints the slots of each named skin's attachments. */
    public void setColorsBySkinNames(Map<String, String> colors) {
        for (Map.Entry<String, String> e : colors.entrySet()) {
            Skin skin = skeleton == null ? null : skeletonData.findSkin(e.getKey());
            if (skin == null) {
                continue;
            }
            Color color = Color.valueOf(e.getValue());
            for (Skin.SkinEntry entry : skin.getAttachments()) {
                skeleton.getSlots().get(entry.getSlotIndex()).getColor().set(color);
            }
        }
    }

    /** Moves the bones of each named skin's attachment slots. */
    public void setPositionsBySkinNames(Map<String, float[]> positions) {
        for (Map.Entry<String, float[]> e : positions.entrySet()) {
            Skin skin = skeleton == null ? null : skeletonData.findSkin(e.getKey());
            if (skin == null) {
                continue;
            }
            for (Skin.SkinEntry entry : skin.getAttachments()) {
                skeleton.getSlots().get(entry.getSlotIndex()).getBone().setPosition(e.getValue()[0], e.getValue()[1]);
            }
        }
    }

    public void dispose() {
        disposed = true;
        mainHandler.removeCallbacks(tick);
        state = null;
        skeleton = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
