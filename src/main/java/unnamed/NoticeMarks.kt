/*
 * Records, per push notice, whether it was handled, as a boolean under "type_id".
 */
package unnamed

import android.content.Context

/** Marks of the push notices already handled, kept in a preference file of their own. */
object NoticeMarks {
    /**
     * Example: type "aviso" and id "42" give "aviso_42".
     */
    @JvmStatic
    fun key(type: String, id: String): String = type + "_" + id

    fun isMarked(context: Context, key: String): Boolean = marks(context).getBoolean(key, false)

    fun mark(context: Context, key: String) {
        marks(context).edit().putBoolean(key, true).apply()
    }

    private fun marks(context: Context) = context.getSharedPreferences("ironbody_avisos_marcados", Context.MODE_PRIVATE)
}
