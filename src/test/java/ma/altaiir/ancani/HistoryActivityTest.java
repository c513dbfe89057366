/*
 * Checks HistoryActivity against history preferences written directly: entries of the form
 * "label%milliseconds" plus the total and new counters. rows() renders each adapter row and
 * gathers its name, phone, date and time texts. Opening the screen marks new calls as seen, and
 * the clear menu item empties the store and MainActivity's total.
 */
package ma.altaiir.ancani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so rows can be read before
            // the list lays anything out.
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[]{R.id.list_item_name, R.id.list_item_phone, R.id.list_item_date, R.id.list_item_time}) {
                rows.add(((TextView) row.findViewById(id)).getText().toString());
            }
        }
        return rows;
    }

    @Test
    public void historyListsBlockedCallsNewestFirstAndClearEmptiesIt() throws Exception {
        MainActivity main = Phone.openMain(new Object[]{"Amina", "0612345678", null});
        String masked = main.getString(R.string.ancani_service_notif_ticker_blocked_masked);
        // Timestamps fall 1, 2 and 3 days after the epoch, which fixes their order.
        long day = 86400000L;
        Phone.history().edit().putInt("HISTORY_TOTAL_BLOCKED", 3).putInt("HISTORY_NEW_BLOCKED", 2)
                .putStringSet("HISTORY_BLOCKED_NUMBERS", Set.of("+212612345678%" + day, masked + "%" + 3 * day, "+212698765432%" + 2 * day)).apply();

        Phone.click(main, R.string.history_title);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = history.findViewById(R.id.history_list_view);
        SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        List<String> expected = new ArrayList<>();
        // Newest first: masked at day 3, unknown at day 2, contact at day 1. A contact row shows
        // its name over its number; the other rows show the stored label with an empty phone
        // field.
        String[][] calls = {{masked, "", "3"}, {"+212698765432", "", "2"}, {"Amina", "+212612345678", "1"}};
        for (String[] call : calls) {
            Date when = new Date(Long.parseLong(call[2]) * day);
            expected.addAll(List.of(call[0], call[1], date.format(when), time.format(when)));
        }
        assertEquals(expected, rows(list));
        Phone.idle();
        assertEquals(3, list.getChildCount());
        // Opening leaves the total as it was.
        assertEquals(3, Phone.history().getInt("HISTORY_TOTAL_BLOCKED", -1));
        // The new counter drops to 0 once the history has been seen.
        assertEquals(0, Phone.history().getInt("HISTORY_NEW_BLOCKED", -1));

        shadowOf(history).clickMenuItem(R.id.menu_item_history_clear);
        assertTrue(rows(list).isEmpty());
        // Clearing removes every key, counters included.
        assertTrue(Phone.history().getAll().isEmpty());
        // MainActivity's total follows the cleared store without reopening.
        assertEquals("0", Phone.shown(main, R.id.history_total));
    }
}
