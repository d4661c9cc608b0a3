// Stand-in for the gomobile runtime of the sing-box Go core (libbox), written for this project's
// tests and JVM host. It is not the real library: there are no Go references to release.
package go;

/**
 * gomobile releases the Go-side object for refnum here; this body ignores refnum and frees
 * nothing.
 */
public final class Seq {
    private Seq() {
    }

    /** Releases a Go object reference; the stand-in holds none. */
    public static void destroyRef(int refnum) {
    }
}
