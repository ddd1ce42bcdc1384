/*
 * An Executor that hands each task to a Handler, which runs it on that Handler's thread.
 */
package unnamed

import android.os.Handler
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

/** Runs each task by posting it to [handler]. */
class HandlerExecutor(val kind: Int, private val handler: Handler) : Executor {
    override fun execute(command: Runnable) {
        // post returns false when the looper is quitting, so the task is refused loudly rather
        // than dropped.
        if (!handler.post(command)) {
            throw RejectedExecutionException("$handler is shutting down")
        }
    }
}
