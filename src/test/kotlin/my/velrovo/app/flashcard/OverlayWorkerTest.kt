package my.velrovo.app.flashcard

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class OverlayWorkerTest {
    @Before
    fun setUp() {
        createDatabase()
        ShadowSettings.setCanDrawOverlays(true)
    }

    @Test
    fun runShowsAShowingQuestionCountsItAndSchedulesTheNextRun() {
        insertQuestion("q1", "Capital of France?", "Paris", listOf("Rome", "Oslo", "Bern"), "geography")
        insertQuestion("q2", "Hidden?", "Yes", listOf("No"), showing = 0)
        prefs.edit().putLong("flutter.frequencyMinutes", 5).commit()

        val before = System.currentTimeMillis()
        val start = SystemClock.uptimeMillis()
        runWorker()
        val after = System.currentTimeMillis()

        val overlay = overlay()!!
        assertEquals("Capital of France?", overlay.text(R.id.question_text))
        assertEquals("🌍 Geography", overlay.text(R.id.header_badge))
        assertEquals(setOf("Paris", "Rome", "Oslo", "Bern"), overlay.answers().toSet())
        assertEquals(1, queryInt("SELECT appearances FROM questions WHERE id = ?", "q1"))
        assertEquals(0, queryInt("SELECT appearances FROM questions WHERE id = ?", "q2"))
        assertTrue(prefs.getLong("flutter.lastTaskRunTime", 0) in before..after)
        assertTrue(prefs.getLong("flutter.nextRunTime", 0) - 5 * 60_000L in before..after)
        assertTrue(prefs.getBoolean("flutter.overlayShowing", false))
        assertEquals(start + 5 * 60_000L, nextTaskAt())
        assertEquals(OverlayForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun runWithoutQuestionsShowsTheNotice() {
        runWorker()

        val overlay = overlay()!!
        assertEquals("No questions available", overlay.text(R.id.question_text))
        assertEquals(listOf("Please check CSV file"), overlay.answers())
    }

    @Test
    fun screenOffShowsNothingAndDefersOnlyWhenTheTimerContinues() {
        insertQuestion("q1", "Q?", "A", listOf("B"))
        prefs.edit().putBoolean("flutter.screen_on", false).putBoolean("flutter.continueTimerWhenScreenOff", false).commit()
        runWorker()
        assertNull(overlay())
        assertFalse(prefs.getBoolean("flutter.overlay_pending", false))

        prefs.edit().putBoolean("flutter.continueTimerWhenScreenOff", true).commit()
        runWorker()
        assertNull(overlay())
        assertTrue(prefs.getBoolean("flutter.overlay_pending", false))
        assertEquals(0, queryInt("SELECT appearances FROM questions WHERE id = ?", "q1"))
    }

    @Test
    fun runWithoutOverlayPermissionShowsNothing() {
        insertQuestion("q1", "Q?", "A", listOf("B"))
        ShadowSettings.setCanDrawOverlays(false)
        val start = SystemClock.uptimeMillis()

        runWorker()

        assertNull(overlay())
        assertEquals(start + 15 * 60_000L, nextTaskAt())
    }

    @Test
    fun runIsSkippedWhileAnOverlayShows() {
        insertQuestion("q1", "Q?", "A", listOf("B"))
        runWorker()
        val shown = overlay()

        runWorker()

        assertSame(shown, overlay())
        assertEquals(1, queryInt("SELECT appearances FROM questions WHERE id = ?", "q1"))
    }

    @Test
    fun staleOverlayIsReplacedByANewQuestionInTheSameRun() {
        insertQuestion("q1", "Q?", "A", listOf("B"))
        runWorker()
        val stale = overlay()!!
        prefs.edit().putLong("flutter.lastTaskRunTime", System.currentTimeMillis() - 31 * 60_000L).commit()

        runWorker()

        assertFalse(stale.isAttachedToWindow)
        assertEquals("Q?", overlay()!!.text(R.id.question_text))
        assertTrue(prefs.getBoolean("flutter.overlayShowing", false))
        assertEquals(2, queryInt("SELECT appearances FROM questions WHERE id = ?", "q1"))
    }

    @Test
    fun refusedServiceStartInTheBackgroundStillSchedulesTheNextRun() {
        val background = object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun startService(service: Intent?): ComponentName =
                throw IllegalStateException("Not allowed to start service: app is in background")
        }
        val start = SystemClock.uptimeMillis()

        runWorker(background)

        assertEquals("No questions available", overlay()!!.text(R.id.question_text))
        assertEquals(start + 15 * 60_000L, nextTaskAt())
    }

    @Test
    fun questionWithoutLabelShowsOnlyItsAnswers() {
        insertQuestion("q1", "2 + 2?", "4", listOf("5"), label = null)

        runWorker()

        val overlay = overlay()!!
        assertEquals(setOf("4", "5"), overlay.answers().toSet())
        assertEquals(2, overlay.answers().size)
        assertEquals("⚡FlashKad", overlay.text(R.id.header_badge))
    }
}
