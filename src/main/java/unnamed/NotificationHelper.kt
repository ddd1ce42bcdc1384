/*
 * Creates the three high-importance channels that the notices use, and posts the summary that
 * groups the account notices; an instance only looks up the system NotificationManager.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.cymedor.ironbody_clientes.R

/** The app's notification channels, and the summary that bundles the account notices. */
class NotificationHelper(context: Context) {
    val manager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        const val ACCENT_COLOR = 0xFFD32F2F.toInt()

        /** Fixed id of the summary notice of the group "ironbody_cuenta". */
        const val SUMMARY_ID = 29000

        @JvmStatic
        fun ensureChannels(context: Context) {
            // Channels exist only from API 26, so there is nothing to create before that.
            if (Build.VERSION.SDK_INT < 26) {
                return
            }
            val manager = NotificationHelper(context).manager
            // Creating a channel that already exists does not reset the importance the user chose,
            // so this can run before every notice.
            manager.createNotificationChannel(NotificationChannel("vencimientos", "Vencimientos", NotificationManager.IMPORTANCE_HIGH))
            manager.createNotificationChannel(NotificationChannel("avisos_cuenta", "Avisos de la cuenta", NotificationManager.IMPORTANCE_HIGH))
            manager.createNotificationChannel(NotificationChannel("descansos", "Descansos", NotificationManager.IMPORTANCE_HIGH))
        }

        /** Posts the summary of the account notices, so that they show as one bundle. */
        @JvmStatic
        fun afterNotify(context: Context) {
            // The summary goes on avisos_cuenta under the same group as the account notices, with
            // a title but no text of its own.
            val builder = NotificationBuilder(context, "avisos_cuenta")
            builder.notification.icon = R.drawable.ic_notif_ironbody
            builder.color = ACCENT_COLOR
            builder.contentTitle = "Iron Body Gym"
            builder.group = "ironbody_cuenta"
            builder.setFlag(Notification.FLAG_GROUP_SUMMARY, true)
            builder.setFlag(Notification.FLAG_AUTO_CANCEL, true)
            // The fixed id makes each call replace the one summary instead of adding another.
            NotificationHelper(context).manager.notify(SUMMARY_ID, builder.build())
        }
    }
}
