/*
 * Turns the view it is attached to into a draggable button that starts AssistantActivity when
 * tapped. ACTION_DOWN records where the finger landed and how far the view sits from it.
 * ACTION_MOVE switches to dragging once the finger passes the system touch slop on either axis,
 * and from then on keeps the view under the finger. ACTION_UP launches the assistant only if no
 * drag began. The fields carry state from one event of a gesture to the next.
 */
package cz.prisatec.app

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Plovoucí tlačítko asistenta: tažením se posouvá za prstem, klepnutím otevře asistenta.
 */
class FabTouchListener(private val activity: Activity) : View.OnTouchListener {

    /**
     * Distance in pixels, scaled for the screen density. A finger that stays within it on both
     * axes still counts as a tap.
     */
    private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
    private var downRawX = 0f
    private var downRawY = 0f
    private var offsetX = 0f
    private var offsetY = 0f
    private var dragging = false

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX
                downRawY = event.rawY
                // The view's offset from the finger in screen coordinates keeps the grab point
                // under the finger instead of snapping the view's corner to it. For example,
                // view.x 50 with rawX 100 gives -50; a move to rawX 180 then puts view.x at 130,
                // which is 80 further right.
                offsetX = view.x - event.rawX
                offsetY = view.y - event.rawY
                // Reset on every press so that a drag from the previous gesture cannot suppress
                // the next tap.
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Pohyb do touch slop je ještě klepnutí.
                if (abs(event.rawX - downRawX) > touchSlop || abs(event.rawY - downRawY) > touchSlop) {
                    // Once set, the flag stays true until the next ACTION_DOWN, so moving back
                    // inside the slop still ends as a drag rather than a tap.
                    dragging = true
                }
                if (dragging) {
                    view.x = event.rawX + offsetX
                    view.y = event.rawY + offsetY
                }
            }
            // Only ACTION_UP can launch. An ACTION_CANCEL, or any other action, matches no branch
            // and starts nothing.
            MotionEvent.ACTION_UP -> if (!dragging) {
                val intent = Intent(activity, AssistantActivity::class.java)
                intent.putExtra("from_menu", true)
                activity.startActivity(intent)
            }
        }
        // Returning true for every event, including ACTION_DOWN, makes the view keep receiving the
        // MOVE and UP events of the gesture. It also keeps the view's own onTouchEvent, and so its
        // click handling, from running.
        return true
    }
}
