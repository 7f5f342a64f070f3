/*
 * Builds an AppLogService from a class name through ServiceFactory, and returns null without
 * trying when the name is empty.
 */
package applog.api;

import core.ServiceFactory;
import core.Utils;

import androidx.annotation.Nullable;

public final class AppLogFactory {
    @Nullable
    public static AppLogService createService(String className) {
        if (Utils.isEmpty(className)) {
            return null;
        }

        return ServiceFactory.create(className);
    }
}
