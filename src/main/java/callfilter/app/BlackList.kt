/*
 * Lists the entries of one list kind from BwListDatabase in a RecyclerView, with the kind taken
 * from the "type" extra. An empty list shows a placeholder text in place of the view. The same
 * load, adapter swap and empty check run in three places: on create, on swipe refresh and on every
 * resume. Because onResume also runs right after onCreate, the list is loaded twice on the first
 * start. The floating button opens addBWActivity for the current kind, and reloading on resume
 * makes new entries show up on return.
 */
package callfilter.app

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import callfilter.app.ui.bwlist.addBWActivity

import com.google.android.material.floatingactionbutton.FloatingActionButton

import app.storage.BwItem
import app.storage.BwListDatabase

import app.ui.bwlist.BwAdapter

class BlackList : AppCompatActivity() {

    /**
     * Keeps the kind read in onCreate so that onResume, which cannot see onCreate's local
     * variable, reloads the same list.
     */
    var listType = 1

    /**
     * No result handling is done here. Refreshing relies on onResume instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_black_list)

        val blackListDatabase = BwListDatabase(applicationContext)
        val callData: Bundle? =
            intent.extras
        // Type stays 1 only when there are no extras at all. If extras exist but lack "type",
        // Bundle.getInt returns 0, which takes the else branch below.
        var type = 1
        if (callData != null) {
            type = callData.getInt("type")
        }
        listType = type
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Only type 1 gets the first title, and every other value gets the white-list title.
        if (type == 1) {
            toolbar.title = getString(R.string.sBwToolBarTitle)
        } else {
            toolbar.title = getString(R.string.sBwToolBarTitleWhite)
        }
        setSupportActionBar(toolbar)
        // Together with the home case in onOptionsItemSelected, this lets the toolbar's up arrow
        // close the screen.
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.setHomeButtonEnabled(true);

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@BlackList, addBWActivity::class.java)
                // The request code 86 is not checked anywhere in this class.
                intent.putExtra("type", type)
                startActivityForResult(intent, 86);
            }
        })

        var elementList: List<BwItem> = blackListDatabase.listByType(type)

        val bView = findViewById<RecyclerView>(R.id.viewBW)
        bView.layoutManager = LinearLayoutManager(
            applicationContext
        )
        var bAdapter = BwAdapter(elementList)
        bView.adapter = bAdapter

        val swipeContainer = findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        // A pull to refresh builds a fresh adapter from a new query instead of updating the old
        // one, then switches between the list and the empty text.
        swipeContainer.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            elementList = blackListDatabase.listByType(type)
            val bAdapterR = BwAdapter(elementList)
            findViewById<RecyclerView>(R.id.viewBW).adapter = bAdapterR
            findViewById<RecyclerView>(R.id.viewBW).adapter?.notifyDataSetChanged()
            if (findViewById<RecyclerView>(R.id.viewBW).adapter?.itemCount == 0) {
                findViewById<RecyclerView>(R.id.viewBW).visibility = View.GONE
                findViewById<TextView>(R.id.textEmptyBList).visibility = View.VISIBLE
            } else {
                findViewById<RecyclerView>(R.id.viewBW).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textEmptyBList).visibility = View.GONE
            }

            // Without clearing this flag the refresh spinner would keep spinning after the reload.
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
        })

        // Here the view is 0 items when the query returned nothing, so the empty text is shown
        // instead of the list.
        if (findViewById<RecyclerView>(R.id.viewBW).adapter?.itemCount == 0) {
            findViewById<RecyclerView>(R.id.viewBW).visibility = View.GONE
            findViewById<TextView>(R.id.textEmptyBList).visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.viewBW).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textEmptyBList).visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home finishes the activity, but the call still falls through to super and returns
            // its result.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reloads with a new database instance each time the screen returns to the foreground, using
     * listType, so items added elsewhere appear without a manual refresh.
     */
    override fun onResume() {
        super.onResume()
        val blackListDatabase = BwListDatabase(applicationContext)
        val elementList: List<BwItem> = blackListDatabase.listByType(listType)
        val bAdapterR = BwAdapter(elementList)
        findViewById<RecyclerView>(R.id.viewBW).adapter = bAdapterR
        findViewById<RecyclerView>(R.id.viewBW).adapter?.notifyDataSetChanged()
        if (findViewById<RecyclerView>(R.id.viewBW).adapter?.itemCount == 0) {
            findViewById<RecyclerView>(R.id.viewBW).visibility = View.GONE
            findViewById<TextView>(R.id.textEmptyBList).visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.viewBW).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textEmptyBList).visibility = View.GONE
        }
    }
}
