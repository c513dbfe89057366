package ma.altaiir.ancani;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ma.altaiir.ancani.tools.ContactsLoadTask;

/**
 * Starts the app in Robolectric as the phone's launcher would, with two contacts on the phone and
 * contacts access allowed, and prints what the main screen shows. README.md tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone.setContacts(new Object[]{"Amina", "0612345678", null},
                new Object[]{"Youssef", "+212661234567", "+212661234567"});
        shadowOf(Phone.context()).grantPermissions(Manifest.permission.READ_CONTACTS);

        Intent launch = Phone.context().getPackageManager().getLaunchIntentForPackage(Phone.context().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = Phone.nextStarted(splash);
        System.out.println("Splash loaded the contacts " + ContactsLoadTask.getContactNames()
                + " and opened " + next.getComponent().getShortClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Phone.idle();
        System.out.println("Blocked calls, total: " + text(main, R.id.history_total)
                + ", new: " + text(main, R.id.history_new));
        System.out.println("Masked calls: " + checked(main, R.id.policy_masked_radiogroup));
        System.out.println("Unknown calls: " + checked(main, R.id.policy_unknown_radiogroup));
        System.out.println("Exceptions: " + checked(main, R.id.policy_exceptions_radiogroup));
        Switch serviceSwitch = (Switch) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_action_switch).getActionView();
        System.out.println("Service: " + (serviceSwitch.isChecked() ? "on" : "off"));
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String checked(MainActivity main, int id) {
        RadioGroup group = main.findViewById(id);
        return ((RadioButton) main.findViewById(group.getCheckedRadioButtonId())).getText().toString();
    }
}
