/*
 * Splash screen that initializes mobile ads, caches the network country code and loads contacts
 * before opening the main screen. Without the contacts permission it asks for it; a grant runs
 * ContactsLoadTask, whose finish callback opens MainActivity, while a denial opens MainActivity
 * straight away. In both paths the splash finishes itself.
 */
package ma.altaiir.ancani;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.google.android.gms.ads.MobileAds;

import ma.altaiir.ancani.tools.ContactsLoadTask;

public class SplashActivity extends AppCompatActivity {

    /**
     * Static so other classes can read it through getCountryCode; it stays null until onCreate
     * runs, and is empty when the network reports no country.
     */
    private static String countryCode;
    private ContactsLoadTask contactsLoader;
    private int permissionRequestCode = 100;

    //Contacts load handling
    private ContactsLoadTask.ContactsLoadListener loadListener = new ContactsLoadTask.ContactsLoadListener() {
        @Override
        public void onLoadStarted(int nContacts) {

        }

        @Override
        public void onLoadProgress(int nContacts) {

        }

        @Override
        public void onLoadFinished() {
            openMainActivity();
        }
    };

    public static String getCountryCode() {
        return countryCode;
    }

    /**
     * When the permission is already held, loading starts at once; otherwise flow resumes in
     * onRequestPermissionsResult.
     */
    private void requestContactsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    permissionRequestCode);
        } else {
            contactsLoader.execute();
        }
    }

    /**
     * finish removes the splash from the back stack, so Back from the main screen does not return
     * here.
     */
    private void openMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_splash);
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.admob_app_id));
        TelephonyManager telephoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Uppercased so the code has a single case form, e.g. "ma" becomes "MA".
        countryCode = telephoneMgr.getNetworkCountryIso().toUpperCase();
        contactsLoader = new ContactsLoadTask(this);
        contactsLoader.setListener(loadListener);
        // Called last, because the granted path executes contactsLoader and needs its listener
        // already set.
        requestContactsPermission();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // An empty result, as when the request is interrupted, counts as denied and skips
            // contact loading.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                contactsLoader.execute();
            } else {
                openMainActivity();
            }
        }
    }

}
