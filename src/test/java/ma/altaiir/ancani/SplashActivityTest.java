/*
 * Drives SplashActivity in Robolectric and checks that it moves on to MainActivity in both
 * permission cases, and what ContactsLoadTask's static contact data holds by then. With
 * READ_CONTACTS granted before the activity is built, the contacts are loaded and keyed by E.164
 * number, and the splash finishes. When the permission is asked for and refused, the main screen
 * still opens and no contact is loaded.
 */
package ma.altaiir.ancani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ma.altaiir.ancani.tools.ContactsLoadTask;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void contactsAllowedLoadThemThenOpenMain() throws Exception {
        // Each row is a name, a number and a third value. The first name holds a % on purpose,
        // because % separates name from number in the entries checked below.
        Phone.setContacts(new Object[]{"Amina 100%", "0612345678", null},
                new Object[]{"Youssef", "+212661234567", "+212661234567"});
        shadowOf(Phone.context()).grantPermissions(Manifest.permission.READ_CONTACTS);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Phone.nextStarted(splash);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The network country "ma" sets the region of a number written without a prefix.
        assertEquals("Amina 100#", ContactsLoadTask.getContactsMap().get("+212612345678"));
        assertEquals("Youssef", ContactsLoadTask.getContactsMap().get("+212661234567"));
        // Worked example: "Amina 100%" becomes "Amina 100#" and is joined to "+212612345678" by %,
        // giving "Amina 100#%+212612345678".
        assertEquals("[Amina 100#%+212612345678, Youssef%+212661234567]", ContactsLoadTask.getContactNames().toString());
    }

    @Test
    public void contactsRefusedOpenMainAtOnce() {
        Phone.setContacts(new Object[]{"Amina", "0612345678", null});
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With no grant, setting the activity up leaves a request for READ_CONTACTS, which
        // Robolectric's shadow records.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);

        // Robolectric does not answer a permission request itself, so the test hands the denial to
        // the activity as the system would.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // A refusal loads nothing, so the map stays empty.
        assertTrue(ContactsLoadTask.getContactsMap().isEmpty());
    }
}
