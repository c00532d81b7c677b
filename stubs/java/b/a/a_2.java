/* Stand-in for the fast-networking library (not served), shrunk names: runs on OkHttp. */
package b.a;

import b.a.a.j;

public class a_2 {
    /** A GET request builder for the url. */
    public static j.a_2 a(String url) {
        return new j.a_2(url);
    }
}
