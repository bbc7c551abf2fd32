package yo.lib.model.location;

public class LocationInfo {
    private String myLandscape;

    /**
     * @param landscape id of the location's own landscape, or null when it names none.
     */
    public LocationInfo(String landscape) {
        myLandscape = landscape;
    }

    public String getLandscape() {
        return myLandscape;
    }
}
