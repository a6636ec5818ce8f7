/*
 * Tests synchronisation against a stub server that each test starts for itself, some with a
 * version argument, and that tearDown stops. Unlike the other test classes it does not extend
 * AppTestSupport, so it resets statics in setUp and logs in within each test. The cases cover
 * sending a pending job and a photo, the update screen for a newer version, loading data with an
 * empty version, and logout on a refused token.
 */
package pl.velrera.customdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    static int count(String table) {
        return MainActivity.getDb().getDb().rawQuery("SELECT * FROM " + table, null).getCount();
    }

    @Test
    public void synchronisationSendsJobAndPhotoAndLoadsServerData() throws Exception {
        AppTestSupport.startServer();
        Activity screen = AppTestSupport.login(Launcher.launch(), "crew1", "tajne1", AppTestSupport::synchronised);
        // A pending job for the server; the server output checked below must list these values.
        MainActivity.getDb().insert("job_complete", new String[]{"sa_id", "s_id", "sa_number", "jc_session", "a_ref_id", "jc_trash1"},
                new String[]{"2", "1", "", "1", "1", "7"});
        File photo = new File(Environment.getExternalStorageDirectory(), "customdata/raporty_data/IMG_1_1_1_2_0.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});

        shadowOf(screen).clickMenuItem(R.id.action_synchronize);
        screen = Launcher.await(screen, AppTestSupport::synchronised);

        // The stub server prints each job it receives, and AppTestSupport collects its output line
        // by line.
        assertTrue(AppTestSupport.serverOutput.toString().contains("job from crew1: [\"1\",\"2\",\"1\",\"\",\"1\""));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(AppTestSupport.uploads, photo.getName()).toPath()));
        // The uploaded photo is removed from the device.
        assertFalse(photo.exists());
        MainActivity.getDb().open();
        // Sent jobs are cleared, and the tables then hold the stub data's row counts.
        assertEquals(0, count("job_complete"));
        assertEquals(2, count("accounts"));
        assertEquals(3, count("city"));
        assertEquals(4, count("street"));
        assertEquals(6, count("street_address"));
        assertEquals("1", MainActivity.selected_account);
        assertEquals("Zestawienie Gminy Lipno | Miejscowości", ((ActionBarActivity) screen).getSupportActionBar().getTitle());
    }

    @Test
    public void newerVersionShowsUpdateScreen() throws Exception {
        AppTestSupport.startServer("1.0");
        // With version "1.0", the login waits for the update button instead of a finished
        // synchronisation.
        Activity screen = AppTestSupport.login(Launcher.launch(), "crew1", "tajne1", s -> s.findViewById(R.id.button_update) != null);

        screen.findViewById(R.id.button_update).performClick();
        Intent update = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        // The button opens the download address with ACTION_VIEW.
        assertEquals("http://127.0.0.1:8080/customdata.apk", update.getDataString());
    }

    @Test
    public void emptyVersionStillLoadsServerData() throws Exception {
        // An empty version argument must not stop the data load.
        AppTestSupport.startServer("");
        Activity screen = AppTestSupport.login(Launcher.launch(), "crew1", "tajne1", AppTestSupport::synchronised);

        assertTrue(AppTestSupport.synchronised(screen));
        assertEquals(3, count("city"));
    }

    @Test
    public void refusedTokenLogsOut() throws Exception {
        AppTestSupport.startServer();
        Activity screen = AppTestSupport.login(Launcher.launch(), "crew1", "tajne1", AppTestSupport::synchronised);

        // A token the server refuses makes synchronisation log out to the login screen.
        MainActivity.userToken = "stale";
        shadowOf(screen).clickMenuItem(R.id.action_synchronize);

        assertTrue(Launcher.await(screen, s -> s instanceof LoginActivity) instanceof LoginActivity);
        assertFalse(MainActivity.logged_in);
    }
}
