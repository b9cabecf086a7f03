/*
 * Shows a non-cancelable intro dialog with a custom layout and two choices. Both choices store
 * intro_shown in shared preferences and finish this activity. "Spustit" opens AssistantActivity,
 * and "Odmítnout" opens MainActivity.
 */
package cz.prisatec.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class IntroActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("prisatec_prefs", MODE_PRIVATE)

        // Vlastní rozložení + vypnuté rušení dialogu
        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.assistant_intro, null))
        builder.setCancelable(false)

        // Posluchač pozitivního tlačítka se nastaví až po zobrazení dialogu
        builder.setPositiveButton("Spustit", null)
        builder.setNegativeButton("Odmítnout") { dialog, _ ->
            prefs.edit().putBoolean("intro_shown", true).apply()
            dialog.dismiss()
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity at the top,
            // delivering the intent through onNewIntent instead of recreating it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            finish()
        }

        // Vytvoření
        val dialog = builder.create()

        dialog.setOnShowListener {
            // getButton returns the button only after the dialog is shown. A listener set directly
            // on the button replaces the builder's auto-dismiss, so dismiss is called explicitly.
            val positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            positive.setOnClickListener {
                prefs.edit().putBoolean("intro_shown", true).apply()
                dialog.dismiss()
                startActivity(Intent(this, AssistantActivity::class.java))
                finish()
            }
        }

        dialog.show()
    }

    private fun startMain() {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }
}
