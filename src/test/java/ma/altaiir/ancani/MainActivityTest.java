/*
 * Checks MainActivity: the blocked-call counters, the three policy radio groups stored in
 * PolicyStore, the help dialogs, the info dialogs opened from the menu, and the menu items that
 * hand off to other apps. appTakes registers a fake handler with the package manager so an intent
 * resolves. started clicks a menu item and returns whatever activity intent that click recorded.
 */
package ma.altaiir.ancani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ma.altaiir.ancani.tools.InfoDialogFragment;
import ma.altaiir.ancani.tools.PolicyStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static boolean checked(MainActivity main, int id) {
        return ((RadioButton) main.findViewById(id)).isChecked();
    }

    /** Another app on the phone takes this intent. */
    private static void appTakes(Intent intent) {
        // Until a handler like this is registered, nothing resolves the intent and the app shows
        // its no-app toast.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Handler";
        shadowOf(Phone.context().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The activity that choosing this menu item starts. */
    private static Intent started(MainActivity main, int item) {
        shadowOf(main).clickMenuItem(item);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void countersShowTheStoredValuesAndFollowThem() throws Exception {
        MainActivity main = Phone.openMain();
        // With empty history preferences both counters read 0.
        assertEquals(List.of("0", "0"), Phone.counters(main));
        // Written after MainActivity is open; the new values show without reopening, so the screen
        // follows the store.
        Phone.history().edit().putInt("HISTORY_TOTAL_BLOCKED", 7).putInt("HISTORY_NEW_BLOCKED", 2).apply();
        assertEquals(List.of("7", "2"), Phone.counters(main));
    }

    @Test
    public void policiesShowTheStoredChoiceAndStoreANewOne() throws Exception {
        Phone.launch();
        PolicyStore policy = new PolicyStore(Phone.context());
        // Policies are stored before MainActivity is built, so its radio buttons must load them.
        policy.setAllowMasked(false);
        policy.setExceptionsType("WHITELIST");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(checked(main, R.id.policy_masked_block_radiobutton));
        // Unknown was never set, so the default "allow" choice is checked.
        assertTrue(checked(main, R.id.policy_unknown_allow_radiobutton));
        assertTrue(checked(main, R.id.policy_exceptions_whitelist_radiobutton));

        main.findViewById(R.id.policy_masked_allow_radiobutton).performClick();
        main.findViewById(R.id.policy_unknown_block_radiobutton).performClick();
        main.findViewById(R.id.policy_exceptions_blacklist_radiobutton).performClick();
        // Each click is stored at once, with no save step.
        assertEquals(List.of(true, false, "BLACKLIST"), List.of(policy.isAllowMasked(), policy.isAllowUnknown(), policy.getExceptionsType()));
        main.findViewById(R.id.policy_exceptions_none_radiobutton).performClick();
        // The "none" choice stores NOLIST.
        assertEquals("NOLIST", policy.getExceptionsType());
    }

    @Test
    public void helpButtonsExplainEachPolicy() throws Exception {
        MainActivity main = Phone.openMain();
        // Each pair holds a policy title and its hint; the help button carries the title text.
        int[][] helps = {{R.string.policy_masked_title, R.string.policy_masked_hint},
                {R.string.policy_unknown_title, R.string.policy_unknown_hint},
                {R.string.policy_exceptions_title, R.string.policy_exceptions_hint}};
        for (int[] help : helps) {
            Phone.click(main, help[0]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(main.getString(help[0]), shadowOf(dialog).getTitle().toString());
            assertEquals(main.getString(help[1]), shadowOf(dialog).getMessage().toString());
        }
    }

    @Test
    public void infoMenuItemsOpenTheirDialogs() throws Exception {
        MainActivity main = Phone.openMain();
        // Each row holds the menu item, the icon, the title and the text of its dialog.
        int[][] items = {{R.id.menu_item_about, R.drawable.ic_menu_item_about, R.string.about_title, R.string.about_text},
                {R.id.menu_item_licenses, R.drawable.ic_menu_item_licenses, R.string.licenses_title, R.string.licenses_text},
                {R.id.menu_item_icons, R.drawable.ic_menu_item_icons, R.string.icons_title, R.string.icons_text},
                {R.id.menu_item_permissions, R.drawable.ic_menu_item_permissions, R.string.permissions_title, R.string.permissions_text}};
        for (int[] item : items) {
            shadowOf(main).clickMenuItem(item[0]);
            // Lets the fragment transaction that shows the dialog run.
            Phone.idle();
            // Every info dialog is added under the tag "dialog".
            Dialog dialog = ((InfoDialogFragment) main.getFragmentManager().findFragmentByTag("dialog")).getDialog();
            assertTrue(dialog.isShowing());
            assertEquals(item[1], shadowOf(((ImageView) dialog.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
            assertEquals(main.getString(item[2]), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
            // The dialog text is loaded into the WebView as data, not from a URL.
            assertEquals(main.getString(item[3]), shadowOf((WebView) dialog.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data);
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Phone.idle();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void shareRateAndContactStartAnAppOrSayThereIsNone() throws Exception {
        MainActivity main = Phone.openMain();
        for (int item : new int[]{R.id.menu_item_share, R.id.menu_item_rate, R.id.menu_item_contact}) {
            // Reset so the toast from the previous item cannot satisfy this check.
            ShadowToast.reset();
            // Nothing resolves, so no activity starts and only the toast appears.
            assertNull(started(main, item));
            assertEquals(main.getString(R.string.toast_no_intent_app_chooser), ShadowToast.getTextOfLatestToast());
        }
        appTakes(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        // Share goes through a chooser; the wrapped intent carries the web store address as its
        // text.
        Intent chosen = started(main, R.id.menu_item_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.app_web_store), chosen.getStringExtra(Intent.EXTRA_TEXT));

        for (int address : new int[]{R.string.app_web_store, R.string.app_play_store}) {
            Uri uri = Uri.parse(main.getString(address));
            appTakes(new Intent(Intent.ACTION_VIEW, uri));
            // First only the web address resolves and rate opens it. Once the store address also
            // resolves, rate opens the store address, so that one is preferred when both can be
            // handled.
            assertEquals(uri, started(main, R.id.menu_item_rate).getData());
        }
        Uri mail = Uri.parse(main.getString(R.string.app_mailto));
        appTakes(new Intent(Intent.ACTION_SENDTO, mail));
        // Contact also goes through a chooser, wrapping a SENDTO intent for the mail address.
        chosen = started(main, R.id.menu_item_contact).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mail, chosen.getData());
        // The privacy policy item opens a fixed web address without checking for a handler first.
        assertEquals(Uri.parse("https://apps.example/privacy"), started(main, R.id.menu_item_privacy_policy).getData());
    }
}
