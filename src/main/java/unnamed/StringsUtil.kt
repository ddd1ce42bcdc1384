package unnamed

object StringsUtil {
    @JvmStatic
    fun toIntOrNull(s: String): Int? = s.toIntOrNull()

    @JvmStatic
    fun startsWith(s: String, prefix: String, ignoreCase: Boolean): Boolean = s.startsWith(prefix, ignoreCase)
}
