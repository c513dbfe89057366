/*
 * Shows name%number exception entries as a name line over a number line, reading straight from the
 * list it was given.
 */
package ma.altaiir.ancani.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ma.altaiir.ancani.R;

public class ExceptionListAdapter extends ArrayAdapter<String> {

    private ArrayList<String> items;
    private LayoutInflater inflater;

    public ExceptionListAdapter(Context context, int res, ArrayList<String> items) {
        super(context, res, items);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This is the caller's own list object, so getCount and getView reflect edits to it once
        // the adapter is notified.
        this.items = items;
        setNotifyOnChange(true);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.exception_list_item, parent, false);
        }

        TextView name = (TextView) convertView.findViewById(R.id.exception_name);
        TextView number = (TextView) convertView.findViewById(R.id.exception_number);

        // Splits on %, so each entry needs one for entry[1] to exist. For example,
        // Home%+212600000000 shows Home over +212600000000.
        String[] entry = items.get(position).split("%");
        name.setText(entry[0]);
        number.setText(entry[1]);

        return convertView;
    }

}
