/*
 * Static helper returning a new NotificationChannel made from the given id, name and importance.
 */
package com.cocos.game.floating;

import android.app.NotificationChannel;

public abstract class NotificationChannelHelper {
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
