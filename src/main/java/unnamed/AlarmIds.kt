/*
 * Picks the alarm id for a notice: the id already stored for the same "type:id" route, else the
 * lowest id from 40000 up that no stored alarm holds.
 */
package unnamed

object AlarmIds {
    /**
     * The id of the stored alarm whose route is "type:id", so a notice deferred again replaces its
     * alarm; else the lowest free id from 40000 up.
     */
    @JvmStatic
    fun alarmIdFor(idToRoute: Map<Int, String?>, type: String, id: String): Int {
        val route = "$type:$id"
        for ((alarmId, alarmRoute) in idToRoute) {
            if (alarmRoute == route) {
                return alarmId
            }
        }
        var free = 40000
        while (idToRoute.containsKey(free)) {
            free++
        }
        return free
    }
}
