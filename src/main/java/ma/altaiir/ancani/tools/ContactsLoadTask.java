/*
 * Loads every phone row of the device contacts into two static collections that other classes
 * read: a map from E.164 number to display name, and a list of name%number strings. The query runs
 * in onPreExecute on the UI thread and the rows are walked in doInBackground. An optional
 * ContactsLoadListener hears the total row count, a running count after each row, and the end of
 * the load. Because the collections are static, each run replaces what the previous run loaded.
 */
package ma.altaiir.ancani.tools;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.util.ArrayMap;

import java.util.ArrayList;

public class ContactsLoadTask extends AsyncTask {

    private PhoneNumberFormatter numberFormatter;
    private ContactsLoadListener listener;
    private Context context;

    /**
     * Keyed by normalized number, so two rows with the same number keep only the later name, while
     * contactNames keeps one entry per row.
     */
    private static ArrayMap<String, String> contactsMap = new ArrayMap<String, String>();
    private static ArrayList<String> contactNames = new ArrayList<String>();

    private Cursor cursor;
    private String[] projection;

    public ContactsLoadTask(Context context) {
        numberFormatter = new PhoneNumberFormatter();
        projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
        };
        this.context = context;
    }

    public static ArrayMap<String, String> getContactsMap() {
        return contactsMap;
    }

    public static ArrayList<String> getContactNames() {
        return contactNames;
    }

    /**
     * Walks the cursor opened in onPreExecute and closes it at the end. The collections are
     * cleared only when the cursor has rows, so a query that returns nothing leaves the previous
     * contents in place.
     */
    protected ArrayMap<String, String> loadContacts(Void... params) {
        String contactName;
        String contactNumber;
        String contactNormalizedNumber;
        if (cursor != null && cursor.getCount() > 0) {
            int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int numberNormIndex = cursor.getColumnIndex(
                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
            );
            // Get rid of previously loaded items
            if (!contactsMap.isEmpty()) contactsMap.clear();
            if (!contactNames.isEmpty()) contactNames.clear();
            // Seek to first position
            cursor.moveToFirst();
            do {
                // Get this contact's values
                contactName = cursor.getString(nameIndex);
                contactNumber = cursor.getString(numberIndex);
                contactNormalizedNumber = cursor.getString(numberNormIndex);
                // Uses the provider's normalized number when there is one and otherwise falls back
                // to PhoneNumberFormatter, so every key has the E.164 form that CallBlocker looks
                // up.
                if (contactNormalizedNumber == null || contactNormalizedNumber.isEmpty()) {
                    // Normalize number
                    contactNormalizedNumber = numberFormatter.formatToE164(contactNumber);
                }
                if (contactName == null || contactName.isEmpty()) {
                    contactName = contactNormalizedNumber;
                }
                // % separates the name from the number in contactNames entries and in the adapters
                // that split them, so it cannot stay inside a name.
                if (contactName.contains("%")) {
                    contactName = contactName.replace('%', '#');
                }
                // Add entry to contacts map
                contactsMap.put(contactNormalizedNumber, contactName);
                // Add entry to the contact names list
                contactNames.add(contactName + "%" + contactNormalizedNumber);
                // Report progress
                publishProgress(new Integer[]{contactsMap.size()});
            }
            while (cursor.moveToNext());
        }
        // Close the cursor
        if (cursor != null) cursor.close();
        return contactsMap;
    }

    protected void handleResult(ArrayMap<String, String> map) {
        notifyFinished();
    }

    public void setListener(ContactsLoadListener listener) {
        this.listener = listener;
    }

    protected void handleProgress(Integer... progress) {
        notifyProgress(progress[0]);
    }

    private void notifyStarted(int count) {
        if (listener != null) listener.onLoadStarted(count);
    }

    private void notifyProgress(int count) {
        if (listener != null) listener.onLoadProgress(count);
    }

    private void notifyFinished() {
        if (listener != null) listener.onLoadFinished();
    }

    @Override
    protected void onPreExecute() {
        cursor =
                context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection,
                        null,
                        null,
                        ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
        // Cancelling here means onPostExecute is never called, so the listener gets neither a
        // start nor a finish callback.
        if (cursor == null) {
            cancel(true);
        } else {
            notifyStarted(cursor.getCount());
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadContacts();
    }

    @Override
    protected void onPostExecute(Object o) {
        // handleResult ignores the map and only notifies the listener.
        handleResult((ArrayMap<String, String>) o);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        handleProgress((Integer[]) values);
    }

    /**
     * All three callbacks come on the UI thread: start from onPreExecute, progress from
     * onProgressUpdate and finish from onPostExecute.
     */
    public interface ContactsLoadListener {
        void onLoadStarted(int total);
        void onLoadProgress(int progress);
        void onLoadFinished();
    }

}
