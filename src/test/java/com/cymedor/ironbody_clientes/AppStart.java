/*
 * Launches MainActivity under Robolectric as the system would, with a route extra when one is
 * given. It then prints every notification channel that exists afterwards, and the ruta_pendiente
 * value in ironbody_notif.
 */
package com.cymedor.ironbody_clientes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part, launching MainActivity (with the extra ruta_notif when the
 * system property ruta is given), then prints what the app holds.
 * Run: mvn -B -q test -Dtest=AppStart -Druta=aviso:42
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Without -Druta the intent carries no extra, so the printout shows a plain start.
        String route = System.getProperty("ruta");
        if (route != null) {
            intent.putExtra("ruta_notif", route);
        }
        // setup drives the activity through create, start and resume, so whatever it does on
        // launch has run before the prints.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            System.out.println("channel: " + channel.getId() + " (" + channel.getName() + ")");
        }
        // Prints null when nothing is stored under that key.
        System.out.println("ruta_pendiente: " + activity.getSharedPreferences("ironbody_notif", 0).getString("ruta_pendiente", null));
    }
}
