/*
 * Checks what a reboot does to the alarms stored in ironbody_alarmas_programadas. store writes the
 * JSON that the receiver reads back. The test then sends the boot broadcast and idles the main
 * looper so that it is delivered. Finally it inspects the scheduled alarms, the posted notices and
 * which entries remain.
 */
package com.cymedor.ironbody_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences stored = context.getSharedPreferences("ironbody_alarmas_programadas", 0);

    /** An alarm as scheduleAlarm left it, whose AlarmManager entry the reboot lost. */
    private void store(int id, long trigger, String key) throws Exception {
        // notif_id is 1000 plus the alarm id, so alarm 2's notice is expected under 1002.
        JSONObject json = new JSONObject().put("trigger", trigger).put("titulo", "Aviso " + id).put("cuerpo", "").put("notif_id", 1000 + id);
        if (key != null) {
            json.put("llave", key);
        }
        stored.edit().putString("alarma_" + id, json.toString()).commit();
    }

    /**
     * Five alarms: 1 is an hour ahead and is re-armed. 2, passed day offset 0 and hour 0, is
     * shown. 3, from the day before, and 4, from a year ago, are dropped without being shown. 5 is
     * ahead, but its key "ya" has already fired, so it is dropped rather than re-armed.
     */
    @Test
    public void bootRearmsFutureAlarmsShowsThoseMissedTodayAndDropsTheRest() throws Exception {
        long future = System.currentTimeMillis() + 3_600_000;
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        store(1, future, null);
        store(2, MainActivity.computeTriggerMillis(0, 0, 0), "hoy");
        store(3, MainActivity.computeTriggerMillis(-1, 12, 0), null);
        store(4, lastYear.getTimeInMillis(), null);
        store(5, future, "ya");
        context.getSharedPreferences("ironbody_avisos_disparados", 0).edit()
                .putStringSet("llaves_disparadas", Collections.singleton("ya")).commit();

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, which Robolectric runs only when it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(future, alarms.get(0).getTriggerAtMs());
        assertTrue(stored.contains("alarma_1"));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(1002));
        // Exactly one notice means nothing else was posted, neither for alarms 3 and 4 nor a
        // summary.
        assertEquals(1, shadowOf(notifications).size());
        for (int id = 2; id <= 5; id++) {
            assertFalse(stored.contains("alarma_" + id));
        }
    }

    @Test
    public void otherActionsAreIgnored() throws Exception {
        store(1, MainActivity.computeTriggerMillis(0, 0, 0), null);

        // The intent names BootReceiver directly, so it is delivered, and only the receiver's
        // action check keeps alarm 1 from being shown.
        context.sendBroadcast(new Intent(context, BootReceiver.class).setAction("android.intent.action.SCREEN_ON"));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1001));
        assertTrue(stored.contains("alarma_1"));
    }
}
