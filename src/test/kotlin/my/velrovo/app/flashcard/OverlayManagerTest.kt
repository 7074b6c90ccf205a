package my.velrovo.app.flashcard

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class OverlayManagerTest {
    private val manager = OverlayManager(app)

    @Before
    fun setUp() {
        createDatabase()
        ShadowSettings.setCanDrawOverlays(true)
    }

    @Test
    fun markersBecomeSpansWithoutTheMarkers() {
        manager.showOverlay("q", "a **b** __c__ ~~d~~ **e", listOf("x", "y"), 0)

        val text = overlay()!!.requireViewById<TextView>(R.id.question_text).text as Spanned
        assertEquals("a b c d **e", text.toString())
        fun spanAt(index: Int, type: Class<*>) = text.getSpans(index, index + 1, type)
            .filter { text.getSpanStart(it) == index && text.getSpanEnd(it) == index + 1 }
        assertEquals(Typeface.BOLD, (spanAt(2, StyleSpan::class.java).single() as StyleSpan).style)
        assertEquals(1, spanAt(4, UnderlineSpan::class.java).size)
        assertEquals(Typeface.ITALIC, (spanAt(6, StyleSpan::class.java).single() as StyleSpan).style)
    }

    @Test
    fun badgeNamesKnownAndUnknownCategoriesAndDefaultsWithout() {
        for ((category, badge) in listOf("SCIENCE" to "🔬 Science", "biology" to "📂 Biology", null to "⚡FlashKad")) {
            manager.showOverlay("q", "Q?", listOf("x", "y"), 0, category)
            assertEquals(badge, overlay()!!.text(R.id.header_badge))
            manager.hideOverlay()
        }
    }

    @Test
    fun shortAnswersShowInTheGridAndALongOneMovesAllToTheList() {
        manager.showOverlay("q", "Q?", listOf("one", "two"), 0)
        var overlay = overlay()!!
        assertEquals(View.VISIBLE, overlay.requireViewById<View>(R.id.answer_options_grid).visibility)
        assertEquals(View.GONE, overlay.requireViewById<View>(R.id.answer_options_vertical).visibility)
        assertEquals(View.GONE, overlay.requireViewById<View>(R.id.answer_button_3_grid).visibility)
        assertEquals(listOf("one", "two"), overlay.answers())
        manager.hideOverlay()

        manager.showOverlay("q", "Q?", listOf("one", "eleven char"), 0)
        overlay = overlay()!!
        assertEquals(View.GONE, overlay.requireViewById<View>(R.id.answer_options_grid).visibility)
        assertEquals(View.VISIBLE, overlay.requireViewById<View>(R.id.answer_options_vertical).visibility)
        assertEquals(listOf("one", "eleven char"), overlay.answers())
    }

    @Test
    fun rightTapCountsLogsAndClosesTheOverlayThreeSecondsLater() {
        insertQuestion("q1", "2 + 2?", "4", listOf("5", "6", "7"))
        runWorker()

        overlay()!!.answerButton("4").performClick()

        assertEquals(1, queryInt("SELECT rightAttempts FROM questions WHERE id = ?", "q1"))
        assertEquals(1, queryInt("SELECT COUNT(*) FROM activity_logs WHERE question_id = ? AND event_type = ?", "q1", "correct"))
        assertTrue(overlay()!!.answerButtons().none { it.isEnabled })
        idle(2999)
        assertTrue(prefs.getBoolean("flutter.overlayShowing", false))
        idle(1)
        assertNull(overlay())
        assertFalse(prefs.getBoolean("flutter.overlayShowing", true))
    }

    @Test
    fun wrongTapCountsAndReshufflesTheAnswersASecondLater() {
        insertQuestion("q1", "The longest answer?", "a correct long one", listOf("a wrong long one"))
        runWorker()
        val overlay = overlay()!!

        val wrong = overlay.answerButton("a wrong long one")
        wrong.performClick()

        assertEquals(1, queryInt("SELECT wrongAttempts FROM questions WHERE id = ?", "q1"))
        assertEquals(0, queryInt("SELECT COUNT(*) FROM activity_logs"))
        assertEquals("", (wrong.getChildAt(0) as TextView).text)
        assertTrue(overlay.answerButtons().none { it.isEnabled })
        idle(1000)
        assertTrue(overlay.answerButtons().all { it.isEnabled })
        assertEquals(listOf("A", "B"), overlay.answerButtons().map { (it.getChildAt(0) as TextView).text.toString() })
        assertEquals(setOf("a correct long one", "a wrong long one"), overlay.answers().toSet())

        overlay.answerButton("a correct long one").performClick()
        assertEquals(1, queryInt("SELECT rightAttempts FROM questions WHERE id = ?", "q1"))
    }

    @Test
    fun updateOverlayContentReplacesWhatShows() {
        manager.showOverlay("q1", "Old?", listOf("a", "b"), 0)

        manager.updateOverlayContent("q2", "New?", listOf("c", "d", "e"), 2, "history")
        idle()

        val overlay = overlay()!!
        assertEquals("New?", overlay.text(R.id.question_text))
        assertEquals("📜 History", overlay.text(R.id.header_badge))
        assertEquals(listOf("c", "d", "e"), overlay.answers())
    }

    @Test
    fun hideOverlayRemovesTheWindowAndTellsListeners() {
        var hidden = 0
        manager.onOverlayHidden = { hidden++ }
        manager.showOverlay("q1", "Q?", listOf("a", "b"), 0)
        assertTrue(prefs.getBoolean("flutter.overlayShowing", false))

        manager.hideOverlay()
        manager.hideOverlay()

        assertNull(overlay())
        assertFalse(prefs.getBoolean("flutter.overlayShowing", true))
        assertEquals(1, hidden)
    }

    @Test
    fun refusedWindowLeavesNothingBehindSoTheNextShowWorks() {
        var refused = true
        val context = object : ContextWrapper(app) {
            override fun getSystemService(name: String): Any? =
                if (name == Context.WINDOW_SERVICE && refused) Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WindowManager::class.java)) { _, _, _ ->
                    throw WindowManager.BadTokenException("Unable to add window: permission denied")
                } else super.getSystemService(name)
        }
        val manager = OverlayManager(context)

        manager.showOverlay("q1", "Q?", listOf("a", "b"), 0)
        assertNull(overlay())
        assertFalse(prefs.getBoolean("flutter.overlayShowing", false))

        refused = false
        manager.showOverlay("q1", "Q?", listOf("a", "b"), 0)
        assertEquals("Q?", overlay()!!.text(R.id.question_text))
    }
}
