/*
 * Drives a rest countdown. scheduleEnd arms the wall-clock end broadcast to DescansoReceiver.
 * showCountdown posts the ongoing countdown notice 3101, whose "+15 s" and "Saltar" buttons
 * broadcast back to DescansoReceiver. skip clears the ironbody_descanso preferences, cancels the
 * end broadcast and removes the notice. Every broadcast is built by the same helper, so
 * scheduleEnd and skip match the same PendingIntent.
 */
package unnamed

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import com.cymedor.ironbody_clientes.DescansoReceiver
import com.cymedor.ironbody_clientes.R

/** The running rest's end alarm and its countdown notice 3101, which DescansoReceiver drives. */
object RestTimer {
    const val ACTION_END = "ironbody_clientes.DESCANSO_FIN"

    /** Arms the end broadcast; the fixed request code makes a new end replace the old one. */
    @JvmStatic
    fun scheduleEnd(context: Context, endMillis: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // setAndAllowWhileIdle lets the end fire in Doze, and RTC_WAKEUP reads endMillis as
        // wall-clock time and wakes the device.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endMillis, endIntent(context))
    }

    @JvmStatic
    fun showCountdown(context: Context, endMillis: Long, next: String?) {
        NotificationHelper.ensureChannels(context)
        val builder = NotificationBuilder(context, "descansos")
        builder.notification.icon = R.drawable.ic_notif_ironbody
        // With the countdown chronometer on, when is the instant that it counts down to.
        builder.notification.`when` = endMillis
        builder.color = NotificationHelper.ACCENT_COLOR
        builder.contentTitle = "⏱ Descanso"
        builder.contentText = if (next.isNullOrEmpty()) "A por la siguiente serie \uD83D\uDCAA" else "Siguiente: $next"
        // Only alert once, so an update does not sound again.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT or Notification.FLAG_ONLY_ALERT_ONCE, true)
        val notification = builder.build()
        // The chronometer extras are set on the built notice, because NotificationBuilder has no
        // field for them.
        notification.extras.putBoolean(Notification.EXTRA_SHOW_CHRONOMETER, true)
        notification.extras.putBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN, true)
        // Request codes 3102 and 3103 keep the two buttons' PendingIntents apart from each other
        // and from the end broadcast's 3104.
        notification.actions = arrayOf(
            action(context, "+15 s", "ironbody_clientes.DESCANSO_MAS", 3102),
            action(context, "Saltar", "ironbody_clientes.DESCANSO_SALTAR", 3103)
        )
        // The fixed id means each call replaces the countdown in place.
        NotificationHelper(context).manager.notify(3101, notification)
    }

    /** Ends the rest with no notice. */
    @JvmStatic
    fun skip(context: Context) {
        context.getSharedPreferences("ironbody_descanso", Context.MODE_PRIVATE).edit().clear().apply()
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(endIntent(context))
        NotificationHelper(context).manager.cancel(3101)
    }

    /** The end broadcast, under the fixed request code that scheduleEnd arms and skip cancels. */
    private fun endIntent(context: Context): PendingIntent = broadcast(context, ACTION_END, 3104)

    private fun broadcast(context: Context, action: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, DescansoReceiver::class.java).setAction(action)
        // Equal intents under the same request code yield the same PendingIntent, and that is what
        // lets AlarmManager replace or cancel the end alarm.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun action(context: Context, title: String, action: String, requestCode: Int): Notification.Action {
        val icon = Icon.createWithResource(context, R.drawable.ic_notif_ironbody)
        return Notification.Action.Builder(icon, title, broadcast(context, action, requestCode)).build()
    }
}
