/*
 * Drives IronBodyMessagingService through handleIntent with push-style intents, and checks what
 * reaches the notification shade or the alarm store. Quiet hours are written to
 * "ironbody_gobierno_nativo" relative to the current hour, so each test knows whether "now" is
 * inside the window whatever the clock says. Notices outside the window are shown at once under a
 * group summary. Notices inside it become stored alarms that post the latest revision when fired.
 * Repeats, marked notices, unknown types and notices blocked by a setting, the system switch or a
 * deleted channel produce nothing, and a new token lands in "ironbody_push".
 */
package com.cymedor.ironbody_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import unnamed.AlarmData;
import unnamed.AppUtils;
import unnamed.NoticeMarks;
import unnamed.NotificationHelper;

@RunWith(RobolectricTestRunner.class)
public class IronBodyMessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
    private IronBodyMessagingService service;

    @Before
    public void setUp() {
        // Channels are created before the service starts so notices have a channel to post to; one
        // test later deletes "avisos_cuenta" to check the blocked path.
        NotificationHelper.ensureChannels(context);
        service = Robolectric.setupService(IronBodyMessagingService.class);
    }

    /** Quiet hours from the given hour offset to one hour after it, counted from now. */
    private void quietHoursFrom(int offset) {
        // An offset of 1 puts the one-hour window entirely after the current hour, while an offset
        // of 0 puts now inside it. The % 24 wraps the hours, so at 23 h an offset of 1 gives start
        // 0 and end 1.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        context.getSharedPreferences("ironbody_gobierno_nativo", 0).edit()
                .putInt("hora_silencio_inicio", (hour + offset) % 24)
                .putInt("hora_silencio_fin", (hour + offset + 1) % 24).commit();
    }

    /** Delivers a data message the way the host does. */
    private void push(String... keysAndValues) {
        // This is the action the messaging service receives for data messages. Keys and values
        // alternate, so an odd number of arguments would overrun the array.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.handleIntent(intent);
    }

    private static String text(Notification notice, String key) {
        return notice.extras.getCharSequence(key).toString();
    }

    @Test
    public void noticesAreShownGroupedWithTheirRoute() {
        quietHoursFrom(1);
        // The notice id 42 becomes notification id 30042, and the explicit "ruta" is carried into
        // the content intent.
        push("tipo", "aviso", "id", "42", "titulo", "Clase cancelada", "cuerpo", "Hoy no hay spinning", "ruta", "avisos/42");
        // The announcement with id -7 is posted as 31007. Having no title and no route, it gets
        // "Iron Body Gym" and the derived route "anuncio:-7".
        push("tipo", "anuncio", "id", "-7", "cuerpo", "Nuevo horario");

        Notification notice = notifications.getNotification(30042);
        assertEquals("Clase cancelada", text(notice, Notification.EXTRA_TITLE));
        assertEquals("Hoy no hay spinning", text(notice, Notification.EXTRA_TEXT));
        assertEquals("avisos_cuenta", notice.getChannelId());
        assertEquals("ironbody_cuenta", notice.getGroup());
        assertEquals("avisos/42", shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("ruta_notif"));
        Notification announcement = notifications.getNotification(31007);
        assertEquals("Iron Body Gym", text(announcement, Notification.EXTRA_TITLE));
        assertEquals("anuncio:-7", shadowOf(announcement.contentIntent).getSavedIntent().getStringExtra("ruta_notif"));
        // Each shown notice also brings a group summary under SUMMARY_ID with FLAG_GROUP_SUMMARY
        // set.
        Notification summary = notifications.getNotification(NotificationHelper.SUMMARY_ID);
        assertEquals("ironbody_cuenta", summary.getGroup());
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
    }

    @Test
    public void noticeWithinQuietHoursIsDeferredToTheirEnd() throws Exception {
        // Quiet hours begin this hour, so both pushes fall inside the window and are deferred.
        quietHoursFrom(0);
        push("tipo", "aviso", "id", "5", "titulo", "Pago recibido", "revision", "1");
        // The same notice arrives again with a new revision. It reuses the first alarm, 40000,
        // instead of adding a second one, and the later title wins when the alarm fires.
        push("tipo", "aviso", "id", "5", "titulo", "Pago confirmado", "revision", "2");

        assertNull(notifications.getNotification(30005));
        List<AlarmData> alarms = AppUtils.loadScheduledAlarms(context);
        assertEquals(1, alarms.size());
        AlarmData alarm = alarms.get(0);
        assertEquals(40000, alarm.id);
        assertEquals(30005, alarm.notifId);
        assertEquals("avisos_cuenta", alarm.channel);
        assertEquals("aviso:5", alarm.route);
        // Deferred notices store no fired key, unlike the expiry alarms.
        assertNull(alarm.key);
        int end = context.getSharedPreferences("ironbody_gobierno_nativo", 0).getInt("hora_silencio_fin", 7);
        // The expected trigger is the end hour at minute 0. The end is hour+1, so it falls later
        // today unless it wrapped to 0 (now is 23 h), in which case the day offset becomes 1 for
        // tomorrow.
        long expected = MainActivity.computeTriggerMillis(end == 0 ? 1 : 0, end, 0);
        assertEquals(expected, alarm.triggerMillis);

        List<ShadowAlarmManager.ScheduledAlarm> armed = shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, armed.size());
        assertEquals(expected, armed.get(0).getTriggerAtMs());
        // Firing the alarm posts the deferred notice under its original id and channel.
        armed.get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notice = notifications.getNotification(30005);
        assertEquals("Pago confirmado", text(notice, Notification.EXTRA_TITLE));
        assertEquals("avisos_cuenta", notice.getChannelId());
    }

    @Test
    public void repeatsMarksSettingsAndIgnoredMessagesShowNothing() {
        quietHoursFrom(1);
        push("tipo", "aviso", "id", "1", "revision", "a");
        // One notice makes two entries: the notice itself and the group summary.
        assertEquals(2, notifications.size());
        // cancelAll clears the shade but not the shown marks, so the identical push that follows
        // is suppressed as a repeat.
        context.getSystemService(NotificationManager.class).cancelAll();

        push("tipo", "aviso", "id", "1", "revision", "a");
        // Marking "aviso" "2" in advance is enough to keep that push from showing.
        NoticeMarks.INSTANCE.mark(context, NoticeMarks.key("aviso", "2"));
        push("tipo", "aviso", "id", "2");
        // An unknown type ("promo") and a notice without an id are both ignored.
        push("tipo", "promo", "id", "3");
        push("tipo", "aviso");
        // With "suena_avisos_gym" false, gym notices are dropped; the setting is restored before
        // the next case.
        context.getSharedPreferences("ironbody_gobierno_nativo", 0).edit().putBoolean("suena_avisos_gym", false).commit();
        push("tipo", "aviso", "id", "4");
        context.getSharedPreferences("ironbody_gobierno_nativo", 0).edit().putBoolean("suena_avisos_gym", true).commit();
        notifications.setNotificationsEnabled(false);
        push("tipo", "aviso", "id", "5");
        notifications.setNotificationsEnabled(true);
        context.getSystemService(NotificationManager.class).deleteNotificationChannel("avisos_cuenta");
        push("tipo", "aviso", "id", "6");

        assertEquals(0, notifications.size());
        assertTrue(AppUtils.loadScheduledAlarms(context).isEmpty());
        // Nothing was recorded for a notice that the setting or the channel kept back.
        assertFalse(NoticeMarks.INSTANCE.isMarked(context, "aviso_4_rev_"));
    }

    @Test
    public void newTokenIsStored() {
        // A NEW_TOKEN intent stores its "token" extra as "token_pendiente".
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"));

        assertEquals("tok-1", context.getSharedPreferences("ironbody_push", 0).getString("token_pendiente", null));
    }
}
