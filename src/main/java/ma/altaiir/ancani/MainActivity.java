/*
 * Main screen that starts and stops the call-blocking service, edits the blocking policies and
 * shows blocked-call counters. The toolbar switch starts the service only once phone permissions
 * are granted; otherwise it requests them and onRequestPermissionsResult either starts the service
 * or resets the switch. Each radio group writes its choice to a PolicyStore created in onCreate
 * before the views are bound. The counters come from the history preferences, read in onResume and
 * refreshed by a change listener registered only while the activity is in the foreground. Most
 * user actions also give the interstitial manager a chance to show an ad.
 */
package ma.altaiir.ancani;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import ma.altaiir.ancani.tools.InfoDialogFragment;
import ma.altaiir.ancani.tools.InterstitialAdManager;
import ma.altaiir.ancani.tools.PolicyStore;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in loadHistoryStats during onResume, so onPause unregisters from the same object that
     * onResume registered on.
     */
    private SharedPreferences historyPrefs;
    private InterstitialAdManager interstitialAdLoader;
    private PolicyStore policySettings;
    /**
     * Null until onCreateOptionsMenu runs, because the switch lives inside the menu's action view.
     */
    private SwitchCompat serviceSwitch;
    private TextView totalBlockedText, newBlockedText;
    private RadioGroup maskedPolicyGroup, unknownPolicyGroup, exceptionsPolicyGroup;

    // Service toggle state listener.
    private CompoundButton.OnCheckedChangeListener serviceSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        // Turning the switch on with any permission missing starts nothing here; the service is
        // started later from onRequestPermissionsResult once every requested permission is
        // granted.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                String[] missingPermissions = getMissingPermissions();
                if (missingPermissions.length > 0) {
                    requestPhonePermissions();
                } else {
                    startBlockingService();
                    interstitialAdLoader.showAdIfReady();
                }
            } else {
                stopBlockingService();
                interstitialAdLoader.showAdIfReady();
            }
        }
    };

    // Blocking statistics change listener.
    private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        // Any key change refreshes both counters, whichever key was written; missing keys show as
        // 0.
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            totalBlockedText.setText(String.valueOf(sharedPreferences.getInt("HISTORY_TOTAL_BLOCKED", 0)));
            newBlockedText.setText(String.valueOf(sharedPreferences.getInt("HISTORY_NEW_BLOCKED", 0)));
        }
    };

    // Phone permissions handling.
    private int permissionRequestCode = 2210;

    /**
     * PolicyStore must exist before initPolicyViews, which reads it to preselect the radio buttons
     * and also finds the counter views that onResume writes to.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle(R.string.app_description);
        setSupportActionBar(toolbar);
        AdView adViewBanner = (AdView) findViewById(R.id.main_adView);
        adViewBanner.loadAd(new AdRequest.Builder().build());
        interstitialAdLoader = new InterstitialAdManager(this, R.string.main_interstitial_ad_unit_id);
        policySettings = new PolicyStore(this);
        initPolicyViews();
    }

    /**
     * The switch is synced to the service's running state without firing its listener, so opening
     * the menu never starts or stops the service.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.menu_action_switch).setActionView(R.layout.switch_main);
        serviceSwitch = (SwitchCompat) menu.findItem(R.id.menu_action_switch).getActionView().findViewById(R.id.action_switch);
        setServiceSwitchChecked(AncaniService.isRunning());
        return true;
    }

    /**
     * Each handled item returns true to consume the event; unknown items go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_item_share:
                shareApp();
                result = true;
                break;
            case R.id.menu_item_rate:
                rateApp();
                result = true;
                break;
            case R.id.menu_item_contact:
                contactDeveloper();
                result = true;
                break;
            case R.id.menu_item_about:
                showAboutDialog();
                result = true;
                break;
            case R.id.menu_item_licenses:
                showLicensesDialog();
                result = true;
                break;
            case R.id.menu_item_icons:
                showIconsDialog();
                result = true;
                break;
            case R.id.menu_item_permissions:
                showPermissionsDialog();
                result = true;
                break;
            case R.id.menu_item_privacy_policy:
                openPrivacyPolicy();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Unregistering here keeps background preference writes from touching views while the activity
     * is not visible.
     */
    protected void onPause() {
        historyPrefs.unregisterOnSharedPreferenceChangeListener(prefsChangeListener);
        super.onPause();
    }

    /**
     * Requests with another code are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // An interrupted request delivers no results, which grants nothing.
            boolean allPermissionsGranted = grantResults.length > 0;
            for (int result : grantResults) {
                // Every result must be granted, e.g. results [GRANTED, DENIED] leave the flag
                // false after the second pass.
                allPermissionsGranted = allPermissionsGranted && result == PackageManager.PERMISSION_GRANTED;
            }

            if (allPermissionsGranted) {
                startBlockingService();
                interstitialAdLoader.showAdIfReady();
            } else {
                // Resets the switch silently, so the listener does not run stopBlockingService for
                // a service that never started.
                setServiceSwitchChecked(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_menu_item_permissions);
                builder.setTitle(R.string.permissions_missing);
                builder.setMessage(R.string.permissions_missing_message);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.string_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Counters are reloaded before the listener is registered, so changes made while paused are
     * shown even though no callback was delivered for them.
     */
    protected void onResume() {
        super.onResume();
        loadHistoryStats();
        historyPrefs.registerOnSharedPreferenceChangeListener(prefsChangeListener);
    }

    /**
     * Both list screens share ExceptionsActivity; only the IS_BLACKLIST extra tells it which list
     * to show.
     */
    public void openBlacklistActivity(View view) {
        Bundle infoBundle = new Bundle();
        infoBundle.putBoolean("IS_BLACKLIST", true);
        Intent newIntent = new Intent(MainActivity.this, ExceptionsActivity.class);
        newIntent.putExtras(infoBundle);
        startActivity(newIntent);
    }

    /**
     * Same as openBlacklistActivity with IS_BLACKLIST set to false.
     */
    public void openWhitelistActivity(View view) {
        Bundle infoBundle = new Bundle();
        infoBundle.putBoolean("IS_BLACKLIST", false);
        Intent newIntent = new Intent(MainActivity.this, ExceptionsActivity.class);
        newIntent.putExtras(infoBundle);
        startActivity(newIntent);
    }

    /**
     * The help dialogs differ only in their title and hint strings.
     */
    public void showHelpExceptions(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.policy_exceptions_title);
        builder.setMessage(getString(R.string.policy_exceptions_hint));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.string_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showHelpMasked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.policy_masked_title);
        builder.setMessage(getString(R.string.policy_masked_hint));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.string_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showHelpUnknown(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.policy_unknown_title);
        builder.setMessage(getString(R.string.policy_unknown_hint));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.string_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showHistory(View view) {
        Intent newIntent = new Intent(MainActivity.this, HistoryActivity.class);
        startActivity(newIntent);
    }

    /**
     * Detaching the listener first stops setChecked from starting or stopping the service or
     * requesting permissions; it is reattached afterwards so user taps still work.
     */
    private void setServiceSwitchChecked(boolean isChecked) {
        // remove the listener before changing check state
        serviceSwitch.setOnCheckedChangeListener(null);
        // change check state
        serviceSwitch.setChecked(isChecked);
        // replace the listener
        serviceSwitch.setOnCheckedChangeListener(serviceSwitchListener);
    }

    /**
     * Each group is preselected from the stored policy before its listener is attached, so
     * restoring the saved value does not write it back or trigger an ad.
     */
    private void initPolicyViews() {
        totalBlockedText = (TextView) findViewById(R.id.history_total);
        newBlockedText = (TextView) findViewById(R.id.history_new);
        maskedPolicyGroup = (RadioGroup) findViewById(R.id.policy_masked_radiogroup);
        if (policySettings.isAllowMasked()) {
            maskedPolicyGroup.check(R.id.policy_masked_allow_radiobutton);
        } else {
            maskedPolicyGroup.check(R.id.policy_masked_block_radiobutton);
        }

        maskedPolicyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id matching no case writes nothing, but the ad is still offered below.
                switch (checkedId) {
                    case R.id.policy_masked_allow_radiobutton:
                        policySettings.setAllowMasked(true);
                        break;
                    case R.id.policy_masked_block_radiobutton:
                        policySettings.setAllowMasked(false);
                        break;
                }
                interstitialAdLoader.showAdIfReady();
            }
        });

        unknownPolicyGroup = (RadioGroup) findViewById(R.id.policy_unknown_radiogroup);
        if (policySettings.isAllowUnknown()) {
            unknownPolicyGroup.check(R.id.policy_unknown_allow_radiobutton);
        } else {
            unknownPolicyGroup.check(R.id.policy_unknown_block_radiobutton);
        }

        unknownPolicyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.policy_unknown_allow_radiobutton:
                        policySettings.setAllowUnknown(true);
                        break;
                    case R.id.policy_unknown_block_radiobutton:
                        policySettings.setAllowUnknown(false);
                        break;
                }
                interstitialAdLoader.showAdIfReady();
            }
        });

        exceptionsPolicyGroup = (RadioGroup) findViewById(R.id.policy_exceptions_radiogroup);
        // A stored value matching none of the three strings leaves no button checked in this
        // group.
        String exceptionsType = policySettings.getExceptionsType();
        if (exceptionsType.equals("NOLIST")) {
            exceptionsPolicyGroup.check(R.id.policy_exceptions_none_radiobutton);
        } else if (exceptionsType.equals("BLACKLIST")) {
            exceptionsPolicyGroup.check(R.id.policy_exceptions_blacklist_radiobutton);
        } else if (exceptionsType.equals("WHITELIST")) {
            exceptionsPolicyGroup.check(R.id.policy_exceptions_whitelist_radiobutton);
        }

        exceptionsPolicyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.policy_exceptions_none_radiobutton:
                        policySettings.setExceptionsType("NOLIST");
                        break;
                    case R.id.policy_exceptions_blacklist_radiobutton:
                        policySettings.setExceptionsType("BLACKLIST");
                        break;
                    case R.id.policy_exceptions_whitelist_radiobutton:
                        policySettings.setExceptionsType("WHITELIST");
                        break;
                }
                interstitialAdLoader.showAdIfReady();
            }
        });

    }

    private void showAboutDialog() {
        InfoDialogFragment newFragment = InfoDialogFragment.newAboutInstance();
        newFragment.show(this.getFragmentManager(), "dialog");
    }

    /**
     * Checking resolveActivity first means a device with no app for the intent gets a toast
     * instead of an ActivityNotFoundException.
     */
    private void shareApp() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Ancani : Android Calls Ninja");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_web_store));
        if (sendIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.toast_in_intent_app_chooser)));
        } else {
            Toast.makeText(this, getResources().getString(R.string.toast_no_intent_app_chooser), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries the store URI first, then falls back to the web store URI, and shows a toast only if
     * neither resolves.
     */
    private void rateApp() {
        Intent tmpIntent = new Intent(Intent.ACTION_VIEW);
        tmpIntent.setData(Uri.parse(getResources().getString(R.string.app_play_store)));
        if (tmpIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(tmpIntent);
        } else {
            tmpIntent.setData(Uri.parse(getResources().getString(R.string.app_web_store)));
            if (tmpIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(tmpIntent);
            } else {
                Toast.makeText(this, getResources().getString(R.string.toast_no_intent_app_chooser), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void contactDeveloper() {
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(getResources().getString(R.string.app_mailto)));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ANCANI - Contact");  //dev mail subject
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.toast_in_intent_app_chooser)));
        } else {
            Toast.makeText(this, getResources().getString(R.string.toast_no_intent_app_chooser), Toast.LENGTH_SHORT).show();
        }
    }

    private void showPermissionsDialog() {
        InfoDialogFragment newFragment = InfoDialogFragment.newPermissionsInstance();
        newFragment.show(this.getFragmentManager(), "dialog");
    }

    private void showIconsDialog() {
        InfoDialogFragment newFragment = InfoDialogFragment.newIconsInstance();
        newFragment.show(this.getFragmentManager(), "dialog");
    }

    private void showLicensesDialog() {
        InfoDialogFragment newFragment = InfoDialogFragment.newLicensesInstance();
        newFragment.show(this.getFragmentManager(), "dialog");
    }

    private void openPrivacyPolicy() {
        Intent tmpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/privacy"));
        startActivity(tmpIntent);
    }

    /**
     * Opens the private history preferences file and shows both counters, defaulting to 0 when a
     * key is absent.
     */
    private void loadHistoryStats() {
        historyPrefs = getSharedPreferences("ma.altaiir.ancani.history", MODE_PRIVATE);
        totalBlockedText.setText(String.valueOf(historyPrefs.getInt("HISTORY_TOTAL_BLOCKED", 0)));
        newBlockedText.setText(String.valueOf(historyPrefs.getInt("HISTORY_NEW_BLOCKED", 0)));
    }

    private void startBlockingService() {
        // The running check keeps repeated toggles from starting the service twice; the new state
        // is then recorded through setServiceState.
        if (!AncaniService.isRunning()) {
            Intent intent = new Intent(MainActivity.this, AncaniService.class);
            startService(intent);
            AncaniService.setServiceState(getApplicationContext(), true);
            interstitialAdLoader.showAdIfReady();
        }
    }

    private void stopBlockingService() {
        // Stops only a running service and records the stopped state, mirroring
        // startBlockingService.
        if (AncaniService.isRunning()) {
            Intent intent = new Intent(MainActivity.this, AncaniService.class);
            stopService(intent);
            AncaniService.setServiceState(getApplicationContext(), false);
            interstitialAdLoader.showAdIfReady();
        }
    }

    /**
     * Checks the three phone permissions one by one and returns those not granted; an empty array
     * means all are granted.
     */
    private String[] getMissingPermissions() {
        List<String> missingPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.CALL_PHONE);
        }
        String[] missing = new String[missingPermissions.size()];
        missing = missingPermissions.toArray(missing);
        return missing;
    }

    /**
     * Recomputes the missing set, so only permissions not yet granted are requested.
     */
    private void requestPhonePermissions() {
        ActivityCompat.requestPermissions(this, getMissingPermissions(), permissionRequestCode);
    }

}
