/*
 * Builds and drives the navigation drawer list. Row 0 holds the selected account's name, the next
 * rows hold the levels reached so far (cities, streets, street numbers, trash list) up to the
 * current step, and the last six rows show totals from the job_complete trash columns. Both the
 * step and the starting position are read by reflection from MainActivity.currentView. Positions
 * sent to the host through NavigationDrawerCallbacks are zero-based, while list rows are shifted
 * by one because of the account row. The host activity must implement the callbacks, which
 * onAttach checks, and must call setUp to connect the DrawerLayout and toggle; until then a
 * selection only reaches the callback.
 */
package pl.velrera.customdata;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import pl.velrera.customdata.database.DbAdapter;
import pl.velrera.customdata.model.DbModelSettings;

public class NavigationDrawerFragment extends Fragment {

    Boolean isLoaded = false;

    /**
     * Static, so every instance shares it. setStep and setUp write it through this, and
     * onCreateView overwrites it from MainActivity.currentView. It sets how many level rows
     * getDrawerOptionNames fills, at most four.
     */
    public static int step = 1;
    /**
     * Static. It is written with a selection index by setCurrentSelected and with a menu item id
     * by onOptionsItemSelected. onCreate uses it only as the fallback when the reflective read of
     * currentView fails.
     */
    public static int currentSelected = 0;
    private DbAdapter Db;
    private DbModelSettings settings;

    private static String appName;
    /**
     * An empty string means the name is not loaded yet, and getDrawerOptionNames queries it. A
     * non-empty name passed to setUp skips that query.
     */
    private String account_name = "";

    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * Zero-based level index; the matching list row is one higher.
     */
    private int mCurrentSelectedPosition = 0;

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    /**
     * Defaults to true when the preference is absent, so the drawer opens on its own only if false
     * was stored.
     */
    private boolean mUserLearnedDrawer;
    private boolean mFromSavedInstanceState;

    public NavigationDrawerFragment() {
        Log.d("AppDebug::Drawer", "NavigationDrawerFragment()");
    }

    public void setCurrentSelected(int selection) {
        Log.d("AppDebug::Drawer", "setCurrentSelected("+selection+")");
        this.currentSelected = selection;
    }

    @Override
    public void onStop() {
        Log.d("AppDebug::Drawer", "Stop onStop");
        super.onStop();
    }

    /**
     * The array is step + 7 long. For step 2 it has 9 entries: [0] account name, [1] cities, [2]
     * streets, and [3] to [8] the six totals. Level labels stop at index 4, so for a step above 4
     * the slots from 5 up to step stay null.
     */
    String[] getDrawerOptionNames() {
        // This local reads MainActivity's shared adapter and hides the Db field set in setUp.
        DbAdapter Db = MainActivity.getDb();

        if (account_name == "") {
            // Joins the settings row with ident selected_account to the accounts row whose a_id
            // equals its valueString. If several rows come back, the last name wins.
            String query = "SELECT accounts.a_name, settings.ident FROM settings, accounts WHERE settings.valueString = accounts.a_id AND settings.ident = ? GROUP BY accounts.a_id";
            Cursor cursor = Db.getDb().rawQuery(query, new String[]{ "selected_account" });

            Log.d("AppDebug::Drawer", "execute "+query);

            if( cursor != null && cursor.moveToFirst() ) {
                Log.d("AppDebug::Drawer", "cursor is active");
                while( !cursor.isAfterLast()) {

                    Log.d("AppDebug::Drawer", "selected item is " + cursor.getString(0) + " -> " + cursor.getString(1));
                    account_name = cursor.getString(0);
                    cursor.moveToNext();
                }
            } else {
                Log.d("AppDebug::Drawer", "cursor is broken!!!!!");
            }
            cursor.close();
        }

        // One account entry plus six total labels.
        int length = 7;

        String[] top_options = new String[length];
        String[] all = new String[step + length];

        if (step > 0) {
            all[1] = getString(R.string.title_cities);
        }

        if (step > 1) {
            all[2] = getString(R.string.title_streets);
        }

        if (step > 2) {
            all[3] = getString(R.string.title_street_numbers);
        }

        if (step > 3) {
            all[4] = getString(R.string.title_trash_list);
        }

        top_options[0] = account_name;

        top_options[1] = " " + getString(R.string.trash1);
        top_options[2] = " " + getString(R.string.trash2);
        top_options[3] = " " + getString(R.string.trash3);
        top_options[4] = " " + getString(R.string.trash4);
        top_options[5] = " " + getString(R.string.trash5);
        top_options[6] = " " + getString(R.string.trash10);

        all[0] = top_options[0];

        Db.open();
        // Columns 0 to 4 sum trash1 to trash5. Column 5 adds the sums of trash6 to trash9 into one
        // figure.
        String query = "SELECT " +
                "SUM(jc_trash1) as trash1, " +
                "SUM(jc_trash2) as jc_trash2, " +
                "SUM(jc_trash3) as jc_trash3, " +
                "SUM(jc_trash4) as jc_trash4, " +
                "SUM(jc_trash5) as jc_trash5, " +
                "SUM(jc_trash6) + SUM(jc_trash7) + SUM(jc_trash8) + SUM(jc_trash9) as jc_trash6  " +
                "FROM job_complete";

        Cursor cursor = Db.getDb().rawQuery(query, null);

        if( cursor != null && cursor.moveToFirst() ) {
            while( !cursor.isAfterLast()) {
                // With step 1 the totals fill rows 2 to 7. Row step+5 takes column 5 (the trash6–9
                // sum) with the trash10 label, and row step+6 takes column 4 with the trash5
                // label.
                all[step + 1] = cursor.getInt(0) + top_options[1];
                all[step + 2] = cursor.getInt(1) + top_options[2];
                all[step + 3] = cursor.getInt(2) + top_options[3];
                all[step + 4] = cursor.getInt(3) + top_options[4];
                all[step + 5] = cursor.getInt(5) + top_options[6];
                all[step + 6] = cursor.getInt(4) + top_options[5];
                cursor.moveToNext();
            }
        }
        cursor.close();

        Log.d("AppDebug::Drawer", "account_name = "+account_name+", step = "+step+", query wazne "+query);

        return all;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AppDebug::stop", "Create NavigationDrawerFragment");

        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(PREF_USER_LEARNED_DRAWER, true);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

        Log.d("AppDebug:Drawer", "onCreate()");
        // The result is currentView minus 1, for example 3 gives position 2. It replaces any
        // position restored from the saved state unless the field lookup fails, in which case
        // currentSelected is used.
        int tmp = currentSelected;
        try {
            tmp = MainActivity.class.getField("currentView").getInt(null) - 1;
        }
        catch (NoSuchFieldException e) {
            Log.d("AppDebug:Drawer", "No field!");
        }
        catch (IllegalAccessException e) {
            Log.d("AppDebug:Drawer", "Illegal access!");
        }

        if (mCurrentSelectedPosition != tmp) {
            mCurrentSelectedPosition = tmp;
        }

        Log.d("AppDebug:Drawer", "Call selectItem(" + mCurrentSelectedPosition + ")");
        // At this point onCreateView has not run and setUp has not been called, so the list and
        // layout are null. Only the callback, already set in onAttach, receives the position.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("AppDebug::Drawer", "onActivityCreated()");

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // row 0 holds the account's name, the levels start on row 1
                Log.d("AppDebug:Drawer", "onItemClick() :: selectItem("+position+")");
                // Tapping row 0 and row 1 both select position 0.
                selectItem(position > 0 ? position - 1 : 0);
            }
        });

        Log.d("AppDebug::Drawer", "onCreateView()");

        try {
            // Runs each time the view is created, so it overrides the step given to setUp.
            step = MainActivity.class.getField("currentView").getInt(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        String[] titles = getDrawerOptionNames();

        mDrawerListView.setAdapter(new ArrayAdapter<String>(
                getActionBar().getThemedContext(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1,
                titles));
        // Position plus 1 skips the account row.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition + 1, true);

        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void setStep(int step) {
        this.step = step;
    }

    /**
     * Must be called while the fragment is attached, since it looks up the container view through
     * getActivity.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, int step, DbAdapter _db, String account_name, DbModelSettings _settings) {
        this.Db = _db;
        this.account_name = account_name;
        isLoaded = true;
        this.settings = _settings;

        this.step = step;

        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can report events after the fragment is detached, when getActivity
                // has nothing to refresh.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!isAdded()) {
                    Log.d("AppDebug::Drawer", "onDrawerOpened() returns false !");
                    return;
                }

                if (!mUserLearnedDrawer) {
                    Log.d("AppDebug::Drawer", "onDrawerOpened() mUserLearnedDrawer is false !");
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                Log.d("AppDebug::Drawer", "onDrawerOpened() done");

                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // The drawer opens automatically only on a fresh start for a user who has not opened it
        // yet.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Posted so syncState runs after the layout has restored whether the drawer is open,
        // keeping the toggle icon in step with it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Each step is null-guarded because this runs from onCreate before the view, setUp or
     * callbacks may exist.
     */
    private void selectItem(int position) {
        Log.d("AppDebug:Drawer", "selectItem("+position+")");

        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position + 1, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }

        Log.d("AppDebug:Drawer", "selectItem("+position+") - complete");
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d("AppDebug:Drawer", "attach()");
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no selection reaches a detached activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved and restored in onCreate, where it is then overwritten by the reflective read
        // unless that read fails.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d("AppDebug:Drawer", "onCreateOptionsMenu(in NavigationDrawerFragment.java)");

        // The global menu and app title are shown only while the drawer is open; otherwise the
        // host's menu stays.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();

            Log.d("AppDebug:Drawer", "onCreateOptionsMenu(in NavigationDrawerFragment.java) -> showGlobalContextActionBar()");
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean outcome = false;

        Log.d("AppDebug:Drawer", "onOptionsItemSelected("+ item.getItemId() +")");

        // The toggle consumes the home button press, which opens or closes the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            outcome = true;
        } else {
            Log.d("AppDebug:Drawer", "onOptionsItemSelected("+ item.getItemId() +")");

            currentSelected = item.getItemId();
            outcome = super.onOptionsItemSelected(item);
        }

        return outcome;
    }

    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    /**
     * Assumes the host is an ActionBarActivity; any other host fails the cast.
     */
    private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    /**
     * The position passed is a zero-based level index, not a list row.
     */
    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
