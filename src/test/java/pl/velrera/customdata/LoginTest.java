/*
 * Drives the login screen against the stub server. The class extends AppTestSupport, so it gets
 * one server for the class and a reset of statics before each test. The tests cover a successful
 * login with synchronisation and a relaunch, logout from two screens, rejected input, and the
 * launch-time check of the stored login, hash and session.
 */
package pl.velrera.customdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.velrera.customdata.model.WelcomeListActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    @Test
    public void loginSynchronisesAndNextLaunchOpensWelcome() throws Exception {
        Activity screen = AppTestSupport.login(Launcher.launch(), "crew1", "tajne1", AppTestSupport::synchronised);

        ListView cities = (ListView) screen.findViewById(R.id.listView);
        // After synchronisation, the welcome list shows two cities from the stub data, Wichowo
        // among them.
        assertEquals(2, cities.getAdapter().getCount());
        assertTrue(Launcher.texts(cities).contains("Wichowo"));

        // Statics are reset but files stay, so this launch relies only on stored settings and the
        // database.
        AppTestSupport.newProcess();
        assertTrue(Launcher.launch() instanceof WelcomeActivity);
        assertEquals("Rejon Północ", MainActivity.selected_account_name);
    }

    @Test
    public void logoutShowsLoginAndLoginWorksAgain() throws Exception {
        Activity screen = AppTestSupport.login(Launcher.launch(), "crew1", "tajne1", AppTestSupport::synchronised);

        shadowOf(screen).clickMenuItem(R.id.action_logout);
        // await keeps starting the activities the app asks for until the login screen is in front.
        screen = Launcher.await(screen, s -> s instanceof LoginActivity);
        assertTrue(screen instanceof LoginActivity);

        screen = AppTestSupport.login(screen, "crew1", "tajne1", AppTestSupport::synchronised);
        assertTrue(screen instanceof WelcomeActivity);

        // MainActivity's own menu, on the list screen
        screen = Robolectric.buildActivity(WelcomeListActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.action_logout);
        assertTrue(Launcher.await(screen, s -> s instanceof LoginActivity) instanceof LoginActivity);

        AppTestSupport.newProcess();
        // A relaunch after logout lands on login, so nothing stored is accepted any more.
        assertTrue(Launcher.launch() instanceof LoginActivity);
    }

    @Test
    public void wrongInputStaysOnLoginScreen() throws Exception {
        LoginActivity screen = (LoginActivity) Launcher.launch();

        screen.passwordInput.setText("tajne1");
        screen.findViewById(R.id.button_login).performClick();
        assertEquals(screen.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
        // The login now has no '@', so the no-host message shows.
        screen.loginInput.setText("crew1");
        screen.findViewById(R.id.button_login).performClick();
        assertEquals(screen.getString(R.string.login_no_host), ShadowToast.getTextOfLatestToast());
        // Both rejections return before a client is made, so no request was sent.
        assertNull(screen.client);

        // With a wrong password, the run waits for the failure toast rather than for a
        // synchronisation.
        Activity now = AppTestSupport.login(screen, "crew1", "zle", s -> ShadowToast.getTextOfLatestToast().equals(s.getString(R.string.login_failed)));
        assertEquals(screen.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        // The same instance stays in front and the user is not logged in.
        assertTrue(now == screen && !MainActivity.logged_in);
    }

    @Test
    public void sessionMustMatchLoginAndHash() throws Exception {
        Launcher.launch();
        MainActivity.settings.setString("login", "crew1@127.0.0.1:1");
        MainActivity.settings.setString("hash", "abc");
        MainActivity.settings.setString("session", "762b519c10ad7de494af2b969d368d5499724f48");
        AppTestSupport.newProcess();
        // Launch accepts this login, hash and session as a set and opens the welcome screen.
        assertTrue(Launcher.launch() instanceof WelcomeActivity);

        MainActivity.settings.setString("hash", "abd");
        // The row still holding the old hash is removed, so only the new hash is stored and the
        // session no longer fits it.
        MainActivity.getDb().getDb().delete("settings", "ident = ? AND valueString = ?", new String[]{"hash", "abc"});
        AppTestSupport.newProcess();
        assertTrue(Launcher.launch() instanceof LoginActivity);

        MainActivity.getDb().delete("settings", "ident = ?", new String[]{"login"});
        // A login with no host part is also refused at launch.
        MainActivity.settings.setString("login", "crew1");
        AppTestSupport.newProcess();
        assertTrue(Launcher.launch() instanceof LoginActivity);
    }
}
