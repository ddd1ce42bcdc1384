/*
 * Checks the expiry-alarm path from scheduling to the shown notification, under Robolectric.
 * AppUtils.scheduleAlarm stores an AlarmData entry in preferences and arms AlarmManager. Firing
 * the armed PendingIntent makes VencimientoReceiver post the notice, record its key and drop the
 * stored entry. The other tests cover the receiver's defaults when the intent has no extras, and a
 * loader that only keeps well-formed entries under its own prefix.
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
import android.os.Looper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.AlarmData;
import unnamed.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ExpiryAlarmTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    @Test
    public void scheduledAlarmFiresItsNotice() throws Exception {
        // The trigger is set one hour (3,600,000 ms) ahead, so the alarm is still pending when the
        // test reads it back.
        long trigger = System.currentTimeMillis() + 3_600_000;
        // The stored fields asserted below map these arguments as follows: id 5, body, key
        // "venc_5", notification id 1005, a null channel and the route "perfil".
        AppUtils.scheduleAlarm(context, 5, trigger, "Membresía", "Vence mañana", "venc_5", 1005, null, "perfil");

        ArrayList<AlarmData> alarms = AppUtils.loadScheduledAlarms(context);
        assertEquals(1, alarms.size());
        AlarmData stored = alarms.get(0);
        assertEquals(5, stored.id);
        assertEquals(trigger, stored.triggerMillis);
        assertEquals("Vence mañana", stored.body);
        assertEquals("venc_5", stored.key);
        assertEquals(1005, stored.notifId);
        // The channel stays null in storage, yet the posted notice uses "vencimientos", so the
        // receiver falls back to that channel when none is stored.
        assertNull(stored.channel);
        assertEquals("perfil", stored.route);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(trigger, alarm.getTriggerAtMs());
        // The alarm's operation is sent by hand, and the main looper is idled so the broadcast
        // reaches the receiver before the notice is read.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification notice = shadowOf(notifications).getNotification(1005);
        assertEquals("Membresía", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Vence mañana", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("vencimientos", notice.getChannelId());
        assertEquals("perfil", shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("ruta_notif"));
        // Firing records "venc_5" in the "llaves_disparadas" set of "ironbody_avisos_disparados".
        assertTrue(context.getSharedPreferences("ironbody_avisos_disparados", 0).getStringSet("llaves_disparadas", null).contains("venc_5"));
        // After the alarm fires, its stored entry is removed from the scheduled list.
        assertTrue(AppUtils.loadScheduledAlarms(context).isEmpty());
    }

    @Test
    public void alarmWithoutExtrasUsesTheDefaults() {
        // A bare broadcast carries no title, body, id or route, which forces every default.
        context.sendBroadcast(new Intent(context, VencimientoReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        // With no notification id in the intent, the notice is posted under 1001.
        Notification notice = shadowOf(notifications).getNotification(1001);
        assertEquals("Iron Body Gym", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tu membresía está por vencer", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("vencimientos", notice.getChannelId());
        // With no route extra, the content intent carries no "ruta_notif" at all.
        assertNull(shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("ruta_notif"));
    }

    @Test
    public void loaderSkipsForeignAndMalformedEntriesAndFillsDefaults() {
        // Only "alarma_8" survives the loader. "alarma_x" has no numeric id, "otra_3" lacks the
        // "alarma_" prefix, and "alarma_9" is not valid JSON.
        context.getSharedPreferences("ironbody_alarmas_programadas", 0).edit()
                .putString("alarma_x", "{}")
                .putString("otra_3", "{}")
                .putString("alarma_9", "{not json")
                .putString("alarma_8", "{}")
                .commit();

        ArrayList<AlarmData> alarms = AppUtils.loadScheduledAlarms(context);
        assertEquals(1, alarms.size());
        AlarmData alarm = alarms.get(0);
        assertEquals(8, alarm.id);
        // Missing fields in "{}" take defaults: trigger 0, an empty body, a null key, and a
        // notification id equal to the numeric id, 8.
        assertEquals(0L, alarm.triggerMillis);
        assertEquals("", alarm.body);
        assertEquals(8, alarm.notifId);
        assertNull(alarm.key);
    }
}
