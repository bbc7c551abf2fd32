package yo.host;

import yo.host.model.HostModel;

/**
 * The application's host: the root of its model.
 */
public class Host {
    private static Host ourInstance = new Host();

    public static Host geti() {
        return ourInstance;
    }

    private final HostModel myModel = new HostModel();

    public HostModel getModel() {
        return myModel;
    }
}
