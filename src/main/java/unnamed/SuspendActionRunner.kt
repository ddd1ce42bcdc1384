package unnamed

/**
 * Reads the next version from [host] into [source], emits [value] and, when
 * [notifyObservers] is set, publishes a [StateEvent] with the value, its hash and the new version.
 */
internal suspend fun CoroutineScopeLike.runSuspendAction(
    source: ResultHolder,
    host: ActionHost,
    value: Any?,
    notifyObservers: Boolean
) {
    val counter = host.versionSource()
    val newVersion = (counter.next() as Number).toInt()
    source.current = newVersion
    send(value)
    if (notifyObservers) {
        // A null value hashes to 0. The event carries the version just stored in source.
        val event = StateEvent(value, value?.hashCode() ?: 0, source.current)
        host.events.post(event)
    }
}

/** The scope the action runs in, handed in by the caller. */
interface CoroutineScopeLike {
    suspend fun send(value: Any?)
}

interface ResultHolder {
    var current: Int
}

/** Gives the version counter and the event bus of the state the action changes. */
interface ActionHost {
    fun versionSource(): Iterator<Any>

    val events: EventSink
}

interface EventSink {
    fun post(event: StateEvent)
}

data class StateEvent(val value: Any?, val hash: Int, val version: Int)
