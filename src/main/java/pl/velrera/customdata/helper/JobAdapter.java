/*
 * An ArrayAdapter over JobItem entries that keeps a layout id, a context and a DbAdapter; getView
 * returns the view passed in without inflating or binding anything.
 */
package pl.velrera.customdata.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import pl.velrera.customdata.database.DbAdapter;

public class JobAdapter extends ArrayAdapter<JobItem> {
	int layoutResourceId;
	Context context;
	ArrayList<JobItem> data = new ArrayList<JobItem>();
	
	DbAdapter DbLocal;
	
	public JobAdapter(Context context, int layoutResourceId, DbAdapter db) {
		super(context, layoutResourceId);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.DbLocal = db;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }
}
