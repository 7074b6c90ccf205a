package my.velrovo.app.flashcard

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder

/**
 * Keeps the app in the foreground between overlay runs, with one ScreenStateReceiver registered
 * for screen on and off, which reach only receivers registered at run time.
 */
class OverlayForegroundService : Service() {
    private var screenStateReceiver: ScreenStateReceiver? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (screenStateReceiver == null) {
            val channelId = "flashcard_overlay"
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(channelId, "Flashcard overlay", NotificationManager.IMPORTANCE_LOW)
            )
            val notification = Notification.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Flashcards are on")
                .setOngoing(true)
                .build()
            startForeground(1, notification)

            screenStateReceiver = ScreenStateReceiver().also {
                registerReceiver(it, IntentFilter().apply {
                    addAction(Intent.ACTION_SCREEN_ON)
                    addAction(Intent.ACTION_SCREEN_OFF)
                })
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        screenStateReceiver?.let { unregisterReceiver(it) }
        screenStateReceiver = null
        super.onDestroy()
    }
}
