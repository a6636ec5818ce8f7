package pl.velrera.customdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import pl.velrera.customdata.database.DbAdapter;
import pl.velrera.customdata.database.DbTableHelper;
import pl.velrera.customdata.model.DbModelJobs;
import pl.velrera.customdata.model.DbModelSettings;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends AppTestSupport {
    Activity screen;

    @Before
    public void setUp() throws Exception {
        screen = AppTestSupport.login(Launcher.launch(), "crew1", "tajne1", AppTestSupport::synchronised);
    }

    static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.listView);
    }

    /** Taps a row of the list; returns the screen that then shows. */
    static Activity tap(Activity screen, int row) {
        // The row is clicked by its position, with no view.
        list(screen).performItemClick(null, row, 0);
        // follow starts any activity the tap asked for and returns the one in front.
        return Launcher.follow(screen);
    }

    /** The row as the list draws it now. */
    static View row(Activity screen, int row) {
        // A new row is built from the adapter with no view to reuse, so it reflects the data as it
        // is now rather than a row drawn earlier.
        return list(screen).getAdapter().getView(row, null, list(screen));
    }

    /** The texts of all the list's rows, as the list draws them. */
    static String shown(Activity screen) {
        String shown = "";
        for (int i = 0; i < list(screen).getAdapter().getCount(); i++) {
            shown += Launcher.texts(row(screen, i));
        }
        return shown;
    }

    static String title(Activity screen) {
        // String.valueOf turns a missing title into "null" instead of failing.
        return String.valueOf(((ActionBarActivity) screen).getSupportActionBar().getTitle());
    }

    static void pick(int value, int button) {
        // The picker is the dialog opened by the last row tap.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(value);
        // button1 confirms the value; in the last test, button2 leaves the count unchanged.
        picker.findViewById(button).performClick();
    }

    @Test
    public void levelsOpenAndBackGoesUp() {
        // The first level lists the cities of the selected account.
        assertEquals("Lipno\nWichowo\n", shown(screen));
        screen = tap(screen, 0);
        assertEquals("Długa\nPolna\n", shown(screen));
        assertTrue(title(screen).endsWith("| Lipno"));
        screen = tap(screen, 0);
        // A number's row shows its counts per category, all 0 before any job.
        assertTrue(shown(screen).startsWith("1  (Zmieszane:0, Papier:0, Szkło:0, Plastik:0, Segregacja:0, Inne:0)\n2 m. 3  ("));
        assertTrue(title(screen).endsWith("| Lipno, Długa"));
        screen = tap(screen, 1);
        // A number's level lists eight counted categories, then a Segregacja checkbox row and a
        // Zapisz save row.
        assertEquals("Zmieszane (0)\nPapier (0)\nSzkło (0)\nPlastik (0)\nBio (0)\nMetal (0)\nPopiół (0)\nGabaryty (0)\nSegregacja\nZapisz\n", shown(screen));
        assertTrue(title(screen).endsWith("| Lipno, Długa, 2, Odpady"));

        for (String level : new String[]{"2 m. 3", "Długa", "Lipno"}) {
            // Each back press returns to the level above, which lists the name it came from.
            screen.onBackPressed();
            screen = Launcher.follow(screen);
            assertTrue(shown(screen).contains(level));
        }
        screen.onBackPressed();
        // At the top level, back starts nothing new, so the same activity stays.
        assertSame(screen, Launcher.follow(screen));
    }

    @Test
    public void countsCheckboxAndSaveStoreTheJob() throws Exception {
        screen = tap(tap(tap(screen, 0), 0), 0);
        // Backups go into a folder named by the day of the week, 1 for Sunday to 7 for Saturday;
        // an old file is put there so its removal can be checked.
        File day = new File(Environment.getExternalStorageDirectory(), "customdata/" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        day.mkdirs();
        assertTrue(new File(day, "backup-old.txt").createNewFile());

        // Row 0 is set to 5 and row 4, Bio, to 2, each confirmed with button1.
        list(screen).performItemClick(null, 0, 0);
        pick(5, R.id.button1);
        list(screen).performItemClick(null, 4, 0);
        pick(2, R.id.button1);
        assertTrue(shown(screen).startsWith("Zmieszane (5)\nPapier (0)\nSzkło (0)\nPlastik (0)\nBio (2)\n"));
        // Row 8 is the Segregacja checkbox and row 9 is the save button.
        row(screen, 8).findViewById(R.id.itemCheckbox).performClick();
        row(screen, 9).findViewById(R.id.itemButtonSave).performClick();
        screen = Launcher.follow(screen);

        // The number's summary folds Bio into Inne and shows the checked box as Segregacja 1.
        assertTrue(shown(screen).startsWith("1  (Zmieszane:5, Papier:0, Szkło:0, Plastik:0, Segregacja:1, Inne:2)\n"));
        Cursor job = MainActivity.getDb().getDb().rawQuery("SELECT jc_trash1, jc_trash5, jc_trash6, a_ref_id FROM job_complete WHERE sa_id = 1 AND s_id = 1", null);
        assertTrue(job.moveToFirst());
        // The job row holds Zmieszane in jc_trash1, the checkbox in jc_trash5 and Bio in
        // jc_trash6, with account 1.
        assertArrayEquals(new int[]{5, 1, 2, 1}, new int[]{job.getInt(0), job.getInt(1), job.getInt(2), job.getInt(3)});
        String[] backups = day.list();
        // Only the new backup remains, so saving removed the old file from that day's folder.
        assertEquals(1, backups.length);
        assertTrue(backups[0].matches("backup-[0-9-]+\\.1\\.1\\.1\\.txt"));
        String backup = new String(Files.readAllBytes(new File(day, backups[0]).toPath()), "UTF-8");
        assertTrue(backup.contains("sa_id=1\ns_id=1\na_ref_id=1\n") && backup.contains("jc_trash1=5\n") && backup.contains("jc_trash5=1\n"));
        // The save records today's day of the week.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_WEEK), MainActivity.lastWeekDay);
    }

    @Test
    public void drawerShowsLevelsAndTotalsAndOpensALevel() {
        // A finished job is stored directly before a street's numbers are opened, so the drawer
        // has totals to show.
        MainActivity.getDb().insert("job_complete", new String[]{"sa_id", "s_id", "sa_number", "jc_trash1", "jc_trash2", "jc_trash3", "jc_trash4",
                "jc_trash5", "jc_trash6", "jc_trash7", "jc_trash8", "jc_trash9"}, new String[]{"4", "2", "", "3", "0", "0", "0", "1", "1", "0", "0", "2"});
        screen = tap(tap(screen, 0), 0);

        ListView drawer = (ListView) ((WelcomeActivity) screen).getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        ListAdapter rows = drawer.getAdapter();
        // The drawer lists the account, the level names, then six totals.
        String[] expected = {"Rejon Północ", "Miejscowości", "Ulice", "Numery", "3 Zmieszane", "0 Papier", "0 Szkło", "0 Plastik", "3 Inne", "1 Segregacja"};
        assertEquals(expected.length, rows.getCount());
        for (int i = 0; i < expected.length; i++) {
            // Double spaces are collapsed and the ends trimmed, so padding in the item text does
            // not matter.
            assertEquals(expected[i].trim(), String.valueOf(rows.getItem(i)).replace("  ", " ").trim());
        }

        // Row 2, Ulice, opens the street level of the current city; row 0 goes back to the cities.
        drawer.performItemClick(null, 2, 0);
        Launcher.follow(screen);
        assertEquals("Długa\nPolna\n", shown(screen));
        drawer.performItemClick(null, 0, 0);
        Launcher.follow(screen);
        assertEquals("Lipno\nWichowo\n", shown(screen));
    }

    @Test
    public void photoIsTakenAndDeleted() throws Exception {
        screen = tap(tap(tap(screen, 0), 0), 0);
        ComponentName camera = new ComponentName(screen, "pl.velrera.customdata.CameraStandIn");
        ShadowPackageManager packages = shadowOf(screen.getPackageManager());
        packages.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capture);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);

        row(screen, 0).findViewById(R.id.itemButtonAdd).performClick();
        // The add button starts the capture for a result, naming the output file in EXTRA_OUTPUT.
        Intent photoIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        File photo = new File(((Uri) photoIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "customdata/raporty_data/IMG_1_1_1_1_0.jpg"), photo);
        // The test writes the photo itself, as a camera would, then returns RESULT_OK.
        Files.write(photo.toPath(), new byte[]{1});
        shadowOf(screen).receiveResult(photoIntent, Activity.RESULT_OK, null);

        assertEquals("Zdjęcie zostało zapisane", ShadowToast.getTextOfLatestToast());
        View drawn = row(screen, 0);
        // Once a photo exists, its row shows a delete button, and that button removes the file.
        assertEquals(View.VISIBLE, drawn.findViewById(R.id.itemButtonDelete).getVisibility());
        drawn.findViewById(R.id.itemButtonDelete).performClick();
        assertFalse(photo.exists());
    }

    /**
     * The device's media store: for an app that targets Android 10 or lower, Android 11 and later
     * hand a camera's file:// output to it to scan; this one hands the file back as it is.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Answers any call with EXTRA_STREAM set to a file URI for the path in arg, whatever the
         * method.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void changingAreaShowsItsCities() {
        shadowOf(screen).clickMenuItem(R.id.action_database_change);
        AlertDialog areas = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rejon Południe", areas.getListView().getAdapter().getItem(0));
        // Picking item 1 starts no new screen; picking item 0 switches selected_account to 2 and
        // reloads the list with that area's one city.
        shadowOf(areas).clickOnItem(1);
        assertSame(screen, Launcher.follow(screen));

        shadowOf(screen).clickMenuItem(R.id.action_database_change);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        screen = Launcher.follow(screen);
        assertEquals("2", MainActivity.selected_account);
        assertEquals("Złotopole\n", shown(screen));
    }

    @Test
    public void insertRefusesUnknownTableOrColumnAndCancelKeepsTheCount() {
        // insert returns 0 both for a table name the adapter does not know and for a column the
        // city table lacks.
        assertEquals(0, MainActivity.getDb().insert("street_number", new String[]{"sa_id"}, new String[]{"1"}));
        assertEquals(0, MainActivity.getDb().insert("city", new String[]{"c_id", "c_title"}, new String[]{"9", "Nowe"}));
        // Reading city 2 still works after the refusals.
        assertEquals("Wichowo", MainActivity.getDb().getString("city", "c_name", "c_id = 2"));

        // a second adapter, while the app's is open, keeps its own connection
        MainActivity.getDb().open();
        DbTableHelper tables = new DbTableHelper(screen);
        new DbModelSettings(tables);
        new DbModelJobs(tables);
        // The second adapter is built on its own table helper, which has both models.
        DbAdapter second = new DbAdapter(screen, tables, false, false);
        second.close();
        // An insert through the second adapter still returns a positive value after that adapter
        // is closed.
        assertTrue(second.insert("accounts", new String[]{"a_id", "a_name"}, new String[]{"9", "Nowe"}) > 0);

        screen = tap(tap(tap(screen, 0), 0), 0);
        list(screen).performItemClick(null, 0, 0);
        pick(7, R.id.button2);
        // button2 leaves the count at 0, both in trashCountStack[0] and in the drawn row.
        assertEquals(0, ((WelcomeActivity) screen).trashCountStack[0]);
        assertTrue(shown(screen).startsWith("Zmieszane (0)\n"));
    }
}
