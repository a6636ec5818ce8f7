/*
 * Fills the city detail view from the app's shared database with two queries. The first reads the
 * city's name. The second reads the names of its streets that also belong to the selected account,
 * in s_id order.
 */
package pl.velrera.customdata.model;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.velrera.customdata.MainActivity;
import pl.velrera.customdata.R;
import pl.velrera.customdata.database.DbAdapter;

/**
 * Shows the city named by the "item_id" argument (its c_id) and, under it, its streets.
 */
public class WelcomeDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome_detail, container, false);
        // getArguments() is null when no arguments were given, so the fragment must be created
        // with an item_id argument.
        String cityId = getArguments().getString("item_id");

        DbAdapter Db = MainActivity.getDb();
        Db.open();

        Cursor cursor = Db.getDb().rawQuery("SELECT c_name FROM city where c_id = ?", new String[]{cityId});
        // With no matching city, the title view keeps whatever text the layout gives it.
        if (cursor.moveToFirst()) {
            ((TextView) rootView.findViewById(R.id.welcome_detail)).setText(cursor.getString(0));
        }
        cursor.close();

        // Streets collect one per line; the trim below drops the last newline, and with no streets
        // the text stays empty.
        String streets = "";
        cursor = Db.getDb().rawQuery("SELECT s_name FROM street where c_id = ? AND a_ref_id = ? ORDER BY s_id ASC",
                new String[]{cityId, MainActivity.selected_account});
        while (cursor.moveToNext()) {
            streets += cursor.getString(0) + "\n";
        }
        cursor.close();
        ((TextView) rootView.findViewById(R.id.welcome_detail_streets)).setText(streets.trim());

        return rootView;
    }
}
