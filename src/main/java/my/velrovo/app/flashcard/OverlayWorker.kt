/*
 * Runs as a one-time WorkManager job that shows a random flashcard question in a screen overlay
 * and then queues its own next run. doWork reads flags from Flutter's shared preferences file. It
 * skips or defers the run when the screen is off, overlay permission is missing or a recent
 * overlay is still flagged as showing. It then loads the rows marked as showing from the
 * flashkad.db SQLite file, raises the chosen row's appearances count and passes a shuffled answer
 * map to the shared OverlayManager on the main looper. Every exit from doWork goes through
 * rescheduleNextWork, which enqueues the next run under a unique name, so a newer request replaces
 * a pending one.
 */
package my.velrovo.app.flashcard

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.flashcard.callbacks.OverlayWorkerTask
import org.json.JSONArray
import org.json.JSONObject
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * A synchronous Worker, so doWork runs on a WorkManager background thread and every overlay call
 * is posted to the main looper.
 */
class OverlayWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    // The workers of one application share one overlay, so a later run can hide what an earlier
    // run showed.
    private val overlayManager = sharedOverlayManager?.takeIf { it.first === applicationContext }?.second
        ?: OverlayManager(applicationContext).also { sharedOverlayManager = applicationContext to it }

    companion object {
        /**
         * Guards only the second overlayShowing check in doWork; it serializes workers within this
         * process only.
         */
        private val overlayLock = Any()

        /**
         * Caches the manager together with the application context it was built for; the field
         * initializer reuses it only when that context is the very same instance.
         */
        private var sharedOverlayManager: Pair<Context, OverlayManager>? = null

        @JvmStatic
        fun showNoQuestionsOverlay(worker: OverlayWorker) {
            // Uses an empty id and correct index 0 because no question row stands behind this
            // notice.
            worker.overlayManager.showOverlay(
                "",
                "No questions available",
                listOf("Please check CSV file"),
                0
            )
        }

        /**
         * Expects the keys and value types that processQuestionForDisplay puts in; a missing or
         * differently typed value throws at these casts, while label alone may be null.
         */
        private fun showQuestionOverlay(worker: OverlayWorker, questionObject:JSONObject, processedQuestion: Map<String, Any?>) {
            val questionId = questionObject.getString("id");

            val question = processedQuestion["question"] as String
            @Suppress("UNCHECKED_CAST")
            val answers = processedQuestion["answers"] as List<String>
            val correctIndex = processedQuestion["correctIndex"] as Int
            val label = processedQuestion["label"] as String?

            worker.overlayManager.showOverlay(questionId, question, answers, correctIndex,label)

            // Records the show time; doWork compares flutter.lastTaskRunTime with the clock to
            // decide when an overlay still flagged as showing is more than 30 minutes old.
            worker.applicationContext.getSharedPreferences(
                "FlutterSharedPreferences",
                Context.MODE_PRIVATE
            )
                .edit()
                .putLong("flutter.lastTaskRunTime", System.currentTimeMillis())
                .apply()
        }

        /**
         * Goes through the shared manager, so it hides whatever overlay any worker with the same
         * application context showed.
         */
        @JvmStatic
        fun hideOverlay(worker: OverlayWorker) {
            worker.overlayManager.hideOverlay()
        }


    }

    /**
     * Flattens a row into the layout processQuestionForDisplay reads: question, correct answer,
     * each wrong answer, then the label. The label is always appended, as an empty string when
     * absent, so one wrong answer gives [q, a, w, ""] of length 4.
     */
    private fun convertJSONObjectToJSONArray(questionObj: JSONObject): JSONArray {
        val question = questionObj.getString("question")
        val correctAnswer = questionObj.getString("correctAnswer")
        val wrongAnswers = questionObj.getJSONArray("wrongAnswers")
        val label = questionObj.optString("label", "")
        
        val questionArray = JSONArray()
        questionArray.put(question)
        questionArray.put(correctAnswer)
        
        // Add wrong answers
        for (i in 0 until wrongAnswers.length()) {
            questionArray.put(wrongAnswers.getString(i))
        }
        
        // Add label
        questionArray.put(label)
        
        return questionArray
    }
    
    /**
     * Load questions from SQLite database
     */
    private fun loadQuestionsFromStorage(): Array<JSONObject> {
        // Any failure, such as a missing file, table or column, is logged and yields an empty
        // array, which doWork treats as having no questions.
        return try {
            val dbPath = applicationContext.getDatabasePath("flashkad.db").absolutePath
            // Opened read-only; the appearances update later opens its own read-write connection.
            val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)
            
            // Rows come sorted by fewest appearances first; the caller then picks among them at
            // random.
            val cursor = db.rawQuery("SELECT * FROM questions ORDER BY appearances ASC", null)
            val questions = mutableListOf<JSONObject>()
            
            if (cursor.moveToFirst()) {
                do {
                    val questionObj = JSONObject()
                    questionObj.put("id", cursor.getString(cursor.getColumnIndexOrThrow("id")))
                    questionObj.put("question", cursor.getString(cursor.getColumnIndexOrThrow("question")))
                    questionObj.put("correctAnswer", cursor.getString(cursor.getColumnIndexOrThrow("correctAnswer")))
                    // wrongAnswers is stored as JSON array text; text that does not parse throws
                    // and empties the whole result, not just this row.
                    questionObj.put("wrongAnswers", JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("wrongAnswers"))))
                    questionObj.put("rightAttempts", cursor.getInt(cursor.getColumnIndexOrThrow("rightAttempts")))
                    questionObj.put("wrongAttempts", cursor.getInt(cursor.getColumnIndexOrThrow("wrongAttempts")))
                    questionObj.put("appearances", cursor.getInt(cursor.getColumnIndexOrThrow("appearances")))
                    // A null label makes put remove the key, so later optString calls fall back to
                    // their default.
                    questionObj.put("label", cursor.getString(cursor.getColumnIndexOrThrow("label")))
                    questionObj.put("showing", cursor.getInt(cursor.getColumnIndexOrThrow("showing")))
                    questions.add(questionObj)
                } while (cursor.moveToNext())
            }
            
            cursor.close()
            db.close()
            
            // Filter for showing questions only
            val showingQuestions = questions.filter { questionObj ->
                val showing = questionObj.optInt("showing", 0)
                showing == 1
            }
            
            showingQuestions.toTypedArray()
        } catch (e: Exception) {
            Log.e("OverlayWorker", "Failed to load questions from database: ${e.message}")
            arrayOf<JSONObject>()
        }
    }

    /**
     * Parse a single CSV line into array of values
     */
    private fun parseCsvLine(line: String): List<String> {
        // Splits on commas outside double quotes. A quote only flips the in-quotes state and is
        // never kept, so "a, b",c gives the two values a, b and c, and a doubled quote flips twice
        // and vanishes. Each value is trimmed.
        val values = mutableListOf<String>()
        var current = StringBuilder()
        var inQuotes = false
        
        var i = 0
        while (i < line.length) {
            val char = line[i]
            when {
                char == '"' -> {
                    inQuotes = !inQuotes
                }
                char == ',' && !inQuotes -> {
                    values.add(current.toString().trim().replace("\"", "").trim())
                    current = StringBuilder()
                }
                else -> {
                    current.append(char)
                }
            }
            i++
        }
        
        // Add the last value
        values.add(current.toString().trim().replace("\"", "").trim())
        
        return values
    }
    
    /**
     * Parse CSV content into array of question arrays
     */
    private fun parseCsvToJsonArray(csvContent: String): List<JSONArray> {
        // Splits on \n only; a trailing \r from CRLF input stays in the line, but the trim in
        // parseCsvLine strips it from the last value.
        val lines = csvContent.trim().split('\n')
        val questions = mutableListOf<JSONArray>()
        
        for (line in lines) {
            if (line.trim().isEmpty()) continue
            
            try {
                val values = parseCsvLine(line)
                // A line with no unquoted comma yields a single value and is dropped.
                if (values.size >= 2) { // At least question and correct answer
                    val questionArray = JSONArray()
                    values.forEach { questionArray.put(it) }
                    questions.add(questionArray)
                }
            } catch (e: Exception) {
                continue
            }
        }
        
        return questions
    }
    
    /**
     * Process a question array for display
     */
    private fun processQuestionForDisplay(questionData: JSONArray): Map<String, Any?> {
        // Any malformed input, whether too short or raising a JSON error, gets the same
        // placeholder map with four dummy options and correct index 0.
        try {
            if (questionData.length() < 2) {
                return mapOf(
                    "question" to "Invalid question format",
                    "answers" to listOf("Option 1", "Option 2", "Option 3", "Option 4"),
                    "correctIndex" to 0,
                    "label" to ""
                )
            }
            
            val question = questionData.getString(0)
            val correctAnswer = questionData.getString(1)
            
            // Get wrong answers
            val wrongAnswers = mutableListOf<String>()
            var label = ""
            
            // Check whether the last element is an option or a label
            var endIndex = questionData.length() - 1
            // The last element counts as a label unless it contains the text Option, and an empty
            // string counts as a label. For [Q, A, B, C, L], L becomes the label and the wrong
            // answers are B and C.
            if (questionData.length() > 2) {
                val lastElement = questionData.getString(endIndex)
                if (!lastElement.contains("Option")) {
                    label = questionData.getString(endIndex)
                }
            }
            
            // With only two items, or a last item containing Option, nothing is a label, so every
            // item from index 2 on is a wrong answer; for example, [Q, A, Option 2] gives the
            // wrong answers [Option 2].
            if (questionData.length() <= 2 || questionData.getString(endIndex).contains("Option")) {
                endIndex = questionData.length() // The last slot is no label, so every remaining element is an option
            }
            
            // Get wrong answers
            for (i in 2 until endIndex) {
                wrongAnswers.add(questionData.getString(i))
            }
            
            // Create answer options (up to 4 total)
            val allOptions = mutableListOf<String>()
            allOptions.add(correctAnswer)
            // The correct answer comes first, so the cap of four always keeps it: with five wrong
            // answers allOptions has six entries, and take(4) keeps the correct one plus the first
            // three wrong ones. With no wrong answers, coerceIn raises the count to 2, but take
            // still returns the single entry.
            allOptions.addAll(wrongAnswers)
            
            // Limit total options to 4
            val finalOptions = allOptions.take(allOptions.size.coerceIn(2, 4)).toMutableList()
            
            // Randomize positions but track correct position
            finalOptions.shuffle()
            // Looked up after the shuffle, so the index points into the shuffled list handed to
            // the overlay.
            val correctIndex = finalOptions.indexOf(correctAnswer)
            
            return mapOf(
                "question" to question,
                "answers" to finalOptions,
                "correctIndex" to correctIndex,
                "label" to label
            )
        } catch (e: Exception) {
            return mapOf(
                "question" to "Invalid question format",
                "answers" to listOf("Option 1", "Option 2", "Option 3", "Option 4"),
                "correctIndex" to 0,
                "label" to ""
            )
        }
    }
    
    /**
     * Update question appearances in SQLite database
     */
    private fun updateQuestionAppearances(questionId: String, newAppearances: Int) {
        // Writes the new count and an updatedAt millisecond stamp to the row with the matching id;
        // an unmatched id changes nothing. Errors are only logged, so doWork still shows the
        // question.
        try {
            val dbPath = applicationContext.getDatabasePath("flashkad.db").absolutePath
            val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE)
            
            val values = ContentValues().apply {
                put("appearances", newAppearances)
                put("updatedAt", System.currentTimeMillis())
            }
            
            try {
                db.update(
                    "questions",
                    values,
                    "id = ?",
                    arrayOf(questionId)
                )
            } finally {
                // Closed in finally, so the connection is released even when update throws.
                db.close()
            }
        } catch (e: Exception) {
            Log.e("OverlayWorker", "Failed to update appearances: ${e.message}")
        }
    }

    override fun doWork(): Result {
        return try {
            val prefs = applicationContext.getSharedPreferences(
                "FlutterSharedPreferences",
                Context.MODE_PRIVATE
            )

            // Both flags default to true, so with no preferences written the worker behaves as if
            // the screen is on.
            val isScreenOn = prefs.getBoolean("flutter.screen_on", true)
            val shouldContinueAfterScreenOff =
                prefs.getBoolean("flutter.continueTimerWhenScreenOff", true)

            // Screen off and told to stop: this run is skipped, but the finally block still
            // schedules the next one.
            if (!isScreenOn && !shouldContinueAfterScreenOff) {
                return Result.success()
            }

            // Screen off but continuing: marks an overlay as pending so ScreenStateReceiver shows
            // one when the screen turns on.
            if (!isScreenOn) {
                prefs.edit().putBoolean("flutter.overlay_pending", true).apply()
                rescheduleNextWork()
                return Result.success()
            }

            // Without permission to draw over other apps nothing is shown, yet the run counts as a
            // success and is rescheduled.
            if (!Settings.canDrawOverlays(applicationContext)) {
                return Result.success()
            }

            if (prefs.getBoolean("flutter.overlayShowing", false)) {
                val lastOverlayRunTime = prefs.getLong("flutter.lastTaskRunTime", 0)
                // 30 * 60 * 1000 = 1,800,000 ms. An overlay flagged for longer than that is
                // treated as stale, so a hide is posted and the flag cleared; a younger one makes
                // this run skip.
                if (System.currentTimeMillis() - lastOverlayRunTime > 30 * 60 * 1000L) {
                    Handler(Looper.getMainLooper()).post(OverlayWorkerTask(this, 0))
                    prefs.edit().putBoolean("flutter.overlayShowing", false).apply()
                } else {
                    return Result.success()
                }
            }

            // The hide above is only posted, so it clears the flag at once; the new overlay is
            // posted after the hide and replaces the stale one in this run.
            synchronized(overlayLock) {
                // Check again if overlay showing to prevent race
                if (prefs.getBoolean("flutter.overlayShowing", false)) {
                    return Result.success()
                }
            }

            // Read questions from SQLite database

            val questions = loadQuestionsFromStorage()
            // An empty list covers both having no showing rows and a failed database read.
            if (questions.isEmpty()) {
                Handler(Looper.getMainLooper()).post(OverlayWorkerTask(this, 1))
            } else {
                // Pick a random question
                val questionObject = questions[Random().nextInt(questions.size)]
                // Increment appearances and update storage
                val appearances = questionObject.optInt("appearances", 0) + 1
                // The count is raised before display and stored even if showing fails later; for
                // example, a row with appearances 3 is written back as 4.
                questionObject.put("appearances", appearances)
                
                // Update appearances in database
                val questionId = questionObject.getString("id")
                updateQuestionAppearances(questionId, appearances)

                // Display question and answers in the overlay
    
                val convertedQuestion = convertJSONObjectToJSONArray(questionObject)
                        
                val processedQuestion = processQuestionForDisplay(convertedQuestion)
                // Posted so that the overlay is built on the main thread; doWork returns without
                // waiting for it.
                Handler(Looper.getMainLooper()).post {
                    showQuestionOverlay(this, questionObject, processedQuestion)
                }
            }

            Result.success()
        } catch (e: Exception) {
            // Any exception past the checks becomes a failure, but finally still reschedules, so
            // one bad run does not end the chain.
            Result.failure()
        } finally {
            // Ensure next work is scheduled
            rescheduleNextWork()
        }
    }

    /**
     * Called from doWork's finally on every exit. It stores when the next run is due, starts
     * OverlayForegroundService and enqueues a one-time request delayed by the configured minutes.
     */
    private fun rescheduleNextWork() {
        // Schedule next work
        try {
            // Use same frequency as configured
            val prefs = applicationContext.getSharedPreferences(
                "FlutterSharedPreferences",
                Context.MODE_PRIVATE
            )
            // Example: the default of 15 minutes gives 15 * 60 * 1000 = 900,000 ms. Flutter's
            // shared_preferences stores integers as longs.
            val minutes = prefs.getLong("flutter.frequencyMinutes", 15)

            // Next run time = current time + frequency minutes
            val nextRunTime = System.currentTimeMillis() + minutes * 60 * 1000L
            // A wall-clock stamp in milliseconds of when the next run should happen.
            prefs.edit().putLong("flutter.nextRunTime", nextRunTime).apply()

            val serviceIntent = Intent(applicationContext, OverlayForegroundService::class.java)
            try {
                applicationContext.startService(serviceIntent)
            } catch (e: IllegalStateException) {
                // Refused while the app is in the background; the next run is still enqueued.
                Log.w("OverlayWorker", "Failed to start the foreground service: ${e.message}")
            }

            // None of the battery, charging, idle or storage conditions are required for the run.
            val constraints = Constraints.Builder()
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .setRequiresStorageNotLow(false)
                .build()

            val flashcardWork = OneTimeWorkRequest.Builder(OverlayWorker::class.java)
                .setConstraints(constraints)
                .setInitialDelay(minutes, TimeUnit.MINUTES)
                .build()

            // The unique name is shared with the boot scheduling in ScreenStateReceiver; REPLACE
            // cancels any pending request under that name, so at most one next run is queued.
            WorkManager
                .getInstance(applicationContext)
                .enqueueUniqueWork(
                    "flashcard_overlay_unique_work",
                    ExistingWorkPolicy.REPLACE,
                    flashcardWork
                )

        } catch (e: Exception) {
            // If scheduling fails it is only logged, and this worker queues no further run.
            Log.e("OverlayWorker", "Failed to schedule the next run: ${e.message}")
        }
    }
}
