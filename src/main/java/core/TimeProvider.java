package core;

/**
 * The server time of the SDK server's last answer, -1 while none is known.
 */
public class TimeProvider {

    private static long callTime = -1;

    public static long getCallTime() {
        return callTime;
    }

    public static void setCallTime(long time) {
        callTime = time;
    }
}
