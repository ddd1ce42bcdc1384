/*
 * Wraps camera characteristics and dynamic-range profiles in small holders. CompatHolder pairs a
 * kind number with an implementation object, and DEFAULT pairs kind 0 with a set that holds only
 * the standard profile.
 */
package unnamed

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.DynamicRangeProfiles

/** The camera that the caller hands in. */
interface CameraInfoSource

/** Reads the characteristics of a camera. */
class CharacteristicsReader(private val characteristics: CameraCharacteristics) : CameraInfoSource {
    /**
     * Returns null for a key that the camera does not report.
     */
    fun <T> get(key: CameraCharacteristics.Key<T>): T? = characteristics.get(key)
}

/** Keeps what it is given: the kind of implementation and the implementation. */
class CompatHolder(val kind: Int, val impl: Any)

class DynamicRangeProfilesWrapper(val profiles: DynamicRangeProfiles)

object DynamicRangeDefaults {
    /** Standard dynamic range only. */
    @JvmField
    val DEFAULT = CompatHolder(0, setOf(DynamicRangeProfiles.STANDARD))
}
