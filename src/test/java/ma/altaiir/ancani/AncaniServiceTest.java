/*
 * Checks the call-blocking service under Robolectric. The tests cover switching it on from
 * MainActivity's action-bar switch, the foreground notification, the receiver and preference
 * listener it holds while running, and what it does to ringing calls. Every test works through the
 * Phone helper: openMain or launch installs contacts and starts the app, runService builds the
 * service, ring sends a ringing-then-idle call, and history() reads the stored record of blocked
 * calls. Policies and lists are written through PolicyStore and BlacklistStore, either before the
 * service is built or while it runs. The After hook destroys any service still running, so each
 * test starts without one.
 */
package ma.altaiir.ancani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ma.altaiir.ancani.tools.BlacklistStore;
import ma.altaiir.ancani.tools.PolicyStore;

@RunWith(RobolectricTestRunner.class)
public class AncaniServiceTest {

    /**
     * Runs after failing tests too. Phone.stopService only destroys the service when AncaniService
     * reports it running, so a test that never started it, or already stopped it, passes through
     * unchanged.
     */
    @After
    public void stopService() {
        Phone.stopService();
    }

    /** Turns the service switch on and answers the permission request. */
    private static MainActivity switchOn(int... grantResults) throws Exception {
        MainActivity main = Phone.openMain();
        Phone.serviceSwitch(main).performClick();
        // Asserting the exact set of three permissions makes the test fail if the switch ever asks
        // for more or fewer.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Set.of(Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.CALL_PHONE), Set.of(request.requestedPermissions));
        // Results pair by index with the requested array. 0 is PackageManager.PERMISSION_GRANTED
        // and -1 is PERMISSION_DENIED, so switchOn(0, -1, 0) denies only whichever permission
        // comes second.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
        return main;
    }

    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private static Notification blockedNotification() {
        NotificationManager manager = (NotificationManager) Phone.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no blocked-call notification has been posted, which the allowed-calls
        // test checks for.
        return shadowOf(manager).getNotification(2210);
    }

    /** Title, text and subtext of the blocked-call notification. */
    private static List<String> blocked() {
        Notification blocked = blockedNotification();
        // String.valueOf turns a missing extra into the text "null" instead of throwing, so a
        // blocked call without a subtext still gives a comparable list.
        return List.of(text(blocked, Notification.EXTRA_TITLE), text(blocked, Notification.EXTRA_TEXT), text(blocked, Notification.EXTRA_SUB_TEXT));
    }

    @Test
    public void switchOnAsksForPermissionsAndGrantedStartsTheServiceThenOffStopsIt() throws Exception {
        // All three permissions granted.
        MainActivity main = switchOn(0, 0, 0);
        // Robolectric only records the startService intent and creates no instance, so this checks
        // the request rather than a running service.
        Intent started = shadowOf(Phone.context()).getNextStartedService();
        assertEquals(AncaniService.class.getName(), started.getComponent().getClassName());
        assertTrue(Phone.serviceSwitch(main).isChecked());
        assertTrue(AncaniService.getServiceState(main));

        // Builds the service the switch asked for, so that switching off has a running service to
        // stop and isRunning is true beforehand.
        Phone.runService();
        Phone.serviceSwitch(main).performClick();
        assertEquals(AncaniService.class.getName(), shadowOf(Phone.context()).getNextStoppedService().getComponent().getClassName());
        assertFalse(AncaniService.getServiceState(main));
    }

    @Test
    public void deniedPermissionsTurnTheSwitchBackOffAndSayWhy() throws Exception {
        // Only the second result is a denial, and that alone is enough to undo the switch.
        MainActivity main = switchOn(0, -1, 0);
        assertFalse(Phone.serviceSwitch(main).isChecked());
        // Null means no start request was recorded at all.
        assertNull(shadowOf(Phone.context()).getNextStartedService());
        assertEquals(main.getString(R.string.permissions_missing),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void theServiceShowsItsNotificationAndWatchesCallsUntilDestroyed() throws Exception {
        Phone.launch();
        Intent outgoingCall = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        // The preferences file whose private listener map is inspected, to see the service
        // subscribe on create and unsubscribe on destroy.
        SharedPreferences policy = Phone.context().getSharedPreferences("ma.altaiir.ancani.policy", Context.MODE_PRIVATE);
        AncaniService running = Phone.runService();

        Notification ongoing = shadowOf(running).getLastForegroundNotification();
        assertEquals(2510, shadowOf(running).getLastForegroundNotificationId());
        assertEquals(running.getString(R.string.ancani_service_notif_title), text(ongoing, Notification.EXTRA_TITLE));
        assertEquals(running.getString(R.string.ancani_service_notif_content), text(ongoing, Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(), shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(Phone.context()).hasReceiverForIntent(outgoingCall));
        // mListeners is a private field of the platform's SharedPreferences implementation, read
        // by reflection; exactly one entry is the service's listener.
        assertEquals(1, ((Map<?, ?>) ReflectionHelpers.getField(policy, "mListeners")).size());
        assertTrue(AncaniService.getServiceState(running));
        // Blocks unknown callers while the service runs, so the call rung after stopping would
        // have been refused had anything still been listening.
        new PolicyStore(running).setAllowUnknown(false);

        Phone.stopService();
        assertTrue(shadowOf(running).isForegroundStopped());
        assertFalse(shadowOf(Phone.context()).hasReceiverForIntent(outgoingCall));
        assertEquals(0, ((Map<?, ?>) ReflectionHelpers.getField(policy, "mListeners")).size());
        assertFalse(AncaniService.getServiceState(running));
        // The static running flag is cleared as well as the per-context state.
        assertFalse(AncaniService.isRunning());
        // A call the stopped service would have refused rings through.
        Phone.ring("0698765432");
        // An empty history shows the call went unrefused.
        assertTrue(Phone.history().getAll().isEmpty());
    }

    @Test
    @Config(sdk = 28)
    public void aRefusedCallIsEndedRecordedAndNotified() throws Exception {
        // The contact's local number "0612345678" is matched against the international form
        // "+212612345678" stored in the blacklist.
        MainActivity main = Phone.openMain(new Object[]{"Amina", "0612345678", null});
        BlacklistStore blacklist = new BlacklistStore(Phone.context());
        // List entries are "name%number", with the number in international form.
        blacklist.getBlacklist().add("Amina%+212612345678");
        blacklist.save();
        PolicyStore policy = new PolicyStore(Phone.context());
        // The blacklist type with unknown and masked callers refused, so each of the three calls
        // below is ended, each for a different reason.
        policy.setExceptionsType("BLACKLIST");
        policy.setAllowUnknown(false);
        policy.setAllowMasked(false);
        AncaniService running = Phone.runService();

        Phone.ring("0612345678");
        // History entries are "number%digits"; the regex strips the numeric suffix, leaving only
        // the refused number.
        assertEquals("[+212612345678]", Phone.history().getStringSet("HISTORY_BLOCKED_NUMBERS", null).toString().replaceAll("%\\d+", ""));
        // Total and new counters both move to 1 for one refused call.
        assertEquals(List.of("1", "1"), Phone.counters(main));
        assertEquals(List.of("Call blocked", "Amina", "+212612345678"), blocked());
        // Tapping the notification opens a two-activity stack, HistoryActivity on top of
        // MainActivity.
        Intent[] opened = shadowOf(blockedNotification().contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(HistoryActivity.class.getName(), opened[1].getComponent().getClassName());
        // Vibrator patterns alternate off and on times in milliseconds, starting with a wait of 0.
        assertArrayEquals(new long[]{0, 100, 100, 100, 100}, shadowOf((Vibrator) running.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        Phone.ring("0698765432");
        // The caller has no contact, so the title says Unknown number and the subtext carries the
        // normalized number.
        assertEquals(List.of("Call blocked", "Unknown number", "+212698765432"), blocked());

        Phone.ring("");
        // An empty number is a withheld caller: the label takes the place of the name and the
        // subtext is empty.
        assertEquals(List.of("Call blocked", "Masked number", ""), blocked());
        // The label itself is stored in history in place of a number.
        assertTrue(Phone.history().getStringSet("HISTORY_BLOCKED_NUMBERS", null).toString().contains("Masked number%"));
        // Three refusals in this test give a total of three on MainActivity.
        assertEquals("3", Phone.shown(main, R.id.history_total));
    }

    @Test
    public void allowedCallsLeaveHistoryAndNotificationsAlone() throws Exception {
        // No policy is written, so the default settings let a contact, an unknown number and a
        // withheld number all ring.
        Phone.launch(new Object[]{"Amina", "0612345678", null});
        Phone.runService();
        Phone.ring("0612345678");
        Phone.ring("0698765432");
        Phone.ring("");
        assertTrue(Phone.history().getAll().isEmpty());
        assertNull(blockedNotification());
    }

    @Test
    @Config(sdk = 28)
    public void settingsChangedWhileTheServiceRunsDecideTheNextCall() throws Exception {
        // Starts from default policies, under which the first unknown call rings.
        MainActivity main = Phone.openMain(new Object[]{"Amina", "0612345678", null});
        Phone.runService();
        Phone.ring("0698765432");
        // The radio button writes the policy at once; the running service blocks the very next
        // call without being restarted.
        main.findViewById(R.id.policy_unknown_block_radiobutton).performClick();
        Phone.ring("0698765432");
        assertEquals(1, Phone.history().getInt("HISTORY_TOTAL_BLOCKED", 0));

        main.findViewById(R.id.policy_exceptions_blacklist_radiobutton).performClick();
        Phone.click(main, R.string.string_blacklist);
        ExceptionsActivity blacklist = Robolectric.buildActivity(ExceptionsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextView) blacklist.findViewById(R.id.exceptions_auto_complete)).setText("0612345678");
        Phone.click(blacklist, R.string.string_add);
        Phone.ring("0612345678");
        // Still 1: the unsaved addition does not reach the service, so the contact rings.
        assertEquals(1, Phone.history().getInt("HISTORY_TOTAL_BLOCKED", 0));
        // Saving writes the list, and the following call from the same contact is refused.
        shadowOf(blacklist).clickMenuItem(R.id.menu_item_exceptions_save);
        Phone.ring("0612345678");
        assertEquals(2, Phone.history().getInt("HISTORY_TOTAL_BLOCKED", 0));
    }
}
