/*
 * Checks that the generated view-binding classes inflate their layouts and expose fields that are
 * the very views findViewById returns. It covers three ways in: inflate(inflater) alone, bind on a
 * view that was already inflated, and inflate(inflater, parent, true), which also attaches the
 * root to the parent.
 */
package cz.prisatec.app

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import cz.prisatec.app.databinding.DialogUtilsLayoutBinding
import cz.prisatec.app.databinding.ItemZpravaBinding
import cz.prisatec.app.databinding.NavHeaderBinding
import cz.prisatec.app.databinding.TopBarNotificationBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingsTest {

    @Test
    fun bindingsInflateAndBindTheirLayouts() {
        val inflater = LayoutInflater.from(app)
        val dialog = DialogUtilsLayoutBinding.inflate(inflater)
        // assertSame compares identity, so the binding field must be the same instance as the view
        // in the inflated tree, not just a view of the same type.
        assertSame(dialog.root.findViewById(R.id.downloadProgressBar), dialog.downloadProgressBar)
        assertEquals("Zrušit", dialog.dialogCancelButton.text)
        val item = ItemZpravaBinding.inflate(inflater)
        assertSame(item.root.findViewById(R.id.lblViceZde), item.lblViceZde)
        assertSame(item.root.findViewById(R.id.btnSmazat), item.btnSmazat)
        val header = NavHeaderBinding.bind(inflater.inflate(R.layout.nav_header, null))
        assertSame(header.root.findViewById(R.id.nav_header_title), header.navHeaderTitle)
        val parent = FrameLayout(app)
        val bar = TopBarNotificationBinding.inflate(inflater, parent, true)
        // Passing true for attachToParent adds the root to the given parent.
        assertSame(parent, bar.root.parent)
        assertSame(bar.root.findViewById(R.id.iconInfo), bar.iconInfo)
        // The root's runtime class shows that the top element of the notification layout is a
        // LinearLayout.
        assertEquals(LinearLayout::class.java, bar.root.javaClass)
    }
}
