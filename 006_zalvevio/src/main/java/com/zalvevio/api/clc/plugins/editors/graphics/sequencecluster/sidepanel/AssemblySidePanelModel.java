/*
 * Holds the read layout settings of an assembly view and persists them to a State. The settings
 * cover whether only sequences in view are shown, sequence ends, packed read height, mismatch
 * display in packed mode, disconnected pairs, compactness and the low coverage threshold. Most
 * setters store a value and call fireModelChanged. Loading reads each key and fires once at the
 * end. A separate list of search listeners receives forward and backward inconsistency searches
 * and low coverage searches, which this model only relays. Subclasses can change the default
 * compactness and packed height and narrow the list of allowed compactness modes.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.AbstractMatchStackModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssemblySidePanelModel extends SidePanelModel {

    public static final String PACKED_READ_HEIGHT_CAPTION = "Packed read height";

    /**
     * Packed heights, each with a display label and a cap on stack rows; for example, MEDIUM
     * allows 200 rows and VERYTALL 5000.
     */
    public enum PackedHeights {        
        FLAT("Flat", 30),
        LOW("Low", 120),
        MEDIUM("Medium", 200),
        TALL("Tall", 500),
        VERYTALL("Very tall", 5000);


        private String displayName;
        private int stackRowLimit;


        private PackedHeights(String displayName, int stackRowLimit) {
            this.displayName = displayName;
            this.stackRowLimit = stackRowLimit;
        }

        /**
         * Returns the label, so a list of these constants shows readable names.
         */
        @Override
        public String toString() {
            return this.displayName;
        }

        public int getStackRowLimit() {
            return this.stackRowLimit;
        }
    }

    protected boolean onlySequencesInView = false;
    private boolean showSequenceEnds = true;
    private int lowCoverageThreshold = 8;
    /**
     * This field is set through an overridable method while the object is being constructed. An
     * override therefore runs before the subclass's own fields are initialized and must not depend
     * on them.
     */
    private PackedHeights packedHeight = getDefaultPackedHeight();
    private boolean packedShowMismatches = true;
    private boolean pairsDisconnected = false;
    private List<AssemblySearchListener> searchListeners;

    protected CompactnessMode compactness = getDefaultCompactness();
    /**
     * Compactness is persisted as a number, and loading looks that number up as an index in this
     * list, so a subclass that narrows the list changes which mode a stored number selects.
     */
    protected List<CompactnessMode> validCompactnessModes = Arrays.asList(CompactnessMode.values());

    private static final String KEY_ONLY_SEQUENCES_IN_VIEW = "onlySequencesInView";
    private static final String KEY_SHOW_SEQUENCE_ENDS = "showSequenceEnds";
    private static final String KEY_LOW_COVERAGE_THRESHOLD = "lowCoverageThreshold";
    private static final String KEY_READ_LAYOUT_STYLE = "readLayoutStyle";
    private static final String KEY_PACKED_HEIGHT = "packedHeight";
    private static final String KEY_PACKED_SHOW_MISMATCHES = "packedShowMismatches";
    private static final String KEY_COMPACTNESS = "compactness";
    private static final String KEY_PAIRS_DISCONNECTED = "pairsDisconnected";

    public AssemblySidePanelModel(String title) {
        super(title);
        this.searchListeners = new CopyOnWriteArrayList<AssemblySearchListener>();
    }

    public AssemblySidePanelModel() {
        this("Read layout");
    }

    /**
     * Resets the listed settings and fires a single model change; pairsDisconnected is left as it
     * is.
     */
    public void setToFactory() {
        this.showSequenceEnds = true;
        this.onlySequencesInView = true;
        this.lowCoverageThreshold = 8;
        this.packedHeight = getDefaultPackedHeight();
        this.packedShowMismatches = true;
        this.compactness = getDefaultCompactness();
        fireModelChanged();
    }

    protected CompactnessMode getDefaultCompactness() {
        return CompactnessMode.NOT_COMPACT;
    }

    protected PackedHeights getDefaultPackedHeight() {
        return PackedHeights.MEDIUM;
    }

    /**
     * The reading happens in doLoadModel, which an override can extend, and one change
     * notification is fired after all values are read.
     */
    protected void loadModel(State model) {
        doLoadModel(model);
        fireModelChanged();
    }

    /**
     * Each key is optional: a missing value leaves the current setting unchanged, so a partial
     * state still loads.
     */
    protected void doLoadModel(State model) {
        Boolean b = (Boolean) model.get(KEY_ONLY_SEQUENCES_IN_VIEW, Boolean.class);
        if (b != null) {
            onlySequencesInView = b;
        }
        b = (Boolean) model.get(KEY_SHOW_SEQUENCE_ENDS, Boolean.class);
        if (b != null) {
            showSequenceEnds = b;
        }
        String s = (String) model.get(KEY_READ_LAYOUT_STYLE, String.class);
        s = (String) model.get(KEY_PACKED_HEIGHT, String.class);
        if (s != null) {
            // An unknown packed height name is ignored and the previous height is kept; valid
            // names are the constant names that saveModel writes.
            try {
                packedHeight = PackedHeights.valueOf(s);
            } catch (IllegalArgumentException e) {
            }
        }
        b = (Boolean) model.get(KEY_PACKED_SHOW_MISMATCHES, Boolean.class);
        if (b != null) {
            packedShowMismatches = b;
        }
        b = (Boolean) model.get(KEY_PAIRS_DISCONNECTED, Boolean.class);
        if (b != null) {
            pairsDisconnected = b;
        }
        Integer i = (Integer) model.get(KEY_LOW_COVERAGE_THRESHOLD, Integer.class);
        if (i != null) {
            lowCoverageThreshold = i;
        }
        i = (Integer) model.get(KEY_COMPACTNESS, Integer.class);
        // Example: with three valid modes, a stored 2 selects the third, while -1 or 3 leaves the
        // current compactness.
        if (i != null && 0 <= i && i < validCompactnessModes.size()) {
            compactness = validCompactnessModes.get(i);
        }
    }

    @Override
    protected State saveModel() {
        State map = new State();
        map.put(KEY_ONLY_SEQUENCES_IN_VIEW, onlySequencesInView);
        map.put(KEY_SHOW_SEQUENCE_ENDS, showSequenceEnds);
        map.put(KEY_LOW_COVERAGE_THRESHOLD, lowCoverageThreshold);
        map.put(KEY_COMPACTNESS, compactness.ordinal());
        // Saved by constant name rather than by label, so changing a display label does not affect
        // stored states.
        map.put(KEY_PACKED_HEIGHT, packedHeight.name());
        map.put(KEY_PACKED_SHOW_MISMATCHES, packedShowMismatches);
        map.put(KEY_PAIRS_DISCONNECTED, pairsDisconnected);
        return map;
    }

    @Override
    public String getId() {
        return "AssemblySidePanelModel";
    }

    public boolean isOnlySequencesInView() {
        return onlySequencesInView;
    }

    public void setOnlySequencesInView(boolean onlySequencesInView) {
        this.onlySequencesInView = onlySequencesInView;
        fireModelChanged();
    }

    public boolean showSequenceEnds() {
        return showSequenceEnds;
    }

    public void setShowSequenceEnds(boolean showSequenceEnds) {
        this.showSequenceEnds = showSequenceEnds;
        fireModelChanged();
    }

    public PackedHeights getPackedHeight() {
        return packedHeight;
    }

    /**
     * Follows the current packed height, for example 200 for MEDIUM.
     */
    public int getStackRowLimit() {
        return getPackedHeight().getStackRowLimit();
    }

    public String getStackRowLimitExceededMessage() {
        return AbstractMatchStackModel.getDefaultStackRowLimitExceededMessage(getStackRowLimit());
    }

    public void setPackedHeight(PackedHeights packedHeight) {
        this.packedHeight = packedHeight;
        fireModelChanged();
    }

    public boolean isPackedShowMismatches() {
        return packedShowMismatches;
    }

    public void setPackedShowMismatches(boolean packedShowMismatches) {
        this.packedShowMismatches = packedShowMismatches;
        fireModelChanged();
    }

    public boolean isPairsDisconnected() {
        return pairsDisconnected;
    }

    public void setPairsDisconnected(boolean pairsDisconnected) {
        this.pairsDisconnected = pairsDisconnected;
        fireModelChanged();
    }

    public int getLowCoverageThreshold() {
        return lowCoverageThreshold;
    }

    /**
     * Stores the threshold without firing a model change.
     */
    public void setLowCoverageThreshold(int lowCoverageThreshold) {
        this.lowCoverageThreshold = lowCoverageThreshold;
    }

    public CompactnessMode getCompactness() {
        return this.compactness;
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<CompactnessMode> getCompactnesses() {
        return AssemblySidePanelModel.this.validCompactnessModes;
    }

    public void setCompactness(CompactnessMode compactness) {
        // Returning early on an unchanged mode avoids a redundant change notification.
        if (this.compactness == compactness) {
            return;
        }
        this.compactness = compactness;
        fireModelChanged();
    }

    public void addSearchListener(AssemblySearchListener listener) {
        this.searchListeners.add(listener);
    }

    public void fireInconsistencySearchForward() {
        // The copy-on-write list iterates over a snapshot, so a listener added during a
        // notification is not called in that round.
        for (AssemblySearchListener listener : searchListeners) {
            listener.inconsistencySearchForward();
        }
    }

    public void fireInconsistencySearchBackward() {
        for (AssemblySearchListener listener : searchListeners) {
            listener.inconsistencySearchBackward();
        }
    }

    /**
     * Passes the threshold argument, not the stored field, and hands the same callback to every
     * listener.
     */
    public void fireLowCoverageSearch(int lowCoverageThreshold, Runnable runWhenDone) {
        for (AssemblySearchListener listener : searchListeners) {
            listener.lowCoverageSearch(lowCoverageThreshold, runWhenDone);
        }
    }
}
