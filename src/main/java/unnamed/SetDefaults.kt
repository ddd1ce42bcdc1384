package unnamed

object SetDefaults {
    @JvmField
    val EMPTY_SET: Set<String> = emptySet()
}
