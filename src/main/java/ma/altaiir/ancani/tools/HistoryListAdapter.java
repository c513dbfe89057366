/*
 * Lists blocked calls newest first; each entry is an identifier and a millisecond timestamp joined
 * by %. The constructor sorts the given list once with timeComparator. getView splits each entry,
 * formats the timestamp as a date and a time, and picks the name and phone lines by comparing the
 * identifier with the masked-call label and the shared contacts map.
 */
package ma.altaiir.ancani.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import ma.altaiir.ancani.R;

public class HistoryListAdapter extends ArrayAdapter<String> {

    private String blockedMaskedLabel;
    private LayoutInflater inflater;
    private ArrayList<String> items;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;

    public HistoryListAdapter(Context context, int resource, ArrayList<String> items) {
        super(context, resource, items);

        // An identifier equal to this label marks a call that came with no number.
        blockedMaskedLabel =
                context.getString(R.string.ancani_service_notif_ticker_blocked_masked);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        sort(timeComparator);
        setNotifyOnChange(true);
        dateFormat = new SimpleDateFormat("dd/MM/yyy", Locale.getDefault());
        timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    }

    /**
     * Reads everything after the first %, so an identifier must not contain one.
     */
    private long parseTimestamp(String entry) {
        return Long.valueOf(entry.substring(entry.indexOf("%") + 1));
    }

    /**
     * Sorts by timestamp in descending order. Example: for entries stamped 1000 and 2000,
     * comparing the 1000 entry with the 2000 entry gives a diff of -1000 and returns 1, so the
     * 2000 entry comes first. The sign is tested rather than the long difference being cast to
     * int, so a large gap cannot flip the result.
     */
    private Comparator<String> timeComparator = new Comparator() {

        public int compareTimes(String entry1, String entry2) {
            long time1 = parseTimestamp(entry1);
            long time2 = parseTimestamp(entry2);
            long diff = time1 - time2;
            if (diff == 0) {
                return 0 ;
            } else if (diff < 0) {
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareTimes((String) o1, (String) o2);
        }

    };

    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row gets a ViewHolder stored as its tag, and a recycled row reuses it, which
        // avoids repeating the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.history_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Get entry info
        String entry = getItem(position);
        // A null or empty entry leaves a recycled row showing its previous texts.
        if (entry != null && !entry.isEmpty()) {
            String[] parts = entry.split("%");
            String id = parts[0];
            long stamp = Long.valueOf(parts[1]);
            Date date = new Date(stamp);
            holder.dateView.setText(dateFormat.format(date));
            holder.timeView.setText(timeFormat.format(date));
            if (id.equals(blockedMaskedLabel)) {
                holder.nameView.setText(blockedMaskedLabel);
                holder.phoneView.setText("");
            } else if (ContactsLoadTask.getContactsMap().keySet().contains(id)) {
                holder.nameView.setText(ContactsLoadTask.getContactsMap().get(id));
                holder.phoneView.setText(id);
            } else {
                holder.nameView.setText(id);
                holder.phoneView.setText("");
            }
        }

        return convertView;
    }

    static class ViewHolder {
        TextView nameView;
        TextView phoneView;
        TextView dateView;
        TextView timeView;

        ViewHolder(View v) {
            nameView = (TextView) v.findViewById(R.id.list_item_name);
            phoneView = (TextView) v.findViewById(R.id.list_item_phone);
            dateView = (TextView) v.findViewById(R.id.list_item_date);
            timeView = (TextView) v.findViewById(R.id.list_item_time);
        }
    }

}
