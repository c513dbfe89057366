/*
 * Decides whether each incoming call may ring and ends the calls the policy rejects. The
 * constructor reads the policy and both exception lists once through loadSettings. start then
 * registers a call-state listener, an outgoing-call receiver and change listeners on the policy,
 * blacklist and whitelist preferences, which keep those values current; stop undoes all of them,
 * so start must run first. On a ringing call the number is normalized to E.164 and checked by
 * isAllowed. A rejected call is ended through reflection, and only then is the service told of the
 * block, with the current time.
 */
package ma.altaiir.ancani.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;

import ma.altaiir.ancani.AncaniService;
import ma.altaiir.ancani.R;

public class CallBlocker {

    private String currentNumber;
    private String outgoingNumber;

    private CallStateMonitor phoneListener;
    private TelephonyManager telephonyManager;

    private OutgoingCallReceiver outgoingReceiver;

    /**
     * These are this class's own state codes, separate from the TelephonyManager constants they
     * are mapped from.
     */
    private final int STATE_IDLE = 0;
    private final int STATE_RINGING = 1;
    private final int STATE_OFFHOOK = 2;

    private int callState = STATE_IDLE;

    private AncaniService service;

    private PhoneNumberFormatter numberFormatter;

    public CallBlocker(AncaniService service) {
        this.service = service;
        numberFormatter = new PhoneNumberFormatter();
        phoneListener = new CallStateMonitor();
        outgoingReceiver = new OutgoingCallReceiver();

        loadSettings();
    }

    private String exceptionsType;
    private boolean allowMasked;
    private boolean allowUnknown;

    /**
     * Returns true when the call may ring. A missing or empty number is judged by allowMasked
     * alone. Any other number counts as unknown when it is not a key of the shared contacts map,
     * which is keyed by E.164 numbers. Example in BLACKLIST mode with allowUnknown false: a listed
     * number is rejected, an unlisted contact is allowed and an unlisted stranger is rejected. An
     * exceptions type matching none of the three cases leaves allow at true.
     */
    private boolean isAllowed(String number) {
        boolean allow = true;

        if (number == null || number.isEmpty()) {
            allow = allowMasked;
        } else {
            boolean notInContacts = !ContactsLoadTask.getContactsMap().containsKey(number);
            switch (exceptionsType) {
                case "NOLIST":
                    allow = notInContacts ? allowUnknown : true;
                    break;
                case "WHITELIST":
                    // WHITELIST: a listed number always rings, a contact who is not listed is
                    // rejected, and an unknown number follows allowUnknown.
                    allow = isWhitelisted(number) ? true : notInContacts ? allowUnknown : false;
                    break;
                case "BLACKLIST":
                    if (isBlacklisted(number)) {
                        allow = false;
                    } else {
                        allow = notInContacts ? allowUnknown : true;
                    }
                    break;
            }
        }

        return allow;
    }

    private ArrayList<String> blacklist;
    /**
     * This is a substring test, so an entry with extra text around the number, such as
     * Home%+212600000000, matches +212600000000. isAllowed screens out empty numbers before this
     * runs; an empty number would match every entry.
     */
    private boolean isBlacklisted(String number) {
        boolean blocked = false;
        for (String exception : blacklist) {
            if (exception.contains(number)) {
                blocked = true;
                break;
            }
        }
        return blocked;
    }

    private ArrayList<String> whitelist;
    /**
     * Uses the same substring match as isBlacklisted, applied to the whitelist.
     */
    private boolean isWhitelisted(String number) {
        boolean allowed = false;
        for (String exception : whitelist) {
            if (exception.contains(number)) {
                allowed = true;
                break;
            }
        }
        return allowed;
    }

    /**
     * Loads everything at construction, so the checks work before start registers the preference
     * listeners.
     */
    private void loadSettings() {
        // Load policy settings
        PolicyStore policyStore = new PolicyStore(service);
        allowMasked = policyStore.isAllowMasked();
        allowUnknown = policyStore.isAllowUnknown();
        exceptionsType = policyStore.getExceptionsType();
        // Load exceptions data
        BlacklistStore blacklistStore = new BlacklistStore(service);
        WhitelistStore whitelistStore = new WhitelistStore(service);
        blacklist = new ArrayList<>(blacklistStore.getBlacklist());
        whitelist = new ArrayList<>(whitelistStore.getWhitelist());
    }

    /**
     * The defaults here match those in PolicyStore, so a removed key behaves the same as one that
     * was never set.
     */
    SharedPreferences.OnSharedPreferenceChangeListener policyListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    switch (key) {
                        case "EXCEPTIONS_TYPE":
                            exceptionsType = prefs.getString(key, "NOLIST");
                            break;
                        case "ALLOW_MASKED":
                            allowMasked = prefs.getBoolean(key, true);
                            break;
                        case "ALLOW_UNKNOWN":
                            allowUnknown = prefs.getBoolean(key, true);
                            break;
                    }
                }
            };

    /**
     * When the stored set changes, the whole list is replaced with a fresh copy rather than edited
     * in place.
     */
    SharedPreferences.OnSharedPreferenceChangeListener blacklistListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    switch (key) {
                        case "BLACKLIST_DATA":
                            blacklist = new ArrayList<String>(prefs.getStringSet(key, new HashSet<String>()));
                            break;
                    }
                }
            };

    SharedPreferences.OnSharedPreferenceChangeListener whitelistListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    switch (key) {
                        case "WHITELIST_DATA":
                            whitelist = new ArrayList<String>(prefs.getStringSet(key, new HashSet<String>()));
                            break;
                    }
                }
            };

    /**
     * Kept as fields so that unregisterListeners detaches from the same preference objects. The
     * listener objects are fields too, because SharedPreferences holds registered listeners only
     * weakly.
     */
    SharedPreferences policyPrefs;
    SharedPreferences blacklistPrefs;
    SharedPreferences whitelistPrefs;

    private void registerListeners() {
        // Get preferences
        policyPrefs = service.getSharedPreferences("ma.altaiir.ancani.policy", Context.MODE_PRIVATE);
        blacklistPrefs = service.getSharedPreferences("ma.altaiir.ancani.blacklist", Context.MODE_PRIVATE);
        whitelistPrefs = service.getSharedPreferences("ma.altaiir.ancani.whitelist", Context.MODE_PRIVATE);
        // Register listeners
        policyPrefs.registerOnSharedPreferenceChangeListener(policyListener);
        blacklistPrefs.registerOnSharedPreferenceChangeListener(blacklistListener);
        whitelistPrefs.registerOnSharedPreferenceChangeListener(whitelistListener);
    }

    private void unregisterListeners() {
        policyPrefs.unregisterOnSharedPreferenceChangeListener(policyListener);
        blacklistPrefs.unregisterOnSharedPreferenceChangeListener(blacklistListener);
        whitelistPrefs.unregisterOnSharedPreferenceChangeListener(whitelistListener);
    }

    /**
     * Gets TelephonyManager's hidden ITelephony object through reflection and calls endCall on it.
     * Any failure along the way is caught, shown as a toast and returned as false.
     */
    private boolean endCall() {
        boolean success = false;
        try {
            // Ends the ringing call through the hidden ITelephony interface
            TelephonyManager manager = (TelephonyManager)
                    service.getSystemService(Context.TELEPHONY_SERVICE);
            Method getITelephony = Class.forName(manager.getClass().getName())
                    .getDeclaredMethod("getITelephony");
            getITelephony.setAccessible(true);
            ((ITelephony) getITelephony.invoke(manager)).endCall();
            success = true;
        } catch (Exception ex) {   // Many things can go wrong with reflection calls
            Toast.makeText(service, R.string.toast_service_failed_end_call,
                    Toast.LENGTH_SHORT).show();
        }
        return success;
    }

    private class CallStateMonitor extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String number) {
            // Every state change overwrites currentNumber, including changes to idle, where the
            // reported number may be empty.
            currentNumber = numberFormatter.formatToE164(number);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    callState = STATE_IDLE;
                    break;
                // Only ringing calls are checked; after the check, control continues into the
                // OFFHOOK case, which just breaks.
                case TelephonyManager.CALL_STATE_RINGING:
                    callState = STATE_RINGING;
                    if (!isAllowed(currentNumber)) {
                        if(endCall()) {
                            service.notifyBlocked(currentNumber, System.currentTimeMillis());
                        }
                    }
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Marks the call as off-hook and records the dialled number, normalized the same way as
     * incoming numbers.
     */
    private class OutgoingCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            callState = STATE_OFFHOOK;
            outgoingNumber = numberFormatter.formatToE164(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        }
    }

    public void start() {
        telephonyManager = (TelephonyManager)
                service.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
        service.registerReceiver(outgoingReceiver, intentFilter);
        registerListeners();
    }

    /**
     * Reverses each registration made in start, and depends on start having set telephonyManager
     * and the three preference fields.
     */
    public void stop() {
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        phoneListener = null;
        telephonyManager = null;
        service.unregisterReceiver(outgoingReceiver);
        outgoingReceiver = null;
        unregisterListeners();
    }

}
