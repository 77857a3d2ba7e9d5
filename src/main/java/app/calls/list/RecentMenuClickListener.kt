/*
 * Handles taps in the recent-call popup menu. The list items add the shown number to the white or
 * black list, and the site item opens a web page for it. Delete removes the call record, and three
 * review items open review screens with the number as an extra. After a database change, the
 * adapter is reloaded from RecentCallsDatabase so the rows match the stored state. The method
 * returns true for every id, including ones not listed, so the menu event counts as handled.
 */
package app.calls.list

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import callfilter.app.R
import callfilter.app.addReview_negative
import callfilter.app.addReview_positive
import callfilter.app.addReview_question
import app.storage.BwItem
import app.storage.BwListDatabase
import app.storage.PhoneData
import app.storage.RecentCallsDatabase

class RecentMenuClickListener(
    private val holder: RecentViewHolder,
    private val entry: PhoneData,
    private val view: View,
    private val context: Context?
)
    :PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem?): Boolean {

        when(item!!.itemId){

            R.id.whiteList-> {

                val db = BwListDatabase(view.context)

                // The number is read from the row's TextView, not from entry, so what gets stored
                // is exactly what the row displays.
                val phone = holder.phoneText?.text.toString()

                // Type 2 is used for white entries here and type 1 for black entries below. These
                // are the same codes BwAdapter maps to the positive and negative icons.
                val whiteEntry = BwItem(phone, 2, "")

                // The toast and list refresh happen only when addEntry returns true. On false,
                // nothing visible changes.
                if (db.addEntry(whiteEntry, view.context) ) {

                    Toast.makeText(view.context, context?.getString(R.string.sRecentAddedWhite), Toast.LENGTH_SHORT).show()

                    // This db shadows the list database above. The whole recent-call list is
                    // re-read and every row is redrawn.
                    val db = RecentCallsDatabase(view.context)
                    holder.adapter.setData(db.listRecentCalls())

                    holder.adapter.notifyDataSetChanged()

                }


            }

            R.id.blackList-> {

                val db = BwListDatabase(view.context)
                val phone = holder.phoneText?.text.toString()
                val blackEntry = BwItem(phone, 1, "")

                if (db.addEntry(blackEntry, view.context) ) {

                    Toast.makeText(view.context, context?.getString(R.string.sRecentAddedBlack), Toast.LENGTH_SHORT).show()

                    val db = RecentCallsDatabase(view.context)
                    holder.adapter.setData(db.listRecentCalls())
                    holder.adapter.notifyDataSetChanged()
                }

            }

            R.id.goToSite-> {

                var phone = holder.phoneText?.text.toString()
                // A leading plus is dropped before the number goes into the URL path, so
                // "+15550100" becomes "15550100". The first character is read directly, so the
                // text must not be empty.
                if (phone.get(0) == '+') phone = phone.substring(1)

                val site = Uri.parse("https://numbers.example/$phone")

                val intent =  Intent(Intent.ACTION_VIEW, site)
                view.context.startActivity(intent)

            }

            R.id.deleteButton->{

                val ts = entry.timestamp
                // Rows are matched only by timestamp, so every record sharing that timestamp is
                // removed. Entries with no timestamp are left untouched.
                if (ts != null) {

                    val db = RecentCallsDatabase(view.context)
                    db.writableDatabase.delete("RecentCalls", "timestamp=?", arrayOf(ts))
                    // The data is swapped before notifyItemRemoved, so the adapter's item count
                    // already excludes the removed row when RecyclerView processes the removal.
                    holder.adapter.setData(db.listRecentCalls())
                    holder.adapter.notifyItemRemoved(holder.adapterPosition)

                }
            }

            R.id.whiteButton-> {

                val intent = Intent(view.context, addReview_positive::class.java)
                // The positive and negative review screens get the edit flag. The question screen
                // below does not.
                intent.putExtra("edit",true)
                intent.putExtra("phone",holder.phoneText?.text)
                view.context.startActivity(intent)

            }

            R.id.questionButton-> {

                val intent = Intent(view.context, addReview_question::class.java)
                intent.putExtra("phone",holder.phoneText?.text)
                view.context.startActivity(intent)

            }

            R.id.blockButton-> {

                val intent = Intent(view.context, addReview_negative::class.java)
                intent.putExtra("edit",true)
                intent.putExtra("phone",holder.phoneText?.text)
                view.context.startActivity(intent)

            }

        }

        return true

    }

}
