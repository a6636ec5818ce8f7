package pl.velrera.customdata.model;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import pl.velrera.customdata.LoginActivity;
import pl.velrera.customdata.MainActivity;
import pl.velrera.customdata.R;

public class WelcomeDetailActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // This only starts the login screen. onCreate does not return here, so the detail layout
        // and fragment are still set up below.
        if(!logged_in) {
            startActivity(new Intent(this, LoginActivity.class));
        }

        setContentView(R.layout.activity_welcome_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // item_id is passed on from the launching intent as is. If the extra is absent, the
            // fragment receives null under that key.
            arguments.putString("item_id",
                    getIntent().getStringExtra("item_id"));
            WelcomeDetailFragment fragment = new WelcomeDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.welcome_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home navigates up to WelcomeListActivity and reports the item handled. Every other item
        // is left to MainActivity.
        boolean outcome = false;
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // This ID represents the Home or Up button; navigate up to the list.
            navigateUpTo(new Intent(this, WelcomeListActivity.class));
            outcome = true;
        }else{
            outcome = super.onOptionsItemSelected(item);
        }

        return outcome;
    }


}
