/*
 * Reads and writes the three call-blocking policy settings in private preferences: whether masked
 * callers may ring, whether unknown callers may ring, and which exception list applies. Unset
 * values allow both kinds of caller and select NOLIST. Each setter commits with apply, which
 * updates the in-memory values at once and notifies registered change listeners such as the one in
 * CallBlocker.
 */
package ma.altaiir.ancani.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class PolicyStore {

    private Context context;
    private SharedPreferences prefs;

    public PolicyStore(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("ma.altaiir.ancani.policy", Context.MODE_PRIVATE);
    }

    public boolean isAllowMasked() {
        return prefs.getBoolean("ALLOW_MASKED", true);
    }

    public void setAllowMasked(boolean allow) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ALLOW_MASKED", allow);
        editor.apply();
    }

    public boolean isAllowUnknown() {
        return prefs.getBoolean("ALLOW_UNKNOWN", true);
    }

    public void setAllowUnknown(boolean allow) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ALLOW_UNKNOWN", allow);
        editor.apply();
    }

    public String getExceptionsType() {
        return prefs.getString("EXCEPTIONS_TYPE", "NOLIST");
    }

    public void setExceptionsType(String type) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("EXCEPTIONS_TYPE", type);
        editor.apply();
    }

}
