/*
 * Robolectric tests of the floating desktop pet. The "openDesktopPets" script event sets up
 * FloatUtil, which starts FloatWindowService and attaches a window showing a Spine character while
 * the app is in the background. The pet also has a text bubble, an input box whose messages are
 * posted to a chat endpoint, auto actions chosen by the pet type, dragging, and a double tap back
 * to the app. FloatUtil is a singleton reached through getInstance, so setUp clears it by
 * reflection before each test. The tests read the private state of FloatUtil and its managers
 * through the reflective field helper, and time moves only when the main looper runs, except for
 * the HTTP replies that arrive from a MockWebServer thread.
 */
package com.cocos.game.floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.cocos.game.AppActivity;
import com.cocos.game.Script;
import com.cocos.game.http.HttpConfig;
import com.esotericsoftware.spine.AnimationState;
import com.zallenex.proactivity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class FloatPetTest {
    /**
     * Params JSON for openDesktopPets; %d takes the pet type, and user_id 7 is later checked in
     * the chat request body.
     */
    private static final String PARAMS = "{\"type\":%d,\"user_id\":7,\"id\":3,\"status\":\"s\","
            + "\"custom_npc_id\":\"n\",\"topic\":\"t\",\"spineInfo\":{\"clothingSkinNames\":[],\"faceData\":{}}}";

    private ActivityController<AppActivity> controller;
    private Script script;
    private FloatUtil pet;

    @Before
    public void setUp() throws Exception {
        // FloatUtil is a singleton holding the previous test's application.
        Field f = FloatUtil.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // Overlay permission is granted by default; the permission test takes it away.
        ShadowSettings.setCanDrawOverlays(true);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        script = new Script();
        pet = FloatUtil.getInstance(controller.get());
    }

    @Test
    public void desktopPetOpensShowsInBackgroundAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Type 2 starts FloatWindowService, attaches the window and loads 46 animations, but the
        // float view stays GONE while the activity is in the foreground.
        open(2);
        assertEquals(FloatWindowService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(window().isAttached());
        assertEquals(46, spine().getAvailableAnimations().size());
        assertEquals(View.GONE, window().getFloatView().getVisibility());

        // Stopping the activity shows the pet playing type 2's default animation; restarting the
        // activity hides it again.
        controller.pause().stop();
        idle(100);
        assertEquals(View.VISIBLE, window().getFloatView().getVisibility());
        assertEquals("Idle/idle_front", playing());

        script.send("desktopPetsBubble", "{\"text\":\"你好\"}");
        assertEquals("你好", bubble().getText().toString());

        controller.restart().resume();
        idle(100);
        assertEquals(View.GONE, window().getFloatView().getVisibility());

        View floatView = window().getFloatView();
        // Closing reports desktopPetsClose to the script with an empty payload, stops the service,
        // detaches the view and resets initialization.
        script.send("closeDesktopPets", "");
        idle(200);
        assertEquals("", script.last("desktopPetsClose"));
        assertEquals(FloatWindowService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(floatView.getWindowToken());
        assertFalse(pet.isInitialized());

        // Opening again at once keeps the new window; a second close at once still removes it.
        open(2);
        script.send("closeDesktopPets", "");
        open(2);
        assertTrue(window().isAttached());
        assertEquals(46, spine().getAvailableAnimations().size());
        pet.hide();
        idle(10);
        script.send("closeDesktopPets", "");
        assertFalse(window().isAttached());
    }

    @Test
    public void failedOpenRemovesWindowAndServiceAndRetryLoads() throws Exception {
        // Skeleton files that do not exist make the open fail; the window is removed and the
        // service stopped rather than left half set up.
        pet.setSkeletonResource("none.json", "none.atlas.txt");
        open(2);
        assertFalse(pet.isInitialized());
        assertFalse(window().isAttached());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

        // With the real skeleton back, the next open loads, so the failed attempt left nothing
        // that blocks a retry.
        pet.setSkeletonResource("Char_body.json", "Char_body.atlas.txt");
        open(2);
        assertTrue(window().isAttached());
        assertEquals(46, spine().getAvailableAnimations().size());
    }

    @Test
    public void callbacksPostedBeforeADisposeAreDropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FloatBubbleManager bubble = new FloatBubbleManager(app);
        bubble.createBubbleView(new FrameLayout(app), null);
        bubble.showBubble("hi");
        // Tasks posted by showBubble run after dispose here; any of them that touched the disposed
        // bubble and threw would fail the test.
        bubble.dispose();
        idle(10);

        FloatSpineManager spine = new FloatSpineManager(app);
        spine.loadSpine(new FrameLayout(app), null, JSONObject.parseObject("{\"color\":{\"Eye_1\":\"ff0000\"}}"));
        shadowOf(Looper.getMainLooper()).runOneTask(); // the renderer reports success
        spine.dispose();
        idle(10);
        // The success report ran before dispose, yet the spine counts as unavailable afterwards.
        assertFalse(spine.isSpineAvailable());
    }

    @Test
    public void withoutOverlayPermissionAsksSettingsAndInitsWithKeptParamsWhenGranted() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        // Type 0 is sent without overlay permission, so the app opens the overlay settings screen
        // for its own package instead of setting up the pet.
        script.send("openDesktopPets", String.format(PARAMS, 0));
        ShadowActivity activity = shadowOf(controller.get());
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:" + controller.get().getPackageName(), request.intent.getDataString());

        // A cancelled result, with the permission still missing, leaves the pet uninitialized.
        activity.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle(600);
        assertFalse(pet.isInitialized());

        ShadowSettings.setCanDrawOverlays(true);
        // Once the permission is granted, the result sets up the pet with the params kept from the
        // first request: in the background it plays type 0's rest_sleep_front animation.
        activity.receiveResult(request.intent, Activity.RESULT_OK, null);
        idle(600);
        assertTrue(pet.isInitialized());
        controller.pause().stop();
        idle(100);
        assertEquals("Companion/rest/rest_sleep_front", playing());
    }

    @Test
    public void autoActionsFollowTheTypeAndKeepTheWindowOnScreen() throws Exception {
        openInBackground(1);
        assertEquals("Companion/study/study_read_front", playing());
        // The window starts centred horizontally at (screen width − spine bounds width) / 2; for
        // example, 1080 and 400 give x = 340.
        assertEquals((window().getScreenWidth() - spine().getSpineBoundsWidth()) / 2, window().getX());
        // A study random animation comes within 180 s and, not looping, returns to the default.
        for (int i = 0; i < 1900 && playing().equals("Companion/study/study_read_front"); i++) {
            idle(100);
        }
        assertTrue(FloatAnimationConstants.STUDY_RANDOM_ANIMATIONS.contains(playing()));
        // After 600 ms more the random animation has ended and the default is playing again.
        idle(600);
        assertEquals("Companion/study/study_read_front", playing());

        // The activity comes back to the foreground before the close, so that type 2 can be opened
        // and sent to the background afresh.
        controller.restart().resume();
        script.send("closeDesktopPets", "");
        idle(200);
        openInBackground(2);
        assertEquals("Idle/idle_front", playing());
        int startX = window().getX();
        boolean moved = false;
        // For 30 s of looper time in 100 ms steps, each position stays inside the screen less the
        // float view's size, and x changes at least once.
        for (int i = 0; i < 300; i++) {
            idle(100);
            int x = window().getX();
            int y = window().getY();
            moved |= x != startX;
            assertTrue(x >= 0 && x <= window().getScreenWidth() - window().getFloatViewWidth());
            assertTrue(y >= 0 && y <= window().getScreenHeight() - window().getFloatViewHeight());
        }
        assertTrue(moved);
    }

    @Test
    public void tapOpensInputAndMessageShowsWaitingThenReplyErrorOrTimeout() throws Exception {
        MockWebServer server = new MockWebServer();
        // Three replies are queued in order: a reply delayed by 500 ms, an HTTP 400 with body
        // "bad", and a success whose data has no reply.
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"reply\":\"我在呢\"}}").setHeadersDelay(500, TimeUnit.MILLISECONDS));
        server.enqueue(new MockResponse().setResponseCode(400).setBody("bad"));
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{}}"));
        server.start();
        // Points the client at the mock server; the finally block restores the base URL and shuts
        // down the server even when an assertion fails.
        HttpConfig.setCustomBaseUrl(server.url("/").toString());
        try {
            openInBackground(2);
            View floatView = window().getFloatView();
            // Each tap is followed by 400 ms of looper time, and the two taps toggle the input
            // container open and then shut.
            tap(floatView, SystemClock.uptimeMillis());
            idle(400);
            assertEquals(View.VISIBLE, window().getInputContainer().getVisibility());
            tap(floatView, SystemClock.uptimeMillis());
            idle(400);
            assertEquals(View.GONE, window().getInputContainer().getVisibility());

            // Sending hides the input container and shows the waiting text at once; the form body
            // carries the trimmed content "hello" and user_id 7.
            send(floatView, "  hello ");
            assertEquals("接收中...", bubble().getText().toString());
            assertEquals(View.GONE, window().getInputContainer().getVisibility());
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/api/assets/CompletionPrivateNPC", request.getPath());
            String body = request.getBody().readUtf8();
            assertTrue(body, body.contains("content=hello&") && body.contains("user_id=7"));
            // The reply comes in on the server thread, so awaitBubble waits in real time.
            awaitBubble("我在呢");

            send(floatView, "again");
            // A non-2xx reply shows as "HTTP <code>: <body>".
            awaitBubble("HTTP 400: bad");

            // A success without a reply keeps the wait until the 30 s timeout.
            send(floatView, "third");
            // The first take drains the "again" request that is still queued and the second waits
            // for "third"; the real-time sleep lets its response arrive before the looper runs.
            server.takeRequest(5, TimeUnit.SECONDS);
            server.takeRequest(5, TimeUnit.SECONDS);
            Thread.sleep(200);
            idle(10);
            assertEquals("接收中...", bubble().getText().toString());
            // The waiting text stays until 30 s of looper time have passed, and then the timeout
            // message replaces it.
            idle(30000);
            assertEquals("回复超时，请稍后再试", bubble().getText().toString());
        } finally {
            HttpConfig.clearCustomBaseUrl();
            server.shutdown();
        }
    }

    @Test
    public void dragIsClampedToTheScreenAndDoubleTapReturnsToTheApp() throws Exception {
        openInBackground(0);
        View floatView = window().getFloatView();
        // Dragging far past either edge clamps x and y to 0, or to the screen size less the float
        // view's size.
        drag(floatView, -5000);
        assertEquals(0, window().getX());
        assertEquals(0, window().getY());
        drag(floatView, 5000);
        assertEquals(window().getScreenWidth() - window().getFloatViewWidth(), window().getX());
        assertEquals(window().getScreenHeight() - window().getFloatViewHeight(), window().getY());
        // After a rotation the clamp uses the turned screen.
        int height = window().getScreenHeight();
        // +land turns the screen, so the old height becomes the width limit for x.
        RuntimeEnvironment.setQualifiers("+land");
        drag(floatView, 5000);
        assertEquals(height - window().getFloatViewWidth(), window().getX());
        idle(1000);

        // Two taps 100 ms apart make a double tap: AppActivity starts with FLAG_ACTIVITY_NEW_TASK,
        // backCocos is sent with empty arguments, and the float view hides.
        long t = SystemClock.uptimeMillis();
        tap(floatView, t);
        tap(floatView, t + 100);
        idle(100);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("{\"arguments\":{}}", script.last("backCocos"));
        assertEquals(View.GONE, floatView.getVisibility());
    }

    @Test
    public void serviceStaysInForegroundAndRelaysScreenOffOnAndUnlock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        openInBackground(2);
        // Starting the service puts it in the foreground with a notification.
        ServiceController<FloatWindowService> service =
                Robolectric.buildService(FloatWindowService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // Screen off pauses rendering and stops the auto actions; screen on, after 600 ms,
        // restores both.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(10);
        assertTrue(spine().isRenderingPaused());
        assertFalse(autoRunning());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(600);
        assertFalse(spine().isRenderingPaused());
        assertTrue(autoRunning());

        // Unlock without screen-on resumes rendering, but auto actions wait for the screen.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(10);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(400);
        assertFalse(spine().isRenderingPaused());
        assertFalse(autoRunning());

        // After destroy the service leaves the foreground, and a screen-off broadcast no longer
        // pauses rendering.
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(10);
        assertFalse(spine().isRenderingPaused());
    }

    /**
     * Sends openDesktopPets with the given type, then runs 600 ms of main looper time before
     * returning, since callers assert on the set-up pet right away.
     */
    private void open(int type) {
        script.send("openDesktopPets", String.format(PARAMS, type));
        idle(600);
    }

    /**
     * Then stops the activity, which is when the pet view shows.
     */
    private void openInBackground(int type) {
        open(type);
        controller.pause().stop();
        idle(100);
    }

    /**
     * A down and an up at (20, 20), 30 ms apart and stamped from time, so two calls with close
     * times form a double tap.
     */
    private static void tap(View view, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    /**
     * Down at (20, 20), one move to (to, to), then up there; the same value on both axes drives x
     * and y to the same edge.
     */
    private static void drag(View view, int to) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, to, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, to, 0));
    }

    /**
     * Opens the FloatInputDialog from the send button, fills in its text and submits it, then runs
     * 10 ms of looper time.
     */
    private void send(View floatView, String text) {
        floatView.findViewById(R.id.send_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FloatInputDialog);
        ((EditText) dialog.findViewById(R.id.A)).setText(text);
        dialog.findViewById(R.id.l).performClick();
        idle(10);
    }

    /**
     * Polls up to 100 times, each time sleeping 50 ms of real time and then running 10 ms of
     * looper time, so it waits about 5 s for a reply from the server thread.
     */
    private void awaitBubble(String text) throws Exception {
        for (int i = 0; i < 100 && !text.equals(bubble().getText().toString()); i++) {
            Thread.sleep(50);
            idle(10);
        }
        assertEquals(text, bubble().getText().toString());
    }

    private boolean autoRunning() throws Exception {
        // Reads the private isRunning flag of autoActionManager.
        return field(field(pet, "autoActionManager"), "isRunning");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private FloatWindowManager window() throws Exception {
        return field(pet, "windowManager");
    }

    private FloatSpineManager spine() throws Exception {
        return field(pet, "spineManager");
    }

    private TextView bubble() throws Exception {
        return field(field(pet, "bubbleManager"), "bubbleTextView");
    }

    /**
     * Name of the animation on track 0 of the renderer's AnimationState; an empty track makes
     * getCurrent return null and this line throw.
     */
    private String playing() throws Exception {
        AnimationState state = field(field(spine(), "spineRenderer"), "state");
        return state.getCurrent(0).getAnimation().getName();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }
}
