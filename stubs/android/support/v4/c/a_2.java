// Stand-in for the support library's permission check (ContextCompat): hands on to the platform.
package android.support.v4.c;

import android.content.Context;

public class a_2 {

    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
