/* Stand-in for the OpenVPN core (not served), under its shrunk names. */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

/** The profile store. */
public class q {
    private static q instance;
    private c.a.a.b_2 profile;

    public static q b(Context context) {
        if (instance == null) instance = new q();
        return instance;
    }

    public void a(c.a.a.b_2 profile) {
        this.profile = profile;
    }

    /** The user disconnected: no profile is kept to reconnect, and the service stops. */
    public static void d(Context context) {
        b(context).profile = null;
        context.stopService(new Intent(context, OpenVPNService.class));
    }
}
