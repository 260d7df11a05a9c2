/*
 * Holds the settings of one project item (a visualization ID, a visibility flag, up to five
 * optional color schemes, a surface alpha and a set of quick styles) and converts them to and from
 * a State key-value map. The State constructor reads each key with a fallback value. asState
 * always writes the ID, visibility and quick styles, but writes a color scheme only when it is
 * non-null and the alpha only when it differs from 1.0, so values left at their defaults come back
 * unchanged after a round trip. After the three-argument constructor, the color schemes are filled
 * in through chained setters.
 */
package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.viewer.objects.Object3D;

import java.util.EnumSet;
import java.util.Set;

public class ProjectItemState {

    /**
     * asState writes and the State constructor reads each setting under these keys; both sides use
     * the same constants, so renaming one value leaves states written with the former key
     * unreadable for that setting.
     */
    private static final String QUICKSTYLES_KEY = "quickstyles";
    private static final String COLOR_SCHEME_KEY = "color";
    private static final String BACKBONE_COLOR_SCHEME_KEY = "backbonecolor";
    private static final String SURFACE_COLOR_SCHEME_KEY = "surfacecolor";
    private static final String SURFACE_ALPHA_KEY = "surfacealpha";
    private static final String LABEL_COLOR_SCHEME_KEY = "labelcolor";
    private static final String HYDROGEN_BOND_COLOR_SCHEME_KEY = "hbondcolor";

    private static final String VISIBLE_KEY = "visible";
    private static final String VISUALIZATION_ID_KEY = "visualizationID";

    private int visualizationID;
     private boolean visible;
     private ColorScheme color;
     private ColorScheme backboneColor;
     private ColorScheme surfaceColor;
    /**
     * Starts at 1.0, the same value the State constructor falls back to and that asState leaves
     * out, so an item whose alpha is never changed stores no alpha key.
     */
    private double surfaceAlpha = 1.0;

     private ColorScheme labelColor;
     private ColorScheme hydrogenBondColor;
    /**
     * quickStylesAsString, asState and toString iterate over this set, so it must be non-null
     * before they are called; the State constructor always supplies an EnumSet, while the other
     * constructor stores whatever set reference it is given.
     */
    private Set<Object3D.QuickStyle> quickStyles;

    public ProjectItemState(int visualizationID, boolean visible, Set<Object3D.QuickStyle> quickStyles) {
        this.visualizationID = visualizationID;
        this.visible = visible;

        this.quickStyles = quickStyles;
    }

    /**
     * Sets the scheme that getScheme returns and that is stored under the "color" key; like the
     * other color setters it returns this, so calls can be chained after construction.
     */
    public ProjectItemState setAtomColor(ColorScheme color) {
        this.color = color;
        return this;
    }

    public ProjectItemState setBackboneColor(ColorScheme backboneColor) {
        this.backboneColor = backboneColor;
        return this;
    }

    public ProjectItemState setSurfaceColor(ColorScheme surfaceColor) {
        this.surfaceColor = surfaceColor;
        return this;
    }

    public ProjectItemState setLabelColor(ColorScheme labelColor) {
        this.labelColor = labelColor;
        return this;
    }

    public ProjectItemState setHydrogenBondColor(ColorScheme hydrogenBondColor) {
        this.hydrogenBondColor = hydrogenBondColor;
        return this;
    }

    /**
     * Rebuilds an item from a State: the ID falls back to 0, visibility to true and alpha to 1.0,
     * and each color scheme stays null when its key is missing, which matches what asState omits.
     */
    public ProjectItemState(State s) {
        visualizationID = (Integer)s.get(VISUALIZATION_ID_KEY, Integer.class, 0);
        visible = (Boolean)s.get(VISIBLE_KEY, Boolean.class, true);

        // A missing or empty quick-style string yields an empty set, never null.
        quickStyles = quickStylesFromString((String)s.get(QUICKSTYLES_KEY, String.class, null));

        String colorString = (String)s.get(COLOR_SCHEME_KEY, String.class, null);
        if (colorString != null) {
            color = ColorScheme.fromSerializedString(colorString);
        }
        String backboneColorString = (String)s.get(BACKBONE_COLOR_SCHEME_KEY, String.class, null);
        if (backboneColorString != null) {
            backboneColor = ColorScheme.fromSerializedString(backboneColorString);
        }
        String surfaceColorString = (String)s.get(SURFACE_COLOR_SCHEME_KEY, String.class, null);
        if (surfaceColorString != null) {
            surfaceColor = ColorScheme.fromSerializedString(surfaceColorString);
        }
        surfaceAlpha = (Double)s.get(SURFACE_ALPHA_KEY, Double.class, 1.0);
        String labelColorString = (String)s.get(LABEL_COLOR_SCHEME_KEY, String.class, null);
        if (labelColorString != null) {
            labelColor = ColorScheme.fromSerializedString(labelColorString);
        }
        String hydrogenBondColorString = (String)s.get(HYDROGEN_BOND_COLOR_SCHEME_KEY, String.class, null);
        if (hydrogenBondColorString != null) {
            hydrogenBondColor = ColorScheme.fromSerializedString(hydrogenBondColorString);
        }
    }

    public void setSurfaceAlpha(double surfaceAlpha) {
        this.surfaceAlpha = surfaceAlpha;
    }

    public State asState() {
        State s = new State();

        s.put(VISUALIZATION_ID_KEY, visualizationID);
        s.put(VISIBLE_KEY, visible);
        if (color != null) {
            s.put(COLOR_SCHEME_KEY, color.asSerializedString());
        }
        if (backboneColor != null) {
            s.put(BACKBONE_COLOR_SCHEME_KEY, backboneColor.asSerializedString());
        }
        if (surfaceColor != null) {
            s.put(SURFACE_COLOR_SCHEME_KEY, surfaceColor.asSerializedString());
        }
        // The comparison with 1.0 is exact, so any other value, however close, is written.
        if (surfaceAlpha != 1.0) {
            s.put(SURFACE_ALPHA_KEY, surfaceAlpha);
        }
        if (labelColor != null) {
            s.put(LABEL_COLOR_SCHEME_KEY, labelColor.asSerializedString());
        }
        if (hydrogenBondColor != null) {
            s.put(HYDROGEN_BOND_COLOR_SCHEME_KEY, hydrogenBondColor.asSerializedString());
        }

        // Written even when there are no styles, as an empty string, which quickStylesFromString
        // reads back as an empty set.
        s.put(QUICKSTYLES_KEY, quickStylesAsString());
        return s;
    }

    public int getVisualizationID() {
        return visualizationID;
    }

    public boolean isVisible() {
        return visible;
    }
    
    /**
     * Returns the atom color set through setAtomColor.
     */
    public ColorScheme getScheme() {
        return color;
    }

    public ColorScheme getBackboneColorScheme() {
        return backboneColor;
    }

    public ColorScheme getSurfaceColorScheme() {
        return surfaceColor;
    }

    public double getSurfaceAlpha() {
        return surfaceAlpha;
    }

    public ColorScheme getLabelColorScheme() {
        return labelColor;
    }

    public ColorScheme getHydrogenBondColorScheme() {
        return hydrogenBondColor;
    }

    public Set<Object3D.QuickStyle> getQuickStyles() {
        return quickStyles;
    }

    /**
     * Appends each style name followed by "|", so styles named X and Y give "X|Y|" and an empty
     * set gives ""; names follow the set's iteration order, which for an EnumSet is declaration
     * order.
     */
    public String quickStylesAsString() {
        StringBuilder sb = new StringBuilder();
        for (Object3D.QuickStyle qs : quickStyles) {
            sb.append(qs.name());
            sb.append("|");
        }
        return sb.toString();
    }
    /**
     * Reverses quickStylesAsString: String.split drops the trailing empty piece, so "X|Y|" yields
     * X and Y. A piece that matches no QuickStyle constant, including an empty one from "X||Y", is
     * logged and skipped instead of failing the whole load, and repeated names collapse into one
     * set entry.
     */
    private EnumSet<Object3D.QuickStyle> quickStylesFromString(String string) {
        EnumSet<Object3D.QuickStyle> e = EnumSet.noneOf(Object3D.QuickStyle.class);
        if (string == null || string.isEmpty()) {
            return e;
        }
        String[] split = string.split("\\|");
        for (String s : split) {
            try {
                Object3D.QuickStyle qs = Object3D.QuickStyle.valueOf(s);
                e.add(qs);
            } catch (IllegalArgumentException ia) {
                Logger.clcWarn("Unable to deserialize quickstyle: " + ia);
            }
        }
        return e;
    }

    /**
     * Null-tolerant helpers called only by toString, where a missing scheme prints as an empty
     * string.
     */
    private String colorSchemeAsString() {
        if (color == null) {
            return "";
        }
        return color.asSerializedString();
    }

    private String backboneColorSchemeAsString() {
        if (backboneColor == null) {
            return "";
        }
        return backboneColor.asSerializedString();
    }

    private String surfaceColorSchemeAsString() {
        if (surfaceColor == null) {
            return "";
        }
        return surfaceColor.asSerializedString();
    }

    private String labelColorSchemeAsString() {
        if (labelColor == null) {
            return "";
        }
        return labelColor.asSerializedString();
    }

    private String hydrogenBondColorSchemeAsString() {
        if (hydrogenBondColor == null) {
            return "";
        }
        return hydrogenBondColor.asSerializedString();
    }

    public void setVisible(boolean value) {
        visible = value;
    }
        
    @Override
    public String toString() {
        return String.format("State[ID: %s, %s, Styles: %s, C: %s, BC: %s, SC: %s alpha=%s, LC: %s, HBC: %s]", this.visualizationID, this.visible ? "Visible" : "Hidden", this.quickStylesAsString(), this.colorSchemeAsString(), this.backboneColorSchemeAsString(), this.surfaceColorSchemeAsString(), this.surfaceAlpha,this.labelColorSchemeAsString(), this.hydrogenBondColorSchemeAsString());
    }
    
}
