/*
 * Tests three helpers from the tools package in Robolectric. PhoneNumberFormatter is checked for
 * E.164 formatting and for its validity check. HistoryListAdapter is checked for the order it
 * sorts its "label%time" entries into. ExceptionAutoCompleteAdapter is checked for the filter it
 * runs over "name%number" contacts, and for which of its results become visible when.
 */
package ma.altaiir.ancani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Filter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ma.altaiir.ancani.tools.ExceptionAutoCompleteAdapter;
import ma.altaiir.ancani.tools.HistoryListAdapter;
import ma.altaiir.ancani.tools.PhoneNumberFormatter;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void phoneNumbersFormatToE164InTheNetworkCountryAndAreChecked() throws Exception {
        // This runs before the formatter is built; national numbers below take the region of the
        // network country, "ma", which gives the +212 prefix.
        Phone.launch();
        PhoneNumberFormatter formatter = new PhoneNumberFormatter();
        // Worked example: the spaces go, the leading 0 is dropped and 212 is put in front, so "06
        // 12 34 56 78" gives "+212612345678".
        assertEquals("+212612345678", formatter.formatToE164("06 12 34 56 78"));
        // A number that already starts with + keeps its own country code, 33, whatever the network
        // country.
        assertEquals("+33612345678", formatter.formatToE164("+33 6 12 34 56 78"));
        // Text that parses as no number comes back as given.
        assertEquals("Amina", formatter.formatToE164("Amina"));
        assertTrue(formatter.isValidNumber("0612345678"));
        // Six digits are too few for a number in this region, so it is not valid.
        assertFalse(formatter.isValidNumber("061234"));
        assertFalse(formatter.isValidNumber("Amina"));
    }

    @Test
    public void historyComesNewestFirstAndKeepsTheOrderOfCallsAtTheSameTime() {
        ArrayList<String> entries = new ArrayList<>(List.of("a%1000", "b%3000", "c%1000", "d%2000"));
        // The constructor sorts the list it is handed in place; the adapter itself is not needed
        // afterwards.
        new HistoryListAdapter(Phone.context(), R.layout.history_list_item, entries);
        // Entries sort newest first by the time after %: 3000, then 2000, then 1000 twice. Of the
        // two at 1000, a stays before c as in the input, so the sort is stable.
        assertEquals(List.of("b%3000", "d%2000", "a%1000", "c%1000"), entries);
    }

    @Test
    public void contactsMatchOnPartOfANameOrNumberWhateverTheCase() throws Exception {
        ArrayList<String> contacts = new ArrayList<>(List.of("Amina%+212612345678", "Youssef%+212661234567"));
        ExceptionAutoCompleteAdapter adapter = new ExceptionAutoCompleteAdapter(Phone.context(), R.layout.autocomplete_item, contacts);
        // Each case pairs a query with the matches expected, in list order. "2661" occurs only
        // inside Youssef's number, "+2126" starts both numbers, and "Omar" matches nothing.
        String[][] cases = {{"yOuS", "[Youssef%+212661234567]"}, {"2661", "[Youssef%+212661234567]"},
                {"+2126", "[Amina%+212612345678, Youssef%+212661234567]"}, {"Omar", "[]"}};
        // The platform filters on a worker thread: the shown matches change only once published.
        Method filtering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        filtering.setAccessible(true);
        // Running performFiltering on this thread computes the matches for "Omar" without
        // publishing them, so both contacts still show.
        filtering.invoke(adapter.getFilter(), "Omar");
        assertEquals(2, adapter.getCount());
        for (String[] match : cases) {
            // The value -1 means the listener has not run yet; the listener receives the count of
            // matches once they are published.
            int[] count = {-1};
            adapter.getFilter().filter(match[0], (Filter.FilterListener) n -> count[0] = n);
            Phone.waitUntil(() -> count[0] >= 0);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); i++) shown.add(adapter.getEntry(i));
            // The query is the failure message, so a broken case names itself.
            assertEquals(match[0], match[1], shown.toString());
        }
        // After all the filters, the list passed in still holds both contacts.
        assertEquals(2, contacts.size());
    }
}
