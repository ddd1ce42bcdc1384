/*
 * The activity ensures notification channels when it is created and saves any route that arrives
 * in a notification's ruta_notif extra to the ironbody_notif preferences under ruta_pendiente.
 * This happens both at launch and when a new intent reaches the running instance.
 */
package com.cymedor.ironbody_clientes;

import android.content.Intent;
import android.media.Ringtone;
import android.os.Bundle;

import java.util.Calendar;

import unnamed.BaseActivity;
import unnamed.NotificationHelper;

public final class MainActivity extends BaseActivity {
    public static final int NO_ID = 0;
    public Ringtone ringtone;
    public final String methodChannelName = "ironbody_clientes/notif";
    public final String vencimientosChannelId = "vencimientos";
    public final String avisosChannelId = "avisos_cuenta";
    public final String prefsName = "ironbody_notif";
    public final String pendingRouteKey = "ruta_pendiente";

    // Millis for the given day offset from today at hour:minute, seconds and millis zeroed
    public static long computeTriggerMillis(int dayOffset, int hour, int minute) {
        // Adding to DAY_OF_YEAR rolls over months and years; offset 1 with 7:30 gives tomorrow at
        // 07:30:00.000 local time.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public final void saveRouteFromIntent(Intent intent) {
        String route;
        if (intent != null) {
            route = intent.getStringExtra("ruta_notif");
        } else {
            route = null;
        }
        if (route == null) {
            route = "";
        }
        // A missing or empty route leaves any previously saved pending route in place rather than
        // clearing it.
        if (route.length() != 0) {
            getSharedPreferences(this.prefsName, MODE_PRIVATE).edit().putString(this.pendingRouteKey, route).apply();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        NotificationHelper.ensureChannels(this);
        saveRouteFromIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The route is read from the new intent passed in, not from getIntent.
        saveRouteFromIntent(intent);
    }
}
