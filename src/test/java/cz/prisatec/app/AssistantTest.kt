/*
 * Drives AssistantActivity under Robolectric and checks CommandManager and FeedSearchCommand
 * directly. Each activity test starts the assistant, lets it send its recognizer request, and then
 * feeds back a spoken phrase or a cancel. The text-to-speech shadow only records speech, so the
 * tests report init success and utterance completion by hand. That order decides the path: with no
 * init reported, a "back" phrase navigates at once; with init reported, navigation waits until the
 * done callback fires.
 */
package cz.prisatec.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import cz.prisatec.app.assistant.CommandManager
import cz.prisatec.app.assistant.FeedSearchCommand
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/**
 * Robolectric runs the activities, the main looper and the shadows inside the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class AssistantTest {

    /** Starts the assistant and lets it ask the recognizer, whose intent it gives. */
    private fun listen(): Pair<AssistantActivity, Intent> {
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(AssistantActivity::class.java).setup().get()
        // Advances the main looper clock by 500 ms, so that work the activity posted within that
        // span runs. This includes the recognizer request that the next line reads back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return activity to shadowOf(activity).nextStartedActivity
    }

    private fun hear(activity: AssistantActivity, recognizer: Intent, words: String?) {
        // A null phrase sends RESULT_CANCELED with no data, which is the nothing-heard path. Any
        // other phrase arrives as the single entry of EXTRA_RESULTS.
        val result = words?.let { Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(it)) }
        shadowOf(activity).receiveResult(recognizer, if (words != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
    }

    @Test
    fun aSpokenPageOpensInMainOnceSpeechIsDone() {
        // With introShown false, the assistant records intro_shown itself, and the next assertions
        // check that.
        setFlags(updateChecked = true, introShown = false)
        val (activity, recognizer) = listen()
        assertTrue(prefs().getBoolean("intro_shown", false))
        assertNotNull(activity.findViewById<View>(R.id.micIcon).animation)
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.action)
        assertEquals("cs-CZ", recognizer.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))

        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Reports init success by hand, so that the activity speaks its replies through this
        // instance.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        hear(activity, recognizer, "Košík")
        assertEquals("Otevírám košík", shadowOf(tts).lastSpokenText)
        // Nothing has been started yet: opening the page waits for the spoken reply to finish.
        assertNull(shadowOf(activity).peekNextStartedActivity())

        // Fires completion for the utterance id that the command reply is spoken under. Idling
        // then runs anything the callback queued on the main thread.
        shadowOf(tts).utteranceProgressListener.onDone("prisatecCommand")
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("https://www.shop.example/kosik", next.getStringExtra("open_url"))
        assertTrue(activity.isFinishing)
        // Starting MainActivity from the very same intent shows that the open_url extra ends up
        // loaded in its WebView.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals("https://www.shop.example/kosik", shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun backNothingHeardAndNoRecognizer() {
        val (activity, recognizer) = listen()
        // No init was reported for this instance, so a "back" phrase starts MainActivity at once
        // and finishes the assistant.
        hear(activity, recognizer, "vrátit zpět")
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)

        val (speaking, heard) = listen()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        hear(speaking, heard, "zpět")
        // With speech initialized, the same kind of command waits, and the activity neither starts
        // anything nor finishes.
        assertNull(shadowOf(speaking).peekNextStartedActivity())
        assertFalse(speaking.isFinishing)
        shadowOf(tts).utteranceProgressListener.onDone("prisatecCommand")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(speaking).nextStartedActivity.component?.className)
        assertTrue(speaking.isFinishing)

        val (deaf, request) = listen()
        // A cancelled result only shows the status text; the activity is left running.
        hear(deaf, request, null)
        assertEquals("Nic neslyším…", deaf.findViewById<TextView>(R.id.statusText).text)

        // With checkActivities on, Robolectric refuses to start intents that no activity resolves.
        // The recognizer request therefore fails, and the assistant shows the unsupported toast
        // and finishes.
        shadowOf(app).checkActivities(true)
        val activityWithoutRecognizer = Robolectric.buildActivity(AssistantActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("Hlasové ovládání není podporováno.", ShadowToast.getTextOfLatestToast())
        assertTrue(activityWithoutRecognizer.isFinishing)
    }

    @Test
    fun normalizeFoldsDiacriticsAndSynonyms() {
        // normalize lowercases, strips diacritics and maps synonyms: jeans and rifle become dziny,
        // triko becomes trika, and obuv becomes boty. Commas and spaces are kept.
        assertEquals("ukaz cerna tricka a dziny", CommandManager.normalize("Ukaž ČERNÁ trička a jeans"))
        assertEquals("dziny, dziny, trika, boty", CommandManager.normalize("rifle, džíny, triko, obuv"))
        assertEquals("zpet, detske, vratit", CommandManager.normalize("Zpět, dětské, vrátit"))
    }

    @Test
    fun resolveOrderBackStaticFeedThenSearch() {
        val resolve = { query: String -> CommandManager.resolve(app, query) }
        // "zpět do košíku" gives no URL. The back command wins even though the cart word is also
        // present.
        assertNull(resolve("zpět do košíku").url)
        // A cart word inside a longer phrase still resolves to the static cart page, ahead of any
        // product search.
        assertEquals("https://www.shop.example/kosik", resolve("trika do košíku").url)
        // When nothing matches, the query is searched with its original diacritics,
        // percent-encoded.
        assertEquals("https://www.shop.example/?post_type=product&s=modr%C3%A9+trika", resolve("modré trika").url)
        with(resolve("zahradní židle & stůl")) {
            assertEquals("https://www.shop.example/?post_type=product&s=zahradn%C3%AD+%C5%BEidle+%26+st%C5%AFl", url)
            assertEquals("Hledám \"zahradní židle & stůl\"", speak)
            // The fallback search reports handled as false and speaks "Hledám". FeedSearchCommand
            // instead speaks "Hledám v nabídce".
            assertEquals(false, handled)
        }
    }

    @Test
    fun feedSearchTakesTheFirstStoredProductItNames() {
        val command = FeedSearchCommand(listOf("dziny", "rifle"))
        // With no changes stored yet, the lookup falls back to a search for the raw query.
        assertEquals("https://www.shop.example/?post_type=product&s=Modr%C3%A9+d%C5%BE%C3%ADny", command.resolveUrl(app, "Modré džíny"))
        AktualityManager.ulozZmeny(app, listOf(zmena("1", "Triko"), zmena("2", "Pánské DŽÍNY"), zmena("3", "Rifle slim")))
        assertEquals("https://www.shop.example/produkt/2", command.resolveUrl(app, "Modré džíny"))
        // "rifle" normalizes to "dziny", and item 2 is the first stored name containing it, so
        // resolve routes the query through a feed command to the same product page.
        assertEquals("https://www.shop.example/produkt/2", CommandManager.resolve(app, "ukaž rifle").url)
    }
}
