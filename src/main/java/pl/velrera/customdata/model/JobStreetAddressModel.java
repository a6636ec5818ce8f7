/*
 * Renders a list of street-address entries as rows, each either a text label or an add button.
 * getView inflates a new row per position from the layout given to the constructor and gives the
 * highlight background to the row whose position equals selectedItem. It then fills the row from
 * the item at that position in the shared data list. Items flagged as add buttons show the add
 * icon already in the layout, wired to the callback, instead of a label.
 */
package pl.velrera.customdata.model;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.velrera.customdata.R;
import pl.velrera.customdata.helper.JobStreetAddressItem;

public class JobStreetAddressModel extends ArrayAdapter <JobStreetAddressItem> {

    Context context;
    int layoutResourceId;
    ArrayList<JobStreetAddressItem> data = new ArrayList <>();
    /**
     * Position of the highlighted row; a value outside 0..count-1 highlights no row.
     */
    int selectedItem;
    View.OnClickListener callback;


    public JobStreetAddressModel(Context context, int layoutResourceId, ArrayList<JobStreetAddressItem> data, int selectedItem, View.OnClickListener callback) {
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
        // The context must be an Activity, since it is cast to one to get the inflater; any other
        // Context throws ClassCastException.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View row = inflater.inflate(layoutResourceId, parent, false);

        LinearLayout linearMain = (LinearLayout) row.findViewById(R.id.lineraMain);

        // zmiana koloru zachnaczonego menu
            if(position == selectedItem) {
                row.setBackgroundResource(R.drawable.artists_list_backgroundcolor);
            }


        JobStreetAddressItem item = data.get(position);
        if(!item.isButton_add()) {
            TextView label = new TextView(context);
            // wysiwetlanie
            SpannableStringBuilder sb = new SpannableStringBuilder(
                    item.getNumber() +
                            (!item.getNumber2().isEmpty()?" m. " + item.getNumber2():"") +
                            " "        +
                            item.getSubtitle()
            );

            // The text is the number, then " m. " and number2 only when number2 is non-empty, then
            // a space and the subtitle; e.g. 12, 4, Main gives "12 m. 4 Main", and 12, empty, Main
            // gives "12 Main".
            StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold

            // Bold covers characters 0 up to the number's length, so only the leading number is
            // bold, "12" in the example.
            sb.setSpan(bss, 0, item.getNumber().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // make the number bold
            label.setText(sb);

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
