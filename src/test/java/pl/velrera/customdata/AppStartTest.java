/*
 * Checks the start of an install with no stored data: the launcher ends on LoginActivity, and the
 * database holds every table named in DbModelJobs.tableNames plus settings. It then drops settings
 * and starts MainActivity again as in a new process. At that point it expects exactly one started
 * LoginActivity and api_updated set to "Z".
 */
package pl.velrera.customdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.velrera.customdata.model.DbModelJobs;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
    }

    @Test
    public void freshInstallCreatesTablesAndShowsLogin() throws Exception {
        Activity screen = Launcher.launch();

        assertTrue(screen instanceof LoginActivity);
        MainActivity.getDb().open();
        Set<String> tables = new TreeSet<>();
        Cursor cursor = MainActivity.getDb().showAllTables();
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        // containsAll lets the database hold tables beyond the expected ones.
        Set<String> defined = new TreeSet<>(Arrays.asList(DbModelJobs.tableNames));
        defined.add("settings");
        assertTrue(tables.containsAll(defined));

        // without its settings table, the start builds the database again and shows the login once
        MainActivity.getDb().getDb().execSQL("DROP TABLE settings");
        AppTestSupport.newProcess();
        // MainActivity is built directly rather than through Launcher, so the intents it starts
        // stay queued for the checks below.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // A second queued intent would mean the login screen was asked for twice.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Z", MainActivity.api_updated);
    }
}
