/*
 * Keeps Flutter's shared preference flags in step with screen and boot broadcasts for the
 * flashcard overlay worker. Screen-off and screen-on write flutter.screen_on, which OverlayWorker
 * reads. On screen-on, a pending overlay left by a screen-off run is cleared and a delayed
 * ScreenStateTask is posted. After boot, if the overlay feature flag is set, the worker is
 * enqueued again under the unique name it uses for itself, and requestRandomOverlay asks the
 * Flutter side over a method channel to show a random overlay.
 */
package my.velrovo.app.flashcard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.flashcard.callbacks.ScreenStateTask
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit

/**
 * Broadcast receiver that handles screen state changes and device boot events
 */
class ScreenStateReceiver : BroadcastReceiver() {
    companion object {
        @JvmStatic
        fun requestRandomOverlay() {
            try {
                val messenger = MainActivity.flutterEngine?.dartExecutor?.binaryMessenger
                messenger?.let {
                    MethodChannel(it, "my.velrovo.app.flashcard/overlay")
                        .invokeMethod("showRandomOverlay", null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Every branch writes through one editor; each apply commits the changes made to it so far.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val editor = prefs.edit()

        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> {
                editor.putBoolean("flutter.screen_on", true).apply()
                
                val overlayPending = prefs.getBoolean("flutter.overlay_pending", false)
                if (overlayPending) {
                    // Cleared first so that a second screen-on does not show the overlay twice;
                    // the new lastTaskRunTime also resets the timestamp that the worker's
                    // 30-minute staleness check measures from.
                    editor.putBoolean("flutter.overlay_pending", false).apply()
                    editor.putLong("flutter.lastTaskRunTime", System.currentTimeMillis()).apply()
                    
                    // Show overlay after a short delay
                    // Runs on the main looper after a 1000 ms delay. The method channel call
                    // is made from this main-thread callback.
                    Handler(Looper.getMainLooper()).postDelayed(ScreenStateTask(), 1000)
                }
            }

            Intent.ACTION_SCREEN_OFF -> {
                editor.putBoolean("flutter.screen_on", false).apply()
            }

            Intent.ACTION_BOOT_COMPLETED -> {
                // Assumed on after boot, so the first worker run is not deferred as if the screen
                // were off.
                editor.putBoolean("flutter.screen_on", true).apply()
                
                val overlayActive = prefs.getBoolean("flutter.overlayActive", false)
                // Reschedules only when the feature was active; the delay matches
                // rescheduleNextWork, 15 minutes by default.
                if (overlayActive) {
                    // Flutter's shared_preferences stores integers as longs.
                    val frequencyMinutes = prefs.getLong("flutter.frequencyMinutes", 15)

                    val constraints = Constraints.Builder()
                        .setRequiresBatteryNotLow(false)
                        .setRequiresCharging(false)
                        .setRequiresDeviceIdle(false)
                        .setRequiresStorageNotLow(false)
                        .build()

                    val work = OneTimeWorkRequest.Builder(OverlayWorker::class.java)
                        .setConstraints(constraints)
                        .setInitialDelay(frequencyMinutes, TimeUnit.MINUTES)
                        .build()

                    // Same unique name and REPLACE policy as OverlayWorker, so this request
                    // replaces any pending one that WorkManager kept across the reboot.
                    WorkManager.getInstance(context).enqueueUniqueWork(
                        "flashcard_overlay_unique_work",
                        ExistingWorkPolicy.REPLACE,
                        work
                    )
                }
            }
        }
    }
}
