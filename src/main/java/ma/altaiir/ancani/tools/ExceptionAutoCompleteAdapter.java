/*
 * Backs an autocomplete field that suggests name%number entries and shows the name and the number
 * in two text views. The filter looks for the typed text anywhere in the whole entry, ignoring
 * case, so part of either the name or the number finds it. The list passed in stays the filtering
 * source, while filteredItems is what getCount, getItem and getView read.
 */
package ma.altaiir.ancani.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

import ma.altaiir.ancani.R;

public class ExceptionAutoCompleteAdapter extends ArrayAdapter {

    private ArrayList<String> filteredItems;
    private ArrayList<String> originalItems;
    private ArrayList<String> matchedItems;
    private LayoutInflater inflater;

    public ExceptionAutoCompleteAdapter(Context context, int res, ArrayList<String> items) {
        super(context, res, items);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // originalItems is the caller's own list. filteredItems starts as a copy of it, so every
        // entry shows before any filtering.
        originalItems = items;
        filteredItems = new ArrayList<String>(originalItems);
        matchedItems = new ArrayList<String>();
        setNotifyOnChange(true);
    }

    public String getEntry(int position) {
        return filteredItems.get(position);
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        // Returns a new filter on each call; all of them share the adapter's lists.
        return new ExceptionFilter();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.autocomplete_item, parent, false);
        }

        TextView name = (TextView) convertView.findViewById(R.id.exception_name);
        TextView number = (TextView) convertView.findViewById(R.id.exception_number);

        // Each entry must contain a %, or entry[1] does not exist.
        String[] entry = filteredItems.get(position).split("%");
        name.setText(entry[0]);
        number.setText(entry[1]);

        return convertView;
    }

    private class ExceptionFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null constraint gives results with no values and a count of zero, so
            // publishResults keeps the current list and invalidates the view.
            if (constraint != null) {
                matchedItems = new ArrayList<String>();

                for (String item : originalItems) {
                    if (item.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        matchedItems.add(item);
                    }
                }

                // Filtering runs on a worker thread: the shown list is replaced in publishResults,
                // on the UI thread, and each filtering fills a new list.
                filterResults.values = matchedItems;
                filterResults.count = matchedItems.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A search with no matches still yields a list, so filteredItems becomes empty and the
            // view is invalidated instead of refreshed.
            if (results != null && results.values != null) {
                filteredItems = (ArrayList<String>) results.values;
            }
            if (results != null && results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
