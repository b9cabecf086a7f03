/*
 * Shows the page passed in the "url" extra in a WebView with JavaScript enabled. After each page
 * load it runs a script that hides a fixed list of site elements and reduces the top padding.
 */
package cz.prisatec.app

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/**
 * Aktivita pro zobrazení detailu konkrétní změny v zabudovaném WebView.
 */
class DetailZmenyActivity : AppCompatActivity() {

    /**
     * Metoda volaná při vytvoření aktivity. Načte URL detailu do WebView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_zmeny) // layout s WebView

        val webView = findViewById<WebView>(R.id.webViewDetail)
        // Without the extra, onCreate returns once the layout is set, leaving an empty WebView.
        val url = intent.getStringExtra("url") ?: return

        // povolíme JavaScript
        webView.settings.javaScriptEnabled = true

        // po načtení stránky skryjeme hlavičku, patičku a menu webu
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // querySelector hides only the first element matching each selector, and missing
                // ones are skipped. Because a WebViewClient is set, links stay inside this
                // WebView, and the script runs again after every page they load.
                view?.evaluateJavascript(
                    """
                (function() {
                    const selectors = [
                        '.nav-menu-footer',
                        '.footer-wrapper',
                        '.header--row-inner',
                        '.header-main-inner',
                        '.row--wrapper',
                        '.builder-item--logo',
                        '.site-logo',
                        '.nav-menu-primary',
                        '.nv-nav-wrap',
                        '.dgwt-wcas-menu-item-4401'
                    ];
                    selectors.forEach(sel => {
                        const el = document.querySelector(sel);
                        if (el) el.style.display = 'none';
                    });
                    document.body.style.paddingTop = '5px';
                })();
            """.trimIndent(),
                    null
                )
            }
        }

        // načteme zadané URL
        webView.loadUrl(url)
    }
}
