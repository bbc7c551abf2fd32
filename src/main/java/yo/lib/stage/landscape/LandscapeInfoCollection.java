/*
 * Keeps one process-wide HashMap from landscape id to LandscapeInfo, reached through geti; put
 * replaces the entry of an existing id, and get gives null for an unknown one.
 */
package yo.lib.stage.landscape;

import java.util.HashMap;
import java.util.Map;

/**
 * The known landscapes by id.
 */
public class LandscapeInfoCollection {
    private static LandscapeInfoCollection ourInstance = new LandscapeInfoCollection();

    public static LandscapeInfoCollection geti() {
        return ourInstance;
    }

    private final Map<String, LandscapeInfo> myMap = new HashMap<String, LandscapeInfo>();

    public LandscapeInfo get(String id) {
        return myMap.get(id);
    }

    public void put(String id, LandscapeInfo info) {
        myMap.put(id, info);
    }
}
