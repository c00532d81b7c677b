/* Stand-in for the OpenVPN core (not served), under its shrunk names. */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

public class s {
    /** Starts OpenVPNService for the profile. */
    public static void a(c.a.a.b_2 profile, Context context) {
        context.startService(new Intent(context, OpenVPNService.class).putExtra("profile", profile));
    }
}
