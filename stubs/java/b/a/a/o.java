/* Stand-in for the fast-networking library (not served), shrunk names: runs on OkHttp. */
package b.a.a;

/** Request priority. */
public enum o {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
