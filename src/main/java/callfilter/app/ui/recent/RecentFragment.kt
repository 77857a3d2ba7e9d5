/*
 * Lists recent calls from RecentCallsDatabase in a RecyclerView, with swipe-to-refresh and a
 * toolbar action that deletes all stored calls after confirmation. The adapter is rebuilt from a
 * fresh query in onViewCreated, in onResume, on each refresh and after clearing. updateEmptyState
 * then swaps the list for the empty-list text when there are no rows. Companion helpers tint a
 * long-clicked row and restore it.
 */
package callfilter.app.ui.recent

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.calls.list.CallListAdapter
import app.calls.list.RecentViewHolder
import app.calls.list.RecentViewModel
import app.storage.RecentCallsDatabase
import callfilter.app.MainActivity
import callfilter.app.R

class RecentFragment : Fragment() {

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.recent_list_toolbar_menu, menu)
    }
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val recentViewModel =
                ViewModelProvider(this).get(RecentViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_recent, container, false)
        // Without this, onCreateOptionsMenu is not called and the clear-all item never appears.
        setHasOptionsMenu(true)
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.clearAll -> {
                // On OK, delete with a null where clause removes every RecentCalls row. onResume
                // is then called directly to rebuild the adapter and empty state from the emptied
                // table. If context is null, nothing is deleted but the toast still shows.
                AlertDialog.Builder(context)
                        .setTitle(getString(R.string.recentClearTitle))
                        .setMessage(getString(R.string.recentClearText))
                        .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
                            context?.let { RecentCallsDatabase(it) }?.writableDatabase?.delete("RecentCalls", null, null)
                            onResume()
                            Toast.makeText(activity, getString(R.string.recentHaveBeenDeleted),Toast.LENGTH_SHORT).show()
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show()

            }
        }
        // Returns false for every item, including clearAll after its dialog is shown.
        return false
    }

    /**
     * Requeries on each resume so rows added since the view was built appear. The cast to
     * MainActivity throws if the fragment is hosted by another activity.
     */
    override fun onResume() {
        super.onResume()
        val e = RecentCallsDatabase(requireContext())
        val r = requireView().findViewById<RecyclerView>(R.id.recentList)
        r.adapter = CallListAdapter(e.listRecentCalls(), activity as MainActivity)
        requireView().findViewById<RecyclerView>(R.id.recentList).adapter?.notifyDataSetChanged()
        updateEmptyState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val e = RecentCallsDatabase(requireContext())
        val r = requireView().findViewById<RecyclerView>(R.id.recentList)
        // The layout manager is set only here, and later adapter swaps keep it.
        r.layoutManager = LinearLayoutManager(activity)
        r.adapter = CallListAdapter(e.listRecentCalls(), activity as MainActivity)
        // A refresh swaps in a new adapter from a fresh query and must reset isRefreshing itself,
        // or the spinner stays visible.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setOnRefreshListener {
            requireView().findViewById<RecyclerView>(R.id.recentList).adapter = CallListAdapter(e.listRecentCalls(), activity as MainActivity)
            requireView().findViewById<RecyclerView>(R.id.recentList).adapter?.notifyDataSetChanged()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing=false
            updateEmptyState()
        }
        updateEmptyState()
    }

    /**
     * A null adapter makes itemCount null, which is not 0, so the list stays visible. Only an
     * adapter that reports zero rows shows textEmptyList.
     */
    fun updateEmptyState() {
        val r = requireView().findViewById<RecyclerView>(R.id.recentList)
        if (r.adapter?.itemCount == 0) {
            r.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textEmptyList).visibility = View.VISIBLE
        } else {
            r.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textEmptyList).visibility = View.GONE
        }
    }

    companion object {
        // Marks the long-clicked row while its block is open
        fun markLongClickedRow(view: View, holder: RecentViewHolder, context: Context) {
            view.setBackgroundColor(Color.LTGRAY)
        }

        /**
         * Undoes markLongClickedRow by making the background transparent, which replaces whatever
         * background the row had before it was marked.
         */
        fun unmarkLongClickedRow(view: View, holder: RecentViewHolder, context: Context) {
            view.setBackgroundColor(Color.TRANSPARENT)
        }
    }
}
