/*
 * Describes a page by its title and path, with a JSON form.
 */
package applog.api;

import org.json.JSONObject;

public interface PageDescriptor {
    String title();

    String path();

    JSONObject toJson();
}
