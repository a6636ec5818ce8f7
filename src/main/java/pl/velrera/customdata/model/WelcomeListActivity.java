package pl.velrera.customdata.model;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import pl.velrera.customdata.LoginActivity;
import pl.velrera.customdata.MainActivity;
import pl.velrera.customdata.R;

/**
 * List screen that picks two-pane or single-pane mode from whether the inflated layout contains
 * the detail container, not from any device check.
 */
public class WelcomeListActivity extends MainActivity implements WelcomeListFragment.Callbacks{

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AppDebug::stop","Create WelcomeListActivity");
        // This only starts the login screen. onCreate continues, so the list layout is still
        // inflated below.
        if(!logged_in) {
            startActivity(new Intent(this, LoginActivity.class));
        }

        setContentView(R.layout.activity_welcome_list);
        // mTwoPane is set only here and otherwise stays false. In two-pane layouts, welcome_list
        // must hold a WelcomeListFragment, or the cast below throws.
        if (findViewById(R.id.welcome_detail_container) != null) {
            // The detail container view will be present only in the
            // large-screen layouts. If this view is present, then the
            // activity should be in two-pane mode.
            // jezeli możemy przełaczac między listą a szczegołami
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((WelcomeListFragment) getSupportFragmentManager().findFragmentById(R.id.welcome_list)).setActivateOnItemClick(true);


        }
    }

    /**
     * Callback method from {@link WelcomeListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(String id) {
        // replace swaps out any detail fragment already shown, so only one detail is in the
        // container at a time.
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("item_id", id);
            WelcomeDetailFragment fragment = new WelcomeDetailFragment();
            fragment.setArguments(arguments);
            // tak tworze fragment dla listy
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.welcome_detail_container, fragment)
                    .commit();
            // jezeli nie w trychu dvuch okna
        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent detailIntent = new Intent(this, WelcomeDetailActivity.class);
            // The "item_id" key must match the one WelcomeDetailActivity reads from its intent
            // before passing it to the fragment.
            detailIntent.putExtra("item_id", id);
            startActivity(detailIntent);
        }
    }
}
