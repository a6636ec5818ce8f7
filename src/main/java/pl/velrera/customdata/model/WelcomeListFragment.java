/*
 * Loads the selected account's cities in c_id order once, in onCreate, keeping the names for the
 * adapter and the ids in a parallel list. A click maps the row's position to its id and passes it
 * to the host activity, which must implement Callbacks.
 */
package pl.velrera.customdata.model;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import pl.velrera.customdata.MainActivity;
import pl.velrera.customdata.database.DbAdapter;

/**
 * Lists the cities of the selected account; a tap hands the city's c_id to the activity.
 */
public class WelcomeListFragment extends ListFragment {

    public interface Callbacks {
        void onItemSelected(String id);
    }

    private Callbacks mCallbacks;
    /**
     * Kept in the same order as the adapter's names, so an index into one list is the same row in
     * the other.
     */
    private ArrayList<String> cityIds = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<String> cityNames = new ArrayList<String>();
        DbAdapter Db = MainActivity.getDb();
        Db.open();

        String query = "SELECT c_id, c_name FROM city where a_ref_id = ? ORDER BY c_id ASC";
        Cursor cursor = Db.getDb().rawQuery(query, new String[]{MainActivity.selected_account});
        while (cursor.moveToNext()) {
            cityIds.add(cursor.getString(0));
            cityNames.add(cursor.getString(1));
        }
        cursor.close();

        setListAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1,
                cityNames));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that does not implement Callbacks fails here with a ClassCastException.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Example: a tap on row 1 sends cityIds.get(1), the second city's c_id.
        mCallbacks.onItemSelected(cityIds.get(position));
    }

    /**
     * In two-pane mode the tapped row stays activated.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // getListView needs the fragment's view, so this must be called after the view is created;
        // the activated row layout makes the single choice visible.
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }
}
