/*
 * Renders a list of street entries as rows, each either a name label or an add button. getView
 * inflates a new row per position and gives the row at selectedItem the highlight background. It
 * reads the item at that position from the data list passed to the constructor. Rows whose item is
 * flagged as an add button reveal the add icon already in the layout and attach the callback to
 * it, so one listener serves every add row.
 */
package pl.velrera.customdata.model;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.velrera.customdata.R;
import pl.velrera.customdata.helper.JobStreetItem;

public class JobStreetModel extends ArrayAdapter <JobStreetItem> {

    Context context;
    int layoutResourceId;
    ArrayList<JobStreetItem> data = new ArrayList <>();
    int selectedItem;
    View.OnClickListener callback;


    public JobStreetModel(Context context, int layoutResourceId, ArrayList<JobStreetItem> data, int selectedItem, View.OnClickListener callback) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        // zmiana koloru zachnaczonego menu
        this.selectedItem = selectedItem;
        this.callback = callback;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Requires the context to be an Activity; the cast throws ClassCastException otherwise.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View row = inflater.inflate(layoutResourceId, parent, false);

        LinearLayout linearMain = (LinearLayout) row.findViewById(R.id.lineraMain);

        // zmiana koloru zachnaczonego menu
            if(position == selectedItem) {
                row.setBackgroundResource(R.drawable.artists_list_backgroundcolor);
            }


        JobStreetItem item = data.get(position);
        if(!item.isButton_add()) {
            Log.d("AppDebug","put item " + item.getName());

            TextView label = new TextView(context);
            label.setText(item.getName());

            // The label is created in code and appended to the row container after whatever
            // children the layout already holds.
            linearMain.addView(label);
        }else{
            // dodanie ikonki add
            linearMain.findViewById(R.id.itemButtonAdd).setVisibility(View.VISIBLE);
            // ustawienie selectora
            ImageButton addBtn = (ImageButton)linearMain.findViewById(R.id.itemButtonAdd);
            addBtn.setOnClickListener(callback);
        }

        return row;
    }

}
