/*
 * Handles rest-timer broadcasts using state kept in the ironbody_descanso preferences: fin_ms
 * holds the end time and siguiente the label of what comes next. The DESCANSO_MAS action pushes
 * the end 15 seconds later and hands the new time to RestTimer. DESCANSO_SALTAR is passed to
 * RestTimer.skip. Any other action, or none, is treated as the rest ending: the state is cleared
 * and a high-priority "rest finished" notification that opens MainActivity is posted under id
 * 3101.
 */
package com.cymedor.ironbody_clientes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import unnamed.BigTextStyle;
import unnamed.NotificationBuilder;
import unnamed.NotificationHelper;
import unnamed.RestTimer;

public final class DescansoReceiver extends BroadcastReceiver {
    public static final int NO_ID = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("ironbody_descanso", Context.MODE_PRIVATE);
        final String action = intent.getAction();
        if (action != null) {
            if (action.equals("ironbody_clientes.DESCANSO_MAS")) {
                // A missing or zero fin_ms means no rest is running, so the request does nothing;
                // with an end of 1000000 the new end is 1015000.
                long endMillis = sharedPreferences.getLong("fin_ms", 0L);
                if (endMillis > 0L) {
                    // Extend the running rest by 15 seconds
                    final long newEndMillis = endMillis + 15000;
                    sharedPreferences.edit().putLong("fin_ms", newEndMillis).apply();
                    // Both the scheduled end and the countdown get the same new end, so they stay
                    // in step.
                    RestTimer.scheduleEnd(context, newEndMillis);
                    RestTimer.showCountdown(context, newEndMillis, sharedPreferences.getString("siguiente", null));
                    return;
                }
                return;
            }
        }
        if (action != null) {
            if (action.equals("ironbody_clientes.DESCANSO_SALTAR")) {
                RestTimer.skip(context);
                return;
            }
        }
        // An end broadcast with no running rest posts nothing, for example a repeat after the
        // state was already cleared.
        if (sharedPreferences.getLong("fin_ms", 0L) <= 0L) {
            return;
        }
        // The next label is read before the clear below wipes it.
        final String next = sharedPreferences.getString("siguiente", null);
        // After clearing, fin_ms is absent, so later extend or end broadcasts do nothing until a
        // new rest is stored.
        sharedPreferences.edit().clear().apply();
        NotificationHelper.ensureChannels(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Whatever is posted under 3101 is cancelled before the finished notification is posted
        // under that same id.
        notificationManager.cancel(3101);
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The fixed request code 3105 with FLAG_UPDATE_CURRENT reuses one pending intent each
        // time.
        final PendingIntent openPendingIntent = PendingIntent.getActivity(context, 3105, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String text;
        // A missing or empty next label falls back to the generic text.
        if (next == null || next.length() == 0) {
            text = "A por la siguiente serie \uD83D\uDCAA";
        } else {
            text = "Siguiente: " + next;
        }
        final NotificationBuilder notificationBuilder = new NotificationBuilder(context, "descansos");
        Notification notification = notificationBuilder.notification;
        notification.icon = R.drawable.ic_notif_ironbody;
        notificationBuilder.color = NotificationHelper.ACCENT_COLOR;
        notificationBuilder.contentTitle = NotificationBuilder.limitLength("⏰ Descanso terminado");
        notificationBuilder.contentText = NotificationBuilder.limitLength(text);
        BigTextStyle bigTextStyle = new BigTextStyle();
        bigTextStyle.bigText = NotificationBuilder.limitLength(text);
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.priority = Notification.PRIORITY_HIGH;
        // Sound, vibration and lights.
        notification.defaults = Notification.DEFAULT_ALL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Auto-cancel dismisses the notification when it is tapped.
        notificationBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        notificationBuilder.contentIntent = openPendingIntent;
        notificationManager.notify(3101, notificationBuilder.build());
    }
}
