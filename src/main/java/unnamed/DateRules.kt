/*
 * Decides from the preferences in ironbody_gobierno_nativo whether a moment falls within the quiet
 * hours, and when those hours end.
 */
package unnamed

import android.content.Context
import com.cymedor.ironbody_clientes.MainActivity
import java.util.Calendar

/**
 * Quiet hours, from hora_silencio_inicio (default 22) to hora_silencio_fin (default 7): an account
 * notice that arrives within them is deferred to their end.
 */
object DateRules {
    @JvmStatic
    fun shouldDefer(context: Context, now: Calendar): Boolean {
        val start = context.getSharedPreferences("ironbody_gobierno_nativo", Context.MODE_PRIVATE).getInt("hora_silencio_inicio", 22)
        val end = quietEnd(context)
        // Example with the defaults 22 and 7: hours 23 and 3 defer, hours 7 and 12 do not. With
        // start 13 and end 15, only hours 13 and 14 defer.
        val hour = now.get(Calendar.HOUR_OF_DAY)
        // Quiet hours that pass midnight hold the hours from the start on and those before the end.
        return if (start > end) hour >= start || hour < end else hour >= start && hour < end
    }

    /** The end hour of the quiet hours: today when it is still ahead, else tomorrow. */
    @JvmStatic
    fun deferredTime(context: Context, now: Calendar): Long {
        val end = quietEnd(context)
        // With end 7, an hour of 23 gives day offset 1, so tomorrow; an hour of 3 gives 0; an hour
        // of exactly 7 also gives 1.
        val dayOffset = if (now.get(Calendar.HOUR_OF_DAY) < end) 0 else 1
        return MainActivity.computeTriggerMillis(dayOffset, end, 0)
    }

    private fun quietEnd(context: Context): Int =
        context.getSharedPreferences("ironbody_gobierno_nativo", Context.MODE_PRIVATE).getInt("hora_silencio_fin", 7)
}
