/*
 * Exercises DescansoReceiver through its broadcasts. startRest writes an end time and the next
 * exercise into ironbody_descanso, and send delivers an action and idles the main looper. The
 * tests then read the rest preferences, the AlarmManager shadow and the posted notices.
 */
package com.cymedor.ironbody_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class DescansoReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences rest = context.getSharedPreferences("ironbody_descanso", 0);
    private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

    private void send(String action) {
        context.sendBroadcast(new Intent(context, DescansoReceiver.class).setAction(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long startRest() {
        // The end is one minute ahead, so it is still in the future after time is added.
        long end = System.currentTimeMillis() + 60_000;
        rest.edit().putLong("fin_ms", end).putString("siguiente", "Press banca").commit();
        return end;
    }

    /**
     * +15 s moves the stored end and the end alarm by 15000 ms and reposts the countdown with the
     * new end. A second press moves both to end + 30000 and still leaves one alarm. Firing the end
     * alarm replaces notice 3101 with the end notice and empties the rest preferences.
     */
    @Test
    public void extraTimeMovesTheEndAndTheEndAlarmPostsTheEndNotice() throws Exception {
        long end = startRest();
        send("ironbody_clientes.DESCANSO_MAS");

        assertEquals(end + 15_000, rest.getLong("fin_ms", 0));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm endAlarm = alarms.peekNextScheduledAlarm();
        assertEquals(end + 15_000, endAlarm.getTriggerAtMs());
        Notification countdown = notifications.getNotification(3101);
        assertEquals("Siguiente: Press banca", countdown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("descansos", countdown.getChannelId());
        // when is the end instant that the countdown chronometer counts down to.
        assertEquals(end + 15_000, countdown.when);
        assertTrue((countdown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("+15 s", countdown.actions[0].title.toString());
        assertEquals("Saltar", countdown.actions[1].title.toString());

        // A second +15 s replaces the end alarm instead of adding one.
        send("ironbody_clientes.DESCANSO_MAS");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(end + 30_000, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Sending the alarm's PendingIntent does what AlarmManager would do at the trigger time.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification done = notifications.getNotification(3101);
        assertEquals("⏰ Descanso terminado", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Siguiente: Press banca", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(rest.getAll().isEmpty());
    }

    /**
     * Saltar is the second action; sending it must clear the preferences, remove notice 3101 and
     * cancel the end alarm that +15 s armed.
     */
    @Test
    public void skipFromTheCountdownEndsTheRestWithNoNotice() throws Exception {
        startRest();
        // +15 s is pressed first, so there is a countdown with buttons and an armed alarm for the
        // skip to undo.
        send("ironbody_clientes.DESCANSO_MAS");

        notifications.getNotification(3101).actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(rest.getAll().isEmpty());
        assertNull(notifications.getNotification(3101));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * With no stored rest, neither action arms an alarm or posts a notice.
     */
    @Test
    public void withoutARestNothingHappens() {
        send("ironbody_clientes.DESCANSO_MAS");
        send("ironbody_clientes.DESCANSO_FIN");

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, notifications.size());
    }
}
