/*
 * Holds the views of one list row, inflated from bw_row, plus the adapter that menu actions
 * refresh. The shared showPopupMenu inflates bl_list_menu anchored to the tapped view and routes
 * item taps to BwMenuClickListener. Every clickable part of the row uses this same menu.
 */
package app.ui.bwlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import callfilter.app.R
import app.storage.BwItem

class BwViewHolder (inflater:LayoutInflater, parent: ViewGroup,
                    val adapter: BwAdapter
): RecyclerView.ViewHolder(inflater.inflate(R.layout.bw_row, parent, false)) {

    var phoneText = itemView.findViewById<TextView>(R.id.textView_phone)
    var nameText = itemView.findViewById<TextView>(R.id.textView_name)
    var statusImage= itemView.findViewById<ImageView>(R.id.imageView_status)
    var menuButton= itemView.findViewById<ImageButton>(R.id.imageButton)
    var actionButton = itemView.findViewById<Button>(R.id.button)


    companion object {

        fun showPopupMenu (holder: BwViewHolder, v: View, entry: BwItem) {

            // The context comes from menuButton. If the layout lacks that button, no popup
            // appears, whichever view was tapped.
            val context = holder.menuButton?.context

            val popup = context?.let { PopupMenu(it, v) }
            popup?.let { it.menuInflater.inflate(R.menu.bl_list_menu, it.menu) }
            popup?.setOnMenuItemClickListener(BwMenuClickListener( holder, v, entry))
            popup?.show()

        }
    }
}
