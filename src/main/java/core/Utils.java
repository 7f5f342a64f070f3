/*
 * Static helpers: warnIf logs its message and returns its condition, so it can sit inside an
 * if-test, and isEmpty treats null as empty.
 */
package core;

import logging.Logger;

public final class Utils {
    /** Logs the message as a warning when the condition holds, and returns the condition. */
    public static boolean warnIf(boolean condition, String message) {
        if (condition) {
            Logger.w(message);
        }
        return condition;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
