/*
 * Runs a single voice-command cycle. On create it sets intro_shown, pulses the mic icon, starts
 * TextToSpeech and, after 500 ms, launches the system speech recognizer in Czech. The first
 * recognised phrase is trimmed and passed to CommandManager.resolve. Its speak text is read aloud
 * while its url waits in pendingUrl until the utterance listener starts MainActivity with
 * open_url. When speech was never initialised, processCommand starts MainActivity at once. The
 * fields ttsReady and pendingUrl link onInit, speak and the listener, so the url must be stored
 * before speaking starts.
 */
package cz.prisatec.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cz.prisatec.app.assistant.CommandManager

import java.util.Locale

class AssistantActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    /**
     * onActivityResult compares against this code to recognise the speech recognizer's result.
     */
    private val REQUEST_CODE_VOICE_COMMAND = 2001
    /**
     * The listener never checks the utterance id, so any finished utterance triggers the switch to
     * MainActivity.
     */
    private val UTTERANCE_ID = "prisatecCommand"

    private lateinit var tts: TextToSpeech
    private lateinit var statusText: TextView
    private lateinit var resultText: TextView
    private lateinit var micIcon: ImageView

    /** URL, které otevřeme až po dokončení TTS hovoru */
    private var pendingUrl: String? = null

    /** Řeč je připravena; jinak onDone nepřijde a pokračujeme hned */
    private var ttsReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assistant)

        // ✅ Označ úvodní obrazovku jako zobrazenou
        val prefs = getSharedPreferences("prisatec_prefs", MODE_PRIVATE)
        prefs.edit().putBoolean("intro_shown", true).apply()

        // Inicializace UI
        statusText = findViewById(R.id.statusText)
        resultText = findViewById(R.id.resultText)
        micIcon    = findViewById(R.id.micIcon)

        // pulsující mikrofon
        val anim: Animation = AnimationUtils.loadAnimation(this, R.anim.pulse)
        micIcon.startAnimation(anim)

        // TTS init
        tts = TextToSpeech(this, this)

        // po 0,5 s spustím hlasové rozpoznání
        micIcon.postDelayed({ startVoiceRecognition() }, 500)
    }

    /**
     * The engine calls this asynchronously after the constructor; until it reports SUCCESS,
     * ttsReady stays false.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // The Czech language is set only when initialisation succeeds; otherwise no progress
            // listener is attached either, and processCommand moves on without waiting for speech.
            tts.language = Locale("cs", "CZ")
            ttsReady = true
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) {
                    // Utterance callbacks arrive off the main thread, so the toast and the
                    // activity switch are posted to the UI thread.
                    runOnUiThread {
                        Toast.makeText(
                            applicationContext,
                            "Řeč dokončena → přepínám na URL",
                            Toast.LENGTH_SHORT
                        ).show()
                        // Otevřít MainActivity s danou adresou (bez adresy s hlavní stránkou)
                        val intent = Intent(applicationContext, MainActivity::class.java).apply {
                            putExtra("open_url", pendingUrl)
                            // CLEAR_TASK together with NEW_TASK empties the task, leaving
                            // MainActivity as its only activity.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        }
                        startActivity(intent)
                        finish()
                    }
                }
                // An error only shows a toast; nothing navigates and this screen stays open.
                override fun onError(utteranceId: String?) {
                    runOnUiThread {
                        Toast.makeText(
                            applicationContext,
                            "Chyba při čtení",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
        }
    }

    private fun startVoiceRecognition() {
        statusText.text = "Naslouchám…"
        resultText.text = ""
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "cs-CZ")
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Řekněte příkaz nebo produkt")
        }
        // Without a recognizer app, the launch throws; the user sees a toast and the screen
        // closes.
        try {
            startActivityForResult(intent, REQUEST_CODE_VOICE_COMMAND)
        } catch (e: Exception) {
            Toast.makeText(this, "Hlasové ovládání není podporováno.", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or empty result only updates the status text; recognition is not restarted.
        if (requestCode == REQUEST_CODE_VOICE_COMMAND && resultCode == Activity.RESULT_OK && data != null) {
            val matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (!matches.isNullOrEmpty()) {
                // Only the recognizer's first candidate is used; the other matches are ignored.
                processCommand(matches[0])
            } else {
                statusText.text = "Příkaz nerozpoznán"
            }
        } else {
            statusText.text = "Nic neslyším…"
        }
    }

    private fun processCommand(original: String) {
        val cleaned = original.trim()
        statusText.text = "Rozpoznáno"
        resultText.text = "👉 \"$cleaned\""

        // Z CommandManageru jen text + volitelné URL
        val cmd = CommandManager.resolve(this, cleaned)

        // Řekneme odpověď a nastavíme callback, aby nás to poslalo na cmd.url
        speak(cmd.speak, cmd.url)

        // Když řeč nejde (onDone nepřijde), pokračujeme hned: s URL, nebo na hlavní stránku
        if (!ttsReady) {
            val intent = Intent(this, MainActivity::class.java).apply {
                putExtra("open_url", cmd.url)
                // Unlike the path through onDone, CLEAR_TOP removes only the activities above an
                // existing MainActivity instead of clearing the whole task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            startActivity(intent)
            finish()
        }
    }

    private fun speak(text: String, urlAfterSpeech: String?) {
        // The url is stored first so that onDone reads this command's target; QUEUE_FLUSH drops
        // any speech still queued.
        pendingUrl = urlAfterSpeech
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID)
    }

    /**
     * The engine is stopped and shut down before super.onDestroy so it releases its resources
     * together with the activity.
     */
    override fun onDestroy() {
        tts.stop()
        tts.shutdown()
        super.onDestroy()
    }
}
