/*
 * Shows a popup menu when a recent-call row is clicked. The menu resource is chosen from the
 * entry's type and typeData. Taps on menu items go to RecentMenuClickListener, which gets the same
 * holder, entry, clicked view and context.
 */
package app.calls.list

import android.view.View
import androidx.appcompat.widget.PopupMenu
import callfilter.app.R
import app.storage.PhoneData

class RecentClickListener(
        private val holder: RecentViewHolder,
        private val entry: PhoneData
):View.OnClickListener{

    override fun onClick(v: View) {

            val context = holder.phoneText?.context
            val popup = context?.let { PopupMenu(it, v) }

        // Types other than "5" and "1" keep this default menu. For those two types, a third
        // typeData character of '9' selects the lists menu. So typeData must hold at least three
        // characters for those types.
        var menuRes = R.menu.recent_list_menu
        if (entry.type.equals("5")) menuRes = if (entry.typeData.get(2) != '9') R.menu.recent_list_menu_ok else R.menu.recent_list_menu_lists
        if (entry.type.equals("1")) menuRes = if (entry.typeData.get(2) != '9') R.menu.recent_list_menu_blocked else R.menu.recent_list_menu_lists

            popup?.let { it.menuInflater.inflate(menuRes, it.menu) }
            popup?.setOnMenuItemClickListener(RecentMenuClickListener(holder,entry,v,context))
            popup?.show()

    }


}
