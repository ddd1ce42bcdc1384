/*
 * Handles Firebase Cloud Messaging tokens and data messages. A new token is only stored as
 * token_pendiente in the ironbody_push preferences. A data message of type aviso or anuncio with
 * an id passes revision and per-notice checks in NoticeMarks, a user setting and an enabled check
 * on the avisos_cuenta channel. It is then either scheduled for later through
 * AppUtils.scheduleAlarm when DateRules.shouldDefer says so, or posted at once by
 * showAccountNotification. Any exception while handling a message is caught and dropped, so a
 * failure just means no notification.
 */
package com.cymedor.ironbody_clientes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import unnamed.AlarmData;
import unnamed.AlarmIds;
import unnamed.AlarmNotifier;
import unnamed.AppUtils;
import unnamed.BigTextStyle;
import unnamed.DateRules;
import unnamed.NoticeMarks;
import unnamed.NotificationBuilder;
import unnamed.NotificationHelper;

public final class IronBodyMessagingService extends FirebaseMessagingService {
    public static final int NO_ID = 0;

    @Override
    public final void onNewToken(String token) {
        getSharedPreferences("ironbody_push", MODE_PRIVATE).edit().putString("token_pendiente", token).apply();
    }

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        try {
            final Map<String, String> data = message.getData();
            // A message without tipo or id is ignored.
            String type = data.get("tipo");
            if (type == null) {
                return;
            }
            String id = data.get("id");
            if (id == null) {
                return;
            }
            if (!type.equals("aviso")) {
                if (!type.equals("anuncio")) {
                    return;
                }
            }
            // Missing fields get defaults: empty revision, the gym name as title, empty body, and
            // a route of type and id, for example aviso:17.
            String revision = data.get("revision");
            if (revision == null) {
                revision = "";
            }
            String title = data.get("titulo");
            if (title == null) {
                title = "Iron Body Gym";
            }
            String body = data.get("cuerpo");
            if (body == null) {
                body = "";
            }
            String route = data.get("ruta");
            if (route == null) {
                route = type + ":" + id;
            }
            NoticeMarks noticeMarks = NoticeMarks.INSTANCE;
            // For type aviso, id 17 and revision 3 the key is aviso_17_rev_3, so a repeat of the
            // same revision is dropped while a new revision passes.
            String revisionKey = type + "_" + id + "_rev_" + revision;
            if (noticeMarks.isMarked(this, revisionKey)) {
                return;
            }
            boolean alreadyShown;
            synchronized (noticeMarks) {
                // A mark under NoticeMarks.key(type, id) also suppresses the message, whatever its
                // revision.
                alreadyShown = noticeMarks.isMarked(this, NoticeMarks.key(type, id));
            }
            if (alreadyShown) {
                return;
            }
            // The setting defaults to on; when it is off, the message is dropped without being
            // marked, so the same revision can still show later.
            if (getSharedPreferences("ironbody_gobierno_nativo", MODE_PRIVATE).getBoolean("suena_avisos_gym", true)) {
                Integer numericId = StringsKt.toIntOrNull(id);
                // A non-numeric id gives 0; id -5 gives notification id 30005 for aviso and 31005
                // for anuncio.
                int abs = numericId != null ? Math.abs(numericId.intValue()) : 0;
                // Announcements and notices use separate notification id ranges
                int notifId = type.equals("anuncio") ? abs + 31000 : abs + 30000;
                if (AlarmNotifier.isChannelEnabled(this, "avisos_cuenta")) {
                    // The revision is marked only once the channel is enabled, so a message
                    // dropped for a disabled channel can still show later.
                    noticeMarks.mark(this, revisionKey);
                    Calendar now = Calendar.getInstance();
                    if (DateRules.shouldDefer(this, now)) {
                        // Schedule the notice for later instead of showing it now
                        ArrayList<AlarmData> alarms = AppUtils.loadScheduledAlarms(this);
                        // Builds an id-to-route map of all stored alarms for AlarmIds.alarmIdFor;
                        // a later alarm with a duplicate id overwrites the earlier route.
                        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(alarms, 10));
                        LinkedHashMap<Integer, String> idToRoute = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
                        Iterator<AlarmData> it = alarms.iterator();
                        while (it.hasNext()) {
                            AlarmData alarmData = it.next();
                            idToRoute.put(alarmData.id, alarmData.route);
                        }
                        // The deferred alarm has a null key, so BootReceiver's fired-key check
                        // never drops it, and it keeps the same notification id and route.
                        AppUtils.scheduleAlarm(this, AlarmIds.alarmIdFor(idToRoute, type, id), DateRules.deferredTime(this, now), title, body, null, notifId, "avisos_cuenta", route);
                    } else {
                        showAccountNotification(notifId, title, body, route);
                    }
                }
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Posts a high-priority account notification that opens MainActivity. The notification id
     * doubles as the pending-intent request code, so each notice keeps its own intent and route,
     * and a second post with the same id replaces the first. An empty route adds no extra.
     */
    public final void showAccountNotification(int notifId, String title, String body, String route) {
        NotificationHelper.ensureChannels(this);
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (route.length() != 0) {
            openIntent.putExtra("ruta_notif", route);
        }
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, notifId, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationBuilder notificationBuilder = new NotificationBuilder(this, "avisos_cuenta");
        Notification notification = notificationBuilder.notification;
        notification.icon = R.drawable.ic_notif_ironbody;
        notificationBuilder.color = NotificationHelper.ACCENT_COLOR;
        notificationBuilder.contentTitle = NotificationBuilder.limitLength(title);
        notificationBuilder.contentText = NotificationBuilder.limitLength(body);
        BigTextStyle bigTextStyle = new BigTextStyle();
        bigTextStyle.bigText = NotificationBuilder.limitLength(body);
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.priority = Notification.PRIORITY_HIGH;
        // The ironbody_cuenta group bundles account notifications together.
        notificationBuilder.group = "ironbody_cuenta";
        notificationBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        notificationBuilder.contentIntent = openPendingIntent;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notifId, notificationBuilder.build());
        // NotificationHelper.afterNotify runs only after the notification has been posted.
        NotificationHelper.afterNotify(this);
    }
}
