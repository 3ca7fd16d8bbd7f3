/*
 * Stand-in for the platform's transaction scopes, in-process: "required" joins the scope already
 * open on this thread, "requiresNew" opens its own. The depth of open scopes is kept per thread.
 */
package kd.bos.db.tx;

public final class TX {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private TX() {
    }

    public static TXHandle required(String name) {
        return enter(name, false);
    }

    public static TXHandle requiresNew(String name) {
        return enter(name, true);
    }

    private static TXHandle enter(String name, boolean requiresNew) {
        DEPTH.set(DEPTH.get() + 1);
        return new TXHandle(name, requiresNew);
    }

    static void leave(TXHandle handle) {
        DEPTH.set(Math.max(0, DEPTH.get() - 1));
    }

    /** Number of scopes open on this thread. */
    public static int depth() {
        return DEPTH.get();
    }
}
