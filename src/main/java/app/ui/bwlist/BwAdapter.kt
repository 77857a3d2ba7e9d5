/*
 * Binds white/black list entries to BwViewHolder rows: the number, the name with a placeholder
 * when empty, and an icon for types 1 and 2. Every clickable part of the row opens the same popup
 * for the entry, and a long press copies the number. items is a var so BwMenuClickListener can
 * swap in a reloaded list before notifying.
 */
package app.ui.bwlist

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import callfilter.app.R
import app.storage.BwItem

class BwAdapter (list: List<BwItem>): RecyclerView.Adapter<RecyclerView.ViewHolder> (){
    var items: List<BwItem> = list

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holderBW:BwViewHolder = holder as BwViewHolder
        val item: BwItem = items[position]

        holderBW.phoneText?.text = item.phone

        val context = holderBW.phoneText?.context
        // The placeholder is written into the BwItem itself, so the list's object changes, not
        // just the displayed text.
        if (item.name == "" && context!=null) item.name = context.getString(R.string.sBwNameNotDef)
        holderBW.nameText?.text = item.name

        // Types other than 1 and 2 set no image, so the row keeps whatever icon it showed before.
        when(item.type) {
            1 -> holderBW.statusImage?.setImageResource(R.drawable.ic_negative)
            2 -> holderBW.statusImage?.setImageResource(R.drawable.ic_positive)
        }

        // Listeners are reattached on every bind, so a recycled holder always refers to the item
        // now at this position.
        holderBW.itemView.setOnClickListener { BwViewHolder.showPopupMenu(holderBW, it, item) }
        holderBW.menuButton?.setOnClickListener { BwViewHolder.showPopupMenu(holderBW, it, item) }
        holderBW.phoneText?.setOnClickListener { BwViewHolder.showPopupMenu(holderBW, it, item) }
        holderBW.nameText?.setOnClickListener { BwViewHolder.showPopupMenu(holderBW, it, item) }
        holderBW.actionButton?.setOnClickListener { BwViewHolder.showPopupMenu(holderBW, it, item) }
        holderBW.itemView.setOnLongClickListener(BwLongClickListener(holderBW, context))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return BwViewHolder(inflater, parent,this)
    }

}
