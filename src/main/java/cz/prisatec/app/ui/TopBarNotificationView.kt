/*
 * A notification banner that starts hidden, counts unshown changes on a background thread and
 * shows itself with that count when there are any. The close button only hides the banner. The
 * show-changes button calls the onZobrazitZmeny callback.
 */
package cz.prisatec.app.ui

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import cz.prisatec.app.R
import cz.prisatec.app.ZpracovatelZmen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TopBarNotificationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val messageTextView: TextView
    private val openChangesButton: Button
    private val closeButton: Button

    /**
     * Read when the button is clicked, so it can be set before or after the banner appears; if it
     * is null, the click does nothing.
     */
    var onZobrazitZmeny: (() -> Unit)? = null

    init {
        // With attachToRoot true, the layout's views become children of this FrameLayout, so the
        // findViewById lookups search those children.
        val view = LayoutInflater.from(context).inflate(R.layout.top_bar_notification, this, true)

        messageTextView = view.findViewById(R.id.notificationMessage)
        openChangesButton = view.findViewById(R.id.btnShowChanges)
        closeButton = view.findViewById(R.id.btnCloseNotification)

        closeButton.setOnClickListener {
            visibility = View.GONE
        }

        // Stays hidden until a nonzero count arrives.
        visibility = View.GONE

        Log.d("TopBarNotificationView", "init hotovo")
    }

    fun nactiZmeny(context: Context) {
        // Načti nezobrazené zprávy a asynchronně zpracuj
        CoroutineScope(Dispatchers.IO).launch {
            // Loading and counting run on the IO dispatcher, off the main thread.
            val nezobrazene = ZpracovatelZmen.nactiNezobrazene(context)
            val pocetZmen = nezobrazene.size
            Log.d("TopBarNotificationView", "Nezobrazených změn: $pocetZmen")
            // View properties are changed only on the main thread.
            withContext(Dispatchers.Main) {
                // Shows the banner only for a positive count; for example, 0 changes keeps or
                // makes it GONE.
                if (pocetZmen > 0) {
                    zobrazPocetZmen(pocetZmen)
                } else {
                    visibility = View.GONE
                }
            }
        }
    }

    /**
     * Touches views, so it must run on the main thread. Each call replaces the button's click
     * listener.
     */
    fun zobrazPocetZmen(pocet: Int) {
        messageTextView.text = "Nové zprávy: $pocet"
        openChangesButton.setOnClickListener {
            onZobrazitZmeny?.invoke()
        }
        visibility = View.VISIBLE
        Log.d("TopBarNotificationView", "Zobrazuji $pocet zprávami")
    }
}
