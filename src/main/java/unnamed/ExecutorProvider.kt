package unnamed

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** A pool of [threads] worker threads that runs the tasks given to it. */
class ExecutorProvider(threads: Int) : Executor by Executors.newFixedThreadPool(threads)
