/*
 * Handles the black/white-list popup. Delete removes rows matching the shown number from bwDB and
 * reloads the adapter with entries of the same type. Edit opens addBWActivity preset with the
 * number, name and type.
 */
package app.ui.bwlist

import android.content.Intent
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import callfilter.app.R
import callfilter.app.ui.bwlist.addBWActivity
import app.storage.BwItem
import app.storage.BwListDatabase

class BwMenuClickListener(
    private val holder: BwViewHolder,
    private val view: View,
    private val entry: BwItem
    )
    :PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem?): Boolean {

        when(item!!.itemId){
            R.id.deleteButton->{
                val context = view.context
                val db = BwListDatabase(context)

                val args = holder.phoneText?.text.toString()
                // Matching is by phone alone, so rows with this number are deleted regardless of
                // their type.
                db.writableDatabase.delete("bwDB", "phone=?", arrayOf(args))
                // The reload happens before notifyItemRemoved, so the new item count already
                // excludes the removed row.
                holder.adapter.items = db.listByType(entry.type)
                holder.adapter.notifyItemRemoved(holder.adapterPosition)

            }
            R.id.editButton->{
                val intent = Intent(view.context, addBWActivity::class.java)
                intent.putExtra("edit",true)
                intent.putExtra("phone",holder.phoneText?.text)
                // The name is taken from the displayed text. This may be the placeholder BwAdapter
                // substitutes when the stored name is empty.
                intent.putExtra("name",holder.nameText?.text)
                intent.putExtra("type",entry.type)
                view.context.startActivity(intent)

            }


        }

        return true

    }

}
