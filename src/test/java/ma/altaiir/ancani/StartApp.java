package ma.altaiir.ancani;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        MainActivity main = Phone.openMain(new Object[]{"Amina", "0612345678", null},
                new Object[]{"Youssef", "+212661234567", "+212661234567"});
        System.out.println("Splash loaded the contacts " + ContactsLoadTask.getContactNames()
                + " and opened " + main.getLocalClassName());
        System.out.println("Blocked calls, total: " + Phone.shown(main, R.id.history_total)
                + ", new: " + Phone.shown(main, R.id.history_new));
        System.out.println("Masked calls: " + checked(main, R.id.policy_masked_radiogroup));
        System.out.println("Unknown calls: " + checked(main, R.id.policy_unknown_radiogroup));
        System.out.println("Exceptions: " + checked(main, R.id.policy_exceptions_radiogroup));
        System.out.println("Service: " + (Phone.serviceSwitch(main).isChecked() ? "on" : "off"));
    }

    private static String checked(MainActivity main, int id) {
        RadioGroup group = main.findViewById(id);
        return ((RadioButton) main.findViewById(group.getCheckedRadioButtonId())).getText().toString();
    }
}
