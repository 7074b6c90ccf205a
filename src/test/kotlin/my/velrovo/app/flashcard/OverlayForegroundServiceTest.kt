package my.velrovo.app.flashcard

import android.content.Intent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OverlayForegroundServiceTest {
    @Test
    fun startedServiceRunsInTheForegroundAndHearsScreenOff() {
        val service = Robolectric.buildService(OverlayForegroundService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()

        assertFalse(prefs.getBoolean("flutter.screen_on", true))
    }
}
