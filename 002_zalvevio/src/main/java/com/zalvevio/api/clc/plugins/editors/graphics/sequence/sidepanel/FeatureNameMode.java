/*
 * Pairs each label-placement choice with a display label and the NameMode it renders as.
 * asNameMode maps a constant to its NameMode, from maps a NameMode back, and toString supplies the
 * label, so the constants can be shown directly in a list or combo box.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;

public enum FeatureNameMode {
    NONE("No labels", NameMode.NONE),
    ON("On annotation", NameMode.FLAG),
    OVER("Over annotation", NameMode.FLAG),
    BEFORE("Before annotation", NameMode.FLAG),
    FLAG("Flag", NameMode.FLAG),
    RADIAL("Radial", NameMode.RADIAL),
    RADIAL_IMPROVED_LAYOUT_MIDDLE("Radial labels", NameMode.RADIAL_IMPROVED),
    STACKED("Stacked", NameMode.STACKED),
    STACKED_SEQUENCE_ORDER("Stacked in order", NameMode.STACKED_SEQUENCE_ORDER);
    
    public final String name;
    
    private final NameMode mode;
    
    private FeatureNameMode(String name, NameMode mode) {
        this.name = name;
        this.mode = mode;
    }
    
    public NameMode asNameMode() {
        return mode;
    }
    
    /**
     * The mapping back is not one-to-one: ON, OVER and BEFORE all share NameMode.FLAG, so
     * from(ON.asNameMode()) returns FLAG. A NameMode value with no case here gives null, and a
     * null argument throws NullPointerException in the switch.
     */
    public static FeatureNameMode from(NameMode nm) {
        switch (nm) {
            case NONE: return NONE;
            case FLAG: return FLAG;
            case RADIAL: return RADIAL;
            case RADIAL_IMPROVED: return RADIAL_IMPROVED_LAYOUT_MIDDLE;
            case STACKED: return STACKED;
            case STACKED_SEQUENCE_ORDER: return STACKED_SEQUENCE_ORDER;
        }
        return null;
    }
    
    @Override
    public String toString() {
        return name;
    }
    
}
