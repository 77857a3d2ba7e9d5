package app.calls.list

import android.os.Build
import android.widget.PopupMenu

object PopupMenuUtil {

    // Shows the menu items' icons, which a PopupMenu hides by default
    fun forceShowIcon(popup: PopupMenu) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popup.setForceShowIcon(true)
        } else {
            val helper = PopupMenu::class.java.getDeclaredField("mPopup").apply { isAccessible = true }.get(popup)
            helper.javaClass.getDeclaredMethod("setForceShowIcon", Boolean::class.java).invoke(helper, true)
        }
    }
}
