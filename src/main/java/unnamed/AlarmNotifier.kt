/*
 * Posts a stored alarm's notice and clears what is kept for it, and tells whether a channel can
 * show notices. show makes sure the channels exist, builds a high-priority, auto-cancelling notice
 * whose tap opens MainActivity with the alarm's route, and posts it under notifId. It then adds
 * the alarm's key to the fired set and removes "alarma_<id>" from ironbody_alarmas_programadas.
 */
package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.cymedor.ironbody_clientes.MainActivity
import com.cymedor.ironbody_clientes.R

object AlarmNotifier {
    /**
     * Posts the alarm's notice under its notifId, then records its key as fired and drops the
     * stored alarm, so that BootReceiver neither re-arms nor shows it again.
     */
    @JvmStatic
    fun show(context: Context, alarm: AlarmData) {
        NotificationHelper.ensureChannels(context)
        val openIntent = Intent(context, MainActivity::class.java)
        // An existing MainActivity is brought to the front and handed this intent, rather than a
        // second one being started.
        openIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        if (!alarm.route.isNullOrEmpty()) {
            openIntent.putExtra("ruta_notif", alarm.route)
        }
        // An alarm stored with no channel goes to "vencimientos".
        val builder = NotificationBuilder(context, alarm.channel ?: "vencimientos")
        builder.notification.icon = R.drawable.ic_notif_ironbody
        builder.color = NotificationHelper.ACCENT_COLOR
        builder.contentTitle = NotificationBuilder.limitLength(alarm.title)
        builder.contentText = NotificationBuilder.limitLength(alarm.body)
        val bigTextStyle = BigTextStyle()
        bigTextStyle.bigText = NotificationBuilder.limitLength(alarm.body)
        builder.setStyle(bigTextStyle)
        builder.priority = Notification.PRIORITY_HIGH
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true)
        // The request code notifId keeps each alarm's tap intent apart, and UPDATE_CURRENT makes a
        // repeat for the same notifId carry the newest route.
        builder.contentIntent = PendingIntent.getActivity(context, alarm.notifId, openIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        NotificationHelper(context).manager.notify(alarm.notifId, builder.build())
        val key = alarm.key
        if (!key.isNullOrEmpty()) {
            val fired = context.getSharedPreferences("ironbody_avisos_disparados", Context.MODE_PRIVATE)
            // The set that getStringSet returns must not be changed in place, so it is copied
            // before the key is added; a key already present leaves the set as it was.
            val keys = HashSet(fired.getStringSet("llaves_disparadas", emptySet()) ?: emptySet())
            keys.add(key)
            fired.edit().putStringSet("llaves_disparadas", keys).apply()
        }
        context.getSharedPreferences("ironbody_alarmas_programadas", Context.MODE_PRIVATE).edit().remove("alarma_" + alarm.id).apply()
    }

    /** Notifications are on for the app, and the channel exists with an importance above NONE. */
    @JvmStatic
    fun isChannelEnabled(context: Context, channelId: String): Boolean {
        val manager = NotificationHelper(context).manager
        if (!manager.areNotificationsEnabled()) {
            return false
        }
        // Before API 26 there are no channels, so the app-wide switch decides alone.
        if (Build.VERSION.SDK_INT < 26) {
            return true
        }
        // A channel id that was never created counts as off.
        val channel = manager.getNotificationChannel(channelId) ?: return false
        return channel.importance > NotificationManager.IMPORTANCE_NONE
    }
}
