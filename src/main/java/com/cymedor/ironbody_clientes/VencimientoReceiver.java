/*
 * Turns an alarm broadcast into an AlarmData with trigger time 0 and hands it to
 * AlarmNotifier.show. Missing extras fall back to notification id 1001, a gym-name title and a
 * membership-expiry body.
 */
package com.cymedor.ironbody_clientes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AlarmData;
import unnamed.AlarmNotifier;

public final class VencimientoReceiver extends BroadcastReceiver {
    public static final int NO_ID = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        int notifId = intent.getIntExtra("notif_id", 1001);
        int alarmId = notifId;
        // Without an alarma_id extra the alarm id equals the notification id, so the default gives
        // 1001 for both.
        if (intent.hasExtra("alarma_id")) {
            alarmId = intent.getIntExtra("alarma_id", notifId);
        }
        String title = intent.getStringExtra("titulo");
        if (title == null) {
            title = "Iron Body Gym";
        }
        String body = intent.getStringExtra("cuerpo");
        if (body == null) {
            body = "Tu membresía está por vencer";
        }
        AlarmNotifier.show(context, new AlarmData(alarmId, 0L, title, body, intent.getStringExtra("llave"), notifId, intent.getStringExtra("canal"), intent.getStringExtra("ruta")));
    }
}
