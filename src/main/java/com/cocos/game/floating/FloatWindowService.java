/*
 * Keeps the desktop-pet floating window backed by a foreground service and passes screen events to
 * the shared FloatUtil. onCreate creates a low-importance notification channel on API 26 and
 * later, then registers a receiver for screen off, screen on and user present. onStartCommand
 * posts an ongoing notification and enters the foreground. onDestroy unregisters the receiver and
 * drops the notification, and the service cannot be bound.
 */
package com.cocos.game.floating;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.zallenex.proactivity.R;

/**
 * 桌宠前台服务：保持悬浮窗进程存活，并把息屏/亮屏/解锁转给 FloatUtil
 */
public class FloatWindowService extends Service {
    private static final String TAG = "FloatUtil";
    private static final String CHANNEL_ID = "float_window";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * It is registered in code because the system delivers screen on and off broadcasts only to
     * receivers registered at runtime.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FloatUtil floatUtil = FloatUtil.getInstance(context);
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                floatUtil.onScreenOff();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                floatUtil.onScreenOn();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                floatUtil.onUserPresent();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, so older devices build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(NotificationChannelHelper.createNotificationChannel(
                    CHANNEL_ID, getString(R.string.float_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
        Log.d(TAG, "🔧 FloatWindowService 创建");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        Notification notification = builder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.float_notification_title))
                .setContentText(getString(R.string.float_notification_text))
                .setOngoing(true)
                .build();
        // Every start posts under the same ID, so repeated starts replace the one notification
        // rather than adding more.
        startForeground(NOTIFICATION_ID, notification);
        // With START_NOT_STICKY, the system does not recreate the service after killing it until
        // something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Paired with registerReceiver in onCreate; the receiver is registered only there.
        unregisterReceiver(screenReceiver);
        stopForeground(true);
        Log.d(TAG, "🔧 FloatWindowService 销毁");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is used only through starts.
        return null;
    }
}
