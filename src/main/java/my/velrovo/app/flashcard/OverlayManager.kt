/*
 * Shows a multiple-choice question as a full-screen system overlay window and handles one tap per
 * round on its answers. showOverlay inflates the layout, styles marker text in the question with
 * buildFormattedText, and builds a grid (when every answer is at most 10 characters) or a vertical
 * list of up to four buttons. A tap goes through a listener and the companion object into
 * handleAnswerSelection, which records the attempt in the local SQLite database and colours the
 * chosen button. A correct answer starts confetti; either outcome posts a delayed task to the main
 * looper. overlayView and the current* fields are shared state: showOverlay must run first, and
 * every other view method does nothing while overlayView is null.
 */
package my.velrovo.app.flashcard

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.CharacterStyle
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import app.flashcard.callbacks.CallbackTask
import app.flashcard.callbacks.OverlayClickListener
import app.flashcard.callbacks.OverlayManagerTask
import java.util.Locale
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

class OverlayManager(private val context: Context) {
    /**
     * Fetched in showOverlay and kept so that hideOverlay removes the view from the same
     * WindowManager it was added to.
     */
    private var windowManager: WindowManager? = null
    /**
     * A non-null value means an overlay is up; it is the guard for showOverlay, shuffleAnswers,
     * showConfetti and hideOverlay, and it is cleared again when addView fails.
     */
    private var overlayView: View? = null
    /**
     * These describe the question on screen; shuffleAnswers replaces the answers and correct
     * index, and handleAnswerSelection records attempts under currentQuestionId.
     */
    private var currentAnswers: List<String> = emptyList()
    private var currentCorrectIndex: Int = 0
    private var currentQuestion: String = ""
    private var currentQuestionId: String = ""

    /**
     * Invoked only from hideOverlay, after the view has been removed and the preference flag has
     * been cleared.
     */
    var onOverlayHidden: (() -> Unit)? = null
    /**
     * Invoked after a successful show and after every hide, so a listener can re-read the state
     * from overlayView or the preference flag.
     */
    var onOverlayStateChanged: (() -> Unit)? = null

    /** The members that the Runnables and click listeners in app.flashcard.callbacks call. */
    companion object {
        @JvmStatic
        fun invokeActionOnUi(action: () -> Unit) = action()

        @JvmStatic
        fun invokeAction(action: () -> Unit) = action()

        /**
         * The four click entry points all do the same thing: take(answers.size) trims the
         * four-slot button list so that list index i is answer i, and then they delegate.
         */
        @JvmStatic
        fun onGridAnswerUpdateClick(manager: OverlayManager, index: Int, correctIndex: Int, buttons: List<View?>, answers: List<String>, view: View) =
            manager.handleAnswerSelection(index, correctIndex, buttons.take(answers.size))

        @JvmStatic
        fun onVerticalAnswerUpdateClick(manager: OverlayManager, index: Int, correctIndex: Int, buttons: List<View?>, answers: List<String>, view: View) =
            manager.handleAnswerSelection(index, correctIndex, buttons.take(answers.size))

        @JvmStatic
        fun onGridAnswerSetupClick(manager: OverlayManager, index: Int, correctIndex: Int, buttons: List<View?>, answers: List<String>, view: View) =
            manager.handleAnswerSelection(index, correctIndex, buttons.take(answers.size))

        @JvmStatic
        fun onVerticalAnswerSetupClick(manager: OverlayManager, index: Int, correctIndex: Int, buttons: List<View?>, answers: List<String>, view: View) =
            manager.handleAnswerSelection(index, correctIndex, buttons.take(answers.size))

        /**
         * These forward delayed tasks from the callbacks package to the matching instance method.
         */
        @JvmStatic
        fun hideOverlayTask(manager: OverlayManager) = manager.hideOverlay()

        @JvmStatic
        fun shuffleAnswersTask(manager: OverlayManager) = manager.shuffleAnswers()
    }

    fun showOverlay(id: String, question: String, answers: List<String>, correctIndex: Int, category: String? = null) {
        // Only one overlay exists at a time; a second call while it is showing is ignored, and new
        // content has to go through updateOverlayContent.
        if (overlayView != null) return

        // The fields are set before the views are built, so a tap or a shuffle on this overlay
        // sees this question.
        currentQuestionId = id
        currentQuestion = question
        currentAnswers = answers
        currentCorrectIndex = correctIndex

        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With a null root the layout's own root layout attributes are not applied, so the window
        // size comes only from the WindowManager params below.
        overlayView = inflater.inflate(R.layout.overlay_layout, null)

        val questionTextView = overlayView?.findViewById<TextView>(R.id.question_text)
        val headerBadge = overlayView?.findViewById<TextView>(R.id.header_badge)

        // Parse question using buildFormattedText
        val formattedQuestion = buildFormattedText(question)
        questionTextView?.text = formattedQuestion

        // The length is taken after the markers are stripped: "**Paris**?" becomes "Paris?" (6
        // characters) and is centred, while anything over 20 characters is start-aligned.
        if (formattedQuestion.length <= 20) {
            questionTextView?.gravity = Gravity.CENTER
        } else {
            questionTextView?.gravity = Gravity.START
        }

        // A null or empty category falls back to the default badge text.
        if (category != null && category.isNotEmpty()) {
            val (icon, normalizedName) = getCategoryIconAndName(category)
            headerBadge?.text = "$icon $normalizedName"
        } else {
            headerBadge?.text = "⚡FlashKad"
        }

        // The grid is chosen only if every answer has 10 characters or fewer, so one 11-character
        // answer switches to the vertical list; an empty list counts as short, and all grid
        // buttons are then hidden.
        val isShortAnswer = answers.all { it.length <= 10 }
        setupAnswerLayout(answers, correctIndex, isShortAnswer)

        // The window covers the whole screen; FLAG_NOT_FOCUSABLE keeps key focus away from it
        // while it still receives touches, and TYPE_APPLICATION_OVERLAY needs the overlay
        // permission.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            android.graphics.PixelFormat.TRANSLUCENT
        ).apply {
            x = 0
            y = 0
            gravity = Gravity.TOP or Gravity.LEFT
        }

        try {
            // Without the overlay permission addView throws; the catch below leaves overlayView
            // null and the preference flag unchanged.
            windowManager?.addView(overlayView, params)
            // The flag is written only after addView succeeds; the file name and the "flutter."
            // key prefix follow the layout used by Flutter's shared_preferences plugin.
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("flutter.overlayShowing", true).apply()
            onOverlayStateChanged?.invoke()
        } catch (e: Exception) {
            // Nothing shows, so a later call may try again.
            overlayView = null
            e.printStackTrace()
        }
    }

    private fun buildFormattedText(text: String): SpannableString {
        // Fast path: if no marker pair appears at all, the whole text gets one NORMAL span and is
        // returned unchanged.
        if (!text.contains("**") && !text.contains("__") && !text.contains("~~")) {
            val spannable = SpannableString(text)
            spannable.setSpan(StyleSpan(Typeface.NORMAL), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return spannable
        }

        val builder = StringBuilder()
        val matches = mutableListOf<Triple<Int, Int, CharacterStyle>>()
        // Each alternative matches a doubled marker, content that does not start with whitespace
        // and has no marker character, and the closing pair; the lookarounds reject runs of three,
        // so "***x***" and "** x**" stay literal.
        val regex = "(?<!\\*)\\*\\*[^*\\s][^*]*\\*\\*(?!\\*)|(?<!_)__[^_\\s][^_]*__(?!_)|(?<!~)~~[^~\\s][^~]*~~(?!~)".toRegex()

        var lastIndex = 0
        val results = regex.findAll(text)

        // Matches come in order; the text between matches is copied as is, and each match adds
        // only its inner text, with span offsets measured in the builder and not in the source.
        // Example: "A **b** c" gives "A b c" with bold at [2,3).
        for (match in results) {
            if (match.range.first > lastIndex) {
                builder.append(text.substring(lastIndex, match.range.first))
            }
            val content = match.value
            // The first two characters of the match pick the style: "**" bold, "__" underline,
            // "~~" italic.
            val marker = content.take(2)
            val innerText = content.drop(2).dropLast(2)

            val start = builder.length
            builder.append(innerText)
            val end = builder.length

            val style: CharacterStyle = when (marker) {
                "**" -> StyleSpan(Typeface.BOLD)
                "__" -> UnderlineSpan()
                "~~" -> StyleSpan(Typeface.ITALIC)
                else -> continue
            }
            matches.add(Triple(start, end, style))
            // IntRange.last is inclusive, so +1 resumes right after the closing marker.
            lastIndex = match.range.last + 1
        }

        // Text after the last match (or all of it, when a marker appears but never forms a valid
        // pair) is appended unstyled.
        if (lastIndex < text.length) {
            builder.append(text.substring(lastIndex))
        }

        val spannableString = SpannableString(builder.toString())
        // A NORMAL span over the whole text goes first, and the bold, underline and italic spans
        // are layered on top of it.
        spannableString.setSpan(StyleSpan(Typeface.NORMAL), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        for ((start, end, style) in matches) {
            spannableString.setSpan(style, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        return spannableString
    }

    private fun getCategoryIconAndName(category: String): Pair<String, String> {
        // lowercase() is locale-independent, so matching ignores case; several spellings map to
        // one label, and unknown categories keep their text with only the first character
        // uppercased, e.g. "biology" -> "📂 Biology".
        return when (category.lowercase()) {
            "science" -> "🔬" to "Science"
            "sains" -> "🔬" to "Sains"
            "history" -> "📜" to "History"
            "sejarah" -> "📜" to "Sejarah"
            "geography" -> "🌍" to "Geography"
            "geografi" -> "🌍" to "Geografi"
            "mathematics", "math" -> "🧮" to "Math"
            "matematik" -> "🧮" to "Matematik"
            "technology", "tech" -> "💻" to "Tech"
            "teknologi" -> "💻" to "Teknologi"
            "sports" -> "⚽" to "Sports"
            "art", "arts" -> "🎨" to "Art"
            "music" -> "🎵" to "Music"
            "language", "languages" -> "📚" to "Language"
            "general", "general knowledge" -> "🧠" to "General"
            "umum", "pengetahuan am" -> "🧠" to "Pengetahuan Am"
            "misc." -> "📂" to "Misc"
            else -> "📂" to category.replaceFirstChar { it.toString().uppercase(Locale.ROOT) }
        }
    }

    fun updateOverlayContent(id: String, question: String, answers: List<String>, correctIndex: Int, category: String? = null) {
        // The fields are updated even when no overlay is showing, but the views are only touched
        // if one exists.
        currentQuestionId = id
        currentQuestion = question
        currentAnswers = answers
        currentCorrectIndex = correctIndex

        val overlay = overlayView ?: return
        // Views are looked up on the calling thread, and every change to them is posted through
        // runOnUiThread.
        val questionTextView = overlay.findViewById<TextView>(R.id.question_text)
        val headerBadge = overlayView?.findViewById<TextView>(R.id.header_badge)
        
        // Gravity is left as showOverlay set it; only the text, the badge and the answers change.
        runOnUiThread {
            questionTextView?.text = question
            
            if (category != null && category.isNotEmpty()) {
                val (icon, normalizedName) = getCategoryIconAndName(category)
                headerBadge?.text = "$icon $normalizedName"
            } else {
                headerBadge?.text = "⚡FlashKad"
            }

            val isShortAnswer = answers.all { it.length <= 10 }
            // updateAnswerLayout is used instead of setupAnswerLayout because it also restores the
            // A–D indicators that handleAnswerSelection cleared.
            updateAnswerLayout(answers, correctIndex, isShortAnswer)
        }
    }

    /**
     * Only four buttons exist per layout, so answers past the fourth get no button. Each button is
     * a ViewGroup whose child 0 is the indicator and child 1 the answer text; the as? casts turn
     * any other structure into skipped lines.
     */
    fun setupAnswerLayout(answers: List<String>, correctIndex: Int, isShortAnswer: Boolean) {
        val gridLayout = overlayView?.findViewById<View>(R.id.answer_options_grid)
        val verticalLayout = overlayView?.findViewById<View>(R.id.answer_options_vertical)

        if (isShortAnswer) {
            gridLayout?.visibility = View.VISIBLE
            verticalLayout?.visibility = View.GONE

            // The grid and vertical layouts have separate button sets; the one not chosen is set
            // to GONE above.
            val gridButtons = listOf(
                overlayView?.findViewById<View>(R.id.answer_button_1_grid),
                overlayView?.findViewById<View>(R.id.answer_button_2_grid),
                overlayView?.findViewById<View>(R.id.answer_button_3_grid),
                overlayView?.findViewById<View>(R.id.answer_button_4_grid)
            )

            for (i in gridButtons.indices) {
                if (i < answers.size) {
                    gridButtons[i]?.visibility = View.VISIBLE
                    val tv = (gridButtons[i] as? ViewGroup)?.getChildAt(1) as? TextView
                    tv?.text = answers.getOrNull(i) ?: "Option ${i + 1}"
                    // The background, colours and enabled state are reset because a previous
                    // selection disabled and recoloured these same views.
                    gridButtons[i]?.setBackgroundResource(R.drawable.button_default)
                    tv?.setTextColor(Color.parseColor("#424242"))
                    val indicator = (gridButtons[i] as? ViewGroup)?.getChildAt(0) as? TextView
                    indicator?.setTextColor(Color.parseColor("#424242"))
                    gridButtons[i]?.isEnabled = true

                    // The listener captures correctIndex as it is now. A later shuffle installs
                    // new listeners through updateAnswerLayout.
                    // take(answers.size) keeps the list index equal to the answer index, so
                    // buttons[selectedIndex] refers to the tapped option.
                    gridButtons[i]?.setOnClickListener(OverlayClickListener(this, i, correctIndex, gridButtons, answers, 2))
                } else {
                    // Unused slots are hidden rather than removed, so a later call with more
                    // answers can show them again.
                    gridButtons[i]?.visibility = View.GONE
                }
            }
        } else {
            gridLayout?.visibility = View.GONE
            verticalLayout?.visibility = View.VISIBLE

            // Same steps as the grid branch, applied to the vertical buttons.
            val verticalButtons = listOf(
                overlayView?.findViewById<View>(R.id.answer_button_1_vertical),
                overlayView?.findViewById<View>(R.id.answer_button_2_vertical),
                overlayView?.findViewById<View>(R.id.answer_button_3_vertical),
                overlayView?.findViewById<View>(R.id.answer_button_4_vertical)
            )

            for (i in verticalButtons.indices) {
                if (i < answers.size) {
                    verticalButtons[i]?.visibility = View.VISIBLE
                    val tv = (verticalButtons[i] as? ViewGroup)?.getChildAt(1) as? TextView
                    tv?.text = answers.getOrNull(i) ?: "Option ${i + 1}"
                    verticalButtons[i]?.setBackgroundResource(R.drawable.button_default)
                    tv?.setTextColor(Color.parseColor("#424242"))
                    val indicator = (verticalButtons[i] as? ViewGroup)?.getChildAt(0) as? TextView
                    indicator?.setTextColor(Color.parseColor("#424242"))
                    verticalButtons[i]?.isEnabled = true

                    verticalButtons[i]?.setOnClickListener(OverlayClickListener(this, i, correctIndex, verticalButtons, answers, 3))
                } else {
                    verticalButtons[i]?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * This mirrors setupAnswerLayout but also restores the indicator's circle background and
     * letter, which handleAnswerSelection replaces on the chosen button.
     */
    fun updateAnswerLayout(answers: List<String>, correctIndex: Int, isShortAnswer: Boolean) {
        val gridLayout = overlayView?.findViewById<View>(R.id.answer_options_grid)
        val verticalLayout = overlayView?.findViewById<View>(R.id.answer_options_vertical)

        val indicators = listOf("A", "B", "C", "D")

        if (isShortAnswer) {
            gridLayout?.visibility = View.VISIBLE
            verticalLayout?.visibility = View.GONE

            val gridButtons = listOf(
                overlayView?.findViewById<View>(R.id.answer_button_1_grid),
                overlayView?.findViewById<View>(R.id.answer_button_2_grid),
                overlayView?.findViewById<View>(R.id.answer_button_3_grid),
                overlayView?.findViewById<View>(R.id.answer_button_4_grid)
            )

            for (i in gridButtons.indices) {
                if (i < answers.size) {
                    gridButtons[i]?.visibility = View.VISIBLE
                    val tv = (gridButtons[i] as? ViewGroup)?.getChildAt(1) as? TextView
                    tv?.text = answers.getOrNull(i) ?: "Option ${i + 1}"
                    gridButtons[i]?.setBackgroundResource(R.drawable.button_default)
                    tv?.setTextColor(Color.parseColor("#424242"))
                    val indicator = (gridButtons[i] as? ViewGroup)?.getChildAt(0) as? TextView
                    indicator?.setTextColor(Color.parseColor("#424242"))
                    indicator?.setBackgroundResource(R.drawable.circle_background)
                    // Index i gets letter i, so button 0 shows "A" and button 3 shows "D".
                    indicator?.text = if (i in indicators.indices) indicators[i] else ""
                    gridButtons[i]?.isEnabled = true

                    // New listeners replace the old ones, so each captures the correctIndex of
                    // this round, e.g. the newly shuffled one.
                    gridButtons[i]?.setOnClickListener(OverlayClickListener(this, i, correctIndex, gridButtons, answers, 0))
                } else {
                    gridButtons[i]?.visibility = View.GONE
                }
            }
        } else {
            gridLayout?.visibility = View.GONE
            verticalLayout?.visibility = View.VISIBLE

            val verticalButtons = listOf(
                overlayView?.findViewById<View>(R.id.answer_button_1_vertical),
                overlayView?.findViewById<View>(R.id.answer_button_2_vertical),
                overlayView?.findViewById<View>(R.id.answer_button_3_vertical),
                overlayView?.findViewById<View>(R.id.answer_button_4_vertical)
            )

            for (i in verticalButtons.indices) {
                if (i < answers.size) {
                    verticalButtons[i]?.visibility = View.VISIBLE
                    val tv = (verticalButtons[i] as? ViewGroup)?.getChildAt(1) as? TextView
                    tv?.text = answers.getOrNull(i) ?: "Option ${i + 1}"
                    verticalButtons[i]?.setBackgroundResource(R.drawable.button_default)
                    tv?.setTextColor(Color.parseColor("#424242"))
                    val indicator = (verticalButtons[i] as? ViewGroup)?.getChildAt(0) as? TextView
                    indicator?.setTextColor(Color.parseColor("#424242"))
                    indicator?.setBackgroundResource(R.drawable.circle_background)
                    indicator?.text = if (i in indicators.indices) indicators[i] else ""
                    verticalButtons[i]?.isEnabled = true

                    verticalButtons[i]?.setOnClickListener(OverlayClickListener(this, i, correctIndex, verticalButtons, answers, 1))
                } else {
                    verticalButtons[i]?.visibility = View.GONE
                }
            }
        }
    }

    fun handleAnswerSelection(selectedIndex: Int, correctIndex: Int, buttons: List<View?>) {
        // correctIndex comes from the listener that captured it, not from currentCorrectIndex.
        val isCorrect = selectedIndex == correctIndex
        // The database write runs first and on the calling thread, which for a click is the main
        // thread.
        recordQuestionAttempt(currentQuestionId, isCorrect)

        if (selectedIndex == correctIndex) {
            // Every button is disabled, so only one tap counts until updateAnswerLayout enables
            // them again.
            for (btn in buttons) {
                btn?.isEnabled = false
            }
            // This needs selectedIndex < buttons.size; the companion's take(answers.size) keeps
            // the indices aligned.
            val correctBtn = buttons[selectedIndex]
            correctBtn?.setBackgroundResource(R.drawable.button_correct)
            val indicator = (correctBtn as? ViewGroup)?.getChildAt(0) as? TextView
            indicator?.setBackgroundResource(R.drawable.indicator_correct)
            // The indicator letter is cleared so that the indicator_correct background shows
            // alone.
            indicator?.text = ""
            val tv = (correctBtn as? ViewGroup)?.getChildAt(1) as? TextView
            tv?.setTextColor(Color.parseColor("#1B5E20"))
            showConfetti()
        } else {
            for (btn in buttons) {
                btn?.isEnabled = false
            }
            // Only the chosen button turns red; the correct option is not marked.
            val wrongBtn = buttons[selectedIndex]
            wrongBtn?.setBackgroundResource(R.drawable.button_wrong)
            val wrongTv = (wrongBtn as? ViewGroup)?.getChildAt(1) as? TextView
            wrongTv?.setTextColor(Color.parseColor("#B71C1C"))
            val wrongIndicator = (wrongBtn as? ViewGroup)?.getChildAt(0) as? TextView
            wrongIndicator?.setBackgroundResource(R.drawable.indicator_wrong)
            wrongIndicator?.text = ""

            // After a wrong answer the options are reshuffled for another try
            Handler(Looper.getMainLooper()).postDelayed(OverlayManagerTask(this, 1), 1000)
        }
    }

    fun hideOverlay() {
        // Does nothing when no overlay is showing, so repeated or late calls are harmless.
        if (overlayView != null) {
            try {
                // A failed removal is only printed; the state below is still cleared so
                // showOverlay can run again.
                windowManager?.removeView(overlayView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            overlayView = null
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("flutter.overlayShowing", false).apply()
            // onOverlayHidden fires before onOverlayStateChanged.
            onOverlayHidden?.invoke()
            onOverlayStateChanged?.invoke()
        }
    }

    fun showConfetti() {
        // Without an overlay there is no confetti and no follow-up task.
        overlayView?.let { view ->
            val konfettiView = view.findViewById<KonfettiView>(R.id.konfetti_view)
            // Particles come from a line just above the top edge, from 50px left of the view to
            // 50px past its width, in every direction, 300 per second for 2 seconds; width is read
            // now, so it is 0 if the view has not been laid out yet.
            konfettiView?.build()
                ?.addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.BLUE, Color.RED)
                ?.setDirection(0.0, 359.0)
                ?.setSpeed(1f, 5f)
                ?.setFadeOutEnabled(true)
                ?.setTimeToLive(2000L)
                ?.addShapes(Shape.Square, Shape.Circle)
                ?.addSizes(Size(8), Size(10, 4f))
                ?.setPosition(-50f, konfettiView.width + 50f, -50f, -50f)
                ?.streamFor(300, 2000L)

            // 3000 ms leaves time for the 2-second emission to finish before the task runs.
            Handler(Looper.getMainLooper()).postDelayed(OverlayManagerTask(this, 0), 3000)
        }
    }

    fun shuffleAnswers() {
        // Needs a showing overlay and answers; the correct index must be within currentAnswers, or
        // the lookup below throws.
        if (currentAnswers.isEmpty() || overlayView == null) return

        val shuffled = currentAnswers.shuffled()
        // The correct answer is found again by its text. Example: ["a","b","c"] with correct index
        // 1 shuffled to ["c","a","b"] gives 2; with duplicate texts, indexOf returns the first
        // copy.
        val newCorrectIndex = shuffled.indexOf(currentAnswers[currentCorrectIndex])

        // The fields are updated at once, while the views change later on the UI thread.
        currentAnswers = shuffled
        currentCorrectIndex = newCorrectIndex

        runOnUiThread {
            // The layout is chosen again from the shuffled list, with the same rule as in
            // showOverlay.
            val isShortAnswer = shuffled.all { it.length <= 10 }
            updateAnswerLayout(shuffled, newCorrectIndex, isShortAnswer)
        }
    }

    /**
     * An Activity context runs the action at once if already on the UI thread; any other context
     * always posts it to the main looper.
     */
    private fun runOnUiThread(action: () -> Unit) {
        (context as? Activity)?.runOnUiThread(CallbackTask(action, 0))
            ?: Handler(Looper.getMainLooper()).post(CallbackTask(action, 1))
    }

    private fun recordQuestionAttempt(questionId: String, isCorrect: Boolean) {
        try {
            val dbPath = context.getDatabasePath("flashkad.db")
            // The database is opened by file path on every attempt; OPEN_READWRITE without the
            // create flag throws if the file is missing, and the catch logs it.
            val db = SQLiteDatabase.openDatabase(dbPath.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)

            val cursor = db.rawQuery(
                "SELECT rightAttempts, wrongAttempts FROM questions WHERE id = ?",
                arrayOf(questionId)
            )

            // Counters change only when a row with this id exists; a right answer is still logged
            // below even if none does.
            if (cursor.moveToFirst()) {
                val rightIndex = cursor.getColumnIndexOrThrow("rightAttempts")
                val wrongIndex = cursor.getColumnIndexOrThrow("wrongAttempts")
                var rightAttempts = cursor.getInt(rightIndex)
                var wrongAttempts = cursor.getInt(wrongIndex)

                // Only the counter that changes is written, as a read value plus one, with
                // updatedAt set to epoch milliseconds.
                val updateValues = ContentValues()
                if (isCorrect) {
                    rightAttempts++
                    updateValues.put("rightAttempts", rightAttempts)
                } else {
                    wrongAttempts++
                    updateValues.put("wrongAttempts", wrongAttempts)
                }
                updateValues.put("updatedAt", System.currentTimeMillis())

                db.update("questions", updateValues, "id = ?", arrayOf(questionId))
            }
            cursor.close()

            // Only correct answers add a row to activity_logs; wrong ones change only the counter.
            if (isCorrect) {
                val logValues = ContentValues()
                logValues.put("question_id", questionId)
                logValues.put("timestamp", System.currentTimeMillis())
                logValues.put("event_type", "correct")
                db.insert("activity_logs", null, logValues)
            }

            db.close()
        } catch (e: Exception) {
            // Every failure is only logged here, so a database error never interrupts the answer
            // feedback.
            Log.e("OverlayManager", "Failed to update attempt: ${e.message}")
        }
    }
}
