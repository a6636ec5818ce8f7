/*
 * Tests the city list screen after a login in setUp, against the class's stub server. On a default
 * screen, tapping a city starts a separate detail activity. In the wide configuration, the detail
 * shows beside the list, no activity starts and the tapped row stays checked.
 */
package pl.velrera.customdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.velrera.customdata.model.WelcomeDetailActivity;
import pl.velrera.customdata.model.WelcomeListActivity;

@RunWith(RobolectricTestRunner.class)
public class WelcomeListTest extends AppTestSupport {

    Activity welcome;

    @Before
    public void setUp() throws Exception {
        welcome = AppTestSupport.login(Launcher.launch(), "crew1", "tajne1", AppTestSupport::synchronised);
    }

    static ListView cities(WelcomeListActivity screen) {
        // Finds the list fragment by its container id and returns its ListView.
        return ((ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.welcome_list)).getListView();
    }

    @Test
    public void listItemOpensTheCitiesAndATappedCityItsDetail() {
        shadowOf(welcome).clickMenuItem(R.id.btnGoList);
        WelcomeListActivity list = (WelcomeListActivity) Launcher.follow(welcome);
        assertEquals("Lipno\nWichowo\n", Launcher.texts(cities(list)));

        // Position 1 is Wichowo, the second city in c_id order.
        cities(list).performItemClick(null, 1, 0);
        WelcomeDetailActivity screen = (WelcomeDetailActivity) Launcher.follow(list);
        assertEquals("Wichowo\nLeśna\n", Launcher.texts(screen.findViewById(R.id.welcome_detail_container)));
    }

    /**
     * A 1000dp wide screen gives the two-pane case.
     */
    @Test
    @Config(qualifiers = "w1000dp-h700dp")
    public void largeScreenShowsDetailBesideTheList() {
        WelcomeListActivity list = Robolectric.buildActivity(WelcomeListActivity.class).setup().get();

        cities(list).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // In two panes, a tap fills the detail container instead of starting
        // WelcomeDetailActivity.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals("Lipno\nDługa\nPolna\n", Launcher.texts(list.findViewById(R.id.welcome_detail_container)));
        // The checked row comes from the single-choice mode used for two panes.
        assertTrue(cities(list).isItemChecked(0));
    }
}
