/*
 * Holds the fixed array of info providers for a sequence side panel, the indices of the providers
 * used for foreground, background and line colour (-1 for none), and one show flag per provider.
 * Each setter changes state only when the value differs and then notifies the registered
 * SequenceInfoListeners. Events raised by the providers' own models reach the same listeners
 * through one shared InfoListener. loadModel and saveModel convert this state to and from a State
 * keyed by provider ids rather than array positions. A saved choice therefore follows the provider
 * with that id, whatever its index.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.ColorInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.ColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProviderModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Side panel model holding the info providers and which of them are shown or used for coloring.
 */
public class SequenceInfoModel
        extends SidePanelModel
        implements Cleanupable {

    /**
     * The array is stored as passed, so indices used throughout refer to its order at construction
     * time.
     */
    public SequenceInfoModel(InfoProvider[] dataProviders, ColorGradient[] gradients) {
        super("Graph Info");
        this.dataProviders = dataProviders;
        // Listen for changes to any of the dataProviders
        final InfoListener dataProviderListener = new InfoListener() {
            @Override
            public void colorsChanged() {
                fireColorsChanged();
            }

            @Override
            public void graphChanged(boolean userStateInvolved) {
                fireGraphChanged(userStateInvolved);
            }

            @Override
            public void changeStarting() {
                fireChangeStarting();
            }

            @Override
            public void changeEnding() {
                fireChangeEnding();
            }
        };
        boolean hasColorProviders = false;
        for (InfoProvider dataProvider : dataProviders) {
            // Connect this listener to the model
            dataProvider.getInfoProviderModel().addInfoListener(dataProviderListener);
            // True when any provider is a ColorInfoProvider; it decides whether loadModel and
            // saveModel touch the colour keys at all.
            hasColorProviders = hasColorProviders || dataProvider instanceof ColorInfoProvider;
        }
        this.hasColorProviders = hasColorProviders;
        this.listeners = new ArrayList<SequenceInfoListener>();
        // Every show flag starts false, so no graph is shown until setShowGraph or loadModel turns
        // it on.
        this.showGraph = new boolean[dataProviders.length];
    }
    private final InfoProvider[] dataProviders;
    /**
     * These three hold indices into dataProviders, or -1 when nothing is selected, which the
     * getters report as null.
     */
    private int fgColorProvider = -1;
    private int bgColorProvider = -1;
    private int lineColorProvider = -1;
    private final boolean[] showGraph;
    private final List<SequenceInfoListener> listeners;
    private final boolean hasColorProviders;
    private static final String KEY_FG_COLOR_PROVIDER = "fgColorProvider2";
    private static final String KEY_BG_COLOR_PROVIDER = "bgColorProvider2";
    private static final String KEY_LINE_COLOR_PROVIDER = "lineColorProvider";
    private static final String KEY_SHOW_GRAPH = "showGraphIds";
    private static final String KEY_HIDE_GRAPH = "hideGraphIds";
    /**
     * Built lazily on first use and then reused, so an id that changes on a provider afterwards is
     * not seen by the id lookups.
     */
    private String[] providerIds;

    public InfoProvider[] getDataProviders() {
        return dataProviders;
    }

    public InfoProvider getDataProvider(int index) {
        return dataProviders[index];
    }

    /**
     * Returns the first provider whose id matches, or null when none does.
     */
    public InfoProvider getDataProvider(String id) {
        for (InfoProvider dataProvider : dataProviders) {
            if (dataProvider.getId().equals(id)) {
                return dataProvider;
            }
        }
        return null;
    }

    public ColorInfoProviderModel getFgColorProvider() {
        // The cast requires the selected provider's model to be a ColorInfoProviderModel,
        // otherwise it throws ClassCastException.
        return fgColorProvider == -1 ? null : (ColorInfoProviderModel) dataProviders[fgColorProvider].getInfoProviderModel();
    }

    public ColorInfoProviderModel getBgColorProvider() {
        return bgColorProvider == -1 ? null : (ColorInfoProviderModel) dataProviders[bgColorProvider].getInfoProviderModel();
    }

    public LineColorInfoProviderModel getLineColorProvider() {
        return lineColorProvider == -1 ? null : (LineColorInfoProviderModel) dataProviders[lineColorProvider].getInfoProviderModel();
    }

    /**
     * The index is stored without checking, so it must be -1 or a valid array index for the getter
     * to work; setting the same value again fires no event.
     */
    public void setFgColorProvider(int index) {
        if (fgColorProvider == index) {
            return;
        }
        int oldIndex = fgColorProvider;
        fgColorProvider = index;
        fireFgColorProviderChanged(oldIndex);
    }

    public void setBgColorProvider(int index) {
        if (bgColorProvider == index) {
            return;
        }
        int oldIndex = bgColorProvider;
        bgColorProvider = index;
        fireBgColorProviderChanged(oldIndex);
    }

    public void setLineColorProvider(int index) {
        if (lineColorProvider == index) {
            return;
        }
        int oldIndex = lineColorProvider;
        lineColorProvider = index;
        fireLineColorProviderChanged(oldIndex);
    }

    public void setFgColorProvider(String id) {
        // An unknown id falls back to the current index, so nothing changes and no event fires; a
        // null id clears the selection to -1.
        setFgColorProvider(getProviderIndex(id, fgColorProvider));
    }

    public void setBgColorProvider(String id) {
        setBgColorProvider(getProviderIndex(id, bgColorProvider));
    }

    public void setLineColorProvider(String id) {
        setLineColorProvider(getProviderIndex(id, lineColorProvider));
    }

    /**
     * Matches by id in array order and stops at the first hit; an unknown id changes nothing.
     */
    public void setShowGraph(String id, boolean show) {
        for (int i = 0; i < dataProviders.length; i++) {
            if (dataProviders[i].getId().equals(id)) {
                setShowGraph(i, show);
                break;
            }
        }
    }

    public boolean showGraph(int index) {
        return showGraph[index];
    }

    public boolean showGraph(String id) {
        for (int i = 0; i < dataProviders.length; i++) {
            if (Null.equals(dataProviders[i].getId(), id)) {
                return showGraph(i);
            }
        }
        return false;
    }

    /**
     * Returning early on an unchanged flag keeps listeners and the graph provider from hearing
     * redundant events.
     */
    public void setShowGraph(int index, boolean show) {
        if (showGraph[index] == show) {
            return;
        }
        showGraph[index] = show;
        fireShowGraphChanged(index);
    }

    /**
     * Add listener.
     */
    public void addListener(SequenceInfoListener listener) {
        // Duplicates are kept, so a listener added twice receives every event twice.
        listeners.add(listener);
    }

    /**
     * Remove listener.
     */
    public void removeListener(SequenceInfoListener listener) {
        // ArrayList.remove drops only the first matching entry.
        listeners.remove(listener);
    }

    private void fireFgColorProviderChanged(int oldIndex) {
        // Listeners are walked in registration order over the live list, so a callback that adds
        // or removes a listener would make the loop throw ConcurrentModificationException.
        for (SequenceInfoListener listener : listeners) {
            listener.fgColorProviderChanged(oldIndex, fgColorProvider);
        }
    }

    private void fireBgColorProviderChanged(int oldIndex) {
        for (SequenceInfoListener listener : listeners) {
            listener.bgColorProviderChanged(oldIndex, bgColorProvider);
        }
    }

    private void fireLineColorProviderChanged(int oldIndex) {
        for (SequenceInfoListener listener : listeners) {
            listener.lineColorProviderChanged(oldIndex, lineColorProvider);
        }
    }

    private void fireColorsChanged() {
        for (SequenceInfoListener listener : listeners) {
            listener.colorsChanged();
        }
    }

    private void fireGraphChanged(boolean userStateInvolved) {
        for (SequenceInfoListener listener : listeners) {
            listener.graphChanged(userStateInvolved);
        }
    }

    /**
     * The new flag is read from showGraph, so the flag must be written before this is called, as
     * setShowGraph and loadModel do.
     */
    private void fireShowGraphChanged(int index) {
        for (SequenceInfoListener listener : listeners) {
            listener.showGraphChanged(index, showGraph[index]);
        }
        // After the panel listeners, a GraphInfoProvider's own model is also told, so the provider
        // can act on its visibility.
        if (dataProviders[index] instanceof GraphInfoProvider) {
            ((GraphInfoProvider) dataProviders[index]).getInfoProviderModel().showGraphChanged(showGraph[index]);
        }
    }

    private void fireChangeStarting() {
        for (SequenceInfoListener listener : listeners) {
            listener.changeStarting();
        }
    }

    private void fireChangeEnding() {
        for (SequenceInfoListener listener : listeners) {
            listener.changeEnding();
        }
    }

    public void loadModel(State model) {
        // The colour keys are read only when colour providers exist, matching what saveModel
        // writes.
        if (hasColorProviders) {
            if (model.containsKey(KEY_FG_COLOR_PROVIDER)) {
                // A null saved value (written by saveModel when nothing was selected) maps to -1;
                // an id no provider has keeps the current selection.
                setFgColorProvider(getProviderIndex((String) model.get(KEY_FG_COLOR_PROVIDER, String.class),
                                                    fgColorProvider));
            }
            if (model.containsKey(KEY_BG_COLOR_PROVIDER)) {
                setBgColorProvider(getProviderIndex((String) model.get(KEY_BG_COLOR_PROVIDER, String.class),
                                                    bgColorProvider));
            }
            if (model.containsKey(KEY_LINE_COLOR_PROVIDER)) {
                setLineColorProvider(getProviderIndex((String) model.get(KEY_LINE_COLOR_PROVIDER, String.class),
                                                      lineColorProvider));
            }
        }
        // Either set may be absent from the State and then reads as null, which the checks below
        // treat as empty.
        @SuppressWarnings("unchecked")
        final Set<String> graphsShown = (Set<String>) model.get(KEY_SHOW_GRAPH, Set.class);
        @SuppressWarnings("unchecked")
        final Set<String> graphsHidden = (Set<String>) model.get(KEY_HIDE_GRAPH, Set.class);
        for (int j = 0; j < dataProviders.length; j++) {
            final String id = dataProviders[j].getId();
            final boolean explicitlyShown = graphsShown != null && graphsShown.contains(id);
            final boolean explicitlyHidden = graphsHidden != null && graphsHidden.contains(id);
            final boolean currentlyShown = showGraph[j];
            // An id in the shown set wins over the hidden set, and a provider listed in neither
            // keeps its current flag, so state saved with fewer providers leaves new ones
            // untouched.
            if (explicitlyShown && !currentlyShown) {
                showGraph[j] = true;
                fireShowGraphChanged(j);
            } else {
                if (explicitlyHidden && currentlyShown) {
                    showGraph[j] = false;
                    fireShowGraphChanged(j);
                }
            }
        }
    }

    public State saveModel() {
        State model = new State();
        // Each selection is written as a provider id, with -1 written as null, so it can be
        // matched again by id on load.
        if (hasColorProviders) {
            model.put(KEY_FG_COLOR_PROVIDER, getProviderId(fgColorProvider));
            model.put(KEY_BG_COLOR_PROVIDER, getProviderId(bgColorProvider));
            model.put(KEY_LINE_COLOR_PROVIDER, getProviderId(lineColorProvider));
        }
        final Set<String> graphsShown = new HashSet<String>();
        final Set<String> graphsHidden = new HashSet<String>();
        // Every provider lands in exactly one of the two sets; providers sharing an id collapse to
        // a single entry.
        for (int i = 0; i < showGraph.length; i++) {
            (showGraph[i] ? graphsShown : graphsHidden).add(dataProviders[i].getId());
        }
        model.put(KEY_SHOW_GRAPH, graphsShown);
        model.put(KEY_HIDE_GRAPH, graphsHidden);
        return model;
    }

    private String[] getProviderIds() {
        if (providerIds == null) {
            providerIds = new String[dataProviders.length];
            for (int i = 0; i < dataProviders.length; i++) {
                providerIds[i] = dataProviders[i].getId();
            }
        }
        return providerIds;
    }

    /**
     * Get index for id.
     *
     * @return index of specified provider, -1 if id is null. If provider could not be found, resultWhenIdUnknown is returned.
     */
    private int getProviderIndex(String id, int resultWhenIdUnknown) {
        // Null means no selection, so it gives -1 rather than the fallback.
        if (id == null) {
            return -1;
        }
        final int index = ArrayTools.indexOfEquals(getProviderIds(), id);
        // A negative lookup result means the id is unknown; for example, with ids a and b, looking
        // up c with fallback 1 returns 1.
        return index < 0 ? resultWhenIdUnknown : index;
    }

    private String getProviderId(int index) {
        // -1 gives null; any other value must be a valid index into the cached id array.
        return index == -1 ? null : getProviderIds()[index];
    }

    @Override
    public String getId() {
        return "SequenceInfoModel";
    }

    @Override
    public void cleanup() {
        // Only providers that are Cleanupable are cleaned up; the rest are left as they are.
        for (InfoProvider dataProvider : dataProviders) {
            if (dataProvider instanceof Cleanupable) {
                ((Cleanupable) dataProvider).cleanup();
            }
        }
    }
}
