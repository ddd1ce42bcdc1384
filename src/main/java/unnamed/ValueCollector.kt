package unnamed

/** What callSuspending's block collects into, handed in by the caller. */
interface ValueCollector
