package app.printer;

import android.content.Context;
import android.util.Log;

/**
 * Log lines go to android.util.Log and, through LogManager, to hourly files under the app's
 * external files dir ("printer"), once init has run.
 */
public final class Logger {
    private static final LogManager.LogOwner OWNER = new LogManager.LogOwner("Logger", "printer", 24, 24);

    private Logger() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
        toFile("D", tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        toFile("E", tag, msg);
    }

    /** Logs bytes as hex, "title[n]: 10 04 05". */
    public static void dumpBytes(String tag, String title, byte[] bytes) {
        StringBuilder sb = new StringBuilder(title).append('[').append(bytes == null ? 0 : bytes.length).append("]:");
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(String.format(" %02X", b & 0xff));
            }
        }
        debug(tag, sb.toString());
    }

    /** Starts the log files; until then lines go to android.util.Log only. */
    public static void init(Context context) {
        LogManager.init(context, OWNER);
    }

    private static void toFile(String level, String tag, String msg) {
        if (LogManager.appContext != null) {
            LogManager.log(OWNER, level, tag + ": " + msg);
        }
    }
}
