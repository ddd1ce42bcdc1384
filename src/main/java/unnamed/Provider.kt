/*
 * A provider holds an optional config and a state that starts as the UNSET sentinel; only
 * DefaultProvider takes its config in the constructor.
 */
package unnamed

/** Ordinal 0 gives DefaultProvider, 1 ConcurrentProvider and 2 SimpleProvider. */
enum class ProviderType { DEFAULT, CONCURRENT, SIMPLE }

/** What a provider is configured with, handed in by the caller. */
interface ProviderConfig

object ProviderDefaults {
    /** The "no value yet" sentinel. */
    @JvmField
    val UNSET = Any()
}

/** Holds its config and its state, UNSET at the start. */
abstract class Provider {
    var config: ProviderConfig? = null

    var state: Any? = ProviderDefaults.UNSET
}

class DefaultProvider(config: ProviderConfig?) : Provider() {
    init {
        this.config = config
    }
}

class ConcurrentProvider : Provider()

class SimpleProvider : Provider()

object BranchErrors {
    fun noWhenBranchMatched() {
        throw NoWhenBranchMatchedException()
    }
}
