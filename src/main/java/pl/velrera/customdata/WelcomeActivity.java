/*
 * Activity that walks a four-level list drawn from the local database: the cities of the selected
 * account, then a city's streets, then a street's addresses, then an editor of nine trash counts
 * for one address. The inherited currentView picks the level. Clicks, back presses and saves
 * change currentView and the selection ids, then restart the activity through
 * startActivity(getIntent()). PlaceholderFragment.onAttach calls onSectionAttached, which rebuilds
 * the list through listBuild. saveJob stores the counts in job_complete and writes a text backup.
 * The doSynchTest, doSynchCount and doSynchFinal chain uploads jobs and photos, then replaces the
 * local reference tables with the server's data.
 */
package pl.velrera.customdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.velrera.customdata.helper.JobCityItem;
import pl.velrera.customdata.helper.JobStreetAddressItem;
import pl.velrera.customdata.helper.JobStreetItem;
import pl.velrera.customdata.helper.JobTrashItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import pl.velrera.customdata.model.JobCityModel;
import pl.velrera.customdata.model.JobStreetAddressModel;
import pl.velrera.customdata.model.JobStreetModel;
import pl.velrera.customdata.model.JobTrashModel;

/**
 * Implements the drawer callback so that choosing a drawer entry swaps in a PlaceholderFragment;
 * attaching that fragment is what rebuilds the list for the current level.
 */
public class WelcomeActivity extends MainActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Request code passed to startActivityForResult for the camera; onActivityResult reacts only
     * to this code.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Maps a list position to a database id. At levels 1 to 3 it has one slot more than the row
     * count, and the extra slot holds 0. At level 4 it holds the positions 0 to 8, which are
     * indexes into trashCountStack. It is static, so the last built list decides what a later
     * click reads.
     */
    public static int[] listItemsIds;
    private static TextView tv;
    private static String APP_TAG = "AppDebug:welcome";
    /**
     * Subfolder, under the external storage root and backupDirectory, that holds the camera
     * photos; doSynchFinal uploads from it and then deletes the .jpg files.
     */
    private static final String APP_IMAGE_PATH = "raporty_data/";
    /**
     * Index in trashCountStack of the checkbox row. listBuild and displayPicker set it to 8, and
     * the checkbox callbacks write 1 or 0 there.
     */
    public static int checkboxLp = 0;
    /**
     * List positions remembered for each level so the list can scroll back to them; -1 means none.
     * Picking a different parent clears the deeper ones.
     */
    public static int selectedCity = -1, selectedStreet = -1, selectedStreetAddress = -1;
    /**
     * Root folder under external storage that holds both the weekday backup folders of SaveData
     * and the photo folder.
     */
    public static String backupDirectory = "customdata";
    public View selectedView;
    /**
     * Set by listBuild and used by the anonymous listeners in displayPicker and saveJob, so those
     * need listBuild to have run first on this instance.
     */
    WelcomeActivity _this;
    /**
     * Created only at level 4. saveJob, displayPicker and dispatchTakePictureIntent all read it,
     * so they depend on the trash list having been built.
     */
    JobTrashModel adapter_trash;
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    Menu aMenu;
    /**
     * Labels in the order trash1 to trash4, trash6 to trash9, then trash5. This matches the column
     * order of the level-4 query and saveJob's field_map, so index i names trashCountStack[i].
     */
    String[] trashTitleMap;
    /**
     * Six labels for the level-3 subtitle: trash1 to trash5 and then trash10, which labels the
     * summed column of the address query.
     */
    String[] trashTitleMap2;
    /**
     * Nine counts for the open address, in trashTitleMap order. Index 8 is the checkbox value,
     * stored as jc_trash5. The values live only in memory until saveJob writes them.
     */
    int[] trashCountStack = new int[9];
    String[] trashMap = {"trash1", "trash2", "trash3", "trash4", "trash5", "trash6", "trash7", "trash8", "trash9"};
    /**
     * Row counts sent back by the server in doSynchCount; doSynchFinal uses them as loop bounds
     * when it reads the downloaded arrays.
     */
    private int tmpCountAccounts, tmpCountCities, tmpCountStreets, tmpCountStreetAddresses;
    ProgressDialog mWaitingDialog;
    ListView dataList;
    AsyncHttpClient client;
    File[] mCurrentPhotoPath;
    static Dialog dialog;
    /**
     * Set when doSynchTest starts a sync and cleared by listBuild. A second doSynchTest call made
     * while it is set restarts the activity instead of sending another request.
     */
    public boolean lock_updater = false;
    public int scroll_to_item = 0;
    /**
     * When true, onCreate shows the upgrade screen for updateUrl instead of the drawer and list;
     * doSynchFinal sets both fields when the server reports a newer version.
     */
    boolean displayUpdater = false;
    String updateUrl = "";
    int fileId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("AppDebug::stop", "Create WelcomeActity");

        // The title maps are filled before anything else because listBuild and the picker read
        // them, and listBuild can run as soon as the drawer sets up its fragment.
        trashTitleMap = new String[9];
        trashTitleMap[0] = getString(R.string.trash1);
        trashTitleMap[1] = getString(R.string.trash2);
        trashTitleMap[2] = getString(R.string.trash3);
        trashTitleMap[3] = getString(R.string.trash4);
        trashTitleMap[4] = getString(R.string.trash6);
        trashTitleMap[5] = getString(R.string.trash7);
        trashTitleMap[6] = getString(R.string.trash8);
        trashTitleMap[7] = getString(R.string.trash9);
        trashTitleMap[8] = getString(R.string.trash5);

        trashTitleMap2 = new String[6];
        trashTitleMap2[0] = getString(R.string.trash1);
        trashTitleMap2[1] = getString(R.string.trash2);
        trashTitleMap2[2] = getString(R.string.trash3);
        trashTitleMap2[3] = getString(R.string.trash4);
        trashTitleMap2[4] = getString(R.string.trash5);
        trashTitleMap2[5] = getString(R.string.trash10);

        // Without a login, the login screen is started, but this method goes on building the
        // welcome screen.
        if(!logged_in){
            Log.d("AppDebug", "Not logged in");
            startActivity(new Intent(this, LoginActivity.class));
        }
        setTitle(appName);

        Log.d("AppDebug", "currentView is " + currentView);
        Log.d("AppDebug", "current layout is activity_welcome (" + (displayUpdater ? "UPDATE" : "") + ")");


        if(!displayUpdater) {
            setContentView(R.layout.activity_welcome);
            currentActivity = this;
            Log.d("AppDebug", "mNavigationDrawerFragment = (NavigationDrawerFragment)");
            mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            mTitle = getTitle();

            // Set up the drawer.
            Log.d("AppDebug", "setUp()");

            // The drawer is given the current level, capped at 3. For example, currentView 4 (the
            // trash editor) highlights entry 3.
            mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), (
                    (currentView <= 3) ? currentView : 3), Db, selected_account_name, settings);

            // first_run is cleared before the sync starts, so a restart during the sync does not
            // trigger it again.
            if (first_run) {
                first_run = false;
                Log.d("AppDebug", "---->doSynchTest()");
                doSynchTest();
            } else {
                Log.d("AppDebug", "Create list");
            }
        }else{
            // Upgrade mode skips the drawer entirely; only the update button layout is shown.
            updateApp(updateUrl);
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Log.d("AppDebug:bar", "onNavigationDrawerItemSelected("+position+")");
        // update the main content by replacing fragments
        currentView = (position + 1);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Replacing the fragment triggers its onAttach, which calls onSectionAttached and so
        // rebuilds the list for the new currentView.
        fragmentManager.beginTransaction().replace(R.id.container, PlaceholderFragment.newInstance(position + 1)).commit();
    }

    /**
     * Fills dataList for currentView and returns the action bar title. It returns an empty string
     * when the level lacks its parent id: a city for level 2, a street for level 3, or a street
     * and an address for level 4. Each level queries the database opened through Db, builds an
     * adapter and records scroll_to_item. The shared item-click listener then moves the selection
     * one level deeper.
     */
    public String listBuild(){

        class MyLovelyOnClickListener implements View.OnClickListener {
            private String pathPrefix = "";
            private String pathSuffix = "";

            public MyLovelyOnClickListener(String pathPrefix) {
                this.pathPrefix = pathPrefix;
            }

            public void setSuffix(String suffix) {
                this.pathSuffix = suffix;
            }

            @Override
            public void onClick(View v) {
                startActivity(getIntent());
                Log.d("AppDebug", "delete " + pathPrefix + pathSuffix);
            }
        }

        dataList = (ListView) findViewById(R.id.listView);
        String title = getString(R.string.title_list);

        // With no database instance, control goes back to MainActivity and this activity is
        // finished.
        if(Db == null) {
            Log.d("AppDebug:bar", "Db instance is null!");
            instance_exists = false;
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        Log.d("AppDebug", "Constructor: itemSelectedId=" + itemSelectedId + ", currentView=" + currentView);

        _this = this;
        scroll_to_item = 0;

        // Releasing lock_updater here lets the next doSynchTest send its request once a list has
        // been built.
        lock_updater = false;
        JobCityModel adapterCities = null;
        JobStreetModel adapterStreets = null;
        JobStreetAddressModel adapterStreetAddress = null;

        switch (currentView) {
            case 1:

                title = getString(R.string.title_cities);
                ArrayList<JobCityItem> jobArray = new ArrayList<JobCityItem>();

                int cnt2 = 0;

                Db.open();

                // Cities of the selected account in id order. Column 0 is the city id and column 1
                // is its name.
                String query = "SELECT * FROM city where a_ref_id = ? ORDER BY c_id ASC";
                Log.d("AppDebug", "SQL:query " + query );

                Cursor cursor = Db.getDb().rawQuery(query, new String[]{"" + selected_account});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Sized one past the row count so the closing 0 fits. For example, three
                        // cities give a length of 4, with listItemsIds[3] = 0.
                        listItemsIds = new int[cursor.getCount()+1];
                        while (cursor.isAfterLast() == false) {
                            jobArray.add(new JobCityItem(cursor.getInt(0), cursor.getString(1), false));
                            listItemsIds[cnt2] = cursor.getInt(0);

                            cursor.moveToNext();
                            cnt2++;
                        }
                    }
                }
                Log.d("AppDebug", "Got "+cnt2+" rows");

                // With no cities, no adapter is attached and the default list title is returned.
                if(cnt2 != 0) {
                    // terminating entry after the last row
                    listItemsIds[cnt2] = 0;
                    adapterCities = new JobCityModel(this, R.layout.list, jobArray, selectedCity, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addItem("city", v);
                        }
                    });
                    Log.d("AppDebug", "Append adapter");
                    dataList.setAdapter(adapterCities);

                    // Restores the remembered city position; it takes effect only when the
                    // position is above 0 (see the end of this method).
                    scroll_to_item = selectedCity;
                }
                break;
            case 2:
                if(itemSelectedId == 0){
                    return "";
                }

                ArrayList<JobStreetItem> jobArray2 = new ArrayList<JobStreetItem>();

                cnt2 = 0;

                Db.open();

                // Streets of the chosen city. JobStreetItem receives column 1 (the city id), then
                // column 0 (the street id) and the name.
                query = "SELECT * FROM street where c_id = " + itemSelectedId + " AND a_ref_id = ? ORDER BY s_id ASC";

                cursor = Db.getDb().rawQuery(query, new String[]{"" + selected_account});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        listItemsIds = new int[cursor.getCount()+1];
                        while (cursor.isAfterLast() == false) {
                            jobArray2.add(new JobStreetItem(cursor.getInt(1), cursor.getInt(0), cursor.getString(2), false));

                            listItemsIds[cnt2] = cursor.getInt(0);

                            cursor.moveToNext();
                            cnt2++;
                        }
                    }
                }
                listItemsIds[cnt2] = 0;

                // The title becomes the city name; if several rows match, the last one wins.
                query = "SELECT c_name FROM city where c_id = ? AND a_ref_id = ?";
                cursor = Db.getDb().rawQuery(query, new String[]{"" + itemSelectedId, selected_account});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (cursor.isAfterLast() == false) {
                            title = cursor.getString(0);
                            cursor.moveToNext();
                        }
                    }
                }

                Log.d("AppDebug", "Got "+cnt2+" rows");

                adapterStreets = new JobStreetModel(this, R.layout.list, jobArray2, selectedStreet, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addItem("street", v);
                    }
                });
                Log.d("AppDebug", "Append adapter");
                dataList.setAdapter(adapterStreets);

                scroll_to_item = selectedStreet;

                break;
            case 3:
                if(itemParentSelectedId == 0){
                    return "";
                }

                ArrayList<JobStreetAddressItem> jobArray3 = new ArrayList<JobStreetAddressItem>();

                cnt2 = 0;

                Db.open();

                // The LEFT JOIN keeps addresses that have no job_complete row, and each CASE turns
                // their missing counts into 0. The sixth count column sums jc_trash6 to jc_trash9
                // and is labelled with trash10. Rows come in sa_sort order.
                query = "SELECT sa.sa_id, sa.s_id, sa.sa_number, sa.sa_number2, " +
                        "case when jc_trash1 is null then 0 else jc_trash1 end as jc_trash1, " +
                        "case when jc_trash2 is null then 0 else jc_trash2 end as jc_trash2, " +
                        "case when jc_trash3 is null then 0 else jc_trash3 end as jc_trash3, " +
                        "case when jc_trash4 is null then 0 else jc_trash4 end as jc_trash4, " +
                        "case when jc_trash5 is null then 0 else jc_trash5 end as jc_trash5, " +
                        "case when jc_trash6 is null then 0 else jc_trash6 + jc_trash7 + jc_trash8 + jc_trash9 end as jc_trash6, "+
                        "jc.a_ref_id " +
                        "FROM street_address sa LEFT JOIN job_complete jc ON jc.sa_id = sa.sa_id " +
                        "where sa.s_id = " + itemParentSelectedId + " AND sa.a_ref_id = ? ORDER BY sa.sa_sort ASC";

                Log.d("AppDebug", "Execute " + query);

                cursor = Db.getDb().rawQuery(query, new String[]{"" + selected_account});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        listItemsIds = new int[cursor.getCount()+1];
                        while (cursor.isAfterLast() == false) {

                            // Builds a name=value dump of the whole row, used only for the debug
                            // log.
                            String row_raw = "" + cursor.getColumnName(0) + "=" + cursor.getString(0);
                            for(int i=1; i<cursor.getColumnCount(); i++) {
                                row_raw += "," + cursor.getColumnName(i) + "=" + cursor.getString(i);
                            }

                            Log.d("AppDebug", "Raw: " + row_raw);

                            // Pairs columns 4 to 9 with the six trashTitleMap2 labels. For counts
                            // 0,3,0,0,1,2 the result is " (L1:0, L2:3, L3:0, L4:0, L5:1, L10:2)",
                            // where the Ln stand for the labels; the check i < 9 leaves the comma
                            // off after the last pair.
                            String subtitle2 = " (";

                            for(int i=4; i<10; i++){
                                subtitle2 += trashTitleMap2[i-4] +":";
                                subtitle2 += cursor.getString(i);
                                if(i < 9){
                                    subtitle2 += ", ";
                                }
                            }
                            subtitle2 += ")";

                            // The item receives the street id (column 1), the address id (column
                            // 0), both number columns and the count subtitle.
                            jobArray3.add(new JobStreetAddressItem(cursor.getInt(1), cursor.getInt(0), cursor.getString(2), cursor.getString(3), subtitle2, false));

                            listItemsIds[cnt2] = cursor.getInt(0);

                            cursor.moveToNext();
                            cnt2++;
                        }
                    }
                }
                listItemsIds[cnt2] = 0;

                // The title becomes "City, Street" once the street name is appended below.
                query = "SELECT c_name FROM city where c_id = " + itemSelectedId;
                cursor = Db.getDb().rawQuery(query, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (cursor.isAfterLast() == false) {
                            title = cursor.getString(0);
                            cursor.moveToNext();
                        }
                    }
                }

                query = "SELECT s_name FROM street where s_id = " + itemParentSelectedId;
                cursor = Db.getDb().rawQuery(query, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (cursor.isAfterLast() == false) {
                            title += ", " + cursor.getString(0);
                            cursor.moveToNext();
                        }
                    }
                }

                Log.d("AppDebug", "Got "+cnt2+" rows");

                adapterStreetAddress = new JobStreetAddressModel(this, R.layout.list, jobArray3, selectedStreetAddress, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addItem("street_address", v);
                    }
                });
                Log.d("AppDebug", "Append adapter");
                dataList.setAdapter(adapterStreetAddress);

                scroll_to_item = selectedStreetAddress;

                break;
            case 4:

                // The trash editor needs both the street and the address ids.
                if((itemParentSelectedId == 0)||(itemStreetId == 0)){
                    return "";
                }


                title = getString(R.string.title_streets);
                ArrayList<JobTrashItem> jobArray4 = new ArrayList<JobTrashItem>();

                int job_id = 0;

                // The counts are reset so that an address without a job_complete row shows zeros
                // rather than the previous address's values.
                trashCountStack = new int[9];

                Db.open();

                // The column order matches trashTitleMap. If several rows match, the last one
                // fills trashCountStack, and job_id stays 0 when none match.
                query = "SELECT jc_id, jc_trash1, jc_trash2, jc_trash3, jc_trash4, jc_trash6, jc_trash7, jc_trash8, jc_trash9, jc_trash5 FROM job_complete where s_id = ? AND sa_id = ?";

                Log.d("AppDebug", "Execute " + query + "{" + itemParentSelectedId + ", " + itemStreetId + "}" );

                cursor = Db.getDb().rawQuery(query, new String[] {""+ itemParentSelectedId, ""+ itemStreetId});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (cursor.isAfterLast() == false) {
                            job_id = cursor.getInt(0);
                            Log.d("AppDebug", "job_id="+cursor.getString(0));

                            for(int i=1; i<=9; i++) {
                                Log.d("AppDebug", "insert trashCountStack " + (i-1) + " -> trashCountStack[]=" + cursor.getInt(i));
                                trashCountStack[i-1] = cursor.getInt(i);
                            }
                            cursor.moveToNext();
                        }
                    }
                }

                // At this level a list id equals its position, so the click handler can use it
                // directly as an index into trashCountStack.
                listItemsIds = new int[9];
                for (int i=0; i < 9; i++)
                {
                    Log.d("AppDebug", "loadListItem " + i + " -> value=" + trashCountStack[i] + ", title=" + trashTitleMap[i]);
                    // Positions 0 to 7 are counters labelled "Title (n)". Position 8 is the
                    // checkbox row, and its text carries the raw stored value.
                    if(i<8) {
                        listItemsIds[i] = i;
                        String subtitle = " (";
                        // With no job row the label shows 0; the counts were reset above, so they
                        // would show 0 anyway.
                        if(job_id == 0){
                            subtitle += "0";
                        }else{
                            subtitle += trashCountStack[i];
                        }
                        subtitle += ")";

                        jobArray4.add(new JobTrashItem(i, trashTitleMap[i] + subtitle, false));
                        Log.d("AppDebug", "jobArray4.add(" + i + ", " + trashCountStack[i] + subtitle + ", false)");
                    }else{
                        Log.d("AppDebug", "Set checkbox as "+trashCountStack[i]);
                        jobArray4.add(new JobTrashItem(i, trashCountStack[i] + "", true));
                        listItemsIds[i] = i;
                        checkboxLp = i;
                    }
                }

                // A tenth entry, with id 0 and the flag set, follows the nine rows; how it is
                // drawn is up to JobTrashModel.
                jobArray4.add(new JobTrashItem(0, "", true));

                query = "SELECT c_name FROM city where c_id = ? AND a_ref_id = ?";
                cursor = Db.getDb().rawQuery(query, new String[] {""+ itemSelectedId, selected_account});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (cursor.isAfterLast() == false) {
                            title = cursor.getString(0);
                            cursor.moveToNext();
                        }
                    }
                }

                query = "SELECT s_name FROM street where s_id = ? AND a_ref_id = ?";
                cursor = Db.getDb().rawQuery(query, new String[] {""+ itemParentSelectedId, selected_account});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (cursor.isAfterLast() == false) {
                            title += ", " + cursor.getString(0);
                            cursor.moveToNext();
                        }
                    }
                }
                // The final title reads "City, Street, Number, " followed by the trash list title.
                query = "SELECT sa_number FROM street_address where sa_id = ? AND a_ref_id = ? ORDER BY sa_number ASC";
                cursor = Db.getDb().rawQuery(query, new String[] {""+ itemStreetId, selected_account});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (cursor.isAfterLast() == false) {
                            title += ", " + cursor.getString(0);
                            cursor.moveToNext();
                        }
                    }
                }

                title += ", " + getString(R.string.title_trash_list);

                // Photo paths share the prefix IMG_<account>_<city>_<street>_<address>_.
                // dispatchTakePictureIntent adds the adapter's final position and ".jpg" to the
                // same scheme, so the adapter can find photos already taken for this address.
                File storageDir = new File(Environment.getExternalStorageDirectory() + "/"+backupDirectory+"/" + APP_IMAGE_PATH);
                // Three callbacks go to the adapter: save the job, copy the checkbox state as 1 or
                // 0 into trashCountStack[checkboxLp], and start the camera.
                adapter_trash = new JobTrashModel(this, R.layout.list_relative, jobArray4, new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        saveJob(v);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox cb = (CheckBox) view;
                        trashCountStack[checkboxLp] = cb.isChecked() ? 1 : 0;
                        Log.d("AppDebug", "select checkbox = " + trashCountStack[checkboxLp]);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activityImages(v);
                        Log.d("AppDebug", "Image selector");
                    }
                }, storageDir.getPath() + "/IMG_" + selected_account + "_" + itemSelectedId + "_" + itemParentSelectedId + "_" + itemStreetId + "_", this);

                Log.d("AppDebug", "Append adapter");
                dataList.setAdapter(adapter_trash);

                break;
        }

        // At levels 1 to 3 a click on an entry whose id is 0 is ignored. Otherwise the click
        // records the chosen id, moves one level deeper and restarts the activity. At level 4 it
        // opens the number picker instead.
        dataList.setOnItemClickListener( new AdapterView.OnItemClickListener(){

            public void onItemClick(AdapterView parentView, View childView, int position, long id) {

                Log.d("AppDebug::listListener", "Setup id = " + id);

                if(currentView>3||(listItemsIds[position]!=0)) {

                    if (currentView == 1) {

                        itemSelectedId = listItemsIds[position];
                        // Tapping the city that was already selected keeps the deeper positions.
                        // Tapping another city clears the street and address positions, so the
                        // next lists do not scroll to stale rows.
                        if(position!=selectedCity) {
                            selectedCity = position;
                            selectedStreet = -1;
                            selectedStreetAddress = -1;
                        }

                        Log.d("AppDebug", "Setup itemSelectedId = " + listItemsIds[position] + " :: " + itemSelectedId);
                        currentView = 2;
                    }else if (currentView == 2) {

                        Log.d("AppDebug", "Setup currentView = 3");

                        if(selectedStreet!=position) {
                            selectedStreet = position;
                            selectedStreetAddress = -1;
                        }
                        itemParentSelectedId = listItemsIds[position];
                        currentView = 3;
                    }else if (currentView == 3) {

                        selectedStreetAddress = position;
                        itemStreetId = listItemsIds[position];
                        currentView = 4;
                    }else{
                        // jobId becomes the trash index 0 to 8. currentView 5 means a picker was
                        // requested; the list stays as it is, so later clicks land in this branch
                        // again.
                        jobId = listItemsIds[position];
                        currentView = 5;
                    }


                    // Levels up to 4 are shown by restarting with the same intent; onCreate and
                    // the drawer then rebuild the list for the new currentView.
                    if(currentView<=4){

                        Log.d("AppDebug", "" + (currentView - 1) + "::Click !! " + itemSelectedId + " - " + listItemsIds[position]);

                        mNavigationDrawerFragment.setCurrentSelected((currentView<=4) ? currentView : 4);
                        startActivity(getIntent());

                    }else{

                        Log.d("AppDebug", "Picker !! " + id + " - " + listItemsIds[position] + " ("+ listItemsIds[position] + " != "+ checkboxLp +")");

                        // The checkbox row (index 8) opens no picker; its value changes only
                        // through the checkbox callback.
                        if(listItemsIds[position]!=checkboxLp) {
                            displayPicker();
                        }
                    }
                }

            }

            public void onNothingSelected(AdapterView parentView) {
                // Do nothing.
            }

        } );


        // Scrolling applies only above 0, because position 0 is already at the top and -1 means
        // nothing was selected.
        if(scroll_to_item > 0) {
            dataList.setSelection(scroll_to_item);
        }

        return title;
    }

    public void activityImages(View v){
        // The tapped view is kept in selectedView before the camera is launched.
        selectedView = v;
        Log.d("AppDebug", "Append adapter " );
        dispatchTakePictureIntent(v);
    }

    /**
     * Shows a non-cancellable dialog with a single text field. The select button logs the entered
     * text with the kind ("city", "street" or "street_address"), and cancel closes the dialog.
     */
    public void addItem(final String what, View view){

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.text_prompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set prompts.xml to alertdialog builder
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.select),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Log.d("AppDebug", "select(" + userInput.getText() + ", " + what + ")");
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Log.d("AppDebug", "cancel()");
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Writes data_to_save to fname inside a folder named after the weekday number from
     * Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday. Each weekday folder therefore holds
     * only the backups of the latest day with that weekday. Failures are logged and not thrown.
     */
    private void SaveData(String fname, String data_to_save) {
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_WEEK);

        String workDir = Environment.getExternalStorageDirectory().toString()+"/"+backupDirectory+"/"+day;

        Log.d("AppDebug", "Ustawiam folder roboczy na " + (workDir));

        File file, workDayDir = new File(workDir);

        // On the first save of a new weekday, the day is stored in settings and that weekday's
        // folder is created, or emptied of the files left from the previous week. Later saves on
        // the same day skip this step, so files accumulate.
        if(lastWeekDay!=day){
            Log.d("AppDebug", "Nowy dzien tygodnia :) -> "+ day + " (poprzedni znany to " + (lastWeekDay) + ")");
            lastWeekDay = day;

            settings.setInt("last_day_of_week", lastWeekDay);

            if(!workDayDir.exists()) {
                Log.d("AppDebug", "Tworze nowy folder");
                workDayDir.mkdirs();
            }else{
                Log.d("AppDebug", "Czyszcze folder");
                // Only direct children are removed; File.delete fails on a non-empty subfolder,
                // and that failure is ignored.
                String[] children = workDayDir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(workDayDir, children[i]).delete();
                }
            }
        }

        file = new File(workDayDir, fname);

        // A file with the same name is replaced, not appended to.
        if(file.exists()) {
            Log.d("AppDebug", "Plik " + fname + " już istnieje. Usuwam plik");
            file.delete();
            Log.d("AppDebug", "File exists!");
        }
        try {
            Log.d("AppDebug", "Tworze nowy plik " + fname);
            file.createNewFile();
        } catch (Exception e) {
            Log.d("AppDebug", "save file " + file.getAbsolutePath() + " error: " + e.getMessage());
        }

        Log.d("AppDebug", "Ścieżka pliku = " + file.getAbsolutePath());

        try {
            // OutputStreamWriter uses the platform default charset to encode the text.
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(fOut);
            myOutWriter.write(data_to_save);

            myOutWriter.close();

            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("AppDebug", "save error: " + e.getMessage());
        }
    }

    /**
     * Stores the nine counts for the open address. It replaces any job_complete row for that
     * address and street, then writes a key=value backup file through SaveData. It then returns to
     * level 3, rewires the trash adapter's callbacks and restarts the activity so the address list
     * shows the new counts.
     */
    public void saveJob(View view){
        Db.open();

        // Fifteen columns in all: six fixed ones followed by the nine trash counts.
        String[] col_names = new String[trashCountStack.length+6];
        int th_columns = 6;

        Calendar c = Calendar.getInstance();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

        String formattedDate = df.format(c.getTime());
        String formattedDate2 = df2.format(c.getTime());

        // The backup text holds one key=value pair per line; sa_number is left empty here, as is
        // values[2] below.
        String dataSave =
            "device_name="+userLogin+"\n" +
            "timestamp="+formattedDate+"\n" +
            "sa_id=" + itemStreetId+"\n" +
            "s_id=" + itemParentSelectedId+"\n" +
            "a_ref_id=" + selected_account+"\n" +
            "sa_number=";

        col_names[0] = "sa_id";
        col_names[1] = "s_id";
        col_names[2] = "sa_number";
        col_names[3] = "jc_session";
        col_names[4] = "jc_timestamp";
        col_names[5] = "a_ref_id";

        String[] values = new String[trashCountStack.length+6];
        values[0] = "" + itemStreetId + "";
        values[1] = "" + itemParentSelectedId + "";
        values[2] = "";
        // jc_session is always written as "1" and jc_timestamp uses the same formatted time as the
        // backup.
        values[3] = "1";
        values[4] = formattedDate;
        values[5] = selected_account;

        // Same order as the level-4 query, so trashCountStack[i] goes back into the column it was
        // read from. Index 8, the checkbox, goes to jc_trash5.
        String[] field_map = new String[]{ "jc_trash1", "jc_trash2", "jc_trash3", "jc_trash4", "jc_trash6", "jc_trash7", "jc_trash8", "jc_trash9", "jc_trash5" };
        for(int i=0; i<trashCountStack.length; i++){
            col_names[i + th_columns] = field_map[i];
            values[i + th_columns] = ""+trashCountStack[i]+"";

            dataSave+="\n" + field_map[i] + "="+trashCountStack[i]+"";
        }

        for(int i=0; i<col_names.length; i++) {
            Log.d("AppDebug", "insert into job_complete " + col_names[i] + " = " + values[i]);
        }

        // Deleting before inserting keeps a single row per address; the match is on sa_id and s_id
        // only.
        Db.delete("job_complete", "sa_id = " + values[0] + " AND s_id = " + values[1]);

        long id = Db.insert("job_complete", col_names, values);

        if( 0 < id ) {
            Log.d("AppDebug",  "id = " + id);
        }


        // The id returned by the insert is appended to the backup even when it is not positive.
        dataSave+="\nsj_id_device="+id+"";

        // The file name follows "backup-<yyyy-MM-dd-HH-mm-ss>.<sa_id>.<s_id>.<account>.txt", so
        // saves in different seconds or for different addresses never overwrite each other.
        SaveData("backup-" + formattedDate2 + "." + itemStreetId + "." + itemParentSelectedId + "." + selected_account + ".txt", dataSave);

        // After a save the user goes back to the address list of the same street.
        currentView = 3;
        Log.d("AppDebug", "Run view = " + currentView);

        mNavigationDrawerFragment.setCurrentSelected((currentView<=4) ? currentView : 4);



        File storageDir = new File(Environment.getExternalStorageDirectory() + "/"+backupDirectory+"/" + APP_IMAGE_PATH);
        adapter_trash.setImagePath(storageDir.getPath() + "/IMG_" + selected_account + "_" + itemSelectedId + "_" + itemParentSelectedId + "_" + itemStreetId + "_");
        adapter_trash.setActivity(_this);

        adapter_trash.setPhotosCallback(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityImages(v);
                Log.d("AppDebug", "Image selector");
            }
        });

        adapter_trash.setCheckboxCallback(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox) view;
                trashCountStack[checkboxLp] = cb.isChecked() ? 1 : 0;
                Log.d("AppDebug", "select checkbox = " + trashCountStack[checkboxLp]);
            }
        });

        startActivity(getIntent());
    }

    /**
     * Opens a number picker from 0 to 2000, without wrapping, that starts at
     * trashCountStack[jobId]. The first button stores the value and rebuilds the trash adapter so
     * the labels show the new count. The second button closes the dialog without changing
     * anything. The value stays in memory until saveJob runs.
     */
    public void displayPicker(){

        final Dialog d = new Dialog(this);
        d.setTitle(getString(R.string.number_picker));
        d.setContentView(R.layout.dialog);
        Button b1 = (Button) d.findViewById(R.id.button1);
        Button b2 = (Button) d.findViewById(R.id.button2);
        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
        np.setMaxValue(2000); // max value 2000
        np.setMinValue(0);   // min value 0
        np.setWrapSelectorWheel(false);

        np.setValue(trashCountStack[jobId]);
        b1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                int i = jobId;
                Log.d("AppDebug", "Set " + i + " (" + trashCountStack.length + ") as " + np.getValue());
                trashCountStack[i] = np.getValue();
                Log.d("AppDebug", "clear()");
                adapter_trash.clear();
                ArrayList<JobTrashItem> jobArray4 = new ArrayList<JobTrashItem>();

                Log.d("AppDebug", "for()");

                for (i=0; i < 9; i++)
                {
                    Log.d("AppDebug", "" + i);
                    Log.d("AppDebug", "add(" + trashCountStack[i] + ", " + trashTitleMap[i] + ")");

                    if(i<8) {
                        // The rebuilt labels always show the in-memory counts, unlike listBuild,
                        // which shows 0 when no job row exists.
                        jobArray4.add(new JobTrashItem(i, trashTitleMap[i] + " (" + trashCountStack[i] + ")", false));
                    }else{
                        jobArray4.add(new JobTrashItem(i, trashCountStack[i] + "", true));
                        checkboxLp = i;
                    }
                }

                jobArray4.add(new JobTrashItem(0, "", true));

                File storageDir = new File(Environment.getExternalStorageDirectory() + "/"+backupDirectory+"/" + APP_IMAGE_PATH);

                Log.d("AppDebug::layout", "new JobTrashModel()");
                adapter_trash = new JobTrashModel(_this, R.layout.list_relative, jobArray4, new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        saveJob(v);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox cb = (CheckBox) view;
                        trashCountStack[checkboxLp] = cb.isChecked() ? 1 : 0;
                        Log.d("AppDebug", "select checkbox = " + trashCountStack[checkboxLp]);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activityImages(v);
                        Log.d("AppDebug", "Image selector");
                    }
                }, storageDir.getPath() + "/IMG_" + selected_account + "_" + itemSelectedId + "_" + itemParentSelectedId + "_" + itemStreetId + "_", _this);

                Log.d("AppDebug", "Append adapter");
                dataList.setAdapter(adapter_trash);

                d.dismiss();
            }
        });
        b2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }



    @Override
    public void onBackPressed(){
        // Each press moves up one level; for example, the picker state 5 returns to 4 and the
        // trash editor returns to addresses. At level 1 nothing happens and super is not called,
        // so back does not leave this activity.
        if(currentView != 1) {

            currentView--;

            Log.d("AppDebug", "Run view = " + currentView);

            mNavigationDrawerFragment.setCurrentSelected((currentView<=4) ? currentView : 4);
            startActivity(getIntent());
        }
    }

    /**
     * Titled "<loading title>: msg" and closable by a touch outside. Each call replaces
     * mWaitingDialog, so hideLoader closes only the dialog shown last; the sync steps therefore
     * hide one dialog before showing the next.
     */
    public void displayLoader(String msg){
        String title = getString(R.string.loading_progress_title) + ": " + msg;
        mWaitingDialog = ProgressDialog.show(this, title, getString(R.string.loading_progress), true);
        mWaitingDialog.setCanceledOnTouchOutside(true);
    }

    public void displayLoader(){
        mWaitingDialog = ProgressDialog.show(this, getString(R.string.loading_progress_title), getString(R.string.loading_progress), true);
    }

    /**
     * Needs a prior displayLoader call, because mWaitingDialog starts out null.
     */
    public void hideLoader(){
        mWaitingDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Log.d("AppDebug:bar", "onOptionsItemSelected(" + id + ")");
        boolean outcome = false;

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_logout) {
            doLogout();
            outcome = true;
        }else if(id == R.id.action_database_change) {
            // An empty accounts table leaves the array empty, so the dialog shows no choices.
            String[] areas = {};

            Db.open();
            String query = "SELECT a_id,a_name FROM accounts ORDER BY a_name ASC";

            Cursor cursor = Db.getDb().rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    areas = new String[cursor.getCount()];
                    int count = 0;
                    while (cursor.isAfterLast() == false) {
                        areas[count] = cursor.getString(1);
                        cursor.moveToNext();
                        count++;
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.select_area_title));
            // The tapped index is mapped to an id by running the same query with the same a_name
            // order again, so index `which` names the same account in both lists.
            builder.setItems(areas, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Db.open();
                    String query = "SELECT a_id,a_name FROM accounts ORDER BY a_name ASC";
                    final String[] areas_to_id;

                    Cursor cursor = Db.getDb().rawQuery(query, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            areas_to_id = new String[cursor.getCount()];
                            int count = 0;
                            while (cursor.isAfterLast() == false) {
                                areas_to_id[count] = cursor.getString(0);
                                cursor.moveToNext();
                                count++;
                            }
                            Log.d("AppDebug:bar", "Selected area is " + areas_to_id[which] + " -> " + which + " option");

                            // Choosing the current account changes nothing. Another account
                            // replaces the selected_account row in settings, goes back to the city
                            // level with no remembered positions, and restarts the activity.
                            if(!selected_account.equals(areas_to_id[which])) {
                                Db.delete("settings", "ident = ?", new String[]{"selected_account"});
                                String[] id = {"ident", "valueString"}, va = {"selected_account", areas_to_id[which]};

                                selected_account = areas_to_id[which];

                                Db.insert("settings", id, va);

                                currentView = 1;

                                selectedCity = selectedStreet = selectedStreetAddress = -1;

                                finish();
                                startActivity(getIntent());
                            }
                        }
                    }


                }
            });
            builder.show();

            outcome = true;
        } else if (id == R.id.action_synchronize) {
            doSynchTest();
            outcome = true;
        }

        // Items not handled here go to the parent class.
        return outcome || super.onOptionsItemSelected(item);
    }

    @Override
    public void restartActivity(){
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void doLogout(){
        if(logged_in) {
            Log.d(APP_TAG, "Act logout 1");

            // A thread without a Looper cannot receive asynchronous callbacks, so a blocking
            // client is used there instead.
            if (Looper.myLooper() == null) {
                client = new SyncHttpClient();
            } else {
                client = new AsyncHttpClient();
            }

            RequestParams postParams = new RequestParams();

            String[] pieces1 = userLogin.split("@");

            postParams.put("user", userLogin);
            postParams.put("token", userToken);
            postParams.put("action", "logout");

            String url = "https://" + url_modify(pieces1[1]) + "/customData/";
            Log.d("AppDebug:POST", "Sending query to " + url);
            client.post(url, postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    int pCode = 0;
                    String pMsg = "Unknown";

                    Log.d("AppDebug:POST:onSuccess", "Parse response");
                    try {
                        pCode = response.getInt("code");
                        pMsg = response.getString("msg");
                    } catch (JSONException e) {
                        Log.d("AppDebug:POST:onSuccess", "Parse error!");
                        e.printStackTrace();
                    }

                    Log.d("AppDebug:POST:onSuccess", "[" + pCode + "] " + pMsg);
                    if (pCode > 0) {
                        switch (pCode) {
                            case 200:
                            case 400:
                            case 401:
                                userName = null;
                                userPassword = null;
                                userSession = null;
                                userLogin = null;
                                userHash = null;
                                userToken = null;
                                logged_in = false;

                                settings.logout();

                                Log.d(APP_TAG, "Act logout 2");
                                restartActivity();
                                break;
                            default:
                                break;
                        }

                    }

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                    Log.d("AppDebug:POST:onSuccess", "Array response");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String timeline) {
                    Log.d("AppDebug:POST:onSuccess", "String response");
                }

            });
        }
    }

    /**
     * First step of the sync. It checks the token with action "test" and, on code 200, goes on to
     * doSynchCount; on 401 it logs out. The client created here is reused by the later steps, so
     * doSynchCount and doSynchFinal need this method to run first.
     */
    public void doSynchTest(){
        if (Looper.myLooper() == null) {
            client = new SyncHttpClient();
        } else {
            client = new AsyncHttpClient();
        }

        // A sync already running (lock_updater set and not yet cleared by listBuild) leads to a
        // restart instead of a second request chain.
        if(lock_updater){
            finish();
            startActivity(getIntent());
        }else {

            lock_updater = true;

            RequestParams postParams = new RequestParams();

            String[] pieces1 = userLogin.split("@");

            postParams.put("user", userLogin);
            postParams.put("token", userToken);
            postParams.put("action", "test");

            String url = "https://" + url_modify(pieces1[1]) + "/customData/";
            Log.d("AppDebug:POST", "doSynchTest(): Sending query to " + url);

            displayLoader("Krok 0 / 3");

            client.post(url, postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    int pCode = 0;
                    String pMsg = "Unknown";

                    // The step-0 loader is hidden as soon as any JSON object arrives, before the
                    // code is checked.
                    hideLoader();

                    Log.d("AppDebug:POST:onSuccess", "Parse response");
                    try {
                        pCode = response.getInt("code");
                        pMsg = response.getString("msg");
                    } catch (JSONException e) {
                        Log.d("AppDebug:POST:onSuccess", "Parse error!");
                        e.printStackTrace();
                    }

                    Log.d("AppDebug:POST:onSuccess", "[" + pCode + "] " + pMsg);
                    if (pCode > 0) {
                        switch (pCode) {
                            case 200:
                                displayLoader("Krok 1 / 3");

                                doSynchCount();
                                break;
                            case 401:
                                doLogout();
                                break;
                            default:
                                break;
                        }

                    }

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                    Log.d("AppDebug:POST:onSuccess", "Array response");

                    hideLoader();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String timeline) {
                    Log.d("AppDebug:POST:onSuccess", "String response");

                    hideLoader();
                }

            });
        }
    }

    /**
     * Second step of the sync. It uploads every job_complete row with action "import", each as a
     * JSON array of its first sixteen columns read as strings. It stores the row counts returned
     * for accounts, cities, streets and addresses, and saves app_name under the settings key
     * "name". Code 200 then starts doSynchFinal; 401 logs out.
     */
    public void doSynchCount(){
        RequestParams postParams = new RequestParams();

        String[] pieces1 = userLogin.split("@");

        postParams.put("user", userLogin);
        postParams.put("token", userToken);
        postParams.put("action", "import");

        JSONArray elem = new JSONArray();

        Db.open();
        String query = "SELECT * FROM job_complete";

        Log.d("AppDebug:POST", "Execute query");

        int i = 0;
        Cursor cursor = Db.getDb().rawQuery(query, null);
        Log.d("AppDebug:POST", "Read cursor");
        // An empty table is logged and sent as an empty export array.
        if (cursor != null && cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                Log.d("AppDebug:POST", "Setup array");

                JSONArray cols = new JSONArray();
                for (i = 0; i < 16; i++) {
                    cols.put(cursor.getString(i));
                    Log.d("AppDebug:POST", "Prepare data to send : " + cursor.getString(i));
                }
                elem.put(cols);

                cursor.moveToNext();
            }
        }else{
            Log.d("AppDebug:POST", "Prepare data to send -> Broken cursor!!!!");
        }

        Log.d("AppDebug:POST", "Put object");
        postParams.put("export", elem);

        String url = "https://" + url_modify(pieces1[1]) + "/customData/";
        Log.d("AppDebug:POST", "doSynchCount(): Sending query to " + url);

        client.post(url, postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                int pCode = 0;
                String pMsg = "Unknown";

                Log.d("AppDebug:POST:onSuccess", "Parse response");
                try {
                    // code and msg are read before the counts, so if a later field is missing, the
                    // switch still acts on the parsed code while the counts keep their earlier
                    // values.
                    pCode = response.getInt("code");
                    pMsg = response.getString("msg");

                    tmpCountAccounts = response.getJSONObject("response").getInt("accounts");
                    tmpCountCities = response.getJSONObject("response").getInt("cities");
                    tmpCountStreets = response.getJSONObject("response").getInt("streets");
                    tmpCountStreetAddresses = response.getJSONObject("response").getInt("street_addresses");
                    userName = response.getJSONObject("response").getString("app_name");
                } catch (JSONException e) {
                    Log.d("AppDebug:POST:onSuccess", "Parse error!");
                    e.printStackTrace();
                }

                Log.d("AppDebug:POST:onSuccess", "[" + pCode + "] " + pMsg);
                if (pCode > 0) {
                    switch (pCode) {
                        case 200:
                            hideLoader();
                            displayLoader("Krok 2 / 3");

                            Db.open();

                            Log.d("AppDebug:POST:onSuccess", "Delete old data");
                            // The settings row "name" is removed before the new one is inserted,
                            // so there is only ever one.
                            String[] where = {"name"};
                            Db.delete("settings", "ident = ?", where);
                            String[] id = {"ident", "valueString"}, va = {"name", userName};
                            Log.d("AppDebug:POST:onSuccess", "Put new data");
                            Db.insert("settings", id, va);

                            doSynchFinal();

                            break;
                        case 401:
                            doLogout();
                            break;
                    }

                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                Log.d("AppDebug:POST:onSuccess", "Array response");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String timeline) {
                Log.d("AppDebug:POST:onSuccess", "String response");
            }

        });
    }

    /**
     * Last step of the sync. It sends the app version, a download request and every .jpg photo
     * with its modification time. On code 200 it replaces the local account, city, street and
     * address tables with the returned arrays, clears the job rows, and deletes the uploaded
     * photos. It then either shows the update screen or restarts at the city level.
     */
    public void doSynchFinal(){
        RequestParams postParams = new RequestParams();

        String[] pieces1 = userLogin.split("@");

        postParams.put("user", userLogin);
        postParams.put("token", userToken);
        postParams.put("version", appVersion);
        postParams.put("action", "import");
        postParams.put("getData", "download");

        File storageDir = new File(Environment.getExternalStorageDirectory() + "/"+backupDirectory+"/" + APP_IMAGE_PATH);

        File[] files = storageDir.listFiles();

        Date lastModDate;
        // attach every stored photo together with its modification date
        for (int tmp_i=0, tmp_p=0; (files!=null)&&(files.length>0)&&(tmp_p < files.length); tmp_p++) {
            File file = files[tmp_p];
            if (!file.isDirectory()) {
                String name = file.getName();
                if (name.endsWith(".jpg")) {
                    try {
                        // tmp_i grows only after a file has been attached, so the indexes stay
                        // contiguous. For example, the files a.jpg, notes.txt and b.jpg are sent
                        // as image[0] = a and image[1] = b.
                        postParams.put("image["+tmp_i+"]", file);
                        lastModDate = new Date(file.lastModified());
                        // imageDate[n] carries Date.toString() of the file's last-modified time,
                        // paired by index with image[n].
                        postParams.put("imageDate["+ tmp_i++ +"]", lastModDate.toString());
                        Log.d("AppDebug::File", "Append file " + file.getName());
                    } catch (FileNotFoundException e) {
                        Log.d("AppDebug::File", "FileNotFoundException for file "+file.getName());
                    }
                }
            }
        }


        String url = "https://" + url_modify(pieces1[1]) + "/customData/";
        Log.d("AppDebug:POST", "doSynchFinal(): Sending query to " + url);
        client.post(url, postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                int pCode = 0;
                String pMsg = "Unknown";

                Log.d("AppDebug:POST:onSuccess", "Parse response");
                JSONArray accounts = new JSONArray(), cities = new JSONArray(), streets = new JSONArray(), street_addresses = new JSONArray();
                boolean newVersionAvaliable = false;
                String update_url = "";

                try {
                    pCode = response.getInt("code");
                    pMsg = response.getString("msg");
                    accounts = response.getJSONObject("response").getJSONArray("accounts");
                    cities = response.getJSONObject("response").getJSONArray("cities");
                    streets = response.getJSONObject("response").getJSONArray("streets");
                    street_addresses = response.getJSONObject("response").getJSONArray("street_addresses");
                    // An update is offered only when lastVersion is non-empty and numerically
                    // greater; for example, appVersion 1.2 and lastVersion "1.3" set the flag and
                    // read update_url.
                    if((!response.getJSONObject("response").getString("lastVersion").equals(""))&&(appVersion < response.getJSONObject("response").getDouble("lastVersion"))) {
                        newVersionAvaliable = true;
                        update_url = response.getJSONObject("response").getString("update_url");
                    }

                    Log.d("AppDebug:POST:onSuccess", "update status: "+appVersion+" < "+response.getJSONObject("response").getString("lastVersion"));
                } catch (JSONException e) {
                    Log.d("AppDebug:POST:onSuccess", "Parse error!");
                    e.printStackTrace();
                    // Any parse failure forces the code to 0, so no local table is touched when
                    // the response is incomplete.
                    pCode = 0;
                }

                Log.d("AppDebug:POST:onSuccess", "[" + pCode + "] " + pMsg);
                if (pCode > 0) {
                    switch (pCode) {
                        case 200:
                            hideLoader();
                            displayLoader("Krok 3 / 3");

                            // Each table is replaced in its own transaction: delete all rows, then
                            // insert. The loops run to the counts from doSynchCount, not the array
                            // lengths. If a count exceeds its array, getJSONObject throws, and
                            // setTransactionSuccessful is skipped for that table only.
                            Db.beginTransaction();
                            try {

                                Log.d("AppDebug:POST:onSuccess", "delete old stuff: accounts");

                                Db.delete(jobs.getTable(5), "1");

                                for (int i = 0; i < tmpCountAccounts; i++) {
                                    JSONObject c = accounts.getJSONObject(i);

                                    jobs.insertAccount(c.getString("a_id"), c.getString("a_name"));
                                    Log.d("AppDebug:POST:onSuccess", "getTable(accounts) insert a_id,a_name,a_active (" + c.getString("a_id") + ", " + c.getString("a_name") + ", " + c.getString("a_active") + ")");

                                    // Only an a_active of exactly "1" selects an account, and it
                                    // is stored in settings; if several accounts are active, the
                                    // last one in the array wins.
                                    if (c.getString("a_active").matches("1")) {
                                        selected_account_name = c.getString("a_name");
                                        selected_account = c.getString("a_id");
                                        settings.setString("selected_account", selected_account);
                                        settings.setString("account_name", selected_account_name);

                                        Log.d("AppDebug:POST:onSuccess", "onUpdate selected_account_name is " + selected_account_name);
                                    }
                                }

                                Log.d("AppDebug:POST:onSuccess", "commit: account");
                                Db.setTransactionSuccessful();
                            }catch (JSONException e) {
                                Log.d("AppDebug:POST:onSuccess", "insert account error");
                                e.printStackTrace();
                            }finally {
                                Db.endTransaction();
                            }
                            Db.beginTransaction();
                            try {
                                Log.d("AppDebug:POST:onSuccess", "delete old stuff: city");

                                Db.delete(jobs.getTable(0), "1");
                                for (int i = 0; i < tmpCountCities; i++) {
                                    JSONObject c = cities.getJSONObject(i);

                                    jobs.insertCity(c.getString("c_name"), c.getString("c_id"), c.getString("a_ref_id"));
                                }
                                Log.d("AppDebug:POST:onSuccess", "commit: city");
                                Db.setTransactionSuccessful();
                            }catch (JSONException e) {
                                Log.d("AppDebug:POST:onSuccess", "insert city error");
                                e.printStackTrace();
                            }finally {
                                Db.endTransaction();
                            }

                            Db.beginTransaction();
                            try {
                                Log.d("AppDebug:POST:onSuccess", "delete old stuff: street");

                                Db.delete(jobs.getTable(1), "1");
                                for (int i = 0; i < tmpCountStreets; i++) {
                                    JSONObject s = streets.getJSONObject(i);

                                    jobs.insertStreet(s.getString("s_id"), s.getString("c_id"), s.getString("s_name"), s.getString("a_ref_id"));
                                }
                                Log.d("AppDebug:POST:onSuccess", "commit: street");
                                Db.setTransactionSuccessful();
                            }catch (JSONException e) {
                                Log.d("AppDebug:POST:onSuccess", "insert street error");
                                e.printStackTrace();
                            }finally {
                                Db.endTransaction();
                            }

                            Db.beginTransaction();
                            try {
                                Log.d("AppDebug:POST:onSuccess", "delete old stuff: street address");

                                Db.delete(jobs.getTable(2), "1");

                                for (int i = 0; i < tmpCountStreetAddresses; i++) {
                                    JSONObject sa = street_addresses.getJSONObject(i);

                                    jobs.insertStreetAddress(sa.getString("sa_id"), sa.getString("s_id"), sa.getString("sa_number"), sa.getString("sa_number2"), sa.getString("a_ref_id"), sa.getString("sa_sort"));
                                }
                                // The table at index 3 is cleared inside the address transaction,
                                // so the jobs uploaded in doSynchCount are removed only if the
                                // address import succeeds.
                                Db.delete(jobs.getTable(3), "1");

                                Log.d("AppDebug:POST:onSuccess", "commit: street address and delete jobs");
                                Db.setTransactionSuccessful();
                            }catch (JSONException e) {
                                Log.d("AppDebug:POST:onSuccess", "insert street address error");
                                e.printStackTrace();
                            }finally {
                                Db.endTransaction();
                            }

                            hideLoader();

                            Log.d("AppDebug:POST:onSuccess", "update url:" + update_url);

                            // uploaded photos are removed from the device
                            File storageDir = new File(Environment.getExternalStorageDirectory() + "/"+backupDirectory+"/" + APP_IMAGE_PATH);

                            // The photos are deleted on every code-200 reply, whether or not the
                            // table transactions above succeeded.
                            File[] files = storageDir.listFiles();

                            if(files!=null) {
                                for (int i = 0; i < files.length; i++) {
                                    File file = files[i];
                                    if (!file.isDirectory()) {
                                        String name = file.getName();
                                        if (name.endsWith(".jpg")) {
                                            file.delete();
                                        }
                                    }
                                }
                            }

                            if( (newVersionAvaliable) && (update_url != "") ){
                                updateUrl = update_url;
                                displayUpdater = true;
                                updateApp(update_url);
                            }else {

                                // Without an update, the restart opens the city list of the
                                // freshly imported data.
                                currentView = 1;

                                finish();
                                startActivity(getIntent());
                            }
                            break;
                        case 401:
                            doLogout();
                            break;
                    }

                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                Log.d("AppDebug:POST:onSuccess", "Array response");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String timeline) {
                Log.d("AppDebug:POST:onSuccess", "String response");
            }

        });
    }

    /**
     * Rebuilds the list for the current level when a PlaceholderFragment attaches; an empty title
     * from listBuild keeps the previous mTitle.
     */
    public void onSectionAttached(int number) {
        String title = listBuild();
        if (title != "") mTitle = title;

        Log.d("AppDebug:bar", "onSectionAttached(" + number + ") : " + mTitle);
    }

    public void restoreActionBar() {
        Log.d("AppDebug:bar", "restoreActionBar");
            ActionBar actionBar = getSupportActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            // The action bar shows "userName | title", where userName is the app_name received
            // during the sync.
            actionBar.setTitle(userName +" | "+mTitle);
    }


    /**
     * Replaces the whole content view with the upgrade layout; its button opens url with
     * ACTION_VIEW, so the system picks the app that handles the link.
     */
    public void updateApp(final String url){
        setContentView(R.layout.activity_upgrade);

        Button button = (Button)findViewById(R.id.button_update);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /* Start the Intent */
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("AppDebug:WelAct", "onCreateOptionsMenu(true !)");
        // With the drawer closed, the list is shown along with the welcome menu and title. With
        // the drawer open, the list is hidden and the parent's menu is used.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {

            super.findViewById(R.id.listView).setVisibility(View.VISIBLE);

            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.welcome, menu);

            restoreActionBar();
            return true;
        }else{

            if(currentView > 3)
                Log.d("AppDebug:bdMenu", "Menu is " + getString(R.string.action_save) );

            super.findViewById(R.id.listView).setVisibility(View.GONE);

            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public void onStop()
    {
        Log.d(APP_TAG + "::stop", "Stop WelcomeActivity");
        super.onStop();
    }


    /**
     * Starts the camera only if some activity can handle the capture intent. The photo is named
     * <account>_<city>_<street>_<address>_<final position>, and through EXTRA_OUTPUT the camera
     * writes the full image straight to that file.
     */
    private void dispatchTakePictureIntent(View view) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                String photoName = "" + selected_account + "_" + itemSelectedId + "_" + itemParentSelectedId + "_" + itemStreetId + "_" + adapter_trash.getFinalPosition();

                Uri fileUri = Uri.fromFile(createImageFile(photoName));

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                takePictureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long)549152);

                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
        }else{
            Log.d("AppDebug", "No pic");
        }
    }

    /**
     * Ensures the photo folder exists and removes any earlier photo with the same name, so a
     * retake replaces it. For example, "7_2_15_40_3" gives
     * <storage>/customdata/raporty_data/IMG_7_2_15_40_3.jpg.
     */
    private File createImageFile(String idName) throws IOException {
        // Create an image file name
        String imageFileName = "IMG_" + idName;
        File storageDir = new File(Environment.getExternalStorageDirectory() + "/"+backupDirectory+"/" + APP_IMAGE_PATH);
        storageDir.mkdirs();

        Log.d("AppDebug::picPath", "Pic path: " + storageDir);

        File image = new File(storageDir, imageFileName+".jpg");
        if(image.exists()) {
            image.delete();
        }

        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A short confirmation toast appears only for a successful capture; a cancelled capture
        // shows nothing.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Log.d("AppDebug", "Pic saved");

            CharSequence text = "Zdjęcie zostało zapisane";
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(getApplicationContext(), text, duration);
            toast.show();
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for this fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            Log.d("AppDebug:bar", "PlaceholderFragment->PlaceholderFragment(int " + sectionNumber + ")");
            // The section number is stored in the fragment's arguments, which Android keeps across
            // fragment re-creation, and onAttach reads it back.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            Log.d("AppDebug:bar", "PlaceholderFragment ut args");
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            Log.d("AppDebug:bar", "PlaceholderFragment set args");
            fragment.setArguments(args);
            Log.d("AppDebug:bar", "return fragment");
            return fragment;
        }

        public PlaceholderFragment() {
            Log.d("AppDebug:bar", "PlaceholderFragment->PlaceholderFragment()");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            Log.d("AppDebug:bar", "PlaceholderFragment->onCreateView()");
            View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);

            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            // The host must be a WelcomeActivity: attaching is what calls onSectionAttached and so
            // rebuilds the list.
            Log.d("AppDebug:bar", "PlaceholderFragment->onAttach()");
            super.onAttach(activity);
            ((WelcomeActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }

        @Override
        public void onStop()
        {
            Log.d(APP_TAG + "::stop", "Stop PlaceholderFragment");
            super.onStop();
        }
    }

}
