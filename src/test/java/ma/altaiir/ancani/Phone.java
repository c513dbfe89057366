package ma.altaiir.ancani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.time.Duration;
import java.util.Arrays;

import ma.altaiir.ancani.tools.ContactsLoadTask;

/**
 * What the tests set on the phone that Robolectric stands in for, and waits on it.
 */
class Phone {

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Rows of display name, number and normalized number, in the phone's contacts, in Morocco. */
    static void setContacts(Object[]... rows) {
        ContactsLoadTask.getContactsMap().clear();
        ContactsLoadTask.getContactNames().clear();
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
        Object[][] results = new Object[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            results[i] = new Object[]{1, rows[i][0], rows[i][1], rows[i][2]};
        }
        cursor.setResults(results);
        shadowOf(context().getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, cursor);
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("ma");
    }

    /** Runs the main looper, its frames included. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits for background work until the activity starts another one, and returns its intent. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }
}
