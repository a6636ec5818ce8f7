package pl.velrera.customdata;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Activity;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import pl.velrera.customdata.database.DbAdapter;
import pl.velrera.customdata.model.JobTrashModel;

/**
 * What the tests share: the app's statics set back as a new process has them, the stub server
 * (stubs/) as a process on a free port of 127.0.0.1, and logging in through the login screen.
 * A test class that extends it gets one server for the class and a new process for each test.
 */
public class AppTestSupport {
    static final Map<Field, Object> FRESH = new HashMap<>();
    static Process server;
    static String host;
    static File uploads;
    static final List<String> serverOutput = Collections.synchronizedList(new ArrayList<String>());

    static {
        for (Class<?> c : new Class<?>[]{MainActivity.class, WelcomeActivity.class, NavigationDrawerFragment.class,
                DbAdapter.class, DbAdapter.DbHelper.class, JobTrashModel.class}) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    try {
                        FRESH.put(field, field.get(null));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** A new process of the app: the statics as at their start; the app's files stay. */
    static void newProcess() throws IllegalAccessException {
        for (Map.Entry<Field, Object> field : FRESH.entrySet()) {
            field.getKey().set(null, field.getValue());
        }
    }

    static void startServer(String... lastVersion) throws IOException {
        uploads = Files.createTempDirectory("uploads").toFile();
        serverOutput.clear();
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/CustomDataServer.java", "0", "stubs/data.txt", uploads.getPath()));
        command.addAll(Arrays.asList(lastVersion));
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8));
        host = out.readLine().replaceAll(".* ", "");
        Thread reader = new Thread(() -> out.lines().forEach(serverOutput::add));
        reader.setDaemon(true);
        reader.start();
    }

    @BeforeClass
    public static void startClassServer() throws IOException {
        startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void startNewProcess() throws IllegalAccessException {
        newProcess();
    }

    /** Types the login and password into the login screen and taps the button; runs the app until done holds. */
    static Activity login(Activity loginScreen, String name, String password, Predicate<Activity> done) throws InterruptedException {
        ((EditText) loginScreen.findViewById(R.id.login)).setText(name + "@" + host);
        ((EditText) loginScreen.findViewById(R.id.password)).setText(password);
        loginScreen.findViewById(R.id.button_login).performClick();
        return Launcher.await(loginScreen, done);
    }

    /** The welcome screen once a synchronisation has ended (no loader is showing). */
    static boolean synchronised(Activity screen) {
        return screen instanceof WelcomeActivity && ((WelcomeActivity) screen).mWaitingDialog == null && !screen.isFinishing();
    }
}
