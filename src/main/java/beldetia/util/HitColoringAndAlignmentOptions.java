/*
 * Holds the settings that hit display reads: two colors, an alignment mode and a coloring switch,
 * each with a plain getter and setter.
 */
package beldetia.util;

import java.awt.Color;

/**
 * Options of hit coloring and alignment.
 */
public class HitColoringAndAlignmentOptions {

    /**
     * Null by default, in which case HitDisplayUtil.color leaves atom set 1 and bond set 63
     * uncolored.
     */
    private Color hitColor;
    /**
     * When null, HitDisplayUtil.color leaves the R-group sets uncolored.
     */
    private Color nonHitColor;
    private int alignmentMode;
    private boolean coloringEnabled;

    public void setHitColor(Color color) {
        hitColor = color;
    }

    public Color getHitColor() {
        return hitColor;
    }

    public void setNonHitColor(Color color) {
        nonHitColor = color;
    }

    public Color getNonHitColor() {
        return nonHitColor;
    }

    public void setAlignmentMode(int mode) {
        alignmentMode = mode;
    }

    public int getAlignmentMode() {
        return alignmentMode;
    }

    public void setColoringEnabled(boolean enabled) {
        coloringEnabled = enabled;
    }

    public boolean isColoringEnabled() {
        return coloringEnabled;
    }
}
