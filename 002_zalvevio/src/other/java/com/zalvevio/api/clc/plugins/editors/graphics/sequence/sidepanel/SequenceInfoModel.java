/*
 * Holds the graph and colour state for a set of InfoProviders. It records which provider colours
 * the foreground, the background and the lines, by array index with -1 meaning none, and which
 * graphs are shown. Events from the providers' own InfoListener and from the model's setters all
 * go out to the registered SequenceInfoListeners. Saved state refers to providers by id rather
 * than index, and loadModel maps ids back to indices, so state still applies when the provider
 * order differs. cleanup passes on to the providers that support it.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.ColorInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProvider;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SequenceInfoModel extends SidePanelModel implements Cleanupable {
    
    /**
     * The order of this array defines every index used by the colour-provider fields and by
     * showGraph.
     */
    private final InfoProvider[] dataProviders;

    /**
     * True when at least one provider is a ColorInfoProvider. Colour-provider keys are saved and
     * loaded only in that case.
     */
    private final boolean hasColorProviders;

    private int fgColorProvider = -1;

    private int bgColorProvider = -1;

    private int lineColorProvider = -1;

    /**
     * One flag per provider, parallel to dataProviders. All flags start false, so no graph is
     * shown until one is set or loaded.
     */
    private final boolean[] showGraph;

    private final List<SequenceInfoListener> listeners;

    private static final String KEY_FG_COLOR_PROVIDER = "fgColorProvider2";

    private static final String KEY_BG_COLOR_PROVIDER = "bgColorProvider2";

    private static final String KEY_LINE_COLOR_PROVIDER = "lineColorProvider";

    private static final String KEY_SHOW_GRAPH = "showGraphIds";

    private static final String KEY_HIDE_GRAPH = "hideGraphIds";

    /**
     * A cache of provider ids in dataProviders order, filled on first use; see getProviderIds.
     */
    private String[] providerIds;

    public SequenceInfoModel(InfoProvider[] dataProviders, ColorGradient[] colorGradients) {
        super("Graph Info");
        this.dataProviders = dataProviders;

        // A single listener, shared by all providers, relays their events unchanged to this
        // model's listeners.
        InfoListener infoListener = new InfoListener() {

            public void colorsChanged() {
                fireColorsChanged();
            }

            public void graphChanged(boolean layoutOnly) {
                fireGraphChanged(layoutOnly);
            }

            public void changeStarting() {
                fireChangeStarting();
            }

            public void changeEnding() {
                fireChangeEnding();
            }
        };

        boolean hasCPs = false;
        for (InfoProvider dp : dataProviders) {
            dp.addInfoListener(infoListener);
            hasCPs = hasCPs || dp instanceof ColorInfoProvider;
        }
        this.hasColorProviders = hasCPs;

        this.listeners = new ArrayList<SequenceInfoListener>();
        this.showGraph = new boolean[dataProviders.length];
    }

    /**
     * Returns the model's own array, so writes to it affect the model.
     */
    public InfoProvider[] getDataProviders() {
        return this.dataProviders;
    }

    public InfoProvider getDataProvider(int index) {
        return dataProviders[index];
    }

    public InfoProvider getDataProvider(String id) {
        for (InfoProvider dp : dataProviders) {
            if (dp.getId().equals(id)) {
                return dp;
            }
        }
        return null;
    }

    /**
     * The stored index must point at a ColorInfoProvider, or the cast throws ClassCastException.
     * An index of -1 gives null.
     */
    public ColorInfoProvider getFgColorProvider() {
        return fgColorProvider == -1 ? null : (ColorInfoProvider) dataProviders[fgColorProvider];
    }

    public ColorInfoProvider getBgColorProvider() {
        return bgColorProvider == -1 ? null : (ColorInfoProvider) dataProviders[bgColorProvider];
    }

    public LineColorInfoProvider getLineColorProvider() {
        return lineColorProvider == -1 ? null : (LineColorInfoProvider) dataProviders[lineColorProvider];
    }

    /**
     * Listeners are told only on a real change, receiving the old index and the new one read from
     * the field after it is set. The index is stored as given; it must be -1 or a valid index into
     * dataProviders for the getters to work.
     */
    public void setFgColorProvider(int fgColorProvider) {
        if (this.fgColorProvider == fgColorProvider) {
            return;
        }
        int old = this.fgColorProvider;
        this.fgColorProvider = fgColorProvider;
        fireFgColorProviderChanged(old);
    }

    public void setBgColorProvider(int bgColorProvider) {
        if (this.bgColorProvider == bgColorProvider) {
            return;
        }
        int old = this.bgColorProvider;
        this.bgColorProvider = bgColorProvider;
        fireBgColorProviderChanged(old);
    }

    public void setLineColorProvider(int lineColorProvider) {
        if (this.lineColorProvider == lineColorProvider) {
            return;
        }
        int old = this.lineColorProvider;
        this.lineColorProvider = lineColorProvider;
        fireLineColorProviderChanged(old);
    }

    /**
     * Resolves an id through getProviderIndex. A null id clears the provider to -1, and an unknown
     * id keeps the current one. For example, with ids [gc, cov] and fg at 1: "gc" sets 0, "x"
     * leaves 1 and fires nothing, and null sets -1.
     */
    public void setFgColorProvider(String index) {
        int idx = getProviderIndex(index, fgColorProvider);
        setFgColorProvider(idx);
    }

    public void setBgColorProvider(String index) {
        int idx = getProviderIndex(index, bgColorProvider);
        setBgColorProvider(idx);
    }

    public void setLineColorProvider(String index) {
        int idx = getProviderIndex(index, lineColorProvider);
        setLineColorProvider(idx);
    }

    /**
     * Set the value of 'show graph' for a given graph id
     * @param id the id to set the value for
     * @param value whether the graph should be shown
     */
    public void setShowGraph(String id, boolean value) {
        // Only the first provider with this id is changed, and an unknown id does nothing. Each
        // provider's getId() must be non-null here, since equals is called on it.
        for (int i = 0; i < dataProviders.length; ++i) {
            if (dataProviders[i].getId().equals(id)) {
                setShowGraph(i, value);
                break;
            }
        }
    }

    public boolean showGraph(int index) {
        return showGraph[index];
    }

    /**
     * Compares ids with Null.equals. An id that matches no provider gives false.
     */
    public boolean showGraph(String id) {
        for (int i = 0; i < dataProviders.length; ++i) {
            if (Null.equals(dataProviders[i].getId(), id)) {
                return showGraph(i);
            }
        }
        return false;
    }

    /**
     * Fires only when the flag actually changes. loadModel flips graphs through the same
     * fireShowGraphChanged path.
     */
    public void setShowGraph(int index, boolean show) {
        if (showGraph[index] == show) {
            return;
        }
        showGraph[index] = show;
        fireShowGraphChanged(index);
    }

    /**
     * Listeners are kept in an ArrayList, so a listener added twice is called twice, and
     * removeListener takes out one occurrence per call.
     */
    public void addListener(SequenceInfoListener inl) {
        listeners.add(inl);
    }

    public void removeListener(SequenceInfoListener inl) {
        listeners.remove(inl);
    }

    private void fireFgColorProviderChanged(int oldIndex) {
        for (SequenceInfoListener inl : listeners) {
            inl.fgColorProviderChanged(oldIndex, fgColorProvider);
        }
    }

    private void fireBgColorProviderChanged(int oldIndex) {
        for (SequenceInfoListener inl : listeners) {
            inl.bgColorProviderChanged(oldIndex, bgColorProvider);
        }
    }

    private void fireLineColorProviderChanged(int oldIndex) {
        for (SequenceInfoListener inl : listeners) {
            inl.lineColorProviderChanged(oldIndex, lineColorProvider);
        }
    }

    private void fireColorsChanged() {
        for (SequenceInfoListener inl : listeners) {
            inl.colorsChanged();
        }
    }

    private void fireGraphChanged(boolean layoutOnly) {
        for (SequenceInfoListener inl : listeners) {
            inl.graphChanged(layoutOnly);
        }
    }

    /**
     * The listeners hear first; after that, a GraphInfoProvider at this index is told its new
     * visibility directly.
     */
    private void fireShowGraphChanged(int index) {
        for (SequenceInfoListener inl : listeners) {
            inl.showGraphChanged(index, showGraph[index]);
        }
        if (dataProviders[index] instanceof GraphInfoProvider) {
            ((GraphInfoProvider) dataProviders[index]).showGraphChanged(showGraph[index]);
        }
    }

    private void fireChangeStarting() {
        for (SequenceInfoListener inl : listeners) {
            inl.changeStarting();
        }
    }

    private void fireChangeEnding() {
        for (SequenceInfoListener inl : listeners) {
            inl.changeEnding();
        }
    }

    /**
     * Colour providers are restored only when the model has colour providers and the key is
     * present. Ids are mapped back to indices: a stored null gives -1, and an id no longer present
     * keeps the current index.
     */
    public void loadModel(State state) {
        if (hasColorProviders) {
            if (state.containsKey(KEY_FG_COLOR_PROVIDER)) {
                int idx = getProviderIndex((String) state.get(KEY_FG_COLOR_PROVIDER, String.class), fgColorProvider);
                setFgColorProvider(idx);
            }
            if (state.containsKey(KEY_BG_COLOR_PROVIDER)) {
                int idx = getProviderIndex((String) state.get(KEY_BG_COLOR_PROVIDER, String.class), bgColorProvider);
                setBgColorProvider(idx);
            }
            if (state.containsKey(KEY_LINE_COLOR_PROVIDER)) {
                int idx = getProviderIndex((String) state.get(KEY_LINE_COLOR_PROVIDER, String.class), lineColorProvider);
                setLineColorProvider(idx);
            }
        }

        Set<String> show = (Set<String>) state.get(KEY_SHOW_GRAPH, Set.class);
        Set<String> hide = (Set<String>) state.get(KEY_HIDE_GRAPH, Set.class);
        // Each provider is shown if its id is in the saved show set and hidden if it is in the
        // hide set. Otherwise it is left as it is, for example a provider added since the state
        // was saved. Events fire only for graphs that flip.
        for (int i = 0; i < dataProviders.length; ++i) {
            String id = dataProviders[i].getId();
            boolean showThis = show != null && show.contains(id);
            boolean hideThis = hide != null && hide.contains(id);
            boolean shouldShow = showGraph[i];
            if (showThis && !shouldShow) {
                showGraph[i] = true;
                fireShowGraphChanged(i);
            } else if (hideThis && shouldShow) {
                showGraph[i] = false;
                fireShowGraphChanged(i);
            }
        }
    }

    public State saveModel() {
        State state = new State();
        if (hasColorProviders) {
            // A provider that is not set is stored as a null id.
            state.put(KEY_FG_COLOR_PROVIDER, getProviderId(fgColorProvider));
            state.put(KEY_BG_COLOR_PROVIDER, getProviderId(bgColorProvider));
            state.put(KEY_LINE_COLOR_PROVIDER, getProviderId(lineColorProvider));
        }

        // Store the ids of the shown and of the hidden graphs
        Set<String> show = new HashSet<String>();
        Set<String> hide = new HashSet<String>();
        // Every provider id lands in exactly one of the two sets, so loadModel can tell a hidden
        // graph from one it never saw.
        for (int i = 0; i < showGraph.length; ++i) {
            Set<String> k = showGraph[i] ? show : hide;
            k.add(dataProviders[i].getId());
        }
        state.put(KEY_SHOW_GRAPH, show);
        state.put(KEY_HIDE_GRAPH, hide);

        return state;
    }

    /**
     * Built on first use and reused afterwards, so ids are read from the providers only once.
     */
    private String[] getProviderIds() {
        if (providerIds == null) {
            providerIds = new String[dataProviders.length];
            for (int i = 0; i < dataProviders.length; ++i) {
                providerIds[i] = dataProviders[i].getId();
            }
        }
        return providerIds;
    }

    /**
     * A null id means none and gives -1. An id that is not found falls back to defIndex, which
     * callers pass as the current index, so an unknown id changes nothing.
     */
    private int getProviderIndex(String index, int defIndex) {
        if (index == null) {
            return -1;
        }
        int idx = ArrayTools.indexOfEquals(getProviderIds(), index);
        return idx < 0 ? defIndex : idx;
    }

    private String getProviderId(int index) {
        if (index == -1) {
            return null;
        }
        return getProviderIds()[index];
    }

    public String getId() {
        return "SequenceInfoModel";
    }

    /**
     * Passes cleanup on to each provider that implements Cleanupable; other providers are skipped.
     */
    public void cleanup() {
        for (InfoProvider infop : this.dataProviders) {
            if (infop instanceof Cleanupable) {
                ((Cleanupable) infop).cleanup();
            }
        }
    }
}
