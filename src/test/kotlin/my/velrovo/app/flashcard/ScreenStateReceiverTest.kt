package my.velrovo.app.flashcard

import android.content.Intent
import android.os.SystemClock
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class ScreenStateReceiverTest {
    @Test
    fun screenOffAndOnSetTheFlag() {
        ScreenStateReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_OFF))
        assertFalse(prefs.getBoolean("flutter.screen_on", true))

        ScreenStateReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertTrue(prefs.getBoolean("flutter.screen_on", false))
    }

    @Test
    fun screenOnWithAPendingOverlayAsksTheDartSideASecondLater() {
        val engine = FlutterEngine(app)
        MainActivity.flutterEngine = engine
        prefs.edit().putBoolean("flutter.overlay_pending", true).commit()

        ScreenStateReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertFalse(prefs.getBoolean("flutter.overlay_pending", true))
        idle(999)
        assertTrue(engine.dartExecutor.binaryMessenger.sent.isEmpty())
        idle(1)

        assertEquals(
            listOf(BinaryMessenger.Message("my.velrovo.app.flashcard/overlay", "showRandomOverlay", null)),
            engine.dartExecutor.binaryMessenger.sent
        )
    }

    @Test
    fun bootWithOverlaysActiveRunsTheWorkerAfterTheFrequency() {
        createDatabase()
        insertQuestion("q1", "Q?", "A", listOf("B"))
        ShadowSettings.setCanDrawOverlays(true)
        prefs.edit().putBoolean("flutter.overlayActive", true).putLong("flutter.frequencyMinutes", 20)
            .putBoolean("flutter.screen_on", false).commit()

        val start = SystemClock.uptimeMillis()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertTrue(prefs.getBoolean("flutter.screen_on", false))
        assertNull(overlay())
        assertEquals(start + 20 * 60_000L, nextTaskAt())

        idle(20 * 60_000L)
        assertEquals("Q?", overlay()!!.text(R.id.question_text))
    }
}
