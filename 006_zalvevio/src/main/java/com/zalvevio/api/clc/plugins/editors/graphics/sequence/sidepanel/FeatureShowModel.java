/*
 * Keeps, for each annotation type name, whether that type is shown and which color it is drawn in,
 * and notifies side-panel listeners when these change. The set of types comes only from the
 * constructor or setTypes; the other setters adjust existing entries, and loaded state is merged
 * into them rather than replacing them. Lookups for unknown types fall back to hidden and
 * DEFAULT_COLOR.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FeatureShowModel extends SidePanelModel implements FeatureShowModelIF {

    /**
     * Null only until the constructor's setTypes call; shouldShow and getColor treat null as no
     * types.
     */
    private Map<String, ShowInfo> showMap                         = null;
    public static final Color     DEFAULT_COLOR                   = Color.CYAN;
    private static final String   KEY_SHOW_LIST                   = "showList2";

    public FeatureShowModel(Collection<String> types) {
        super("Annotation types");
        setTypes(types);
    }

    /**
     * Builds a fresh map for the given types and carries over each type's flag and color when the
     * old map has it. New types start shown with their default color, and so does every type on
     * the first call; types missing from the argument are dropped.
     */
    public void setTypes(Collection<String> types) {
        HashMap<String, ShowInfo> map = new HashMap<>();
        for (String key : types) {
            boolean b = false;
            Color c = null;
            if (this.showMap == null) {
                b = true;
                c = getDefaultColor(key);
            }
            else {
                ShowInfo si = this.showMap.get(key);
                if (si == null) {
                    b = true;
                    c = getDefaultColor(key);
                    if (c == null) {
                        c = DEFAULT_COLOR;
                    }
                }
                else {
                    b = si.shouldShow;
                    c = si.color;
                }
            }
            map.put(key, new ShowInfo(b, c));
        }
        this.showMap = map;
        fireModelChanged();
    }

    protected void loadModel(State model) {
        // Only types already in the map take saved values; saved entries for other types are
        // ignored, and the set of types stays unchanged.
        Map<String, ShowInfo> map = (Map<String, ShowInfo>) model.get(KEY_SHOW_LIST, Map.class);
        if (map != null) {
            for (Map.Entry<String, ShowInfo> entry : this.showMap.entrySet()) {
                String key = entry.getKey();
                ShowInfo si = entry.getValue();
                ShowInfo saved = map.get(key);
                if (si != null && saved != null) {
                    si.shouldShow = saved.shouldShow;
                    si.color = saved.color;
                }
            }
            // Listeners are notified only when a saved map was found.
            fireModelChanged();
        }
    }

    protected State saveModel() {
        State model = new State();
        model.put(KEY_SHOW_LIST, this.showMap);
        return model;
    }

    /**
     * Returns a live view of the current map's keys; after setTypes swaps in a new map, a set
     * returned earlier still reflects the old one.
     */
    public Set<String> getTypes() {
        return this.showMap.keySet();
    }

    private void setShowStatusForAll(boolean shouldShow) {
        Collection<ShowInfo> values = this.showMap.values();
        for (ShowInfo showInfo : values) {
            showInfo.shouldShow = shouldShow;
        }
        fireModelChanged();
    }

    public void setShowAll() {
        setShowStatusForAll(true);
    }

    public void setShowNone() {
        setShowStatusForAll(false);
    }

    /**
     * Fires only on a real change, so echoing the model's own value back, as the view's check
     * boxes do, sends no event.
     */
    public void setShouldShow(String type, boolean shouldShow) {
        ShowInfo si = this.showMap.get(type);
        boolean modelChanged = false;
        if (si == null) {
            Color color = getDefaultColor(type);
            if (color == null) {
                color = DEFAULT_COLOR;
            }
            si = new ShowInfo(shouldShow, color);
            modelChanged = true;
        }

        if (si.shouldShow != shouldShow) {
            si.shouldShow = shouldShow;
            modelChanged = true;
        }

        if (modelChanged) {
            fireModelChanged();
        }
    }

    /**
     * Never returns null: a type with no mapped color gets DEFAULT_COLOR.
     */
    public Color getDefaultColor(String type) {
        Color color = null;
        color = FeatureColorMap.getColor(type);
        if (color == null) {
            return FeatureShowModel.DEFAULT_COLOR;
        }
        return color;
    }

    @Override
    public boolean shouldShow(String type) {
        if (this.showMap == null) {
            return false;
        }
        ShowInfo si = this.showMap.get(type);
        if (si == null) {
            return false;
        }
        return si.shouldShow;
    }

    public void setColor(String type, Color color) {
        ShowInfo si = this.showMap.get(type);
        if (si == null) {
            //should not happen
            boolean shownByDefault = FeatureTypes.isShownByDefault(type);
            si = new ShowInfo(shownByDefault, color);
        }
        si.color = color;
        fireModelChanged();
    }

    public Color getColor(String type) {
        if (this.showMap == null) {
            return FeatureShowModel.DEFAULT_COLOR;
        }
        ShowInfo si = this.showMap.get(type);
        if (si == null) {
            return FeatureShowModel.DEFAULT_COLOR;
        }
        return si.color;
    }

    @Override
    public String getId() {
        return "FeatureShowModel";
    }

    public void setToFactory() {
        // A put to a key that already exists replaces the value without structurally changing the
        // map, so iterating the key set at the same time does not fail.
        for (String key : this.showMap.keySet()) {
            boolean shownByDefault = FeatureTypes.isShownByDefault(key);
            Color color = FeatureColorMap.getColor(key);
            this.showMap.put(key, new ShowInfo(shownByDefault, color));
        }
        fireModelChanged();
    }

}
