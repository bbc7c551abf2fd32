/*
 * Owns the one LicenseManager created with it and hands it out.
 */
package yo.host.model;

public class HostModel {
    private final LicenseManager myLicenseManager = new LicenseManager();

    public LicenseManager getLicenseManager() {
        return myLicenseManager;
    }
}
