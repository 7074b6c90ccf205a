package my.velrovo.app.flashcard

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.json.JSONArray
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

// What the host and the Dart side do around the native code: flashkad.db from the shipped schema,
// the shared preferences, and reading the overlay window back.

val app: Application get() = RuntimeEnvironment.getApplication()

val prefs: SharedPreferences get() = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

/** Creates flashkad.db from the schema that ships with the main code, then runs [moreSql]. */
fun createDatabase(moreSql: String = "") {
    val schema = object {}.javaClass.getResource("/flashkad.sql")!!.readText()
    app.openOrCreateDatabase("flashkad.db", Context.MODE_PRIVATE, null).use { db ->
        (schema + "\n" + moreSql).split(Regex(";\\s*(\\n|$)")).filter { it.isNotBlank() }
            .forEach { db.execSQL(it) }
    }
}

fun insertQuestion(id: String, question: String, correct: String, wrong: List<String>, label: String? = null, showing: Int = 1) {
    database().use {
        it.insert("questions", null, ContentValues().apply {
            put("id", id)
            put("question", question)
            put("correctAnswer", correct)
            put("wrongAnswers", JSONArray(wrong).toString())
            put("label", label)
            put("showing", showing)
        })
    }
}

fun database(): SQLiteDatabase = SQLiteDatabase.openDatabase(app.getDatabasePath("flashkad.db").path, null, SQLiteDatabase.OPEN_READWRITE)

fun queryInt(sql: String, vararg args: String): Int = database().use { db ->
    db.rawQuery(sql, args).use { it.moveToFirst(); it.getInt(0) }
}

/** Enqueues the worker as MainActivity does and lets the main looper run it. */
fun runWorker(context: Context = app) {
    WorkManager.getInstance(context).enqueueUniqueWork(
        "flashcard_overlay_unique_work",
        ExistingWorkPolicy.REPLACE,
        OneTimeWorkRequest.Builder(OverlayWorker::class.java).build()
    )
    idle()
}

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** The uptime in milliseconds of the next task on the main looper. */
fun nextTaskAt(): Long = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis()

/** The overlay window, or null when none shows. */
fun overlay(): View? =
    Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views.lastOrNull()

fun View.text(id: Int): String = requireViewById<TextView>(id).text.toString()

/** The visible buttons of the answer list that shows; child 1 of each holds the answer. */
fun View.answerButtons(): List<ViewGroup> {
    val grid = requireViewById<ViewGroup>(R.id.answer_options_grid)
    val list = if (grid.visibility == View.VISIBLE) grid else requireViewById(R.id.answer_options_vertical)
    return (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }.filter { it.visibility == View.VISIBLE }
}

fun View.answers(): List<String> = answerButtons().map { (it.getChildAt(1) as TextView).text.toString() }

fun View.answerButton(answer: String): ViewGroup = answerButtons()[answers().indexOf(answer)]
