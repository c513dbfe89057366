/*
 * Drives the screen that edits the whitelist or blacklist. open() creates MainActivity once per
 * test with two contacts, clicks the button bearing the list's name, and builds ExceptionsActivity
 * from the intent that click started. The fields hold the screen opened last, its auto-complete
 * input and its list, so add() and shown() act on that screen. Entries appear as "name%number" for
 * contacts and "number%number" otherwise, with numbers turned into international form.
 */
package ma.altaiir.ancani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ma.altaiir.ancani.tools.BlacklistStore;
import ma.altaiir.ancani.tools.WhitelistStore;

@RunWith(RobolectricTestRunner.class)
public class ExceptionsActivityTest {

    /**
     * Created lazily, so a second open() in one test reuses the same MainActivity and sees what
     * the first screen stored.
     */
    private MainActivity main;
    /**
     * The controller is kept so a test can pause and stop the screen.
     */
    private ActivityController<ExceptionsActivity> screen;
    private AutoCompleteTextView input;
    private ListView list;

    /** Opens the list from MainActivity's button that shows this text. */
    private ExceptionsActivity open(int button) throws Exception {
        if (main == null) {
            main = Phone.openMain(new Object[]{"Amina", "0612345678", null},
                    new Object[]{"Youssef", "+212661234567", "+212661234567"});
        }
        Phone.click(main, button);
        // Window focus is given so the auto-complete popup can show.
        screen = Robolectric.buildActivity(ExceptionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().windowFocusChanged(true);
        // The window manager tells the window it shows, which Robolectric leaves out.
        screen.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        input = screen.get().findViewById(R.id.exceptions_auto_complete);
        list = screen.get().findViewById(R.id.exceptions_list_view);
        // Robolectric's legacy graphics never end a scroll bar's fade, so the list would redraw for ever.
        list.setVerticalScrollBarEnabled(false);
        // Lets the list lay out its rows before the test reads them.
        Phone.idle();
        return screen.get();
    }

    private List<Object> shown() {
        List<Object> rows = new ArrayList<>();
        // getItemAtPosition returns the adapter's raw entry, the stored "name%number" string.
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i));
        return rows;
    }

    private void add(String typed) {
        input.setText(typed);
        // The add button reads whatever the field holds at that moment.
        Phone.click(screen.get(), R.string.string_add);
    }

    @Test
    public void typingShowsMatchingContactsAndChoosingOneFillsInItsNumber() throws Exception {
        open(R.string.string_whitelist);
        // The popup only shows for a focused field.
        input.requestFocus();
        input.setText("AMI");
        // Filtering runs off the main thread, so the looper is turned until the popup appears.
        Phone.waitUntil(input::isPopupShowing);
        // "AMI" matches one contact, so the match ignores case.
        assertEquals(1, input.getAdapter().getCount());
        Phone.idle();
        ((ListPopupWindow) ReflectionHelpers.getField(input, "mPopup")).performItemClick(0);
        // Choosing a contact fills in its international number, not its name.
        assertEquals("+212612345678", input.getText().toString());
    }

    @Test
    public void addPutsANumberOnTopUnderItsContactNameAndClearEmptiesTheField() throws Exception {
        open(R.string.string_blacklist);
        add("0698765432");
        add("0612345678");
        add("");
        // The number added last is on top, the contact's number is stored under its name, and the
        // empty input added nothing.
        assertEquals(List.of("Amina%+212612345678", "+212698765432%+212698765432"), shown());
        input.setText("06");
        Phone.click(screen.get(), R.string.string_clear);
        assertEquals("", input.getText().toString());
    }

    @Test
    public void anInvalidNumberIsAddedOnlyWhenConfirmed() throws Exception {
        open(R.string.string_blacklist);
        add("12345");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // "12345" is not a valid number, so adding asks for confirmation first.
        assertEquals(screen.get().getString(R.string.exceptions_autocomplete_validation_title), shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        // Declining adds nothing and selects the whole typed text, offsets 0 to 5, ready to be
        // typed over.
        assertEquals(List.of(0, 5), List.of(input.getSelectionStart(), input.getSelectionEnd()));
        assertTrue(shown().isEmpty());

        Phone.click(screen.get(), R.string.string_add);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // Once confirmed, the number is stored with +212 put in front of the typed digits.
        assertEquals(List.of("+21212345%+21212345"), shown());
    }

    @Test
    public void removeTakesTheTappedRowOnly() throws Exception {
        open(R.string.string_whitelist);
        add("0698765432");
        add("0612345678");
        // With no row checked, remove takes nothing.
        Phone.click(screen.get(), R.string.string_remove);
        assertEquals(2, shown().size());
        // Row 1 is the older entry, the unknown number added first.
        list.performItemClick(null, 1, 1);
        assertTrue(list.isItemChecked(1));
        Phone.click(screen.get(), R.string.string_remove);
        assertEquals(List.of("Amina%+212612345678"), shown());
        // After a removal no row stays checked, so another remove leaves the list as it is.
        Phone.click(screen.get(), R.string.string_remove);
        assertEquals(1, shown().size());
    }

    @Test
    public void saveAndLeavingStoreTheListThatTheNextOpeningShows() throws Exception {
        open(R.string.string_blacklist);
        add("0612345678");
        shadowOf(screen.get()).clickMenuItem(R.id.menu_item_exceptions_save);
        // The save menu item writes the list straight away.
        assertEquals(List.of("Amina%+212612345678"), new BlacklistStore(main).getBlacklist());
        add("0698765432");
        // The second add was never saved; stopping the screen stores it as well, giving two
        // entries.
        screen.pause().stop();
        assertEquals(2, new BlacklistStore(main).getBlacklist().size());
        // Blacklist edits leave the whitelist untouched.
        assertTrue(new WhitelistStore(main).getWhitelist().isEmpty());
        open(R.string.string_blacklist);
        assertEquals(2, shown().size());
        // Child count shows both stored rows were actually laid out, not only held by the adapter.
        assertEquals(2, list.getChildCount());

        // "Up" is taken (Robolectric's window manager then goes nowhere) towards MainActivity.
        assertTrue(shadowOf(screen.get()).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), screen.get().getParentActivityIntent().getComponent().getClassName());
    }
}
