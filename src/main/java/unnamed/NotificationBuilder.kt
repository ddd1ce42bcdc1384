/*
 * Gathers the parts of a notice in plain fields and turns them into a platform Notification in
 * build(). AlarmNotifier, NotificationHelper and RestTimer fill in the fields and flags, then post
 * what build returns.
 */
package unnamed

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.os.Build

/**
 * Collects the parts of a notice as the callers set them. The icon, defaults, flags and time are
 * set on [notification]; build() makes the notice on the channel with all of them.
 */
class NotificationBuilder(private val context: Context, private val channelId: String) {
    @JvmField
    val notification = Notification()

    @JvmField
    var color = 0

    @JvmField
    var contentTitle: CharSequence? = null

    @JvmField
    var contentText: CharSequence? = null

    @JvmField
    var priority = 0

    @JvmField
    var group: String? = null

    @JvmField
    var contentIntent: PendingIntent? = null

    private var style: BigTextStyle? = null

    fun setStyle(style: BigTextStyle) {
        this.style = style
    }

    fun setFlag(flag: Int, on: Boolean) {
        // Example: with flags 16, setFlag(2, true) gives 18, and setFlag(16, false) then leaves 2.
        notification.flags = if (on) notification.flags or flag else notification.flags and flag.inv()
    }

    @Suppress("DEPRECATION")
    fun build(): Notification {
        // The constructor that takes a channel exists only from API 26; before that, the channel
        // id goes unused.
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(context, channelId) else Notification.Builder(context)
        builder.setSmallIcon(notification.icon)
            .setColor(color)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setPriority(priority)
            .setGroup(group)
            .setContentIntent(contentIntent)
            .setDefaults(notification.defaults)
            .setWhen(notification.`when`)
        // The style is copied into a platform BigTextStyle only when one was set.
        style?.let { builder.setStyle(Notification.BigTextStyle().bigText(it.bigText)) }
        val built = builder.build()
        // The flags are OR-ed onto the result after build, so the auto-cancel, ongoing and
        // group-summary flags set through setFlag reach the posted notice along with the flags
        // that the builder set.
        built.flags = built.flags or notification.flags
        return built
    }

    companion object {
        /** Cuts a text to the 5120 characters that a notice keeps. */
        @JvmStatic
        fun limitLength(text: CharSequence?): CharSequence? {
            // Example: a 6000-character body keeps its first 5120; null and shorter texts come
            // back as given.
            if (text != null && text.length > 5120) {
                return text.subSequence(0, 5120)
            }
            return text
        }
    }
}

class BigTextStyle {
    @JvmField
    var bigText: CharSequence? = null
}
