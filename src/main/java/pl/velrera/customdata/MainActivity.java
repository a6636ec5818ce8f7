/*
 * Acts as the app's starting screen. On its first creation in a process it builds the settings and
 * jobs models and one shared database adapter, loads the stored settings, and then opens either
 * the welcome screen or the login screen. Most session state (login data, selected account,
 * current view and item ids) lives in public static fields here, so other screens read and write
 * it directly and it lasts as long as the process. If the settings cannot be loaded, it sets the
 * rebuild flags and runs the startup again. The options menu handles logout by posting to a server
 * taken from the login's domain; a JSON reply with code 200 clears the session and opens the login
 * screen.
 */
package pl.velrera.customdata;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.velrera.customdata.database.DbAdapter;
import pl.velrera.customdata.database.DbTableHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import pl.velrera.customdata.model.DbModelJobs;
import pl.velrera.customdata.model.DbModelSettings;
import pl.velrera.customdata.model.WelcomeListActivity;

public class MainActivity extends ActionBarActivity {

    /**
     * Tag used for logging
     */
    private static final String APP_TAG = "AppDebug";

    /**
     * Current App version
     */
    public static final double appVersion = 0.95;


    public static Activity currentActivity;

    /**
     * Flag if the user is logged in (there's now other way to e sure about it, except the settings check)
     */
    public static boolean logged_in = false;

    /* ------ <static variables for memory warranty> ------ */
    /**
     * global flag for ensure, when we need proceed login operation
     */
    public static int instance_of_login = 0;
    /**
     * Set by the first mainAction call so setup runs once per process. It is cleared again only
     * when settings fail to load, which forces a rebuild.
     */
    public static boolean instance_exists = false;

    /**
     * bolean flag that is used for check, when the program is ran the first time
     */
    public static boolean first_run = false;

    /**
     * selected account
     */
    public static String selected_account = "0";
    /**
     * Filled, when the user is logged in, from the accounts row whose a_id equals
     * selected_account.
     */
    public static String selected_account_name = "";

    /**
     * When was the api updated?
     */
    public static String api_updated = "0";

    public static int itemSelectedId = 0;
    public static int itemParentSelectedId = 0;
    public static int itemStreetId = 0;
    public static int jobId = 0;

    public static String cityName = "";
    public static String streetName = "";

    /**
     * Holds "login" or "page"; mainAction picks the next activity from it.
     */
    public static String current_view = "login";

    public static String userName = null;
    public static String userLogin = "";
    public static String userPassword = null;
    public static String userSession = null;
    public static String userToken = null;
    public static String userHash = null;
    public static String appName = "Zestawienie";

    public static int lastWeekDay = 0;

    /**
     * initialized drop table when init database
     */
    public static boolean restart_database = false;

    /**
     * update database structure
     */
    public static boolean init_new_structure = false;

    /**
     * some weird operation we need to do only once
     */
    public static boolean operation_one = true;

    /**
     * NavigationDrawerFragment reads this by reflection. It uses the value as its step and the
     * value minus 1 as its selected position, so 3 shows three level rows and selects list row 3.
     */
    public static int currentView = 1;
    public static DbModelSettings settings;
    public static DbModelJobs jobs;

    /**
     * Shared adapter, null until the first mainAction call creates it; getDb returns it.
     */
    public static DbAdapter Db;

    AsyncHttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainAction();
    }

    /**
     * Both restart_database and init_new_structure are used up here: they go to the DbAdapter
     * constructor and are then cleared, so any later rebuild must set them again.
     */
    protected void mainAction() {
        Log.d(APP_TAG+"::stop", "Create MainActivity (currentView="+currentView+", itemSelectedId="+itemSelectedId+")");

        appName = getString(R.string.app_name);

        if (!instance_exists) {
            instance_exists = true;

            Log.d(APP_TAG, "Starting App");
            DbTableHelper tables = new DbTableHelper(getApplicationContext());
            settings = new DbModelSettings(tables);
            jobs = new DbModelJobs(tables);
            Log.d(APP_TAG, "Setting up db tables");

            Log.d(APP_TAG, "Setting up DbAdapter");
            // The adapter is built before settings.setDb so the settings model works against a
            // database already dropped or restructured as the flags ask.
            Db = new DbAdapter(getApplicationContext(), tables, restart_database, init_new_structure);

            if (restart_database) {
                restart_database = false;
            }

            // After a structure change, a settings row with ident api_updated is inserted and the
            // street_address table is dropped.
            if (init_new_structure) {
                init_new_structure = false;
                String[] id = {"ident", "valueString"};
                String[] va = {"api_updated", "Z"};
                Log.d(APP_TAG, "Set new version of database");
                Db.insert("settings", id, va);

                Db.DbDropTable("street_address");
            }

            Log.d(APP_TAG, "Open db connection");
            settings.setDb(Db);

            // A false result from getData triggers a rebuild. The flags are set and
            // instance_exists is reset so the recursive call passes the guard above and creates a
            // fresh adapter with drop and restructure enabled.
            if(!settings.getData()) {
                instance_exists = false;
                restart_database = true;
                init_new_structure = true;

                mainAction();
                return;
            }

            Log.d(APP_TAG, "Selected account is " + selected_account + " | " + api_updated);

            try {
                if (settings.isLoggedIn()) {
                    current_view = "page";

                    // Element 0 must match the regex "yes" before element 1 is used as the window
                    // title.
                    if(settings.getStringByIdent("name")[0].matches("yes")) {
                        appName = settings.getStringByIdent("name")[1];
                        setTitle(appName);
                    }

                    logged_in = true;
                } else {
                    current_view = "login";
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // Only in "page" mode is the account name looked up, before the welcome screen opens.
            if (current_view == "page") {
                Db.open();
                String query = "SELECT a_name, a_id FROM accounts where a_id = ?";

                Log.d(APP_TAG, "execute "+query);
                // selected_account is bound as a query parameter. If several rows match, the loop
                // leaves the last name in selected_account_name.
                Cursor mainCursor = Db.getDb().rawQuery(query, new String[] {selected_account});

                if( mainCursor != null && mainCursor.moveToFirst() ) {
                    Log.d(APP_TAG, "run cursor");
                    while( !mainCursor.isAfterLast()) {
                        selected_account_name = mainCursor.getString(0);

                        Log.d(APP_TAG, "set selected_account_name = " + mainCursor.getString(0));
                        mainCursor.moveToNext();
                    }
                }
                mainCursor.close();

                startActivity(new Intent(this, WelcomeActivity.class));
            } else {
                startActivity(new Intent(this, LoginActivity.class));
            }
        }
    }

    public static DbAdapter getDb() {
        return Db;
    }

    @Override
    public void onStop() {
        Log.d(APP_TAG+"::stop", "Stop MainActivity");

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }



    /**
     * Replaces every "ll" substring of the domain with a fixed host address. Domains without "ll"
     * pass through unchanged.
     */
    public String url_modify(String url) {
        return url.replace("ll", "192.168.1.105");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean outcome = true;

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        Log.d(APP_TAG, "Exec action " + id);

        if (id == R.id.action_logout) {

            // log out on the server, then return to the login screen
            if (logged_in) {
                Log.d(APP_TAG, "Act logout 1");
                RequestParams postParams = new RequestParams();
                String[] pieces1 = userLogin.split("@");

                postParams.put("user", userLogin);
                postParams.put("token", userToken);
                postParams.put("action", "logout");

                String url = "https://" + url_modify(pieces1[1]) + "/customData/";
                Log.d(APP_TAG + ":POST", "Sending query to " + url);

                client = new AsyncHttpClient();
                client.post(url, postParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        int responseCode = 0;
                        String responseMsg = "Unknown";

                        Log.d(APP_TAG + ":POST:onSuccess", "Parse response");

                        // If "code" is missing or invalid, responseCode stays 0 and the reply is
                        // only logged.
                        try {
                            responseCode = response.getInt("code");
                            responseMsg = response.getString("msg");
                        } catch (JSONException e) {
                            Log.d(APP_TAG + ":POST:onSuccess", "Parse error!");
                            e.printStackTrace();
                        }

                        Log.d(APP_TAG + ":POST:onSuccess", "[" + responseCode + "] " + responseMsg);

                        if (responseCode > 0) {
                            switch (responseCode) {

                                // Only code 200 clears the static login fields and the stored
                                // settings before the login screen opens. Any other positive code
                                // is logged and ignored.
                                case 200:
                                    // logout confirmed, clear the local session
                                    userName = null;
                                    userPassword = null;
                                    userSession = null;
                                    userLogin = "";
                                    userHash = null;
                                    userToken = null;
                                    logged_in = false;

                                    settings.logout();

                                    Log.d(APP_TAG, "Act logout 2");
                                    restartActivity();
                                    break;
                            }
                        }
                    }

                    // Array and plain-string replies are only logged, so they never log the user
                    // out.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                        Log.d(APP_TAG + ":POST:onSuccess", "Array response");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String timeline) {
                        Log.d(APP_TAG + ":POST:onSuccess", "String response");
                    }
                });
            }
        }

        else {
            // This item opens the list screen, and the result still comes from the superclass
            // handler.
            if (id == R.id.btnGoList) {
                Log.d(APP_TAG, "Go to list!");
                startActivity(new Intent(this, WelcomeListActivity.class));
            }

            outcome = super.onOptionsItemSelected(item);
        }

        return outcome;
    }

    public void restartActivity(){
        startActivity(new Intent(this, LoginActivity.class));
    }
}
