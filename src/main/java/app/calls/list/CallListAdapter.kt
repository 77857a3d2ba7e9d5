/*
 * Binds each PhoneData row to a RecentViewHolder. The row shows a status icon chosen by type, the
 * phone number, and the date with today and yesterday rewritten to localized labels. It also shows
 * a category label picked from the third character of typeData, with the company name appended.
 * The menu button opens one of two popup menus; every menu click copies the number to the
 * clipboard, then dispatches to Call or AddContact. A long click on the row toggles an extra
 * button block and asks RecentFragment to mark or unmark the row.
 */
package app.calls.list

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.storage.PhoneData
import callfilter.app.ui.recent.RecentFragment
import callfilter.app.R

class CallListAdapter(list: List<PhoneData>, val context: AppCompatActivity) :
	RecyclerView.Adapter<RecentViewHolder>() {
	
	private var items = list
	override fun getItemCount(): Int {
		return items.size
	}
	
	/**
	 * Swaps the backing list only; nothing here tells the RecyclerView to redraw.
	 */
	fun setData(data: List<PhoneData>) {
		items = data
	}
	
	override fun onBindViewHolder(holder: RecentViewHolder, position: Int) {
		val item = items[position]
		// Types 0 and 3 show a question icon, 1 and 2 a negative one, and 4 and 5 a positive one;
		// any other value leaves the image untouched.
		when (item.type) {
			"0", "3" -> holder.statusImage?.setImageResource(R.drawable.ic_question)
			"1", "2" -> holder.statusImage?.setImageResource(R.drawable.ic_negative)
			"4", "5" -> holder.statusImage?.setImageResource(R.drawable.ic_positive)
		}
		
		holder.phoneText?.text = item.phone
		val ctx = holder.phoneText?.context
		val todayText = ctx?.getString(R.string.sRecentToday)
		val yesterdayText = ctx?.getString(R.string.sRecentYesterday)
		// Each occurrence of the holder's today or yesterday date text inside item.date becomes
		// the localized label followed by a comma.
		holder.dateText?.text = item.date
			.replace(holder.todayDate, "$todayText,")
			.replace(holder.yesterdayDate, "$yesterdayText,")
		
		var typeIsCategory = ""
		// A typeData of "0" marks a row that still needs an action, so it gets red text and no
		// category lookup.
		if (item.typeData == "0") {
			typeIsCategory = ctx?.getString(R.string.sResentActionReq).toString()
			holder.typeText?.setTextColor(Color.rgb(207, 113, 113))
			holder.typeText?.text = typeIsCategory
		}
		else {
			// Short typeData is normalized in place on the item itself: a type other than 1, 2 or
			// 5 is forced to 1, and typeData becomes type plus "08". For example, type "3" with
			// typeData "7" ends as type "1" and typeData "108", so index 2 is '8' and sCat_8 is
			// shown.
			if (item.typeData.length < 2) {
				if (!(item.type == "1") and !(item.type == "2") and !(item.type == "5")) {item.type = "1"}
				item.typeData = item.type + "08"
			}
			// The third character picks the category string; '9' is handled below, and any other
			// character leaves the label empty.
			when (item.typeData[2].toString()) {
				"0" -> { typeIsCategory = ctx?.getString(R.string.hiddenNum).toString() }
				"1" -> { typeIsCategory = ctx?.getString(R.string.sCat_1).toString() }
				"2" -> { typeIsCategory = ctx?.getString(R.string.sCat_2).toString() }
				"3" -> { typeIsCategory = ctx?.getString(R.string.sCat_3).toString() }
				"4" -> { typeIsCategory = ctx?.getString(R.string.sCat_4).toString() }
				"5" -> { typeIsCategory = ctx?.getString(R.string.sCat_5).toString() }
				"6" -> { typeIsCategory = ctx?.getString(R.string.sCat_6).toString() }
				"7" -> { typeIsCategory = ctx?.getString(R.string.sCat_7).toString() }
				"8" -> { typeIsCategory = ctx?.getString(R.string.sCat_8).toString() }
			}

			if (item.typeData[2].toString() == "9") {
				// For '9' the label comes from the row type instead: blacklist, contacts-only
				// blocking, whitelist, or own contact.
				when (item.type) {
					"1" -> { typeIsCategory = ctx?.getString(R.string.sRecentBlackList).toString() }
					"2", "4" -> { typeIsCategory = ctx?.getString(R.string.unsafe_blockExpectContacts).toString() }
					"5" -> { typeIsCategory = ctx?.getString(R.string.sRecentWhiteList).toString() }
					else -> { typeIsCategory = ctx?.getString(R.string.sRecentSelfContact).toString() }
				}
			}

				// A company of "0" or empty means none; otherwise the company follows the
				// category, as in "category, company".
				if ((item.company != "0") and (item.company != "")) {
					val companyName = StringBuilder()
						.append(typeIsCategory).append(", ")
						.append(item.company)
						.toString()
					holder.typeText?.text = companyName
					
				} else {
					holder.typeText?.text = typeIsCategory
				}
			holder.typeText?.setTextColor(Color.rgb(90, 90, 90))
		}
		
		holder.menuButton?.setOnClickListener {
			val ctx = it.context
			val popup = PopupMenu(ctx, it)
			// The first character of typeData chooses the menu, so a row starting with "0" gets
			// recent_popup_menu and all others get recent_popup_r_menu.
			if(item.typeData.substring(0,1) == "0")
				popup.menuInflater.inflate(R.menu.recent_popup_menu, popup.menu)
			else
				popup.menuInflater.inflate(R.menu.recent_popup_r_menu, popup.menu)
			PopupMenuUtil.forceShowIcon(popup)
			
			popup.setOnMenuItemClickListener { menuItem: MenuItem ->
				val clip: ClipboardManager? = ctx?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
				// The number is copied before the item id is checked, so every menu choice puts it
				// on the clipboard and the copy item only has to show the toast.
				val mClipData = ClipData.newPlainText("callingNumber", item.phone).also { clip?.setPrimaryClip(it) }
				val call = Call(ctx?.applicationContext)
				val addContact = AddContact(ctx?.applicationContext, item.phone)
				if (mClipData != null) {
					when (menuItem.itemId) {
						R.id.full_action_phone -> call.simpleCall()
						R.id.full_action_copy -> Toast.makeText(
							ctx,
							ctx.getString(R.string.sCopyToClipboard),
							Toast.LENGTH_SHORT
						).show()
						R.id.full_action_chat -> {
							call.sendSMS()
						}
						R.id.full_action_add_b, R.id.full_action_add_c, R.id.add_unsafe -> {
							addContact.addNumber(menuItem.itemId)
						}
						// The check items also pass typeData and the holder's current adapter
						// position to AddContact.
						R.id.full_action_check_u_0 -> AddContact(ctx?.applicationContext, item.phone, item.typeData, holder.adapterPosition).addNumber(menuItem.itemId)
						R.id.full_action_check_u_1 -> AddContact(ctx?.applicationContext, item.phone, item.typeData, holder.adapterPosition).addNumber(menuItem.itemId)
					}
				}
				true
			}
			popup.show()
		
		}

		holder.itemView.setOnClickListener(RecentClickListener(holder, item))
		holder.phoneText?.setOnLongClickListener(RecentLongClickListener(holder, ctx))

		// The toggle flag lives in this bind's closure, so each new bind of the holder starts
		// again from false.
		var itemLongClickBool = false
		holder.itemView.setOnLongClickListener {
			when (itemLongClickBool) {
				false -> {
					val params = holder.visibleButtonsBlock?.layoutParams
					// Layout params take pixels, so the block opens to 120 px on any screen
					// density; setting the height to 0 below hides it again.
					params?.height = 120
					holder.visibleButtonsBlock?.layoutParams = params
					itemLongClickBool = true

					ctx?.let {
						RecentFragment.markLongClickedRow(holder.itemView, holder, it)
					}
				}
				true -> {
					val params = holder.visibleButtonsBlock?.layoutParams
					params?.height = 0
					holder.visibleButtonsBlock?.layoutParams = params
					itemLongClickBool = false

					ctx?.let {
						RecentFragment.unmarkLongClickedRow(holder.itemView, holder, it)
					}
				}
			}
			true
		}
	}
	
	/**
	 * Views are inflated with the activity as context, and the holder receives this adapter.
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentViewHolder {
		val inflater = LayoutInflater.from(context)
		return RecentViewHolder(inflater, parent, this)
	}
}
