package unnamed

/** An expiry or deferred notice alarm, as scheduleAlarm stores it under "alarma_<id>". */
class AlarmData(
    @JvmField val id: Int,
    @JvmField val triggerMillis: Long,
    @JvmField val title: String,
    @JvmField val body: String,
    @JvmField val key: String?,
    @JvmField val notifId: Int,
    @JvmField val channel: String?,
    @JvmField val route: String?
)
