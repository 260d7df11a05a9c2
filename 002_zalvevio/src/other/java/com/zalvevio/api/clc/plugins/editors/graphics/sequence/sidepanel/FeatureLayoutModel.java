/*
 * Holds the annotation layout settings of a sequence side panel: whether features, arrows and
 * gradients are shown, and which spread, position and name modes are active. Each setter that
 * changes a value calls fireModelChanged so listeners can redraw. loadModel and saveModel move the
 * settings to and from a State under fixed string keys. The chosen position and name modes are
 * kept inside lists of allowed modes that callers can narrow; when a mode is not allowed, it is
 * replaced by a fallback from that list.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeatureLayoutModel extends SidePanelModel {

    private boolean showArrows = true;
    private boolean showGradients = true;
    private FeatureSpreadMode featureSpread = FeatureSpreadMode.LITTLE_OFFSET;
    private FeaturePositionMode featurePositionMode = FeaturePositionMode.NEXT_TO_SEQUENCE;
    /**
     * Allowed position modes; setFeaturePositionModes replaces this list, and
     * getValidFeaturePositionMode checks modes against it.
     */
    private List<FeaturePositionMode> featurePositionModes = FeaturePositionMode.VALUES;
    private FeatureNameMode featureNameMode = FeatureNameMode.STACKED;
    /**
     * Allowed name modes, all FeatureNameMode values until setFeatureNameModes narrows them.
     */
    private List<FeatureNameMode> featureNameModes = Arrays.asList(FeatureNameMode.values());
    private boolean showFeatures = true;

    private static final String KEY_SHOW_FEATURES = "showFeatures";
    private static final String KEY_SHOW_ARROWS = "showArrows";
    private static final String KEY_SHOW_GRADIENTS = "showGradients";
    private static final String KEY_FEATURE_SPREAD = "featureSpread";
    private static final String KEY_FEATURE_POSITION = "featurePosition";
    private static final String KEY_FEATURE_NAME = "featureName";

    /**
     * In compact form features are hidden, piled on the sequence and unnamed; otherwise the field
     * defaults apply. wbManager is not used here.
     */
    public FeatureLayoutModel(WorkbenchManager wbManager, boolean compact) {
        super("Annotation layout");
        if (compact) {
            showFeatures = false;
            featureSpread = FeatureSpreadMode.PILED;
            featurePositionMode = FeaturePositionMode.ON_SEQUENCE;
            featureNameMode = FeatureNameMode.NONE;
        }
        // The panel starts collapsed in both forms.
        setExpanded(false);
    }

    /**
     * A missing key leaves the current value unchanged, so a partial State only overrides what it
     * contains. The change event fires once, after all fields are read.
     */
    public void loadModel(State state) {
        Boolean b;

        b = (Boolean) state.get(KEY_SHOW_FEATURES,Boolean.class);
        if (b != null) {
            showFeatures = b;
        }
        b = (Boolean) state.get(KEY_SHOW_ARROWS,Boolean.class);
        if (b != null) {
            showArrows = b;
        }
        b = (Boolean) state.get(KEY_SHOW_GRADIENTS,Boolean.class);
        if (b != null) {
            showGradients = b;
        }

        Integer i;

        i = (Integer) state.get(KEY_FEATURE_SPREAD,Integer.class);
        if (i != null) {
            int index = i;
            // Saved integers are read as indexes into the mode lists; an index out of range is
            // ignored rather than failing.
            if (0 <= index && index < FeatureSpreadMode.VALUES.size()) {
                featureSpread = FeatureSpreadMode.VALUES.get(index);
            }
        }
        i = (Integer) state.get(KEY_FEATURE_POSITION,Integer.class);
        if (i != null) {
            int index = i;
            if (0 <= index && index < FeaturePositionMode.VALUES.size()) {
                // A loaded mode that the current allowed list excludes is swapped for the
                // fallback.
                featurePositionMode = getValidFeaturePositionMode(FeaturePositionMode.VALUES.get(index));
            }
        }
        i = (Integer) state.get(KEY_FEATURE_NAME,Integer.class);
        if (i != null) {
            int index = i;
            if (0 <= index && index < FeatureNameMode.values().length) {
                featureNameMode = getValidFeatureNameMode(FeatureNameMode.values()[index]);
            }
        }
        fireModelChanged();
    }

    public State saveModel() {
        State s = new State();

        s.put(KEY_SHOW_FEATURES, showFeatures);
        s.put(KEY_SHOW_ARROWS, showArrows);
        s.put(KEY_SHOW_GRADIENTS, showGradients);
        // Spread and position are saved through intValue while the name mode uses its ordinal;
        // loadModel reads all three back as list or array indexes.
        s.put(KEY_FEATURE_SPREAD, featureSpread.intValue());
        s.put(KEY_FEATURE_POSITION, featurePositionMode.intValue());
        s.put(KEY_FEATURE_NAME, featureNameMode.ordinal());
        return s;
    }

    public boolean showFeatures() {
        return showFeatures;
    }


    public void setShowFeatures(boolean value) {
        // Returning early on an equal value avoids firing a change event with nothing changed.
        if (showFeatures == value) {
            return;
        }
        showFeatures = value;
        fireModelChanged();
    }

    public boolean showArrows() {
        return showArrows;
    }


    public void setShowArrows(boolean value) {
        if (showArrows == value) {
            return;
        }
        showArrows = value;
        fireModelChanged();
    }

    public boolean showGradients() {
        return showGradients;
    }


    public void setShowGradients(boolean value) {
        if (showGradients == value) {
            return;
        }
        showGradients = value;
        fireModelChanged();
    }

    public FeatureSpreadMode getFeatureSpread() {
        return featureSpread;
    }

    public void setFeatureSpread(FeatureSpreadMode mode) {
        if (featureSpread == mode) {
            return;
        }
        featureSpread = mode;
        fireModelChanged();
    }

    public List<FeatureSpreadMode>getFeatureSpreadModes() {
        return FeatureSpreadMode.VALUES;
    }

    public FeaturePositionMode getFeaturePositionMode() {
        return featurePositionMode;
    }

    public void setFeaturePositionMode(FeaturePositionMode mode) {
        if (featurePositionMode == mode) {
            return;
        }
        featurePositionMode = mode;
        fireModelChanged();
    }

    public List<FeaturePositionMode> getFeaturePositionModes() {
        return featurePositionModes;
    }

    /**
     * The given list is stored as is, and the current mode is checked against it again, so
     * narrowing the list can move the selection. For example, allowing only ON_SEQUENCE while
     * NEXT_TO_SEQUENCE is selected switches it to ON_SEQUENCE.
     */
    public void setFeaturePositionModes(List<FeaturePositionMode> modes) {
        featurePositionModes = modes;
        featurePositionMode = getValidFeaturePositionMode(featurePositionMode);
        fireModelChanged();
    }

    /**
     * Falls back to the first allowed mode, or to NEXT_TO_SEQUENCE when the list is empty.
     */
    private FeaturePositionMode getValidFeaturePositionMode(
            FeaturePositionMode mode) {
        if (featurePositionModes.contains(mode)) {
            return mode;
        }
        return featurePositionModes.isEmpty() ? FeaturePositionMode.NEXT_TO_SEQUENCE : featurePositionModes.get(0);
    }

    public FeatureNameMode getFeatureNameMode() {
        return featureNameMode;
    }

    /**
     * The equality check uses the requested mode, and the stored mode is the validated one, which
     * can differ from what was asked for.
     */
    public void setFeatureNameMode(FeatureNameMode mode) {
        if (featureNameMode == mode) {
            return;
        }
        featureNameMode = getValidFeatureNameMode(mode);
        fireModelChanged();
    }

    public List<FeatureNameMode> getFeatureNameModes() {
        return featureNameModes;
    }

    public void setFeatureNameModes(List<FeatureNameMode> modes) {
        // A copy of the given list is stored, so later changes to the caller's list do not affect
        // this model.
        featureNameModes = new ArrayList<FeatureNameMode>(modes);
        featureNameMode = getValidFeatureNameMode(featureNameMode);
        fireModelChanged();
    }

    /**
     * Falls back to the last allowed mode, or to NONE when the list is empty. With allowed modes
     * [NONE], a request for STACKED yields NONE.
     */
    private FeatureNameMode getValidFeatureNameMode(FeatureNameMode mode) {
        if (featureNameModes.contains(mode)) {
            return mode;
        }
        return featureNameModes.isEmpty() ? FeatureNameMode.NONE : featureNameModes.get(featureNameModes.size()-1);
    }

    @Override
    public String getId() {
        return "FeatureLayoutModel";
    }

    /**
     * Restores the non-compact defaults whatever form the constructor used, keeping the position
     * and name defaults within the allowed lists.
     */
    public void setToFactory() {
        showArrows = true;
        showGradients = true;
        featureSpread = FeatureSpreadMode.LITTLE_OFFSET;
        featurePositionMode = getValidFeaturePositionMode(FeaturePositionMode.NEXT_TO_SEQUENCE);
        featureNameMode = getValidFeatureNameMode(FeatureNameMode.STACKED);
        showFeatures = true;
        fireModelChanged();
    }

}
