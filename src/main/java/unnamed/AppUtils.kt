/*
 * Gathers static helpers that other code calls through the companion object, plus three instance
 * hooks for subclasses. The camera helpers register message-channel handlers, combine rotations,
 * choose dynamic ranges and wrap encoder info. The stream, string and index helpers build results
 * or error text: readAllBytes hands its chunks to concatBuffers, and checkPositionIndexes builds
 * its messages through badSizeMessage. sortDependencies checks a component graph for duplicate
 * single-value providers and for cycles. scheduleAlarm writes each alarm to a private preferences
 * file under alarma_<id> before arming it, and loadScheduledAlarms reads those keys back, so both
 * depend on the same key and JSON layout.
 */
package unnamed

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.DynamicRangeProfiles
import android.opengl.Matrix
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.util.Size
import androidx.camera.video.internal.compat.quirk.MediaCodecInfoReportIncorrectInfoQuirk
import com.cymedor.ironbody_clientes.VencimientoReceiver
import java.io.InputStream
import java.math.RoundingMode
import java.util.ArrayDeque
import java.util.Collections
import java.util.concurrent.Executor
import org.json.JSONObject

/** App-wide utilities, factory functions, and top-level helpers. */
abstract class AppUtils {

    companion object {
        /**
         * A single shared zero-length array; since it has no elements, it can be handed out again
         * and again without copying.
         */
        @JvmField
        val EMPTY_STRING_ARRAY = arrayOf<String>()

        @JvmField
        val LOCK = Any()

        @JvmField
        val WORKER_POOL = ExecutorProvider(11)

        /**
         * Binds five named message channels, each to an AspectRatioStrategyHandler whose second
         * argument, 0 to 4, picks the call it serves in the order the channels are built. A null
         * api detaches every handler, so the same method both registers and unregisters. In that
         * case the codec falls back to DefaultCodec(0), because there is no registrar to ask.
         */
        @JvmStatic
        fun setUpAspectRatioStrategyChannels(messenger: Messenger, api: AspectRatioStrategyApi?) {
            val codec: PigeonCodec = if (api != null) api.registrar.getCodec() else DefaultCodec(0)
            val defaultConstructorChannel = PigeonChannel(
                messenger,
                "dev.flutter.pigeon.camera_android_camerax.AspectRatioStrategy.pigeon_defaultConstructor",
                codec, null, 4
            )
            if (api != null) {
                defaultConstructorChannel.setHandler(AspectRatioStrategyHandler(api, 0))
            } else {
                defaultConstructorChannel.setHandler(null)
            }
            val ratio169Channel = PigeonChannel(
                messenger,
                "dev.flutter.pigeon.camera_android_camerax.AspectRatioStrategy.ratio_16_9FallbackAutoStrategy",
                codec, null, 4
            )
            if (api != null) {
                ratio169Channel.setHandler(AspectRatioStrategyHandler(api, 1))
            } else {
                ratio169Channel.setHandler(null)
            }
            val ratio43Channel = PigeonChannel(
                messenger,
                "dev.flutter.pigeon.camera_android_camerax.AspectRatioStrategy.ratio_4_3FallbackAutoStrategy",
                codec, null, 4
            )
            if (api != null) {
                ratio43Channel.setHandler(AspectRatioStrategyHandler(api, 2))
            } else {
                ratio43Channel.setHandler(null)
            }
            val fallbackRuleChannel = PigeonChannel(
                messenger,
                "dev.flutter.pigeon.camera_android_camerax.AspectRatioStrategy.getFallbackRule",
                codec, null, 4
            )
            if (api != null) {
                fallbackRuleChannel.setHandler(AspectRatioStrategyHandler(api, 3))
            } else {
                fallbackRuleChannel.setHandler(null)
            }
            val preferredRatioChannel = PigeonChannel(
                messenger,
                "dev.flutter.pigeon.camera_android_camerax.AspectRatioStrategy.getPreferredAspectRatio",
                codec, null, 4
            )
            if (api != null) {
                preferredRatioChannel.setHandler(AspectRatioStrategyHandler(api, 4))
            } else {
                preferredRatioChannel.setHandler(null)
            }
        }

        /**
         * Same pattern as the aspect-ratio setup, but for six channels whose
         * ProcessCameraProviderHandler indices run from 0 to 5. A null api clears all six
         * handlers.
         */
        @JvmStatic
        fun setUpProcessCameraProviderChannels(messenger: Messenger, api: ProcessCameraProviderApi?) {
            val codec: PigeonCodec = if (api != null) api.registrar.getCodec() else DefaultCodec(0)
            val getInstanceChannel = PigeonChannel(
                messenger,
                "dev.flutter.pigeon.camera_android_camerax.ProcessCameraProvider.getInstance",
                codec, null, 4
            )
            if (api != null) {
                getInstanceChannel.setHandler(ProcessCameraProviderHandler(api, 0))
            } else {
                getInstanceChannel.setHandler(null)
            }
            val cameraInfosChannel = PigeonChannel(
                messenger,
                "dev.flutter.pigeon.camera_android_camerax.ProcessCameraProvider.getAvailableCameraInfos",
                codec, null, 4
            )
            if (api != null) {
                cameraInfosChannel.setHandler(ProcessCameraProviderHandler(api, 1))
            } else {
                cameraInfosChannel.setHandler(null)
            }
            val bindChannel = PigeonChannel(
                messenger,
                "dev.flutter.pigeon.camera_android_camerax.ProcessCameraProvider.bindToLifecycle",
                codec, null, 4
            )
            if (api != null) {
                bindChannel.setHandler(ProcessCameraProviderHandler(api, 2))
            } else {
                bindChannel.setHandler(null)
            }
            val isBoundChannel = PigeonChannel(
                messenger,
                "dev.flutter.pigeon.camera_android_camerax.ProcessCameraProvider.isBound",
                codec, null, 4
            )
            if (api != null) {
                isBoundChannel.setHandler(ProcessCameraProviderHandler(api, 3))
            } else {
                isBoundChannel.setHandler(null)
            }
            val unbindChannel = PigeonChannel(
                messenger,
                "dev.flutter.pigeon.camera_android_camerax.ProcessCameraProvider.unbind",
                codec, null, 4
            )
            if (api != null) {
                unbindChannel.setHandler(ProcessCameraProviderHandler(api, 4))
            } else {
                unbindChannel.setHandler(null)
            }
            val unbindAllChannel = PigeonChannel(
                messenger,
                "dev.flutter.pigeon.camera_android_camerax.ProcessCameraProvider.unbindAll",
                codec, null, 4
            )
            if (api != null) {
                unbindAllChannel.setHandler(ProcessCameraProviderHandler(api, 5))
            } else {
                unbindAllChannel.setHandler(null)
            }
        }

        /**
         * Reads the stream to its end into a list of growing chunks and joins them once with
         * concatBuffers, so no chunk is copied while reading. The first chunk is 128 bytes:
         * highestOneBit(0) is 0, and max(128, 0) is 128. Later chunks grow fourfold below 4096
         * bytes and twofold after that, giving 128, 512, 2048, 8192, 16384 and so on.
         */
        @JvmStatic
        fun readAllBytes(input: InputStream): ByteArray {
            val buffers = ArrayDeque<ByteArray>(20)
            var bufferSize = Math.min(8192, Math.max(128, Integer.highestOneBit(0) * 2))
            var totalBytes = 0
            while (totalBytes < 2147483639) {
                // The last chunk is cut short so that totalBytes can never pass 2147483639. Once
                // that total is reached, the outer loop ends.
                val chunkSize = Math.min(bufferSize, 2147483639 - totalBytes)
                val buffer = ByteArray(chunkSize)
                buffers.add(buffer)
                var offset = 0
                while (offset < chunkSize) {
                    val read = input.read(buffer, offset, chunkSize - offset)
                    // At end of stream, totalBytes counts only the filled part of the last chunk,
                    // so concatBuffers drops that chunk's unused tail.
                    if (read == -1) {
                        return concatBuffers(buffers, totalBytes)
                    }
                    offset += read
                    totalBytes += read
                }
                // Grow the next chunk, clamping to the int range
                val nextSize = bufferSize.toLong() * (if (bufferSize < 4096) 4 else 2)
                // The product is computed as a Long, so doubling past Int.MAX_VALUE is caught and
                // clamped instead of wrapping to a negative size.
                bufferSize = if (nextSize > Int.MAX_VALUE.toLong()) {
                    Int.MAX_VALUE
                } else if (nextSize < Int.MIN_VALUE.toLong()) {
                    Int.MIN_VALUE
                } else {
                    nextSize.toInt()
                }
            }
            // After exactly 2147483639 bytes, one more successful read means the data cannot fit
            // in an array, so the method fails instead of returning a truncated result.
            if (input.read() != -1) {
                throw OutOfMemoryError("input is too large to fit in a byte array")
            }
            return concatBuffers(buffers, 2147483639)
        }

        /**
         * Scans for the first ASCII capital letter. If there is none, the same String instance is
         * returned with no allocation; otherwise only the characters from that point on are
         * converted, in a copied array.
         */
        @JvmStatic
        fun toLowerCaseAscii(s: String): String {
            val length = s.length
            var i = 0
            while (i < length) {
                if (isAsciiUpper(s[i])) {
                    val chars = s.toCharArray()
                    while (i < length) {
                        val c = chars[i]
                        if (isAsciiUpper(c)) {
                            // ASCII upper- and lowercase letters differ only in bit 0x20, so 'A'
                            // (65) xor 32 gives 'a' (97). Non-ASCII letters such as 'Ä' fail
                            // isAsciiUpper and stay unchanged.
                            chars[i] = (c.code xor 0x20).toChar()
                        }
                        i++
                    }
                    return String(chars)
                }
                i++
            }
            return s
        }

        /**
         * Runs block with the collector and the earlier failure, if there is one. If block throws
         * a different Throwable, cause is attached to it as suppressed so neither is lost. If
         * block rethrows cause itself, it is thrown as is, because a Throwable cannot suppress
         * itself.
         */
        @JvmStatic
        suspend fun callSuspending(collector: ValueCollector, block: suspend (ValueCollector, Throwable?) -> Unit, cause: Throwable?) {
            try {
                block(collector, cause)
            } catch (e2: Throwable) {
                if (cause != null && cause !== e2) {
                    e2.addSuppressed(cause)
                }
                throw e2
            }
        }

        /**
         * Callers pass a value already known to be out of range. A negative index gives the
         * "negative" message; else it says index exceeds size. For example, (5, 3, "start index")
         * gives "start index (5) must not be greater than size (3)". A negative size goes to
         * ArgumentErrors.throwIllegalArgument.
         */
        @JvmStatic
        fun badSizeMessage(index: Int, size: Int, description: String): String? {
            val format: String
            val args: Array<Any?>
            if (index >= 0) {
                if (size < 0) {
                    ArgumentErrors.throwIllegalArgument("negative size: $size")
                    return null
                }
                args = arrayOf<Any?>(description, index, size)
                format = "%s (%s) must not be greater than size (%s)"
            } else {
                args = arrayOf<Any?>(description, index)
                format = "%s (%s) must not be negative"
            }
            return TextFormat.format(format, *args)
        }

        /**
         * Seals builder by marking it read-only after checkIsMutable. A builder with no elements
         * is swapped for the shared CollectionBuilder.EMPTY, so callers must use the returned
         * value rather than the argument.
         */
        @JvmStatic
        fun buildCollection(builder: CollectionBuilder): CollectionBuilder {
            builder.checkIsMutable()
            builder.isReadOnly = true
            if (builder.size > 0) {
                return builder
            }
            return CollectionBuilder.EMPTY
        }

        /**
         * Accepts 0 <= index < size, and the negative-index message is checked before the size.
         * For example, (3, 3) throws IndexOutOfBoundsException with "index (3) must be less than
         * size (3)", and (-1, 3) gives "index (-1) must not be negative".
         */
        @JvmStatic
        fun checkElementIndex(index: Int, size: Int) {
            if (index < 0 || index >= size) {
                val err = if (index < 0) {
                    TextFormat.format("%s (%s) must not be negative", "index", index)
                } else if (size < 0) {
                    ArgumentErrors.throwIllegalArgument("negative size: $size")
                    return
                } else {
                    TextFormat.format("%s (%s) must be less than size (%s)", "index", index, size)
                }
                throw IndexOutOfBoundsException(err)
            }
        }

        /**
         * Accepts 0 <= start <= end <= size, so end may equal size. Messages name start first,
         * then end, then their order. (6, 7, 5) reports the start index, while (2, 1, 5) has both
         * indexes in range and gives "end index (1) must not be less than start index (2)".
         */
        @JvmStatic
        fun checkPositionIndexes(start: Int, end: Int, size: Int) {
            if (start < 0 || end < start || end > size) {
                throw IndexOutOfBoundsException(
                    if (start < 0 || start > size) {
                        badSizeMessage(start, size, "start index")
                    } else if (end < 0 || end > size) {
                        badSizeMessage(end, size, "end index")
                    } else {
                        TextFormat.format("end index (%s) must not be less than start index (%s)", end, start)
                    }
                )
            }
        }

        /**
         * Returns PERMISSION_GRANTED or PERMISSION_DENIED for this process's pid and uid. On API
         * 33 and up, and for any other permission, the framework check decides.
         */
        @JvmStatic
        fun checkSelfPermission(context: Context, permission: String): Int {
            // Before API 33 the notification permission is derived from the notification settings
            if (Build.VERSION.SDK_INT < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
                if (NotificationHelper(context).manager.areNotificationsEnabled()) {
                    return PackageManager.PERMISSION_GRANTED
                }
                return PackageManager.PERMISSION_DENIED
            }
            return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
        }

        /**
         * Joins the chunks from readAllBytes into one array of totalBytes, removing each chunk
         * from the deque as it goes. If the first chunk holds exactly totalBytes, it is returned
         * itself with no copy.
         */
        @JvmStatic
        fun concatBuffers(buffers: ArrayDeque<ByteArray>, totalBytes: Int): ByteArray {
            if (buffers.isEmpty()) {
                return ByteArray(0)
            }
            val first = buffers.remove()
            if (first.size == totalBytes) {
                return first
            }
            // Example: chunks of 128 and 512 with totalBytes 300. The first chunk is copied into
            // an array extended to 300, then 172 bytes of the second chunk go in at position 128,
            // and the rest of the second chunk is dropped.
            var remaining = totalBytes - first.size
            val result = java.util.Arrays.copyOf(first, totalBytes)
            var position = totalBytes - remaining
            while (remaining > 0) {
                val buffer = buffers.remove()
                val bytesToCopy = minOf(remaining, buffer.size)
                System.arraycopy(buffer, 0, result, position, bytesToCopy)
                remaining -= bytesToCopy
                position += bytesToCopy
            }
            return result
        }

        /**
         * Builds a graph with one node per providing component and checks it; the list itself is
         * not reordered. Nodes that nothing depends on are peeled off repeatedly. If fewer than
         * components.size nodes are removed, DependencyCycleException is thrown.
         */
        @JvmStatic
        fun sortDependencies(components: ArrayList<ComponentInfo>) {
            val keyToProviders = HashMap<DependencyKey, HashSet<DependencyNode>>(components.size)
            for (component in components) {
                val node = DependencyNode(component)
                for (type in component.provides) {
                    // Kind 0 marks a single-value provider. Its key has the set flag false, and
                    // only one component may provide that type. Other kinds share a set key that
                    // any number of components may provide.
                    val isSingleValue = component.kind == 0
                    val key = DependencyKey(type, !isSingleValue)
                    if (!keyToProviders.containsKey(key)) {
                        keyToProviders[key] = HashSet()
                    }
                    val providers = keyToProviders[key]
                    // A second provider for a single-value type ends the check through
                    // ArgumentErrors.throwIllegalArgumentJoined, before any edges are built.
                    if (providers!!.isNotEmpty() && isSingleValue) {
                        ArgumentErrors.throwIllegalArgumentJoined("Multiple components provide ", type, ".")
                        return
                    }
                    providers.add(node)
                }
            }
            
            for (providers in keyToProviders.values) {
                for (node in providers) {
                    for (dependency in node.component.dependencies) {
                        // Only dependencies with injection 0 become edges. Cardinality 2 looks up
                        // the set key, so such a dependency links to every provider of that type.
                        // A target with no provider adds no edge.
                        if (dependency.injection == 0) {
                            val set = keyToProviders[DependencyKey(dependency.target, dependency.cardinality == 2)]
                            if (set != null) {
                                for (targetNode in set) {
                                    node.dependencies.add(targetNode)
                                    targetNode.dependents.add(node)
                                }
                            }
                        }
                    }
                }
            }
            
            val allNodes = HashSet<DependencyNode>()
            for (providers in keyToProviders.values) {
                allNodes.addAll(providers)
            }
            
            // Starts from nodes with no dependents. Removing a node frees its dependencies, and a
            // dependency joins the queue once its last dependent is gone. A node on a cycle always
            // keeps a dependent, so it is never reached.
            val noIncoming = HashSet<DependencyNode>()
            for (node in allNodes) {
                if (node.dependents.isEmpty()) {
                    noIncoming.add(node)
                }
            }
            
            var processedCount = 0
            while (noIncoming.isNotEmpty()) {
                val startNode = noIncoming.iterator().next()
                noIncoming.remove(startNode)
                processedCount++
                for (dependentNode in startNode.dependencies) {
                    dependentNode.dependents.remove(startNode)
                    if (dependentNode.dependents.isEmpty()) {
                        noIncoming.add(dependentNode)
                    }
                }
            }
            
            // Leftover nodes that both depend on something and have dependents are reported. For
            // example, if A needs B and B needs A, both are listed.
            if (processedCount != components.size) {
                val cycleNodes = ArrayList<ComponentInfo>()
                for (node in allNodes) {
                    if (!node.dependents.isEmpty() && !node.dependencies.isEmpty()) {
                        cycleNodes.add(node.component)
                    }
                }
                throw DependencyCycleException("Dependency cycle detected: " + cycleNodes.toTypedArray().contentToString())
            }
        }

        /**
         * Info that is already a ForcedSizeEncoderInfo is reused, so repeated calls collect sizes
         * on one wrapper instead of nesting wrappers. Otherwise the info is wrapped when
         * MediaCodecInfoReportIncorrectInfoQuirk is present or when forceSwappedSize is reported
         * unsupported.
         */
        @JvmStatic
        fun wrapEncoderInfoWithSize(encoderInfo: VideoEncoderInfo, forceSwappedSize: Size?): VideoEncoderInfo {
            val finalEncoderInfo = encoderInfo as? ForcedSizeEncoderInfo ?: run {
                val quirk = QuirkManager.quirks.get(MediaCodecInfoReportIncorrectInfoQuirk::class.java)
                val needsWrapping = quirk != null ||
                    (forceSwappedSize != null &&
                    !encoderInfo.isSizeSupported(forceSwappedSize.width, forceSwappedSize.height))
                if (needsWrapping) {
                    // The warning is logged only when the size made the wrapper necessary, not
                    // when the quirk did.
                    if (quirk == null) {
                        AppLog.warn("VideoEncoderInfoWrapper", "Detected that the device does not support a size $forceSwappedSize that should be valid in widths/heights = ${encoderInfo.getSupportedWidths()}/${encoderInfo.getSupportedHeights()}")
                    }
                    ForcedSizeEncoderInfo(encoderInfo)
                } else encoderInfo
            }
            // The size is added to extraSizes whether the wrapper is new or reused. Without a
            // wrapper or a size, nothing changes.
            if (forceSwappedSize != null && finalEncoderInfo is ForcedSizeEncoderInfo) {
                finalEncoderInfo.extraSizes.add(forceSwappedSize)
            }
            return finalEncoderInfo
        }

        /**
         * Below API 33, or when the camera reports no dynamic range profiles, returns
         * DynamicRangeDefaults.DEFAULT; otherwise it wraps the reported profiles. source must be a
         * CharacteristicsReader, or the cast throws ClassCastException.
         */
        @JvmStatic
        fun getDynamicRanges(source: CameraInfoSource): CompatHolder {
            val sdkInt = Build.VERSION.SDK_INT
            var ranges: CompatHolder? = null
            if (sdkInt >= 33) {
                val key = CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES
                val profiles = (source as CharacteristicsReader).get(key) as DynamicRangeProfiles?
                if (profiles != null) {
                    if (sdkInt < 33) {
                        throw IllegalStateException("DynamicRangeProfiles can only be converted to DynamicRangesCompat on API 33 or higher. is not supported on API $sdkInt (requires API 33)")
                    }
                    ranges = CompatHolder(14, DynamicRangeProfilesWrapper(profiles))
                }
            }
            if (ranges == null) {
                return DynamicRangeDefaults.DEFAULT
            }
            return ranges
        }

        /**
         * Both branches run tasks on the main thread. API 28 added Context.getMainExecutor, and
         * earlier releases post through a Handler on the main looper.
         */
        @JvmStatic
        fun getMainExecutor(context: Context): Executor {
            return if (Build.VERSION.SDK_INT >= 28) {
                context.mainExecutor
            } else {
                HandlerExecutor(1, Handler(context.mainLooper))
            }
        }

        /**
         * Combines two rotations into one in 0..359 when both inputs are in 0..359. Opposite
         * facing subtracts: dest 90 and source 270 give (-90 + 270 + 360) % 360 = 180. Same facing
         * adds: 90 and 270 give 360 % 360 = 0. The added 360 keeps the result non-negative, so
         * dest 270 and source 0 give 90.
         */
        @JvmStatic
        fun getRelativeImageRotation(destRotationDegrees: Int, sourceRotationDegrees: Int, isOppositeFacing: Boolean): Int {
            val result = if (isOppositeFacing) {
                (-destRotationDegrees + sourceRotationDegrees + 360) % 360
            } else {
                (sourceRotationDegrees + destRotationDegrees) % 360
            }
            // The debug message is built only when the tag is loggable at level 2, so the string
            // is not assembled otherwise.
            val tag = AppLog.truncateTag("CameraOrientationUtil")
            if (AppLog.isLoggable(2, tag)) {
                AppLog.debug("CameraOrientationUtil", "getRelativeImageRotation: destRotationDegrees=$destRotationDegrees, sourceRotationDegrees=$sourceRotationDegrees, isOppositeFacing=$isOppositeFacing, result=$result")
            }
            return result
        }

        @JvmStatic
        fun isAsciiUpper(c: Char): Boolean {
            return c in 'A'..'Z'
        }

        /**
         * Picks the implementation by the ProviderType ordinal. Ordinal 0 passes config to
         * DefaultProvider's constructor. Ordinals 1 and 2 set config and the shared
         * ProviderDefaults.UNSET state on a ConcurrentProvider or a SimpleProvider. Any other
         * ordinal goes to BranchErrors.noWhenBranchMatched.
         */
        @JvmStatic
        fun createProvider(providerType: ProviderType, config: ProviderConfig?): Provider? {
            val unset = ProviderDefaults.UNSET
            val i = providerType.ordinal
            if (i == 0) {
                return DefaultProvider(config)
            }
            if (i == 1) {
                val providerImpl = ConcurrentProvider()
                providerImpl.config = config
                providerImpl.state = unset
                return providerImpl
            }
            if (i != 2) {
                BranchErrors.noWhenBranchMatched()
                return null
            }
            val providerImpl2 = SimpleProvider()
            providerImpl2.config = config
            providerImpl2.state = unset
            return providerImpl2
        }

        /**
         * Reads back what scheduleAlarm stores: each key of the form alarma_<int> whose value
         * parses as JSON becomes an AlarmData. A key with a non-number suffix, such as alarma_x,
         * is skipped.
         */
        @JvmStatic
        fun loadScheduledAlarms(context: Context): ArrayList<AlarmData> {
            val arrayList = ArrayList<AlarmData>()
            for (entry in context.getSharedPreferences("ironbody_alarmas_programadas", Context.MODE_PRIVATE).all.entries) {
                val key = entry.key
                // Other keys in the same preferences file are ignored.
                if (key.startsWith("alarma_", false)) {
                    val substring = if (key.startsWith("alarma_", false)) key.substring(7) else key
                    substring.toIntOrNull()?.let { parsedInt ->
                        val sharedPreferences = context.getSharedPreferences("ironbody_alarmas_programadas", Context.MODE_PRIVATE)
                        val string = "alarma_$parsedInt"
                        val jsonString = sharedPreferences.getString(string, null)
                        // Missing fields fall back to defaults: trigger 0, a fixed title, an empty
                        // body, a notif_id equal to the id from the key, and null for llave, canal
                        // and ruta. The id comes from the key, not from the stored alarma_id
                        // field.
                        var alarmData: AlarmData? = null
                        if (jsonString != null) {
                            try {
                                val jSONObject = JSONObject(jsonString)
                                alarmData = AlarmData(
                                    parsedInt,
                                    jSONObject.optLong("trigger", 0L),
                                    jSONObject.optString("titulo", "Demo Fitness Club"),
                                    jSONObject.optString("cuerpo", ""),
                                    if (jSONObject.has("llave")) jSONObject.optString("llave") else null,
                                    jSONObject.optInt("notif_id", parsedInt),
                                    if (jSONObject.has("canal")) jSONObject.optString("canal") else null,
                                    if (jSONObject.has("ruta")) jSONObject.optString("ruta") else null
                                )
                            } catch (e: Exception) {
                                // Malformed entries are skipped
                                alarmData = null
                            }
                        }
                        if (alarmData != null) {
                            arrayList.add(alarmData)
                        }
                    }
                }
            }
            return arrayList
        }

        /**
         * Returns an immutable one-element list, and a null element is allowed.
         */
        @JvmStatic
        fun listOfSingle(value: Any?): List<Any?> {
            return Collections.singletonList(value)
        }

        /**
         * Returns the exponent of a power of two, for example 8 gives 3 and 1 gives 0. Any other
         * positive x throws ArithmeticException. x <= 0 goes to ArgumentErrors.throwIllegalArgument.
         */
        @JvmStatic
        fun log2Exact(x: Int): Int {
            val mode = RoundingMode.UNNECESSARY
            if (x > 0) {
                when (mode) {
                    RoundingMode.UNNECESSARY -> {
                        // Subtracting 1 clears the lowest set bit and sets the bits below it, so
                        // the AND is zero only for a power of two. For 8, 7 and 8 gives 0; for 6,
                        // 5 and 6 gives 4, so it throws.
                        if (((x - 1) and x) != 0) {
                            throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
                        }
                    }
                    RoundingMode.DOWN, RoundingMode.FLOOR -> {}
                    RoundingMode.UP, RoundingMode.CEILING -> return 32 - Integer.numberOfLeadingZeros(x - 1)
                    RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
                        val leadingZeros = Integer.numberOfLeadingZeros(x)
                        return 31 - leadingZeros + (((-1257966797 ushr leadingZeros) - x) ushr 31)
                    }
                    else -> throw AssertionError()
                }
                // For a power of two, the exponent is 31 minus the number of leading zeros. 8 has
                // 28 leading zeros, giving 3.
                return 31 - Integer.numberOfLeadingZeros(x)
            }
            ArgumentErrors.throwIllegalArgument("x ($x) must be > 0")
            return 0
        }

        /**
         * first must be the same length as second or one character longer. "abc" and "xy" give
         * "axbyc". Any other length difference goes to ArgumentErrors.throwIllegalArgument.
         */
        @JvmStatic
        fun interleave(first: String, second: String): String? {
            val diff = first.length - second.length
            if (diff >= 0 && diff <= 1) {
                val length = first.length
                val capacity = second.length + length
                val builder = StringBuilder(capacity)
                for (i in 0 until first.length) {
                    builder.append(first[i])
                    // The guard lets first be one character longer: its last character is appended
                    // with no partner from second.
                    if (second.length > i) {
                        builder.append(second[i])
                    }
                }
                return builder.toString()
            }
            ArgumentErrors.throwIllegalArgument("Invalid input received")
            return null
        }

        /**
         * Rotates about the z axis around the point (0.5, 0.5) rather than the origin. Each call
         * post-multiplies, so points are first moved by -0.5, then rotated, then moved back, and
         * the center of the unit square stays in place.
         */
        @JvmStatic
        fun rotateAroundCenter(matrix: FloatArray, degrees: Float) {
            Matrix.translateM(matrix, 0, 0.5f, 0.5f, 0.0f)
            Matrix.rotateM(matrix, 0, degrees, 0.0f, 0.0f, 1.0f)
            Matrix.translateM(matrix, 0, -0.5f, -0.5f, 0.0f)
        }

        /**
         * Mirrors y about 0.5 with the same translate, scale and translate-back pattern, so y
         * becomes 1 - y. For example, 0.25 maps to 0.75, and x is unchanged.
         */
        @JvmStatic
        fun flipVertically(matrix: FloatArray) {
            Matrix.translateM(matrix, 0, 0.0f, 0.5f, 0.0f)
            Matrix.scaleM(matrix, 0, 1.0f, -1.0f, 1.0f)
            Matrix.translateM(matrix, 0, -0.0f, -0.5f, 0.0f)
        }

        /**
         * First stores the alarm as JSON under alarma_<alarmId> so that loadScheduledAlarms can
         * rebuild it later. It then arms an alarm that broadcasts to VencimientoReceiver with the
         * same fields as extras.
         */
        @JvmStatic
        fun scheduleAlarm(
            context: Context,
            alarmId: Int,
            triggerAtMillis: Long,
            title: String?,
            body: String?,
            key: String?,
            notificationId: Int,
            channel: String?,
            route: String?
        ) {
            val json = JSONObject()
            json.put("trigger", triggerAtMillis)
            json.put("alarma_id", alarmId)
            // org.json drops a key that is put with a null value. A null title or body is
            // therefore not stored, and loadScheduledAlarms uses its defaults for them.
            json.put("titulo", title)
            json.put("cuerpo", body)
            if (key != null) {
                json.put("llave", key)
            }
            json.put("notif_id", notificationId)
            if (channel != null) {
                json.put("canal", channel)
            }
            if (route != null) {
                json.put("ruta", route)
            }
            // Reusing an alarmId overwrites the stored entry for that id.
            context.getSharedPreferences("ironbody_alarmas_programadas", Context.MODE_PRIVATE).edit()
                .putString("alarma_$alarmId", json.toString()).apply()
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, VencimientoReceiver::class.java)
            intent.putExtra("alarma_id", alarmId)
            intent.putExtra("titulo", title)
            intent.putExtra("cuerpo", body)
            if (key != null) {
                intent.putExtra("llave", key)
            }
            intent.putExtra("notif_id", notificationId)
            if (channel != null) {
                intent.putExtra("canal", channel)
            }
            if (route != null) {
                intent.putExtra("ruta", route)
            }
            // alarmId is the request code, so each id gets its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one. AlarmManager replaces
            // an alarm already set with the same PendingIntent, so rescheduling an id moves the
            // alarm instead of adding a second one.
            val pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // RTC_WAKEUP wakes the device at the wall-clock time triggerAtMillis.
            // setAndAllowWhileIdle lets the alarm fire during device idle, but its timing is not
            // exact.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
        }

        /**
         * Chooses the registration path by API level: ReceiverRegistrar handles 33 and up and 26
         * to 32, and older releases register directly. The direct path passes no broadcast
         * permission and a null handler, so onReceive runs on the main thread.
         */
        @JvmStatic
        fun registerReceiverCompat(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
            val sdkInt = Build.VERSION.SDK_INT
            if (sdkInt >= 33) {
                ReceiverRegistrar.registerOnApi33(context, receiver, filter)
                return
            }
            if (sdkInt >= 26) {
                ReceiverRegistrar.registerOnApi26(context, receiver, filter)
                return
            }
            context.registerReceiver(receiver, filter, null, null)
        }

        /**
         * A null or empty entry goes to ArgumentErrors.throwIllegalArgument before anything is
         * requested.
         */
        @JvmStatic
        fun requestPermissions(activity: Activity, permissions: Array<String?>, requestCode: Int) {
            // Collects the positions of POST_NOTIFICATIONS on releases before API 33 so they can
            // be left out of the request, checking each entry for null or empty along the way.
            val indicesToSkip = HashSet<Int>()
            for (i in permissions.indices) {
                if (TextUtils.isEmpty(permissions[i])) {
                    ArgumentErrors.throwIllegalArgument("Permission request for permissions " + permissions.contentToString() + " must not contain null or empty values")
                    return
                }
                // The notification permission does not exist before API 33
                if (Build.VERSION.SDK_INT < 33 && TextUtils.equals(permissions[i], "android.permission.POST_NOTIFICATIONS")) {
                    indicesToSkip.add(i)
                }
            }
            val skipCount = indicesToSkip.size
            // Example on API 30: [CAMERA, POST_NOTIFICATIONS] becomes [CAMERA]. If every entry is
            // skipped, the method returns without requesting anything, so no permission result
            // follows from this call.
            val filtered = if (skipCount > 0) arrayOfNulls<String>(permissions.size - skipCount) else permissions
            if (skipCount > 0) {
                if (skipCount == permissions.size) {
                    return
                }
                var next = 0
                for (i in permissions.indices) {
                    if (!indicesToSkip.contains(i)) {
                        filtered[next] = permissions[i]
                        next++
                    }
                }
            }
            activity.requestPermissions(filtered, requestCode)
        }
    }

    /**
     * onBeforeBind and onAfterBind do nothing unless a subclass overrides them, while every
     * concrete subclass must implement dispatch.
     */
    open fun onBeforeBind(binder: ViewBinder) {}

    abstract fun dispatch(command: CommandMessage)

    open fun onAfterBind(listener: ChildListener) {}
}
