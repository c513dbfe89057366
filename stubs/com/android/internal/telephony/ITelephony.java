// Declares the platform's hidden ITelephony for the compiler, with the one member CallBlocker
// calls; android-all 15 no longer has it. At run time the platform's own class is used.
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {

    boolean endCall() throws RemoteException;
}
