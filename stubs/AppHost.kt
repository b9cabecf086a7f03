/*
 * Stand-in for the device: runs the app in its host, Robolectric, with stubs/StubServer answering
 * for its servers. It starts the launcher activity that the manifest names, lets the clock run,
 * follows each activity that the app starts (built from the very intent that it started), destroys
 * each one that has finished before it follows the next, prints each screen's activity, texts and
 * dialog texts, and stops at the first screen that waits for the user. Run by the README's start
 * command; `mvn test` does not pick it up.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun start() {
        val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        StubServer.serve(mapOf(
            "/wp-content/uploads/2025/05/version.txt" to "2.1.0\n".toByteArray(),
            "/wp-content/uploads/2025/05/app.apk" to ByteArray(64 * 1024) { it.toByte() },
            "/wp-content/uploads/woo-feed/products.xml" to ("<rss><channel><item><id>1</id>" +
                "<title>Triko s potiskem</title><link>https://www.shop.example/produkt/triko</link>" +
                "<price>299</price><availability>in_stock</availability>" +
                "<last_updated>$now</last_updated></item></channel></rss>").toByteArray()
        ))
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            val component = intent.component
            if (component == null || component.packageName != app.packageName) {
                println("-> outside the app: $intent")
                return
            }
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.className) as Class<out Activity>
            val controller = Robolectric.buildActivity(type, intent).setup()
            intent = run(controller.get())
            if (controller.get().isFinishing) controller.pause().stop().destroy()
        }
    }

    /** Lets the clock run; gives the intent that the activity starts, or null when it waits. */
    private fun run(activity: Activity): Intent? {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val started = shadowOf(activity).nextStartedActivity
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            if (started != null || dialog != null) {
                show(activity, dialog?.window?.decorView)
                return started
            }
            Thread.sleep(30)
        }
        show(activity, null)
        return null
    }

    private fun show(activity: Activity, dialog: View?) {
        println("== ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("   $it") }
        if (dialog != null) texts(dialog).forEach { println("   [dialog] $it") }
    }
}

/** The texts that [view] and its children show, in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
