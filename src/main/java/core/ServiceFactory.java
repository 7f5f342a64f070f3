/*
 * Builds an AppLogService by class name through reflection, for callers that know only the name.
 */
package core;

import applog.api.AppLogService;
import logging.Logger;

public final class ServiceFactory {
    /** Creates the named class through its no-arg constructor; null when that fails. */
    public static AppLogService create(String className) {
        try {
            return (AppLogService) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Logger.w("Cannot create service " + className + ": " + e);
            return null;
        }
    }
}
