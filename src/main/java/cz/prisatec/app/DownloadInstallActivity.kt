/*
 * On start, reads a version string from a server and compares it with BuildConfig.VERSION_NAME.
 * When the server is newer, it leads the user through a chain of dialogs: offer download, download
 * progress, install prompt, then handing the APK to the system installer. Network work runs on
 * plain background threads, and every view change is posted back with runOnUiThread. Every path
 * ends either in installApk or in returnToLauncher, and failures at any stage show an error dialog
 * that also leads to returnToLauncher. The activity sets no content view; all of its UI is
 * dialogs.
 */
package cz.prisatec.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadInstallActivity : AppCompatActivity() {

    private val apkUrl  =
        "https://www.app-web.example/wp-content/uploads/2025/05/app.apk"
    private val versionUrl =
        "https://www.app-web.example/wp-content/uploads/2025/05/version.txt"
    /**
     * The APK is written under this name in the app-specific external files directory;
     * FileOutputStream truncates any earlier file with the same name.
     */
    private val fileName = "prisatec_app.apk"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkForUpdate()
    }

    private fun checkForUpdate() {
        Thread {
            try {
                // Connect and read each time out after 4 seconds; a timeout or any other exception
                // lands in the catch below, which shows the "could not verify" error.
                val conn = URL(versionUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 4000
                conn.readTimeout = 4000
                conn.setRequestProperty("User-Agent", "Mozilla/5.0")

                // Example: the body "\n 1.4.2 \nnotes" is trimmed to "1.4.2 \nnotes", and its
                // first line trimmed gives "1.4.2". An empty body yields "", which the next check
                // rejects.
                val serverVersion = conn.inputStream
                    .bufferedReader()
                    .use { it.readText() }
                    .trim()
                    .lines()
                    .firstOrNull()
                    ?.trim()

                if (serverVersion.isNullOrEmpty()) {
                    runOnUiThread { showErrorDialog("Chybná verze na serveru.") }
                    // return@Thread ends only the thread's lambda, so no comparison or download
                    // dialog follows.
                    return@Thread
                }

                val localVersion = BuildConfig.VERSION_NAME

                // The comparison and all dialog building run on the UI thread, because views may
                // only be touched there.
                runOnUiThread {
                    if (isNewerVersion(serverVersion, localVersion)) {

                        // The text is split into lines and passed as the change list, so each line
                        // appears as one bullet in the changes field.
                        val versionInfo =
                            "Tato aktualizace již není podporována starou verzí aplikace.\n" +
                                    "JE TŘEBA PŮVODNÍ APLIKACI ODINSTALOVAT A POTÉ SI Z NAŠEHO WEBU\n" +
                                    "https://www.app-web.example/stahovani\n" +
                                    "STÁHNOUT NOVOU VERZI APLIKACE.\n" +
                                    "Tlačítko „Stáhnout“ již nefunguje – klikněte na „Zrušit“."

                        val (view, confirmBtn, cancelBtn) =
                            DialogUtils.createDownloadView(
                                activity = this,
                                installedVersion = localVersion,
                                serverVersion = serverVersion,
                                updateChanges = versionInfo.lines()
                            )

                        // Built directly rather than with buildStyledDialog, but with the same
                        // style and non-cancelable setting.
                        val dialog = AlertDialog.Builder(this, R.style.CustomDialogStyle)
                            .setView(view)
                            .setCancelable(false)
                            .create()

                        confirmBtn.text = "Stáhnout"
                        cancelBtn.text = "Zrušit"

                        // startDownload shows its own progress dialog, so this offer dialog is
                        // dismissed right after the download is started.
                        confirmBtn.setOnClickListener {
                            startDownload(serverVersion)
                            dialog.dismiss()
                        }

                        cancelBtn.setOnClickListener {
                            dialog.dismiss()
                            returnToLauncher()
                        }

                        dialog.show()

                    } else {
                        // An equal or older server version ends the flow here with a toast.
                        Toast.makeText(this, "Aplikace je aktuální.", Toast.LENGTH_SHORT).show()
                        returnToLauncher()
                    }


                }

            } catch (e: Exception) {
                runOnUiThread { showErrorDialog("Nepodařilo se ověřit verzi.") }
            }
        }.start()
    }

    /**
     * Called on the UI thread from a click listener. The progress dialog has both buttons hidden
     * and cannot be cancelled, so only the background thread below can dismiss it.
     */
    private fun startDownload(serverVersion: String) {
        val (view, bar) = DialogUtils.createProgressView(this)
        val txt = view.findViewById<TextView>(R.id.downloadStatusText)
        txt.visibility = View.VISIBLE
        txt.text = "Probíhá stahování souboru APK"
        view.findViewById<Button>(R.id.dialogConfirmButton).visibility = View.GONE
        view.findViewById<Button>(R.id.dialogCancelButton).visibility = View.GONE

        val dialog = DialogUtils.buildStyledDialog(this, view)
        dialog.show()

        Thread {
            try {
                val conn = URL(apkUrl).openConnection() as HttpURLConnection
                conn.connect()
                // contentLength is -1 when the server sends no length, and then the shown progress
                // stays at 0.
                val total = conn.contentLength
                val input = conn.inputStream
                val file = File(getExternalFilesDir(null), fileName)
                val output = FileOutputStream(file)

                val buf = ByteArray(1024)
                var count: Int
                var downloaded = 0

                // Both streams are closed by use, even when a read or write throws.
                input.use { output.use {
                    while (input.read(buf).also { count = it } != -1) {
                        downloaded += count
                        // Example: 512000 of 2048000 bytes gives 25. Multiplying by 100L makes the
                        // product a Long, so it cannot overflow Int on large files.
                        val progress = if (total > 0) (downloaded * 100L / total).toInt() else 0
                        runOnUiThread {
                            bar.progress = progress
                            txt.text = "Stahování: $progress %"
                        }
                        output.write(buf, 0, count)
                    }

                    output.flush()
                } }
                // The switch to the install dialog is posted only after both streams are closed
                // and the file is complete.
                runOnUiThread {
                    dialog.dismiss()
                    showInstallDialog(file, serverVersion)
                }

            } catch (e: Exception) {
                Log.e("Download", "Chyba při stahování", e)
                runOnUiThread {
                    dialog.dismiss()
                    showErrorDialog("Nepodařilo se stáhnout aktualizaci.")
                }
            }
        }.start()
    }

    private fun showInstallDialog(file: File, serverVersion: String) {
        val (view, confirmBtn, cancelBtn) =
            DialogUtils.createInstallView(this, serverVersion)

        confirmBtn.text = "Instalovat"
        cancelBtn.text = "Zrušit"

        val dialog = DialogUtils.buildStyledDialog(this, view)
        confirmBtn.setOnClickListener { dialog.dismiss(); installApk(file) }
        cancelBtn.setOnClickListener { dialog.dismiss(); returnToLauncher() }
        dialog.show()
    }

    private fun installApk(file: File) {
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is declared and its paths cover the external files directory. Any exception here is not
        // caught by this method.
        val uri = FileProvider.getUriForFile(this, "${packageName}.provider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, which it could not read
            // without that permission.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        startActivity(intent)
        finish()
    }

    /**
     * Reuses the shared layout as a one-button dialog: the message goes into the status text, the
     * progress bar and cancel button are hidden, and Close returns to MainActivity.
     */
    private fun showErrorDialog(message: String) {
        val view = DialogUtils.inflateDialogLayout(this)

        view.findViewById<TextView>(R.id.dialog_title).text = "Chyba"
        val statusText = view.findViewById<TextView>(R.id.downloadStatusText)
        statusText.text = message
        statusText.visibility = View.VISIBLE
        view.findViewById<ProgressBar>(R.id.downloadProgressBar).visibility = View.GONE

        val confirmBtn = view.findViewById<Button>(R.id.dialogConfirmButton)
        confirmBtn.text = "Zavřít"
        view.findViewById<Button>(R.id.dialogCancelButton).visibility = View.GONE

        val dialog = DialogUtils.buildStyledDialog(this, view)
        confirmBtn.setOnClickListener { dialog.dismiss(); returnToLauncher() }
        dialog.show()
    }

    private fun returnToLauncher() {
        // Uloží, že kontrola aktualizace už proběhla
        getSharedPreferences("prisatec_prefs", MODE_PRIVATE)
            .edit()
            .putBoolean("update_checked", true)
            .apply()

        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP removes any activities above an existing MainActivity in the task instead of
        // stacking a new copy on top.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    /**
     * Compares dot-separated parts numerically, treating missing or non-numeric parts as 0.
     * Examples: "1.10" against "1.9" gives true because 10 > 9; "1.2" against "1.2.0" gives false
     * because they are equal.
     */
    private fun isNewerVersion(server: String, local: String): Boolean {
        val serverParts = server.split(".").map { it.toIntOrNull() ?: 0 }
        val localParts = local.split(".").map { it.toIntOrNull() ?: 0 }

        val maxIndex = maxOf(serverParts.size, localParts.size)

        for (i in 0 until maxIndex) {
            val serverValue = serverParts.getOrNull(i) ?: 0
            val localValue = localParts.getOrNull(i) ?: 0

            if (serverValue != localValue) {
                return serverValue > localValue
            }
        }

        return false
    }


}
