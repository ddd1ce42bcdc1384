/*
 * Forwards warnings, debug lines and loggability checks to android.util.Log after cutting the tag.
 */
package unnamed

import android.util.Log

/** android.util.Log, with tags cut to the 23 characters it allows. */
object AppLog {
    /**
     * A 30-character tag keeps its first 23; shorter tags pass unchanged.
     */
    fun truncateTag(tag: String): String = if (tag.length > 23) tag.substring(0, 23) else tag

    fun isLoggable(level: Int, tag: String): Boolean = Log.isLoggable(truncateTag(tag), level)

    fun warn(tag: String, message: String) {
        Log.w(truncateTag(tag), message)
    }

    fun debug(tag: String, message: String) {
        Log.d(truncateTag(tag), message)
    }
}
