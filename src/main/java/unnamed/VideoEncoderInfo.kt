/*
 * Wraps an encoder's size checks so that chosen sizes pass, and keeps a list of device quirks that
 * callers look up by class.
 */
package unnamed

import android.util.Range
import android.util.Size

/** The caller's encoder info: the sizes its encoder supports. */
interface VideoEncoderInfo {
    fun isSizeSupported(width: Int, height: Int): Boolean

    fun getSupportedWidths(): Range<Int>

    fun getSupportedHeights(): Range<Int>
}

/** Reports its extra sizes as supported, and otherwise asks the info it wraps. */
class ForcedSizeEncoderInfo(private val info: VideoEncoderInfo) : VideoEncoderInfo {
    /**
     * Sizes added here pass isSizeSupported even when the wrapped info rejects them; the width and
     * height ranges are still the wrapped ones.
     */
    val extraSizes = HashSet<Size>()

    override fun isSizeSupported(width: Int, height: Int): Boolean =
        extraSizes.contains(Size(width, height)) || info.isSizeSupported(width, height)

    override fun getSupportedWidths(): Range<Int> = info.getSupportedWidths()

    override fun getSupportedHeights(): Range<Int> = info.getSupportedHeights()
}

/** The quirks that apply to this device; a caller adds them. */
object QuirkManager {
    @JvmField
    val quirks = Quirks()
}

class Quirks : ArrayList<Any>() {
    /** The quirk of that class, or null. */
    fun <T> get(quirkClass: Class<T>): T? {
        // The first quirk that is an instance of the class wins, so a subclass added earlier
        // shadows a later exact match.
        for (quirk in this) {
            if (quirkClass.isInstance(quirk)) {
                return quirkClass.cast(quirk)
            }
        }
        return null
    }
}
