/*
 * Renders job entries as rows showing a name with a photo action, a save button, or a checkbox,
 * depending on the item's flags. For plain items each getView call looks for an image file named
 * from imagePath, the position and ".jpg", and shows a delete button if it exists or a photo icon
 * if not. Clicking the photo icon stores the row's position in the static finalPosition before
 * running photosCallback, so that callback can read it through getFinalPosition. The shorter
 * constructor leaves photosCallback, imagePath and activity to the setters.
 */
package pl.velrera.customdata.model;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.velrera.customdata.R;
import pl.velrera.customdata.helper.JobTrashItem;

public class JobTrashModel extends ArrayAdapter <JobTrashItem> {

    Context context;
    int layoutResourceId;
    ArrayList<JobTrashItem> data = new ArrayList <>();
    View.OnClickListener callback;
    View.OnClickListener photosCallback;
    Activity activity;
    View.OnClickListener checkboxCallback;
    View.OnClickListener benDeleteCallback;
    /**
     * Static, so it is shared by every instance and is overwritten by each getView call that
     * checks for an image.
     */
    public static File file;
    /**
     * Static and shared across instances: holds the position of the last photo icon clicked in any
     * instance, starting at 0.
     */
    public static int finalPosition = 0;
    String imagePath = "";

    /**
     * Leaves photosCallback null, so a photo icon click only records the position, because the
     * composite listener skips null entries.
     */
    public JobTrashModel(Context context, int layoutResourceId, ArrayList<JobTrashItem> data ,
                         View.OnClickListener callback, View.OnClickListener checkboxCallback) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.callback = callback;
        this.checkboxCallback = checkboxCallback;
    }

    public JobTrashModel(Context context, int layoutResourceId, ArrayList<JobTrashItem> data ,
                         View.OnClickListener callback, View.OnClickListener checkboxCallback, View.OnClickListener photosCallback
    ,String imagePath, Activity activity) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.callback = callback;
        this.photosCallback = photosCallback;
        this.checkboxCallback = checkboxCallback;
        this.imagePath = imagePath;
        this.activity = activity;
    }

    /**
     * Reads the static field, so every adapter instance returns the same value.
     */
    public int getFinalPosition() {
        return finalPosition;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View row = inflater.inflate(layoutResourceId, parent, false);

        RelativeLayout linearMain = (RelativeLayout) row.findViewById(R.id.lineraRelative);

        Log.d("AppDebug","get data "+position);
        JobTrashItem item = data.get(position);
        Log.d("AppDebug","put item " + item.getName());

        // Plain items are those flagged neither as button nor as gallery link; every other item
        // goes to the save-button or checkbox branch.
        if( (!item.isButton()) && (!item.isGalleryLink()) ) {
            // tworze
            TextView label = (TextView) linearMain.findViewById(R.id.itemTextRelative);
            ImageView imageView = (ImageView) linearMain.findViewById(R.id.itemButtonAdd);

            label.setText(item.getName());
            label.setVisibility(View.VISIBLE);

            // sprawdzenie czy jest obrazek
            file = new File(imagePath+position+".jpg");
            Log.d("AppDebug::FileImage","File "+position+" -> "+imagePath+position+".jpg exists: " + (file.exists()?"YES":"NO"));

            // For example, imagePath "/data/job/" and position 3 give "/data/job/3.jpg"; an
            // existing file shows the delete button, a missing one shows the photo icon.
            if(file.exists()) {
                ImageButton btnRemove = (ImageButton) linearMain.findViewById(R.id.itemButtonDelete);
                btnRemove.setVisibility(View.VISIBLE);
                btnRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // sprawdzenie czy jest obrazek
                        Log.d("AppDebug::FileImage","Delete selector File " + position+" -> "+imagePath+position+".jpg");
                        // Rebuilds the path from the captured position instead of using the static
                        // file field, which later getView calls overwrite.
                        File file = new File(imagePath+position+".jpg");
                        if(file.exists()) {
                            file.delete();
                        }
                    }
                });
            }else {
                // Runs each added listener in insertion order and skips nulls, so several handlers
                // can share the single click listener a view holds.
                class CompositeOnClickListener implements View.OnClickListener {
                    List<View.OnClickListener> listeners;

                    public CompositeOnClickListener() {
                        listeners = new ArrayList<>();
                    }

                    public void addOnClickListener(View.OnClickListener listener) {
                        listeners.add(listener);
                    }

                    @Override
                    public void onClick(View view) {
                        for (View.OnClickListener listener : listeners) {
                            if(listener!=null) {
                                listener.onClick(view);
                            }
                        }
                    }
                }

                CompositeOnClickListener groupListener = new CompositeOnClickListener();

                // Added first so finalPosition is already set when photosCallback runs and reads
                // it.
                groupListener.addOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("AppDebug::FileImage","Selected file: "+position);
                        finalPosition = position;
                    }
                });
                groupListener.addOnClickListener(photosCallback);

                // dodanie ikonki photos
                imageView.setVisibility(View.VISIBLE);

                // przekazuje pozycje tym dodatkowym parametrem
                imageView.setOnClickListener(groupListener);

            }
        }else{
            // dodanie ikonki add
            if(item.isButton() && (item.getId()==0)) {
                // A button item with id 0 becomes the save button; its label is bold over its full
                // length and its click goes to callback.
                linearMain.findViewById(R.id.itemButtonSave).setVisibility(View.VISIBLE);
                // ustawienie selectora
                Button saveBtn = (Button) linearMain.findViewById(R.id.itemButtonSave);
                SpannableString spanString = new SpannableString("Zapisz");
                spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanString.length(), 0);
                saveBtn.setText(spanString);
                saveBtn.setOnClickListener(callback);
            }else{
                linearMain.findViewById(R.id.itemCheckbox).setVisibility(View.VISIBLE);
                CheckBox checkbox = ((CheckBox)linearMain.findViewById(R.id.itemCheckbox));
                // String.matches tests the whole name against the pattern, so only a name of
                // exactly "1" checks the box; any other name leaves the layout's default state.
                if(item.getName().matches("1")){
                    checkbox.setChecked(true);
                }
                checkbox.setOnClickListener(checkboxCallback);   // ustawiam
            }
        }

        return row;
    }

    /**
     * These setters fill in what the shorter constructor leaves unset; they affect rows built by
     * later getView calls.
     */
    public void setPhotosCallback(View.OnClickListener photosCallback) {
        this.photosCallback = photosCallback;
    }

    public void setCheckboxCallback(View.OnClickListener checkboxCallback) {
        this.checkboxCallback = checkboxCallback;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
