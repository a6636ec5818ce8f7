/*
 * Adapter that turns a list of JobCityItem entries into list rows. Each getView call inflates a
 * fresh row from layoutResourceId and highlights the row at selectedItem. It then either adds a
 * text label with the item's name or reveals the row's add button and attaches the shared click
 * callback to it.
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
import pl.velrera.customdata.helper.JobCityItem;

public class JobCityModel extends ArrayAdapter<JobCityItem> {

    Context context;
    ArrayList<JobCityItem> data = new ArrayList<>();
    int layoutResourceId;
    int selectedItem;
    View.OnClickListener callback;

    /**
     * context must be an Activity, because getView casts it to get the layout inflater.
     */
    public JobCityModel(Context context, int layoutResourceId, ArrayList<JobCityItem> data, int selectedItem, View.OnClickListener callback) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.selectedItem = selectedItem;
        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView itemName;

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // convertView is ignored, so every call builds a new row. This keeps a recycled row from
        // carrying a label or a visible button from an earlier item.
        View row = inflater.inflate(layoutResourceId, parent, false);
        LinearLayout linearMain = (LinearLayout)row.findViewById(R.id.lineraMain);

        // Only the exact selectedItem position gets the highlight background; a value outside the
        // list highlights nothing.
        if(position == selectedItem){
            row.setBackgroundResource(R.drawable.artists_list_backgroundcolor);
        }

        JobCityItem item = data.get(position);
        Log.d("AppDebug", "put item "+item.getName());
        if(item.isButton_add() == false) {
            itemName = new TextView(context);
            itemName.setText(item.getName());
            linearMain.addView(itemName);
        } else {
            // the "add" entry shows the hidden button instead of a label
            linearMain.findViewById(R.id.itemButtonAdd).setVisibility(View.VISIBLE);
            ImageButton addBtn = (ImageButton) linearMain.findViewById(R.id.itemButtonAdd);
            addBtn.setOnClickListener(callback);
        }

        return row;
    }
}
