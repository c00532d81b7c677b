/* Stand-in for the OpenVPN core (not served), under its shrunk names. */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/** The config parser. It takes the profile from the config's "remote HOST [PORT]" line. */
public class b_2 {
    private String[] remote;

    public void a(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        for (String line; (line = lines.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("remote") && words.length > 1 && remote == null) remote = words;
        }
    }

    public c.a.a.b_2 a() throws a_2 {
        if (remote == null) throw new a_2("no remote in the config");
        try {
            return new c.a.a.b_2(remote[1], remote.length > 2 ? Integer.parseInt(remote[2]) : 1194);
        } catch (NumberFormatException e) {
            throw new a_2("bad port " + remote[2]);
        }
    }

    public static class a_2 extends Exception {
        a_2(String message) {
            super(message);
        }
    }
}
