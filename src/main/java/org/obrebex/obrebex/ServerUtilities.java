/*
 * Logs an unregister notice that includes the given registration id under the "GCM" tag, and does
 * nothing else.
 */
package org.obrebex.obrebex;

import android.content.Context;
import android.util.Log;

public final class ServerUtilities {
    
    public static void unregister(Context context, final String regId) {
        Log.w("GCM", "unregistering device (regId = " + regId + ")");
    }
}
