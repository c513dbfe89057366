/*
 * Keeps the whitelist in private preferences under one string-set key. The constructor copies the
 * stored set into a list. Callers edit the list that getWhitelist returns and then call save to
 * write it back.
 */
package ma.altaiir.ancani.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class WhitelistStore {

    private Context context;
    private SharedPreferences prefs;

    private ArrayList<String> whitelist;

    public WhitelistStore(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("ma.altaiir.ancani.whitelist", Context.MODE_PRIVATE);
        Set<String> data = prefs.getStringSet("WHITELIST_DATA", new HashSet<String>());
        whitelist = new ArrayList<String>(data);
    }

    public void save() {
        SharedPreferences.Editor editor = prefs.edit();
        // The list is written as a set, so duplicate entries collapse to one and the list order is
        // not kept.
        editor.putStringSet("WHITELIST_DATA", new HashSet<String>(whitelist));
        editor.apply();
    }

    public ArrayList<String> getWhitelist() {
        return whitelist;
    }

}
