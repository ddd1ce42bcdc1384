/*
 * Connects named channels on a host messenger to the caller's APIs. PigeonChannel.setHandler
 * installs a messenger handler that decodes each message with the codec, passes it to a
 * PigeonHandler and encodes the handler's list reply. PigeonHandler chooses the operation by its
 * index and wraps either the result or the thrown exception. The two handler classes map indexes
 * to the methods of AspectRatioStrategyApi and ProcessCameraProviderApi, and DefaultCodec uses JDK
 * object serialization in both directions.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteBuffer

/** The host's binary messenger, handed in by the caller. */
interface Messenger {
    /** A handler gets the encoded message and a callback for the encoded reply; null removes it. */
    fun setMessageHandler(channel: String, handler: ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?)
}

/**
 * Turns values into bytes for the messenger, and bytes back into values.
 */
interface PigeonCodec {
    fun encode(value: Any?): ByteBuffer

    fun decode(buffer: ByteBuffer?): Any?
}

/** Gives the codec of the caller's api. */
interface PigeonRegistrar {
    fun getCodec(): PigeonCodec
}

/** Encodes the values the channels carry with the JDK's object serialization. */
class DefaultCodec(val variant: Int) : PigeonCodec {
    override fun encode(value: Any?): ByteBuffer {
        val bytes = ByteArrayOutputStream()
        // use closes the stream, which flushes its buffered bytes before they are taken.
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    override fun decode(buffer: ByteBuffer?): Any? {
        if (buffer == null) {
            return null
        }
        // Reads from the buffer's position to its limit, which moves the position to the end.
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
    }
}

/** One named channel on the messenger. */
class PigeonChannel(
    val messenger: Messenger,
    val name: String,
    val codec: PigeonCodec,
    val taskQueue: Any?,
    val options: Int
) {
    /** Each message is decoded, handed to [handler], and its reply encoded. Null removes it. */
    fun setHandler(handler: PigeonHandler?) {
        // Null clears the messenger's handler for this name.
        if (handler == null) {
            messenger.setMessageHandler(name, null)
            return
        }
        messenger.setMessageHandler(name) { message, reply ->
            reply(codec.encode(handler.handle(codec.decode(message))))
        }
    }
}

/**
 * Runs operation [index] of an api on the decoded argument list. The reply is [result], or
 * [error class name, message] when the operation throws.
 */
abstract class PigeonHandler(private val index: Int) {
    protected abstract fun run(index: Int, args: List<*>): Any?

    fun handle(message: Any?): List<Any?> {
        // A success replies with one element and a failure with two, so the length of the reply
        // tells them apart.
        return try {
            // A message that is not a list runs the operation with no arguments.
            listOf(run(index, message as? List<*> ?: emptyList<Any?>()))
        } catch (e: Exception) {
            // Only Exception is caught; an Error propagates out of the messenger handler.
            listOf(e.javaClass.simpleName, e.message)
        }
    }
}

/** What the caller implements for the AspectRatioStrategy channels, operations 0 to 4. */
interface AspectRatioStrategyApi {
    val registrar: PigeonRegistrar

    fun pigeonDefaultConstructor(args: List<*>): Any?

    fun ratio169FallbackAutoStrategy(args: List<*>): Any?

    fun ratio43FallbackAutoStrategy(args: List<*>): Any?

    fun getFallbackRule(args: List<*>): Any?

    fun getPreferredAspectRatio(args: List<*>): Any?
}

class AspectRatioStrategyHandler(private val api: AspectRatioStrategyApi, index: Int) : PigeonHandler(index) {
    /**
     * Indexes 0 to 3 choose their own operations; 4 and every other index fall through to
     * getPreferredAspectRatio.
     */
    override fun run(index: Int, args: List<*>): Any? = when (index) {
        0 -> api.pigeonDefaultConstructor(args)
        1 -> api.ratio169FallbackAutoStrategy(args)
        2 -> api.ratio43FallbackAutoStrategy(args)
        3 -> api.getFallbackRule(args)
        else -> api.getPreferredAspectRatio(args)
    }
}

/** What the caller implements for the ProcessCameraProvider channels, operations 0 to 5. */
interface ProcessCameraProviderApi {
    val registrar: PigeonRegistrar

    fun getInstance(args: List<*>): Any?

    fun getAvailableCameraInfos(args: List<*>): Any?

    fun bindToLifecycle(args: List<*>): Any?

    fun isBound(args: List<*>): Any?

    fun unbind(args: List<*>): Any?

    fun unbindAll(args: List<*>): Any?
}

class ProcessCameraProviderHandler(private val api: ProcessCameraProviderApi, index: Int) : PigeonHandler(index) {
    /**
     * Indexes 0 to 4 choose their own operations; 5 and any index outside 0 to 4 run unbindAll.
     */
    override fun run(index: Int, args: List<*>): Any? = when (index) {
        0 -> api.getInstance(args)
        1 -> api.getAvailableCameraInfos(args)
        2 -> api.bindToLifecycle(args)
        3 -> api.isBound(args)
        4 -> api.unbind(args)
        else -> api.unbindAll(args)
    }
}
