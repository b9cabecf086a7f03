/*
 * Hosts the shop's website in a WebView inside a native shell with a toolbar, side drawer, bottom
 * navigation and contact actions in the options menu. onCreate first routes to
 * DownloadInstallActivity or IntroActivity and finishes when the stored flags say so. Only
 * otherwise does it build the layout, wire navigation, configure and load the WebView, and start a
 * coroutine that refreshes news data for the top bar. Most drawer items and every bottom-nav item
 * go through loadUrl into the single webView, and each page load schedules a script that hides the
 * site's own header and menus. The companion flag introShownThisRun and wasRestoredFromState
 * together decide whether a finished page load opens DownloadInstallActivity.
 */
package cz.prisatec.app

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.navigation.NavigationView
import cz.prisatec.app.ui.TopBarNotificationView
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code that onActivityResult matches before showing the update toast and opening
         * the assistant.
         */
        const val UPDATE_REQUEST_CODE = 999
        /**
         * Lives in the companion, so it survives recreation of the activity and is shared by the
         * intro redirect in onCreate and the post-load launch in onPageFinished; once either sets
         * it, the other is skipped for the rest of the process.
         */
        var introShownThisRun = false
    }

    private lateinit var webView: WebView
    /**
     * True when onCreate received saved state, e.g. after a rotation; it is set before the WebView
     * loads so onPageFinished can skip the DownloadInstallActivity launch for a recreated
     * activity.
     */
    private var wasRestoredFromState = false
    /**
     * Guards the unregister call in onDestroy.
     */
    private var receiverRegistered = false
    // Registrace launcheru pro aktuality
    private val aktualityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val topBar = findViewById<TopBarNotificationView>(R.id.topBarNotification)
        // Runs whatever the result code is, so returning from AktualityActivity always makes the
        // top bar reload; the launcher is created as a field so it is registered before the
        // activity starts, as the result API requires.
        topBar.nactiZmeny(this)
    }

    private val onDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {}
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * involved.
     */
    private fun openPhoneDialer() {
        val intent = Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse("tel:+420123456789")
        }
        startActivity(intent)
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, so catching it is
     * the "not installed" answer; the result decides whether the WhatsApp menu item is shown.
     */
    fun isWhatsAppInstalled(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Opens a deep link into a chat thread; resolveActivity returns null when no installed app
     * handles the scheme, and then a toast is shown instead of calling startActivity, which would
     * throw.
     */
    private fun sendMessageToMe(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("fb-messenger://user-thread/100000000000000")
        }

        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        } else {
            Toast.makeText(context, "Messenger není dostupný", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Probes for the package by asking whether it handles a plain-text share; a non-null match
     * keeps the Messenger menu item visible.
     */
    fun isMessengerAvailable(context: Context): Boolean {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            setPackage("com.facebook.orca")
        }
        val resolveInfo = context.packageManager.resolveActivity(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
        return resolveInfo != null
    }

    private fun openWhatsApp() {
        val phoneNumber = "+420987654321"
        // The plus sign is stripped so the link path holds only digits.
        val url = "https://wa.me/${phoneNumber.replace("+", "")}"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Pinning the package keeps the link out of the browser; if that app cannot handle it,
        // resolveActivity is null and a toast replaces the launch.
        intent.setPackage("com.whatsapp")
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(this, "WhatsApp není nainstalován", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both flags are read before setContentView: the redirects below finish the activity
        // before any view, receiver or WebView is set up.
        val prefs = getSharedPreferences("prisatec_prefs", MODE_PRIVATE)
        val updateChecked = prefs.getBoolean("update_checked", false)
        val introShown = prefs.getBoolean("intro_shown", false)

        // 1. Přesměruj na aktualizaci, pokud ještě nebyla provedena
        if (!updateChecked) {
            val intent = Intent(this, DownloadInstallActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        // 2. Spusť intro jen jedenkrát – nikdy potom při návratu
        if (!introShown && !introShownThisRun) {
            // Set before starting the intro so that, if this activity is created again in the same
            // process while intro_shown is still false, it goes to the main content instead of
            // looping back to the intro.
            introShownThisRun = true
            val intent = Intent(this, IntroActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        setContentView(R.layout.activity_main)

        // Drawing edge to edge lets the system bars overlap the content, so the two inset
        // listeners below add the padding back by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val rootLayout = findViewById<View>(R.id.mainContentLayout)
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                view.paddingLeft,
                systemBars.top,      // <--- dynamický padding nahoře!
                view.paddingRight,
                view.paddingBottom
            )
            // The insets are returned as received, not consumed.
            insets
        }


        val bottomNav = findViewById<View>(R.id.bottom_navigation)
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the bottom padding follows the system bar height; the other sides keep their
            // current values.
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, systemBars.bottom)
            insets
        }

        val topBar = findViewById<TopBarNotificationView>(R.id.topBarNotification)

        // Nastavíme akci pro kliknutí na notifikaci
        topBar.onZobrazitZmeny = {
            val intent = Intent(this, AktualityActivity::class.java)
            aktualityLauncher.launch(intent)
        }
        wasRestoredFromState = savedInstanceState != null
        setupToolbarAndNavigation()
        setupWebView()
        // Order matters: setupToolbarAndNavigation assigns drawerLayout and navView, and
        // setupWebView assigns the lateinit webView that loadInitialUrl uses.
        loadInitialUrl()
        // On Android 13 and later the receiver is registered as not exported; older versions get 0
        // for the flags.
        registerReceiver(
            onDownloadComplete,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Context.RECEIVER_NOT_EXPORTED else 0
        )
        receiverRegistered = true
        val zmenyFile = File(getExternalFilesDir(null), "zmeny.json")
        val akceFile = File(getExternalFilesDir(null), "akce.json")
        val nezobrazeneFile = File(getExternalFilesDir(null), "nezobrazene_zmeny.json")

        // Each file is seeded with an empty JSON array so it exists before the news coroutine
        // below runs.
        if (!zmenyFile.exists()) zmenyFile.writeText("[]")
        if (!akceFile.exists()) akceFile.writeText("[]")
        if (!nezobrazeneFile.exists()) nezobrazeneFile.writeText("[]")

        // lifecycleScope runs on the main thread and is cancelled with the activity; only the feed
        // download moves to Dispatchers.IO, and the three later calls run in order on the main
        // thread after it completes, ending with the top bar refresh.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                AktualityManager.ziskejZmenyZFeedu(this@MainActivity)
            }
            AktualityManager.nactiZmeny(this@MainActivity)
            ZpracovatelZmen.zpracujZmeny(this@MainActivity)
            topBar.nactiZmeny(this@MainActivity)
        }
    }

    /**
     * Items for apps that are not available are hidden; visible ones get their icon with the tint
     * removed so the drawable's own colors show.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.top_menu, menu)
        val phoneItem = menu.findItem(R.id.menu_call)
        val phoneIcon = ContextCompat.getDrawable(this, R.drawable.ic_call)
        val whatsAppIcon = ContextCompat.getDrawable(this, R.drawable.ic_whatsapp)
        val whatsAppItem = menu.findItem(R.id.menu_whatsapp)
        val messengerItem = menu.findItem(R.id.menu_messenger)

        if (isMessengerAvailable(this)) {
            val icon = ContextCompat.getDrawable(this, R.drawable.ic_messenger)!!
            DrawableCompat.setTintList(icon, null)
            messengerItem.icon = icon
        } else {
            messengerItem.isVisible = false
        }

        if (isWhatsAppInstalled(this)) {
            val icon = ContextCompat.getDrawable(this, R.drawable.ic_whatsapp)!!
            DrawableCompat.setTintList(icon, null)
            whatsAppItem.icon = icon
        } else {
            whatsAppItem.isVisible = false
        }

        if (phoneIcon != null) {
            DrawableCompat.setTintList(phoneIcon, null)
            phoneItem.icon = phoneIcon
        }

        if (whatsAppIcon != null) {
            DrawableCompat.setTintList(whatsAppIcon, null)
            whatsAppItem.icon = whatsAppIcon
        }
        return true
    }

    /**
     * Handled items return true to consume the click; any other item falls through to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_messenger -> {
                sendMessageToMe(this)
                true
            }
            R.id.menu_call -> {
                openPhoneDialer()
                true
            }
            R.id.menu_whatsapp -> {
                openWhatsApp()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Assigns drawerLayout and navView, so it must run before any code that touches them.
     */
    private fun setupToolbarAndNavigation() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        drawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)

        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawerLayout.addDrawerListener(toggle)
        // syncState draws the toggle icon in the state that matches whether the drawer is open.
        toggle.syncState()

        navView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.nav_eshop -> loadUrl("https://www.shop.example/e-shop")
                R.id.nav_o_firme -> loadUrl("https://www.shop.example/o-firme")
                R.id.nav_podminky -> loadUrl("https://www.shop.example/obchodni-podminky")
                R.id.nav_udaje -> loadUrl("https://www.shop.example/ochrana-osobnich-udaju/")
                R.id.nav_vyprodej -> loadUrl("https://www.shop.example/akce")
                R.id.nav_novinky -> loadUrl("https://www.shop.example/novinky")
                R.id.nav_hodnoceni -> loadUrl("https://www.shop.example/hodnoceni-produktu")
                R.id.nav_hledat -> showSearchDialog()
                R.id.nav_downloads -> {
                    loadUrl("https://www.shop.example/stahovani")
                }
                R.id.nav_asistent -> {
                    val intent = Intent(this, AssistantActivity::class.java)
                    intent.putExtra("from_menu", true)
                    startActivity(intent)
                }
            }
            // The drawer closes after every item, including the search dialog and the assistant
            // launch; returning true marks the item as selected.
            drawerLayout.closeDrawers()
            true
        }

        val fab = findViewById<FloatingActionButton>(R.id.fabAssistant)
        fab.setOnTouchListener(FabTouchListener(this))

        val bottomNav = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        bottomNav.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
        // Returning true for every item, including unmatched ids, keeps the tapped item
        // highlighted.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> loadUrl("https://www.shop.example/uvod")
                R.id.nav_pricelist -> loadUrl("https://www.shop.example/cenik")
                R.id.nav_cart -> loadUrl("https://www.shop.example/kosik")
                R.id.nav_contact -> loadUrl("https://www.shop.example/kontakt-2")
                R.id.nav_ucet -> loadUrl("https://www.shop.example/muj-ucet")
            }
            true
        }
    }

    private fun setupWebView() {
        webView = findViewById(R.id.webView)

        // Cookies včetně cookies třetích stran
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are enabled per WebView, so this needs the webView assigned above.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // JavaScript must be on for hideWebMenus, which injects its script through a javascript:
        // URL.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        // Mobilní user agent Chrome
        webView.settings.userAgentString =
            "Mozilla/5.0 (Linux; Android 10; Pixel 3 Build/QP1A.190711.020) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Mobile Safari/537.36"

        // Nezabezpečený obsah se do stránek přes HTTPS nenačítá
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        // Both callbacks schedule hideWebMenus, so each page load runs the hiding script twice,
        // each one second after its callback.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                hideWebMenus(view)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                hideWebMenus(view)

                // onPageFinished fires for every page load, so this check and the flag limit the
                // delayed DownloadInstallActivity launch to one load per process; a restored
                // activity, or one whose process already showed the intro, never triggers it.
                if (!wasRestoredFromState && !introShownThisRun) {
                    introShownThisRun = true
                    // Spusť DownloadInstallActivity po načtení uvodní stránky
                    Handler(Looper.getMainLooper()).postDelayed({
                        val intent = Intent(this@MainActivity, DownloadInstallActivity::class.java)
                        // from_main marks this launch as coming from the loaded main screen,
                        // unlike the redirect in onCreate, which passes no extra.
                        intent.putExtra("from_main", true)
                        startActivity(intent)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    }, 500)
                }
            }
        }
    }

    private fun loadInitialUrl() {
        val url = intent.getStringExtra("open_url")
        // An open_url extra is loaded only when it is an http or https link on the shop host; a
        // blank, malformed or off-site value falls back to the home page.
        if (!url.isNullOrBlank() && isShopUrl(url)) {
            Log.i("MainActivity", "🔗 Otevřena URL z asistenta: $url")
            webView.loadUrl(url)
        } else {
            webView.loadUrl("https://www.shop.example/uvod")
        }
    }

    private fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    /**
     * Scheme and host are compared in lowercase, and a URL without either returns false early. The
     * subdomain test needs the leading dot, so m.shop.example passes while xshop.example does not.
     */
    private fun isShopUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase() ?: return false
        val host = uri.host?.lowercase() ?: return false
        return (scheme == "https" || scheme == "http") &&
            (host == "shop.example" || host.endsWith(".shop.example"))
    }

    private fun showSearchDialog() {
        val input = EditText(this)
        input.hint = "Zadejte hledaný výraz"
        AlertDialog.Builder(this)
            .setTitle("Vyhledávání produktu")
            .setView(input)
            .setPositiveButton("Hledat") { _, _ ->
                val query = input.text.toString()
                // Blank input closes the dialog without loading anything. URLEncoder uses form
                // encoding, so a query like red shoes becomes red+shoes in the s parameter.
                if (query.isNotBlank()) {
                    val encoded = URLEncoder.encode(query, "UTF-8")
                    val searchUrl = "https://www.shop.example/?post_type=product&s=$encoded"
                    loadUrl(searchUrl)
                }
            }
            .setNegativeButton("Zrušit") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun hideWebMenus(webView: WebView?) {
        // The script runs one second after the call, giving the page's DOM time to appear. For
        // each selector it hides only the first matching element, then removes top spacing from
        // the main content and scrolls to the top.
        webView?.postDelayed({
            if (webView == null) return@postDelayed
            val js = """
(function() {
    var selectors = ['nav', 'header', '.site-header', '.main-header', '.sticky-header', '.top-bar', '.nav-menu-footer'];
    selectors.forEach(function(sel) {
        var el = document.querySelector(sel);
        if (el) {
            el.style.display = 'none';
            el.style.visibility = 'hidden';
            el.style.height = '0px';
            el.style.margin = '0px';
            el.style.padding = '0px';
            el.style.transform = 'none';
        }
    });
    var main = document.querySelector('main') || document.querySelector('.site-content') || document.querySelector('.page-wrapper');
    if (main) {
        main.style.marginTop = '0px';
        main.style.paddingTop = '0px';
        main.scrollIntoView({behavior: 'instant', block: 'start'});
    }
    window.scrollTo(0, 0);
})()
""".trimIndent()
            // Loading a javascript: URL evaluates the script in the current page instead of
            // navigating away.
            webView.loadUrl("javascript:$js")
        }, 1000)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The toast appears when the update_successful extra is true or the result is RESULT_OK,
        // but the assistant opens half a second later in every case, even after a failed or
        // cancelled update.
        if (requestCode == UPDATE_REQUEST_CODE) {
            val success = data?.getBooleanExtra("update_successful", false) ?: false
            if (success || resultCode == RESULT_OK) {
                Toast.makeText(this, "Aktualizace dokončena", Toast.LENGTH_SHORT).show()
            }
            // Spusť asistenta po návratu z aktualizace
            Handler(Looper.getMainLooper()).postDelayed({
                val intent = Intent(this, AssistantActivity::class.java)
                startActivity(intent)
            }, 500)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Aktivita ukončená ještě v onCreate (aktualizace, intro) přijímač nezaregistrovala
        if (receiverRegistered) unregisterReceiver(onDownloadComplete)
        super.onDestroy()
    }

    /**
     * Assigned in setupToolbarAndNavigation; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navView: NavigationView
}
