/* Stand-in for the OpenVPN core (not served), under its shrunk names. */
package c.a.a;

import java.io.Serializable;

/** A VPN profile: its name and the remote it connects to. */
public class b_2 implements Serializable {
    public String g;
    public final String host;
    public final int port;

    public b_2(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
