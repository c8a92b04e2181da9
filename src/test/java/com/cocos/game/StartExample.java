package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.Toast;

import com.cocos.game.http.HttpConfig;
import com.cocos.game.server.GameServer;
import com.cocos.lib.JsbBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start example: Robolectric hosts AppActivity, and this class plays the engine's part. It
 * reads script events from the file named by -Devents (one "event {json}" a line), delivers each
 * through the engine stand-in, runs the main looper, and prints what the app sends to the script
 * and the text on screen. The app's HTTP calls go to the stand-in game server on 127.0.0.1. Run: mvn -q test -Dtest=StartExample -Devents=example/events.txt
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        GameServer server = GameServer.start(0);
        HttpConfig.setCustomBaseUrl(server.baseUrl());
        Robolectric.buildActivity(AppActivity.class).setup();
        Toast toast = null;
        JsbBridge.setScriptListener((event, arg) -> System.out.println("app -> script: " + event + " " + arg));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("events", "example/events.txt")), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.trim().split("\\s+", 2);
            System.out.println("script -> app: " + line.trim());
            JsbBridge.sendToNative(parts[0], parts.length > 1 ? parts[1] : "");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            List<String> texts = new ArrayList<>();
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                collectTexts(root, texts);
            }
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                texts.add("toast: " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println("  on screen: " + texts);
        }
        server.stop();
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
