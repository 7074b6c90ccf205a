package my.velrovo.app.flashcard

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings
import java.io.File

/**
 * Starts the app under Robolectric as a phone would (`mvn -q test -Dtest=StartApp -Dquestions=FILE`):
 * flashkad.db from the schema plus the SQL file of questions, overlays turned on and the
 * draw-over-other-apps permission granted as the user would, MainActivity launched as the launcher
 * does, then the main looper runs the worker and the overlay is printed. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        createDatabase(System.getProperty("questions")?.let { File(it).readText() } ?: "")
        prefs.edit().putBoolean("flutter.overlayActive", true).commit()
        ShadowSettings.setCanDrawOverlays(true)

        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        idle()

        val overlay = overlay()
        if (overlay == null) {
            println("No overlay shows.")
            return
        }
        println(overlay.text(R.id.header_badge))
        println(overlay.text(R.id.question_text))
        overlay.answers().forEachIndexed { i, answer -> println("  ${"ABCD"[i]}. $answer") }
    }
}
