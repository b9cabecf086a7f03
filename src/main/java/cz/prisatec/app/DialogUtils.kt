/*
 * Builds the content views for the update flow's dialogs from one shared layout, and wraps any
 * such view in a styled dialog that cannot be cancelled. Each create method inflates a fresh copy
 * of the layout and fills its text fields. It returns the view together with the buttons or
 * progress bar that the caller must wire up. Callers set button labels and listeners themselves,
 * then pass the view to buildStyledDialog, because the factories never show anything. Fields a
 * factory does not set keep whatever the layout defines.
 */
package cz.prisatec.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

object DialogUtils {

    /**
     * Standardizuje styl dialogového okna pro celou aplikaci.
     */
    fun buildStyledDialog(context: Context, content: View): AlertDialog {
        // With setCancelable(false), back presses and outside taps do not close the dialog, so it
        // closes only through dismiss(); every caller must give at least one button a listener
        // that dismisses it.
        return AlertDialog.Builder(context, R.style.CustomDialogStyle)
            .setView(content)
            .setCancelable(false)
            .create()
    }

    /**
     * Načte základní layout dialogového okna (zobrazí strukturu rámečku).
     */
    fun inflateDialogLayout(activity: Activity): View {
        // Passing a null root means the view is not attached here; it gets its parent later
        // through setView. Each call returns a new, independent view tree.
        return LayoutInflater.from(activity)
            .inflate(R.layout.dialog_utils_layout, null)
    }

    /**
     * Definuje obsah okna, které nabízí stažení aktualizace.
     */
    fun createDownloadView(
        activity: Activity,
        installedVersion: String,
        serverVersion: String,
        updateChanges: List<String> = emptyList()
    ): Triple<View, Button, Button> {
        val view = inflateDialogLayout(activity).apply {
            Log.d("UPDATE", "Používám DialogUtils z verze: 2026-01-05")
            findViewById<TextView>(R.id.dialog_title).text = "Je k dispozici aktualizace"
            findViewById<TextView>(R.id.dialog_text1).text = "Nainstalovaná verze: $installedVersion"
            findViewById<TextView>(R.id.dialog_text2).text = "Dostupná verze: $serverVersion"
            findViewById<TextView>(R.id.dialog_text3).text = "Stáhnout aktualizaci?"

            // Změny ve verzi
            val changesView = findViewById<TextView>(R.id.dialog_text4)
            // Example: ["A", "B"] becomes "Změny v nové verzi:\n• A\n• B". An empty list sets the
            // field to GONE, so it takes no space at all.
            if (updateChanges.isNotEmpty()) {
                changesView.text = updateChanges.joinToString(prefix = "Změny v nové verzi:\n• ", separator = "\n• ")
                changesView.visibility = View.VISIBLE
            } else {
                changesView.visibility = View.GONE
            }
        }

        // The buttons are returned without labels or listeners, so the caller sets both after
        // building the dialog.
        val confirmButton = view.findViewById<Button>(R.id.dialogConfirmButton)
        val cancelButton = view.findViewById<Button>(R.id.dialogCancelButton)

        return Triple(view, confirmButton, cancelButton)
    }

    /**
     * Definuje obsah okna, které nabízí instalaci staženého APK.
     */
    fun createInstallView(activity: Activity, serverVersion: String): Triple<View, Button, Button> {
        val view = inflateDialogLayout(activity).apply {
            findViewById<TextView>(R.id.dialog_title).text = "Instalace aktualizace"
            findViewById<TextView>(R.id.dialog_text1).text = "Verze k instalaci:"
            // The second and fourth text fields are left untouched here, so they show what the
            // layout defines.
            findViewById<TextView>(R.id.dialog_text3).text = serverVersion
        }

        val confirmButton = view.findViewById<Button>(R.id.dialogConfirmButton)
        val cancelButton = view.findViewById<Button>(R.id.dialogCancelButton)

        return Triple(view, confirmButton, cancelButton)
    }

    /**
     * Definuje obsah okna, které zobrazuje progres stahování.
     */
    fun createProgressView(activity: Activity): Pair<View, ProgressBar> {
        val view = inflateDialogLayout(activity).apply {
            findViewById<TextView>(R.id.dialog_title).text = "Probíhá stahování"
            findViewById<TextView>(R.id.dialog_text1).text = "Stahuji aktualizaci..."
            findViewById<TextView>(R.id.dialog_text2).text = ""
        }

        // The progress bar is shown only in this view; showErrorDialog explicitly hides it in its
        // own copy of the layout.
        val progressBar = view.findViewById<ProgressBar>(R.id.downloadProgressBar).apply {
            visibility = View.VISIBLE
        }

        return Pair(view, progressBar)
    }
}
