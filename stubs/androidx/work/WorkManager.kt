// Stand-in for AndroidX WorkManager (androidx.work), which no registry here serves. Only the members
// the app calls. It really schedules: a unique name holds one pending run, REPLACE drops the pending
// run and schedules the new one on the main looper after its initial delay, and when that delay is
// over the worker class is created with (Context, WorkerParameters) and its doWork() runs.
package androidx.work

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit

abstract class ListenableWorker(context: Context, @Suppress("UNUSED_PARAMETER") workerParams: WorkerParameters) {
    val applicationContext: Context = context.applicationContext

    class Result private constructor(val succeeded: Boolean) {
        companion object {
            @JvmStatic fun success() = Result(true)
            @JvmStatic fun failure() = Result(false)
        }
    }
}

abstract class Worker(context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams) {
    abstract fun doWork(): Result
}

class WorkerParameters internal constructor()

/** Device conditions are not watched here, and the app requires none: the setters are taken as given. */
class Constraints private constructor() {
    class Builder {
        fun setRequiresBatteryNotLow(requires: Boolean) = this
        fun setRequiresCharging(requires: Boolean) = this
        fun setRequiresDeviceIdle(requires: Boolean) = this
        fun setRequiresStorageNotLow(requires: Boolean) = this
        fun build() = Constraints()
    }
}

class OneTimeWorkRequest private constructor(val workerClass: Class<out Worker>, val initialDelayMillis: Long) {
    class Builder(private val workerClass: Class<out Worker>) {
        private var initialDelayMillis = 0L

        fun setConstraints(constraints: Constraints) = this
        fun setInitialDelay(duration: Long, timeUnit: TimeUnit) = apply { initialDelayMillis = timeUnit.toMillis(duration) }
        fun build() = OneTimeWorkRequest(workerClass, initialDelayMillis)
    }
}

enum class ExistingWorkPolicy { REPLACE }

class WorkManager private constructor(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private val pending = HashMap<String, Runnable>()

    fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, work: OneTimeWorkRequest) {
        // REPLACE, the only policy the app uses: the pending run under this name is dropped.
        pending.remove(uniqueWorkName)?.let { handler.removeCallbacks(it) }
        val run = object : Runnable {
            override fun run() {
                pending.remove(uniqueWorkName, this)
                work.workerClass
                    .getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(context, WorkerParameters())
                    .doWork()
            }
        }
        pending[uniqueWorkName] = run
        handler.postDelayed(run, work.initialDelayMillis)
    }

    companion object {
        private var instance: WorkManager? = null

        /** One instance for each application. */
        @JvmStatic
        fun getInstance(context: Context): WorkManager {
            val application = context.applicationContext
            return instance?.takeIf { it.context === application }
                ?: WorkManager(application).also { instance = it }
        }
    }
}
