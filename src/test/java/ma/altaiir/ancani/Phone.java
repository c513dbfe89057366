package ma.altaiir.ancani;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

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

    /** Starts the app from its splash screen, with these contacts and contacts access allowed. */
    static Intent launch(Object[]... contacts) throws InterruptedException {
        setContacts(contacts);
        shadowOf(context()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return nextStarted(Robolectric.buildActivity(SplashActivity.class, launch).setup().get());
    }

    private static ServiceController<AncaniService> service;

    /** Runs the blocking service as the system would after startService. */
    static AncaniService runService() {
        service = Robolectric.buildService(AncaniService.class).create().startCommand(0, 1);
        return service.get();
    }

    /** Destroys the service if it still runs, as the system would after stopService. */
    static void stopService() {
        if (AncaniService.isRunning()) service.destroy();
    }

    /** Clicks the button that shows this text, as a user would. */
    static void click(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) view.performClick();
        }
        idle();
    }

    /** A call rings with this number, then the line goes idle. */
    static void ring(String number) {
        TelephonyManager telephony = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        idle();
    }

    static SharedPreferences history() {
        return context().getSharedPreferences("ma.altaiir.ancani.history", Context.MODE_PRIVATE);
    }

    /** The service switch in MainActivity's action bar. */
    static Switch serviceSwitch(MainActivity main) {
        idle();
        return (Switch) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_action_switch).getActionView();
    }

    /** Starts the app as Phone.launch does, and shows the MainActivity it opens. */
    static MainActivity openMain(Object[]... contacts) throws InterruptedException {
        return Robolectric.buildActivity(MainActivity.class, launch(contacts)).setup().get();
    }

    /** The text a TextView of the activity shows. */
    static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The total and new blocked-call counters that MainActivity shows. */
    static List<String> counters(MainActivity main) {
        return List.of(shown(main, R.id.history_total), shown(main, R.id.history_new));
    }

    /** Runs the main looper, its frames included. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits for background work until the activity starts another one, and returns its intent. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = {null};
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the main looper while background work goes on, until it is done. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
