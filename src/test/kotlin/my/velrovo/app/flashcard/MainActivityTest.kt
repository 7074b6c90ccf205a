package my.velrovo.app.flashcard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchWithOverlaysActiveShowsAQuestionAtOnce() {
        createDatabase()
        insertQuestion("q1", "Capital of France?", "Paris", listOf("Rome"))
        ShadowSettings.setCanDrawOverlays(true)
        prefs.edit().putBoolean("flutter.overlayActive", true).commit()

        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        idle()

        assertNotNull(MainActivity.flutterEngine)
        assertEquals("Capital of France?", overlay()!!.text(R.id.question_text))
    }
}
