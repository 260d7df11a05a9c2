/*
 * Extends the assembly side-panel settings with two persisted options: a flag that lifts the
 * stacked-row limit, and an insertion threshold. Each setter acts only when the value actually
 * changes, then calls fireModelChanged; the threshold setter first notifies its own registered
 * listeners with the new value. saveModel adds both options to the State built by the superclass,
 * and doLoadModel reads them back after the superclass has loaded its part.
 */
package com.zalvevio.api.genomics.base.immune.alignment.editor;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;

import java.util.ArrayList;
import java.util.Collection;

public class ClonotypeAlignmentAssemblySidePanelModel extends AssemblySidePanelModel {
    private static final String INSERTION_THRESHOLD_UKEY = "insertionThreshold";
    public static final String NO_LIMIT_CAPTION = "Show all reads";
    private static final double INSERTION_THRESHOLD_DEFAULT = 1.0;

    private static final String SHOW_ALL_READS_UKEY = "showAllReads";
    private static final boolean SHOW_ALL_READS_DEFAULT = false;

    /**
     * Starts at 1.0 and changes only through setInsertionsThreshold or a loaded state.
     */
    private double insertionsThreshold = INSERTION_THRESHOLD_DEFAULT;
    private boolean showAllReads = SHOW_ALL_READS_DEFAULT;

    private final Collection<Listener> listeners = new ArrayList<>();

    public void setShowAllReads(boolean showAllReads) {
        if(this.showAllReads != showAllReads) {
            this.showAllReads = showAllReads;
            fireModelChanged();
        }
    }

    public boolean isShowAllReads() {
        return this.showAllReads;
    }

    /**
     * With show-all on, Integer.MAX_VALUE stands for no limit; otherwise the inherited limit
     * applies.
     */
    @Override
    public int getStackRowLimit() {
        if(isShowAllReads()) {
            return Integer.MAX_VALUE;
        }
        return super.getStackRowLimit();
    }

    @Override
    public String getStackRowLimitExceededMessage() {
        int stackRowLimit = this.getStackRowLimit();
        return "Only showing " + stackRowLimit + " rows. Adjust \"Packed read height\" or check \"" + NO_LIMIT_CAPTION + "\" to see more.";
    }

    @Override
    protected State saveModel() {
        State state = super.saveModel();
        state.put(SHOW_ALL_READS_UKEY, this.isShowAllReads());
        state.put(INSERTION_THRESHOLD_UKEY,this.getInsertionsThreshold());
        return state;
    }

    @Override
    protected void doLoadModel(State model) {
        super.doLoadModel(model);
        // A null result leaves the field as it was, so a state without these keys keeps the
        // current values.
        Boolean showAllReadsByState = model.get(SHOW_ALL_READS_UKEY, Boolean.class);
        if(showAllReadsByState != null) {
            // Assigned directly, so loading fires neither the model-changed event nor the
            // threshold listeners.
            this.showAllReads = showAllReadsByState;
        }
        Double insertionsThresholdByState = model.get(INSERTION_THRESHOLD_UKEY, Double.class);
        if(insertionsThresholdByState != null) {
            this.insertionsThreshold = insertionsThresholdByState;
        }
    }


    public double getInsertionsThreshold() {
        return insertionsThreshold;
    }

    public void setInsertionsThreshold(double insertionsThreshold) {
        if(this.insertionsThreshold != insertionsThreshold) {
            this.insertionsThreshold = insertionsThreshold;
            // Listeners run before fireModelChanged, so they see the new threshold before general
            // model observers do.
            for(Listener listener: listeners) {
                listener.onInsertionsThresholdChanged(insertionsThreshold);
            }
            fireModelChanged();
        }
    }

    /**
     * Kept in an ArrayList, so adding a listener twice notifies it twice, and removeListener drops
     * only one occurrence.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public interface Listener {
        void onInsertionsThresholdChanged(double insertionsThreshold);
    }
}
