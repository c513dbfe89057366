/*
 * Checks the decision the running service makes for every pairing of exceptions type and caller,
 * and what happens when a call cannot be ended. A call counts as refused when
 * HISTORY_TOTAL_BLOCKED grows across one ring.
 */
package ma.altaiir.ancani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import ma.altaiir.ancani.tools.BlacklistStore;
import ma.altaiir.ancani.tools.PolicyStore;
import ma.altaiir.ancani.tools.WhitelistStore;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 28)
public class CallBlockerTest {

    @After
    public void stopService() {
        Phone.stopService();
    }

    @Test
    public void eachExceptionsTypeDecidesContactUnknownAndWithheldCalls() throws Exception {
        // Two contacts: one put on the whitelist and one on the blacklist.
        Phone.launch(new Object[]{"Amina", "0612345678", null}, new Object[]{"Omar", "0611111111", null});
        WhitelistStore whitelist = new WhitelistStore(Phone.context());
        whitelist.getWhitelist().add("Amina%+212612345678");
        // A number with no contact is listed as "number%number".
        whitelist.getWhitelist().add("+212655555555%+212655555555");
        whitelist.save();
        BlacklistStore blacklist = new BlacklistStore(Phone.context());
        blacklist.getBlacklist().add("Omar%+212611111111");
        blacklist.save();
        PolicyStore policy = new PolicyStore(Phone.context());
        // Unknown callers are refused unless a list says otherwise; masked callers stay at the
        // default, which lets them ring.
        policy.setAllowUnknown(false);
        Phone.runService();

        // Calls from a whitelisted contact, a blacklisted contact, a whitelisted unknown number,
        // an unknown number and a withheld one: "+" rings, "-" is ended.
        String[] calls = {"0612345678", "0611111111", "0655555555", "0698765432", ""};
        StringBuilder decisions = new StringBuilder();
        for (String type : new String[]{"NOLIST", "WHITELIST", "BLACKLIST", "OTHER"}) {
            policy.setExceptionsType(type);
            decisions.append(' ').append(type).append(' ');
            for (String number : calls) {
                // Comparing the total before and after each call isolates that one call's outcome.
                int before = Phone.history().getInt("HISTORY_TOTAL_BLOCKED", 0);
                Phone.ring(number);
                decisions.append(Phone.history().getInt("HISTORY_TOTAL_BLOCKED", 0) > before ? '-' : '+');
            }
        }
        // Reading WHITELIST "+-+-+": the listed contact rings, the unlisted contact is ended, the
        // listed unknown number rings, the other unknown number is ended, and the withheld call
        // rings. OTHER is not a known type and lets every call ring.
        assertEquals(" NOLIST ++--+ WHITELIST +-+-+ BLACKLIST +---+ OTHER +++++", decisions.toString());
    }

    @Test
    public void aCallThatCannotBeEndedShowsAToastAndRecordsNothing() throws Exception {
        Phone.launch();
        new PolicyStore(Phone.context()).setAllowUnknown(false);
        // Without a telephony service the attempt to end the call fails; the service then shows
        // the failure toast and records no refusal.
        ShadowServiceManager.setServiceAvailability(Context.TELEPHONY_SERVICE, false);
        Phone.runService();
        Phone.ring("0698765432");
        assertEquals(Phone.context().getString(R.string.toast_service_failed_end_call), ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.history().getAll().isEmpty());
    }
}
