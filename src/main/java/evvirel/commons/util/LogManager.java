package evvirel.commons.util;

import android.util.Log;

/**
 * Logging through android.util.Log, tagged with the name of the class that logs.
 */
public final class LogManager {

    private LogManager() {}

    public static void logE(Class<?> clazz, String msg, Throwable throwable) {
        // The tag is the fully qualified class name, package included.
        Log.e(clazz.getName(), msg, throwable);
    }
}
