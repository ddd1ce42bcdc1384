/*
 * Launches MainActivity with a "ruta_notif" extra and checks two effects: the notification
 * channels exist ("vencimientos" at high importance), and the route is copied to "ruta_pendiente"
 * in "ironbody_notif". The route is stored both on first launch and when a new intent reaches the
 * running activity, and a later launch without a route leaves the stored value alone.
 */
package com.cymedor.ironbody_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void openingCreatesChannelsAndStoresTheRoute() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(context, MainActivity.class).putExtra("ruta_notif", "aviso:7");
        // setup() drives the activity through create, start and resume, which is where channels
        // and the pending route are set up.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("vencimientos").getImportance());
        assertNotNull(manager.getNotificationChannel("avisos_cuenta"));
        assertNotNull(manager.getNotificationChannel("descansos"));
        SharedPreferences prefs = context.getSharedPreferences("ironbody_notif", 0);
        assertEquals("aviso:7", prefs.getString("ruta_pendiente", null));

        // newIntent delivers to the already created activity, so this checks the new-intent path
        // rather than a fresh launch.
        controller.newIntent(new Intent(context, MainActivity.class).putExtra("ruta_notif", "anuncio:3"));
        assertEquals("anuncio:3", prefs.getString("ruta_pendiente", null));

        // A launch without a route keeps the earlier one.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("anuncio:3", prefs.getString("ruta_pendiente", null));
    }
}
