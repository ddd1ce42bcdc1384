/*
 * Helpers that throw IllegalArgumentException, one with a fixed message and one joining three
 * values, plus a filler for %s templates.
 */
package unnamed

object ArgumentErrors {
    fun throwIllegalArgument(message: String) {
        throw IllegalArgumentException(message)
    }

    fun throwIllegalArgumentJoined(first: Any?, second: Any?, third: Any?) {
        throw IllegalArgumentException("$first$second$third")
    }
}

object TextFormat {
    /** Fills each %s of [template] in turn with the next of [args]. */
    fun format(template: String, vararg args: Any?): String {
        val builder = StringBuilder()
        var start = 0
        for (arg in args) {
            // Example: format("a%sb%s", 1) fills the first %s and keeps the rest, giving "a1b%s";
            // format("x", 1) finds no %s and ignores the spare argument.
            val at = template.indexOf("%s", start)
            if (at < 0) {
                break
            }
            builder.append(template, start, at).append(arg)
            start = at + 2
        }
        return builder.append(template, start, template.length).toString()
    }
}
