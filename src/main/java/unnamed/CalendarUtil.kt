package unnamed

import java.util.Calendar

object CalendarUtil {
    @JvmStatic
    fun now(): Calendar = Calendar.getInstance()
}
