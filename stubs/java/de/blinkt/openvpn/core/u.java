/* Stand-in for the OpenVPN core (not served), under its shrunk names. */
package de.blinkt.openvpn.core;

import android.content.Context;

/** The VPN status: the last state recorded, on the main thread. */
public class u {
    private static String message = "";
    private static int resId;
    private static b_2 level = b_2.LEVEL_NOTCONNECTED;

    public enum b_2 {
        LEVEL_CONNECTED, LEVEL_NOTCONNECTED, LEVEL_WAITING_FOR_USER_INPUT, LEVEL_START,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET
    }

    public static void a(String state, String message, int resId, b_2 level) {
        u.message = message;
        u.resId = resId;
        u.level = level;
    }

    /** An error: the tunnel is down and the resource tells why. */
    public static void a(int resId) {
        a("NOPROCESS", "", resId, b_2.LEVEL_NOTCONNECTED);
    }

    public static String a(Context context) {
        return resId != 0 ? context.getString(resId) : message;
    }

    /** True while a tunnel is active. */
    public static boolean c() {
        return level != b_2.LEVEL_NOTCONNECTED;
    }
}
