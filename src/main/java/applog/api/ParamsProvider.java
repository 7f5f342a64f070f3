/*
 * Supplies a string-to-string parameter map, registered through AppLog.setParamsProvider.
 */
package applog.api;

import java.util.Map;

public interface ParamsProvider {
    Map<String, String> getParams();
}
