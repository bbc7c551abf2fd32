/*
 * Keeps one process-wide HashMap from location id to LocationInfo, reached through geti; put
 * replaces the entry of an existing id, and get gives null for an unknown one.
 */
package yo.lib.model.location;

import java.util.HashMap;
import java.util.Map;

/**
 * The known locations by id.
 */
public class LocationInfoCollection {
    private static LocationInfoCollection ourInstance = new LocationInfoCollection();

    public static LocationInfoCollection geti() {
        return ourInstance;
    }

    private final Map<String, LocationInfo> myMap = new HashMap<String, LocationInfo>();

    public LocationInfo get(String id) {
        return myMap.get(id);
    }

    public void put(String id, LocationInfo info) {
        myMap.put(id, info);
    }
}
