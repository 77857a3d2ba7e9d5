/*
 * Opens MainActivity and checks each bottom-navigation tab by a view that appears on that tab. The
 * Status tab is checked by the Refresh button, Recent by recentList, and Settings by
 * blackListButton.
 */
package callfilter.app

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsOnStatusAndNavigatesToRecentAndSettings() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<View>(R.id.buttonRefresh))

        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // Selecting a tab only schedules the fragment change, and the idle() below runs it before
        // the view lookup.
        nav.selectedItemId = R.id.navigation_recent
        idle()
        assertNotNull(activity.findViewById<View>(R.id.recentList))

        nav.selectedItemId = R.id.navigation_settings
        idle()
        assertNotNull(activity.findViewById<View>(R.id.blackListButton))
    }
}
