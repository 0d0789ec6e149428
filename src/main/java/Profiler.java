/**
 * Records the current time into one of twenty slots chosen by the caller, and prints exception
 * stack traces.
 */
public final class Profiler {
    private static long[] timestamps;

    static {
        Profiler.timestamps = new long[20];
    }

    public Profiler() {
        super();
    }

    public static final void logException(Exception e) {
        e.printStackTrace();
        return;
    }

    public static final void mark(int index) {
        Profiler.timestamps[index] = System.currentTimeMillis();
    }
}
