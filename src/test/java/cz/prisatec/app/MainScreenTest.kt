/*
 * Covers MainActivity's screen under Robolectric: the hand-off to and from the intro, loading the
 * home page, the one-time update check after the first page, filtering of open_url, the drawer,
 * bottom navigation, toolbar contact actions, the draggable assistant button and the news bar.
 * Every test starts from the @Before state. Pages are checked through the last URL loaded into the
 * WebView shadow, and launches through the next started intent.
 */
package cz.prisatec.app

import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import cz.prisatec.app.ui.TopBarNotificationView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Runs before each test. introShown true keeps MainActivity from redirecting to IntroActivity,
     * and the empty stub server makes every request fail.
     */
    @Before
    fun bothChecksDone() {
        setFlags(updateChecked = true, introShown = true)
        StubServer.serve(emptyMap())
    }

    /**
     * A null intent is allowed; Robolectric then builds a default launch intent.
     */
    private fun main(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private val MainActivity.loadedUrl get() = shadowOf(findViewById<WebView>(R.id.webView)).lastLoadedUrl

    /**
     * nextStartedActivity removes the intent it returns, so a second call sees the following
     * launch or null.
     */
    private fun MainActivity.startedClass() = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun introRunsTheAssistantOrLeadsToTheMainScreen() {
        setFlags(updateChecked = true, introShown = false)
        // The controller is kept so that the redirected first instance can be taken through pause,
        // stop and destroy.
        val firstController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val first = firstController.get()
        val introIntent = shadowOf(first).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, introIntent.component?.className)
        assertTrue(first.isFinishing)
        firstController.pause().stop().destroy()

        val intro = Robolectric.buildActivity(IntroActivity::class.java, introIntent).setup().get()
        // Declining still records intro_shown and hands back to MainActivity, which opens the home
        // page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).apply {
            assertEquals("Odmítnout", text)
        }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs().getBoolean("intro_shown", false))
        val back = main(shadowOf(intro).nextStartedActivity)
        assertEquals("https://www.shop.example/uvod", back.loadedUrl)

        setFlags(updateChecked = true, introShown = false)
        val again = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        // Accepting records the flag as well, starts the assistant and finishes the intro.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).apply {
            assertEquals("Spustit", text)
        }.performClick()
        assertTrue(prefs().getBoolean("intro_shown", false))
        assertEquals(AssistantActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun mainScreenLoadsTheHomePageAndOpensTheUpdateCheckOnceAfterTheFirstPage() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        for (id in listOf(R.id.toolbar, R.id.drawer_layout, R.id.bottom_navigation, R.id.fabAssistant, R.id.nav_view)) {
            assertNotNull(activity.findViewById<View>(id))
        }
        assertNotNull(activity.findViewById<TopBarNotificationView>(R.id.topBarNotification))
        assertEquals("https://www.shop.example/uvod", activity.loadedUrl)

        val webView = activity.findViewById<WebView>(R.id.webView)
        // With NEVER_ALLOW, an https page cannot load http subresources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        val client = shadowOf(webView).webViewClient
        // Calling onPageFinished directly stands in for a finished page load. The update check is
        // started after idling the looper for 500 ms.
        client.onPageFinished(webView, activity.loadedUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val check = shadowOf(activity).nextStartedActivity
        assertEquals(DownloadInstallActivity::class.java.name, check.component?.className)
        assertTrue(check.getBooleanExtra("from_main", false))
        // A second finished page starts nothing, so the check runs only once per activity
        // instance.
        client.onPageFinished(webView, activity.loadedUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertNull(activity.startedClass())

        // Counts registered receivers for DOWNLOAD_COMPLETE. There must be one while the activity
        // lives and none after destroy.
        val downloadReceivers = { shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) } }
        assertEquals(1, downloadReceivers())
        controller.pause().stop().destroy()
        assertEquals(0, downloadReceivers())
    }

    @Test
    fun openUrlLoadsOnlyShopUrls() {
        val open = { url: String -> main(Intent(app, MainActivity::class.java).putExtra("open_url", url)).loadedUrl }
        assertEquals("https://www.shop.example/kosik", open("https://www.shop.example/kosik"))
        assertEquals("http://shop.example/cenik", open("http://shop.example/cenik"))
        // notshop.example is rejected even though its host ends in shop.example. javascript and
        // ftp URLs are rejected by scheme.
        for (other in listOf("https://evil.example/", "https://notshop.example/", "javascript:alert(1)", "ftp://www.shop.example/x")) {
            // The rejected URL is passed as the assertion message, so a failure names it.
            assertEquals(other, "https://www.shop.example/uvod", open(other))
        }
    }

    @Test
    fun drawerItemsLoadTheirPagesAndOpenSearchAndAssistant() {
        val activity = main()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        val pages = mapOf(
            R.id.nav_eshop to "e-shop", R.id.nav_o_firme to "o-firme", R.id.nav_podminky to "obchodni-podminky",
            R.id.nav_udaje to "ochrana-osobnich-udaju/", R.id.nav_vyprodej to "akce", R.id.nav_novinky to "novinky",
            R.id.nav_hodnoceni to "hodnoceni-produktu", R.id.nav_downloads to "stahovani"
        )
        for ((id, page) in pages) {
            // performIdentifierAction goes through the same item-selected listener as a tap in the
            // drawer.
            menu.performIdentifierAction(id, 0)
            assertEquals("https://www.shop.example/$page", activity.loadedUrl)
        }
        // The drawer is closed after an item is picked.
        assertTrue(!activity.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(android.view.Gravity.START))

        menu.performIdentifierAction(R.id.nav_asistent, 0)
        val assistant = shadowOf(activity).nextStartedActivity
        assertEquals(AssistantActivity::class.java.name, assistant.component?.className)
        // The drawer sets the same from_menu extra as the floating button.
        assertTrue(assistant.getBooleanExtra("from_menu", false))

        menu.performIdentifierAction(R.id.nav_hledat, 0)
        // Search opens a dialog instead of loading a page.
        assertEquals("Vyhledávání produktu", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun searchLoadsTheEncodedQueryAndIgnoresABlankOne() {
        val activity = main()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // Opens the dialog, types into the first EditText found in its view tree, confirms, idles,
        // and returns whatever URL is loaded afterwards.
        val search = { query: String ->
            menu.performIdentifierAction(R.id.nav_hledat, 0)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            findEditText(dialog.window!!.decorView)!!.setText(query)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            activity.loadedUrl
        }
        // Spaces are encoded as plus signs, and the ampersand as %26, so it cannot break the query
        // string.
        assertEquals("https://www.shop.example/?post_type=product&s=modr%C3%A9+triko+%26+d%C5%BE%C3%ADny", search("modré triko & džíny"))
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_cart
        // A blank query loads nothing, so the URL stays on the cart page that the bottom
        // navigation set just before.
        assertEquals("https://www.shop.example/kosik", search("   "))
    }

    /**
     * Depth-first search that returns the first EditText found, or null if there is none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun bottomNavigationLoadsItsPages() {
        val activity = main()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val pages = mapOf(
            R.id.nav_pricelist to "cenik", R.id.nav_cart to "kosik", R.id.nav_contact to "kontakt-2",
            R.id.nav_ucet to "muj-ucet", R.id.nav_home to "uvod"
        )
        for ((id, page) in pages) {
            // Setting selectedItemId runs the item listener the same way a tap does. Home is
            // visited last, after another item has been selected.
            nav.selectedItemId = id
            assertEquals("https://www.shop.example/$page", activity.loadedUrl)
        }
    }

    @Test
    fun toolbarActionsCallAndHideOrToastMissingApps() {
        val activity = main()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // Call is always shown. WhatsApp and Messenger are hidden when nothing on the device
        // resolves them.
        assertTrue(menu.findItem(R.id.menu_call).isVisible)
        assertTrue(!menu.findItem(R.id.menu_whatsapp).isVisible && !menu.findItem(R.id.menu_messenger).isVisible)

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_call))
        val dial = shadowOf(activity).nextStartedActivity
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+420123456789", dial.dataString)

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_whatsapp))
        // Selecting a hidden item still runs its handler, which falls back to a toast.
        assertEquals("WhatsApp není nainstalován", ShadowToast.getTextOfLatestToast())
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_messenger))
        assertEquals("Messenger není dostupný", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun toolbarActionsOpenInstalledApps() {
        val pm = shadowOf(app.packageManager)
        // Registers fake packages and intent filters before the activity is built, since the menu
        // checks for these apps while the activity starts up.
        pm.installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        val whatsApp = ComponentName("com.whatsapp", "com.whatsapp.Main")
        pm.addActivityIfNotPresent(whatsApp)
        pm.addIntentFilterForActivity(whatsApp, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
        })
        val messenger = ComponentName("com.facebook.orca", "com.facebook.orca.Main")
        pm.addActivityIfNotPresent(messenger)
        pm.addIntentFilterForActivity(messenger, IntentFilter(Intent.ACTION_SEND, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        pm.addIntentFilterForActivity(messenger, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("fb-messenger")
        })

        val activity = main()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.menu_whatsapp).isVisible && menu.findItem(R.id.menu_messenger).isVisible)
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_whatsapp))
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals("com.whatsapp", chat.`package`)
        // WhatsApp is opened with an intent pinned to its package and a wa.me link.
        assertEquals("https://wa.me/420987654321", chat.dataString)
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_messenger))
        assertEquals("fb-messenger", shadowOf(activity).nextStartedActivity.data?.scheme)
    }

    @Test
    fun assistantButtonOpensTheAssistantOnATapAndMovesOnADrag() {
        val activity = main()
        val fab = activity.findViewById<FloatingActionButton>(R.id.fabAssistant)
        // A freshly obtained event has the same raw coordinates as the ones given, and those raw
        // coordinates are what FabTouchListener reads.
        val touch = { action: Int, x: Float, y: Float ->
            val now = SystemClock.uptimeMillis()
            fab.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        }
        val x0 = fab.x
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // A one-pixel move stays within the touch slop, so the gesture is a tap and the button
        // does not move.
        touch(MotionEvent.ACTION_MOVE, 101f, 101f)
        touch(MotionEvent.ACTION_UP, 101f, 101f)
        assertEquals(AssistantActivity::class.java.name, activity.startedClass())
        assertEquals(x0, fab.x)

        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // An 80 by 50 pixel move passes the slop, so the button follows the finger by the same
        // amount and nothing is started.
        touch(MotionEvent.ACTION_MOVE, 180f, 150f)
        touch(MotionEvent.ACTION_UP, 180f, 150f)
        assertNull(activity.startedClass())
        assertEquals(x0 + 80f, fab.x)
    }

    @Test
    fun topBarOpensTheNewsClosesAndRereadsTheCountOnReturn() {
        // Two stored changes, both unseen, drive the count shown in the bar.
        AktualityManager.ulozZmeny(app, listOf(zmena("1", "Triko"), zmena("2", "Džíny")))
        val activity = main()
        val bar = activity.findViewById<TopBarNotificationView>(R.id.topBarNotification)
        val message = bar.findViewById<TextView>(R.id.notificationMessage)
        waitFor { message.text.takeIf { bar.visibility == View.VISIBLE && it == "Nové zprávy: 2" } }

        bar.findViewById<Button>(R.id.btnShowChanges).performClick()
        // The news screen is opened for a result, which lets the activity react when it returns.
        val news = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AktualityActivity::class.java.name, news.intent.component?.className)
        ZpracovatelZmen.oznacJakoZobrazene(app, zmena("1", "Triko").vytvorId)
        // Even a cancelled result makes the bar read the unseen changes again. One was marked
        // shown meanwhile, so the count drops to 1.
        shadowOf(activity).receiveResult(news.intent, Activity.RESULT_CANCELED, null)
        waitFor { message.text.takeIf { it == "Nové zprávy: 1" } }

        bar.findViewById<Button>(R.id.btnCloseNotification).performClick()
        // The close button hides the bar with GONE.
        assertEquals(View.GONE, bar.visibility)
    }
}
