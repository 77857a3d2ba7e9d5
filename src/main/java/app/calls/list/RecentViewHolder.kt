/*
 * Holds the views of one recent-call row, inflated from activity_row_recent without attaching it
 * to the parent. It also keeps the adapter, so listeners built from this holder can reload and
 * refresh the list. Today's and yesterday's dates are preformatted as dd.MM.yyyy strings.
 */
package app.calls.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import callfilter.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecentViewHolder (inflater: LayoutInflater, parent: ViewGroup,
                        val adapter: CallListAdapter
): RecyclerView.ViewHolder(inflater.inflate(R.layout.activity_row_recent, parent, false)) {

    /**
     * Yesterday is the current time minus 86,400,000 ms. Both date strings are fixed when the
     * holder is created, so a holder reused after midnight keeps the earlier day's values.
     */
    val yesterdayDate = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() - 24*60*60*1000))

    val todayDate = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date())

    var phoneText = itemView.findViewById<TextView>(R.id.textView_phone)
    var typeText = itemView.findViewById<TextView>(R.id.textView_type)
    var statusImage= itemView.findViewById<ImageView>(R.id.imageView_status)
    var dateText = itemView.findViewById<TextView>(R.id.textView_date)
    var menuButton= itemView.findViewById<ImageButton>(R.id.imageButton)
    var visibleButtonsBlock = itemView.findViewById<View>(R.id.visibleButtonsBlock)
}
