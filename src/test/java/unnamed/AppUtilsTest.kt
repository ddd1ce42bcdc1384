/*
 * Exercises AppUtils' static helpers with small fakes in place of platform or host objects.
 * HostMessenger records the handler each setup call registers per channel and replays a message
 * through the same DefaultCodec the registrar hands out, so encoded replies can be decoded and
 * compared. runSuspending runs suspend helpers synchronously and returns their Result, and thrown
 * captures an expected exception type to check its message. Global state that tests change
 * (SDK_INT, QuirkManager.quirks) is restored in finally blocks so later tests see the real values.
 */
package unnamed

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.DynamicRangeProfiles
import android.opengl.Matrix
import android.os.Build
import android.os.Looper
import android.util.Range
import android.util.Size
import androidx.camera.video.internal.compat.quirk.MediaCodecInfoReportIncorrectInfoQuirk
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Returns the exception when it is a T and rethrows any other type, so a wrong exception still
     * fails the test. fail always throws, so the final throw only satisfies the compiler's return
     * type.
     */
    private inline fun <reified T : Throwable> thrown(block: () -> Unit): T {
        try {
            block()
        } catch (e: Throwable) {
            if (e is T) return e
            throw e
        }
        fail("nothing thrown")
        throw AssertionError()
    }

    /**
     * The continuation stores the Result when the block finishes. This works only for blocks that
     * complete without truly suspending; otherwise result is still null and !! throws.
     */
    private fun <T> runSuspending(block: suspend () -> T): Result<T> {
        var result: Result<T>? = null
        block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        return result!!
    }

    /** A messenger that keeps its handlers and delivers a message as the host does. */
    private class HostMessenger : Messenger {
        /**
         * A null handler is stored under its channel rather than removed, which is what lets the
         * camera test count every channel after unregistering.
         */
        val handlers = LinkedHashMap<String, ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?>()

        override fun setMessageHandler(channel: String, handler: ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?) {
            handlers[channel] = handler
        }

        /**
         * The reply is captured only if the handler answers synchronously. Sending on a channel
         * with no entry fails on the !!.
         */
        fun send(channel: String, message: Any?): Any? {
            val codec = DefaultCodec(0)
            var reply: Any? = null
            handlers[channel]!!(codec.encode(message)) { reply = codec.decode(it) }
            return reply
        }
    }

    /**
     * The registrar returns the same codec kind that HostMessenger uses, so values encoded on one
     * side decode on the other.
     */
    private val codecRegistrar = object : PigeonRegistrar {
        override fun getCodec(): PigeonCodec = DefaultCodec(0)
    }

    @Test
    fun cameraChannelsReachTheApiOperationOfTheirIndex() {
        val messenger = HostMessenger()
        AppUtils.setUpAspectRatioStrategyChannels(messenger, object : AspectRatioStrategyApi {
            override val registrar = codecRegistrar
            // Each operation prefixes its own index, so the reply shows which API method a channel
            // reached.
            override fun pigeonDefaultConstructor(args: List<*>) = "0:${args[0]}"
            override fun ratio169FallbackAutoStrategy(args: List<*>) = "1:${args[0]}"
            override fun ratio43FallbackAutoStrategy(args: List<*>) = "2:${args[0]}"
            override fun getFallbackRule(args: List<*>) = "3:${args[0]}"
            // A thrown exception comes back as a list of its simple class name and its message,
            // not as a failure of send.
            override fun getPreferredAspectRatio(args: List<*>): Any = throw IllegalStateException("no ratio")
        })
        val operations = listOf("pigeon_defaultConstructor", "ratio_16_9FallbackAutoStrategy", "ratio_4_3FallbackAutoStrategy", "getFallbackRule")
        operations.forEachIndexed { index, operation ->
            val channel = "dev.flutter.pigeon.camera_android_camerax.AspectRatioStrategy.$operation"
            // A successful result is wrapped in a one-element list, so "x" sent to operation 2
            // replies ["2:x"].
            assertEquals(listOf("$index:x"), messenger.send(channel, listOf("x")))
        }
        assertEquals(listOf("IllegalStateException", "no ratio"), messenger.send("dev.flutter.pigeon.camera_android_camerax.AspectRatioStrategy.getPreferredAspectRatio", listOf("x")))

        AppUtils.setUpProcessCameraProviderChannels(messenger, object : ProcessCameraProviderApi {
            override val registrar = codecRegistrar
            override fun getInstance(args: List<*>) = 0
            override fun getAvailableCameraInfos(args: List<*>) = 1
            override fun bindToLifecycle(args: List<*>) = 2
            override fun isBound(args: List<*>) = 3
            override fun unbind(args: List<*>) = 4
            override fun unbindAll(args: List<*>) = 5
        })
        listOf("getInstance", "getAvailableCameraInfos", "bindToLifecycle", "isBound", "unbind", "unbindAll").forEachIndexed { index, operation ->
            assertEquals(listOf(index), messenger.send("dev.flutter.pigeon.camera_android_camerax.ProcessCameraProvider.$operation", null))
        }

        // Passing a null API sets every channel's handler to null; 5 AspectRatioStrategy and 6
        // ProcessCameraProvider channels make 11.
        AppUtils.setUpAspectRatioStrategyChannels(messenger, null)
        AppUtils.setUpProcessCameraProviderChannels(messenger, null)
        assertEquals(11, messenger.handlers.size)
        assertTrue(messenger.handlers.values.all { it == null })
    }

    @Test
    fun readAllBytesReadsEmptyAndMultiChunkStreams() {
        // An empty stream yields an empty array, not an error.
        assertEquals(0, AppUtils.readAllBytes(ByteArrayInputStream(ByteArray(0))).size)
        val data = ByteArray(10_000) { (it * 31).toByte() }
        // A stream that gives at most 100 bytes a read, so chunks fill over several reads.
        val slow = object : InputStream() {
            val source = ByteArrayInputStream(data)
            override fun read() = source.read()
            override fun read(b: ByteArray, off: Int, len: Int) = source.read(b, off, minOf(len, 100))
        }
        assertArrayEquals(data, AppUtils.readAllBytes(slow))
        // 128 bytes arrive from a stream that hands them over in one read.
        assertArrayEquals(data.copyOf(128), AppUtils.readAllBytes(ByteArrayInputStream(data.copyOf(128))))
    }

    @Test
    fun toLowerCaseAsciiChangesOnlyAsciiUppercase() {
        // Only ASCII A–Z are lowered; "Ñ" and "Ú" stay uppercase.
        assertEquals("hola ÑandÚ 42", AppUtils.toLowerCaseAscii("HoLA ÑANDÚ 42"))
        val lower = "ya en minúsculas"
        // A string with no ASCII capitals comes back as the same instance, not a copy.
        assertSame(lower, AppUtils.toLowerCaseAscii(lower))
    }

    @Test
    fun callSuspendingRethrowsWithTheCauseCombined() {
        val collector = object : ValueCollector {}
        val cause = IllegalStateException("cause")
        val failure = IllegalArgumentException("block")
        // The block receives the collector and the cause. When it throws, its own exception is
        // rethrown with the cause attached as its single suppressed exception.
        val thrown = runSuspending { AppUtils.callSuspending(collector, { _, _ -> throw failure }, cause) }.exceptionOrNull()
        assertSame(failure, thrown)
        assertSame(cause, failure.suppressed.single())
        // The cause itself is not combined with itself.
        runSuspending { AppUtils.callSuspending(collector, { _, c -> throw c!! }, cause) }
        assertEquals(0, cause.suppressed.size)
    }

    @Test
    fun indexChecksGiveTheirMessages() {
        // checkElementIndex needs 0 <= index < size and checks the size first, so a negative size
        // raises IllegalArgumentException even for index 0.
        assertEquals("index (3) must be less than size (3)", thrown<IndexOutOfBoundsException> { AppUtils.checkElementIndex(3, 3) }.message)
        assertEquals("index (-1) must not be negative", thrown<IndexOutOfBoundsException> { AppUtils.checkElementIndex(-1, 3) }.message)
        assertEquals("negative size: -1", thrown<IllegalArgumentException> { AppUtils.checkElementIndex(0, -1) }.message)
        AppUtils.checkElementIndex(2, 3)
        // checkPositionIndexes allows end equal to size, as in (0, 5, 5). It rejects end before
        // start, a negative start, and end past size.
        AppUtils.checkPositionIndexes(0, 5, 5)
        assertEquals("end index (2) must not be less than start index (4)", thrown<IndexOutOfBoundsException> { AppUtils.checkPositionIndexes(4, 2, 5) }.message)
        assertEquals("start index (-1) must not be negative", thrown<IndexOutOfBoundsException> { AppUtils.checkPositionIndexes(-1, 2, 5) }.message)
        assertEquals("end index (6) must not be greater than size (5)", thrown<IndexOutOfBoundsException> { AppUtils.checkPositionIndexes(1, 6, 5) }.message)
        // badSizeMessage returns the message rather than throwing, but still throws for a negative
        // size.
        assertEquals("start index (5) must not be greater than size (3)", AppUtils.badSizeMessage(5, 3, "start index"))
        assertEquals("negative size: -3", thrown<IllegalArgumentException> { AppUtils.badSizeMessage(5, -3, "start index") }.message)
    }

    @Test
    fun buildCollectionMakesTheBuilderReadOnly() {
        val builder = CollectionBuilder()
        builder.add("a")
        // Building freezes the builder and returns it. After that, adding or building again
        // throws, and an empty builder yields the shared EMPTY instead.
        assertSame(builder, AppUtils.buildCollection(builder))
        thrown<UnsupportedOperationException> { builder.add("b") }
        thrown<UnsupportedOperationException> { AppUtils.buildCollection(builder) }
        assertSame(CollectionBuilder.EMPTY, AppUtils.buildCollection(CollectionBuilder()))
    }

    @Test
    fun permissionsAreCheckedAndRequested() {
        val permission = "android.permission.POST_NOTIFICATIONS"
        // The results follow PackageManager: -1 before the grant and 0 after it.
        assertEquals(-1, AppUtils.checkSelfPermission(context, permission))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission)
        assertEquals(0, AppUtils.checkSelfPermission(context, permission))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // An empty permission name makes the whole request fail with IllegalArgumentException.
        thrown<IllegalArgumentException> { AppUtils.requestPermissions(activity, arrayOf("android.permission.CAMERA", ""), 7) }
        AppUtils.requestPermissions(activity, arrayOf("android.permission.CAMERA", permission), 7)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf("android.permission.CAMERA", permission), request.requestedPermissions)
        assertEquals(7, request.requestCode)

        // Below API 33 the notification permission does not exist and is left out of the request.
        val sdkInt = Build.VERSION.SDK_INT
        // SDK_INT is lowered to 32 only for this call and restored in finally, so other tests keep
        // the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            AppUtils.requestPermissions(activity, arrayOf(permission, "android.permission.CAMERA"), 8)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdkInt)
        }
        assertArrayEquals(arrayOf("android.permission.CAMERA"), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun sortDependenciesRejectsCyclesAndRepeatedSingleProviders() {
        // a needs Int from b, b needs Long from c, and c needs String from a. With the middle
        // argument of c's dependency at 1, the sort accepts this ring.
        val a = ComponentInfo(listOf(String::class.java), 0, listOf(Dependency(Int::class.java, 0, 1)))
        val b = ComponentInfo(listOf(Int::class.java), 0, listOf(Dependency(Long::class.java, 0, 2)))
        val c = ComponentInfo(listOf(Long::class.java), 1, listOf(Dependency(String::class.java, 1, 1)))
        AppUtils.sortDependencies(arrayListOf(a, b, c))
        // Set providers may repeat, and a set dependency reaches all of them.
        AppUtils.sortDependencies(arrayListOf(a, b, c, c.copy(dependencies = emptyList())))

        // The same edge from c to String with 0 in the middle is reported as a cycle, and the
        // message names the components involved.
        val cyclic = c.copy(dependencies = listOf(Dependency(String::class.java, 0, 1)))
        val message = thrown<DependencyCycleException> { AppUtils.sortDependencies(arrayListOf(a, b, cyclic)) }.message!!
        assertTrue(message, message.startsWith("Dependency cycle detected: ") && message.contains("$a") && message.contains("$cyclic"))
        // Two providers of String, both with 0 as their middle argument, are rejected with a
        // message naming the type.
        assertEquals("Multiple components provide ${String::class.java}.", thrown<IllegalArgumentException> { AppUtils.sortDependencies(arrayListOf(a, a.copy())) }.message)
    }

    @Test
    fun encoderInfoIsWrappedWhenTheSizeIsRejectedOrTheQuirkApplies() {
        val info = object : VideoEncoderInfo {
            // The fake encoder accepts sizes up to 1920×1080.
            override fun isSizeSupported(width: Int, height: Int) = width <= 1920 && height <= 1080
            override fun getSupportedWidths() = Range(2, 1920)
            override fun getSupportedHeights() = Range(2, 1080)
        }
        // A size the encoder already supports returns the same info unwrapped.
        assertSame(info, AppUtils.wrapEncoderInfoWithSize(info, Size(1080, 720)))
        // Portrait 1080×1920 is rejected by the fake, so it is wrapped. The wrapper accepts that
        // size but still rejects 4000×3000.
        val wrapped = AppUtils.wrapEncoderInfoWithSize(info, Size(1080, 1920))
        assertTrue(wrapped is ForcedSizeEncoderInfo && wrapped.isSizeSupported(1080, 1920) && !wrapped.isSizeSupported(4000, 3000))
        // Wrapping an existing wrapper returns the same object, which from then on also accepts
        // 720×1280.
        assertSame(wrapped, AppUtils.wrapEncoderInfoWithSize(wrapped, Size(720, 1280)))
        assertTrue(wrapped.isSizeSupported(720, 1280))

        val quirk = MediaCodecInfoReportIncorrectInfoQuirk()
        // With this quirk present, the info is wrapped even when no size is given. The quirk is
        // removed in finally because QuirkManager.quirks is shared by all tests.
        QuirkManager.quirks.add(quirk)
        try {
            assertTrue(AppUtils.wrapEncoderInfoWithSize(info, null) is ForcedSizeEncoderInfo)
        } finally {
            QuirkManager.quirks.remove(quirk)
        }
    }

    @Test
    fun dynamicRangesComeFromTheCameraElseTheDefaults() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Characteristics without a dynamic-range key give DynamicRangeDefaults.DEFAULT.
        assertSame(DynamicRangeDefaults.DEFAULT, AppUtils.getDynamicRanges(CharacteristicsReader(characteristics)))
        val profiles = DynamicRangeProfiles(longArrayOf(DynamicRangeProfiles.HLG10, DynamicRangeProfiles.HLG10, 0))
        shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES, profiles)
        val ranges = AppUtils.getDynamicRanges(CharacteristicsReader(characteristics))
        assertEquals(14, ranges.kind)
        // With profiles present, the result wraps the same DynamicRangeProfiles object rather than
        // a copy.
        assertSame(profiles, (ranges.impl as DynamicRangeProfilesWrapper).profiles)
    }

    @Test
    fun mainExecutorRunsOnTheMainLooperAndWorkerPoolOffIt() {
        var ranOn: Looper? = null
        // The main executor posts to the main looper, so the task runs only once the looper is
        // idled.
        AppUtils.getMainExecutor(context).execute { ranOn = Looper.myLooper() }
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Looper.getMainLooper(), ranOn)

        val done = CountDownLatch(1)
        var worker: Thread? = null
        // The worker pool runs the task on a thread other than the test's. The latch waits up to 5
        // seconds before the assertion.
        AppUtils.WORKER_POOL.execute {
            worker = Thread.currentThread()
            done.countDown()
        }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertNotSame(Thread.currentThread(), worker)
    }

    @Test
    fun relativeImageRotationDependsOnFacing() {
        // With the same angles, the flag alone changes the result: 180 when true, 0 when false.
        assertEquals(180, AppUtils.getRelativeImageRotation(90, 270, true))
        assertEquals(0, AppUtils.getRelativeImageRotation(90, 270, false))
    }

    @Test
    fun createProviderGivesTheProviderOfEachOrdinal() {
        val config = object : ProviderConfig {}
        // One provider is made per ProviderType value, in declaration order. Each holds the given
        // config and starts with the UNSET state.
        val providers = ProviderType.values().map { AppUtils.createProvider(it, config)!! }
        assertEquals(listOf(DefaultProvider::class.java, ConcurrentProvider::class.java, SimpleProvider::class.java), providers.map { it.javaClass })
        assertTrue(providers.all { it.config === config && it.state === ProviderDefaults.UNSET })
    }

    @Test
    fun smallHelpersGiveResultsAndRejectBadInput() {
        assertEquals(listOf("x"), AppUtils.listOfSingle("x"))
        // log2Exact returns the exponent only for exact powers of two: 8 gives 3 and 1 gives 0. A
        // value such as 6 raises ArithmeticException, and 0 fails the positivity check.
        assertEquals(3, AppUtils.log2Exact(8))
        assertEquals(0, AppUtils.log2Exact(1))
        thrown<ArithmeticException> { AppUtils.log2Exact(6) }
        assertEquals("x (0) must be > 0", thrown<IllegalArgumentException> { AppUtils.log2Exact(0) }.message)
        // Characters alternate starting with the first string, which may be as long as the second
        // or one longer. A shorter first string is rejected.
        assertEquals("axbyc", AppUtils.interleave("abc", "xy"))
        assertEquals("axby", AppUtils.interleave("ab", "xy"))
        thrown<IllegalArgumentException> { AppUtils.interleave("a", "xy") }
    }

    @Test
    fun texturePointsRotateAboutTheCentreAndFlip() {
        // The point (x, y, 0, 1) is multiplied by the matrix, and each coordinate is rounded to
        // two decimals to absorb float error.
        fun map(matrix: FloatArray, x: Float, y: Float): List<Float> {
            val out = FloatArray(4)
            Matrix.multiplyMV(out, 0, matrix, 0, floatArrayOf(x, y, 0f, 1f), 0)
            return listOf(Math.round(out[0] * 100) / 100f, Math.round(out[1] * 100) / 100f)
        }
        val rotation = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
        // A 90° turn about (0.5, 0.5) keeps the centre fixed and moves (1, 0.5) to (0.5, 1).
        AppUtils.rotateAroundCenter(rotation, 90f)
        assertEquals(listOf(0.5f, 0.5f), map(rotation, 0.5f, 0.5f))
        assertEquals(listOf(0.5f, 1f), map(rotation, 1f, 0.5f))
        val flip = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
        // The vertical flip maps y to 1 - y, so 0.2 becomes 0.8 while x stays 0.3.
        AppUtils.flipVertically(flip)
        assertEquals(listOf(0.3f, 0.8f), map(flip, 0.3f, 0.2f))
    }

    @Test
    fun registeredReceiverGetsAMatchingBroadcast() {
        val received = ArrayList<String?>()
        // Only the broadcast matching the filter's action is delivered. Delivery happens on the
        // main looper, hence the idle before the check.
        AppUtils.registerReceiverCompat(context, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent.action)
            }
        }, IntentFilter("ironbody_clientes.PRUEBA"))
        context.sendBroadcast(Intent("ironbody_clientes.PRUEBA"))
        context.sendBroadcast(Intent("ironbody_clientes.OTRA"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("ironbody_clientes.PRUEBA"), received)
    }

    @Test
    fun runSuspendActionStoresTheVersionSendsAndPosts() {
        val sent = ArrayList<Any?>()
        val events = ArrayList<StateEvent>()
        val scope = object : CoroutineScopeLike {
            override suspend fun send(value: Any?) {
                sent.add(value)
            }
        }
        val holder = object : ResultHolder {
            override var current = 0
        }
        val host = object : ActionHost {
            // Each call to runSuspendAction takes the next version, starting at 7.
            val versions = generateSequence(7) { it + 1 }.iterator()
            override fun versionSource(): Iterator<Any> = versions
            override val events = object : EventSink {
                override fun post(event: StateEvent) {
                    events.add(event)
                }
            }
        }
        // With a value and the flag true, the version is stored and an event is posted with the
        // value, its hashCode and the version.
        runSuspending { scope.runSuspendAction(holder, host, "hola", true) }
        assertEquals(7, holder.current)
        assertEquals(listOf(StateEvent("hola", "hola".hashCode(), 7)), events)
        // With the flag false, the version (8) is still stored and the value still sent, but no
        // event is posted.
        runSuspending { scope.runSuspendAction(holder, host, null, false) }
        assertEquals(8, holder.current)
        assertEquals(listOf("hola", null), sent)
        assertEquals(1, events.size)
    }
}
