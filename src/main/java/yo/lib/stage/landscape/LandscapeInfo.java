package yo.lib.stage.landscape;

import rs.lib.pixi.Point;
import rs.lib.pixi.Size;

/**
 * What is known of a landscape: its name, where its horizon is and how it is framed in each
 * screen orientation. Levels and sizes are in full-size photo pixels.
 */
public class LandscapeInfo {
    private String myName;
    private int myHorizonLevel = -1;
    private OrientationInfo myLandscapeInfo;
    private OrientationInfo myPortraitInfo;

    public LandscapeInfo(String name) {
        myName = name;
    }

    public String getName() {
        return myName;
    }

    public void setName(String name) {
        myName = name;
    }

    public int getHorizonLevel() {
        return myHorizonLevel;
    }

    public void setHorizonLevel(int horizonLevel) {
        myHorizonLevel = horizonLevel;
    }

    public boolean isHorizonLevelSet() {
        return myHorizonLevel != -1;
    }

    public OrientationInfo getLandscapeInfo() {
        return myLandscapeInfo;
    }

    public void setLandscapeInfo(OrientationInfo info) {
        myLandscapeInfo = info;
    }

    public OrientationInfo getPortraitInfo() {
        return myPortraitInfo;
    }

    public void setPortraitInfo(OrientationInfo info) {
        myPortraitInfo = info;
    }

    /**
     * Drops the framing of both orientations, so the photo is shown with the default fit.
     */
    public void resetDisplayModeParams() {
        myLandscapeInfo = null;
        myPortraitInfo = null;
    }

    /**
     * The framing for one screen orientation: the photo point at the screen's centre and the size
     * of the photo part that is shown.
     */
    public static class OrientationInfo {
        private Point myPivot;
        private Size myUndisclosedSize;

        public Point getPivot() {
            return myPivot;
        }

        public void setPivot(Point pivot) {
            myPivot = pivot;
        }

        public Size getUndisclosedSize() {
            return myUndisclosedSize;
        }

        public void setUndisclosedSize(Size size) {
            myUndisclosedSize = size;
        }
    }
}
