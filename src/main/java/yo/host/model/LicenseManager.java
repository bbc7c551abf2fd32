package yo.host.model;

/**
 * Stand-in for the app store's billing service, which this build has no access to. It knows of
 * no purchase, so the licence is unpaid and every landscape stays limited to its demo. Only a
 * test's own call to setLicenseBought marks it bought.
 */
public class LicenseManager {
    private boolean myIsBought = false;

    public boolean isLandscapeLimited(String landscapeId) {
        return !myIsBought;
    }

    /**
     * For tests only: the app never calls it.
     */
    public void setLicenseBought(boolean bought) {
        myIsBought = bought;
    }
}
