package com.zalvevio.api.clc.editors.graphics.sankey.grouping;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Side panel model for choosing the Groupers of a Sankey plot, with an optional continuous-flow
 * setting. The grouping is persisted as Grouper captions rather than as the Grouper objects.
 */
public abstract class SankeyGroupingSidePanelModel<G> extends SidePanelModel {
    public static final String TITLE = "Grouping";
    /**
     * State key whose value is the list of selected Grouper captions, most significant first.
     */
    protected static final String SELECTED_GROUPERS_UKEY = "selectedGroupers";
    /**
     * State key for the continuous-flow Boolean; loadModel reads it only when the toggle is
     * available.
     */
    protected static final String CONTINUOUS_FLOW_UKEY = "continuousFlow";

    public SankeyGroupingSidePanelModel() {
        super(TITLE);
    }

    /**
     * Return a pool of all Groupers the user might want to use.
     * This List can be used for the GUI for the user to choose from.
     * The returned list should not be modified.
     *
     * @return a pool of all Groupers the user might want to use
     */
    public abstract List<? extends G> getAvailableGroupers();

    /**
     * Get the Groupers currently in use when grouping SANKEY elements, sorted most significant first to identify the group.
     * <p>
     * Changing the returned List does not change which Groupers are in use, and neither does changing the Grouper objects.
     * Use {@link #setSelectedGroupers(java.util.List)} for that.
     *
     * @return the List of currently used Groupers
     */
    public abstract List<? extends G> getSelectedGroupers();

    /**
     * Get the caption string describing the given Grouper used in the GUI
     *
     * @param grouper a Grouper
     * @return a caption string describing the Grouper
     */
    public abstract String getCaption(G grouper);

    /**
     * Set the SANKEY grouping to use the given Groupers, sorted most significant first to identify the group.
     * Note that changing the given List later on does not change which Groupers are in use.
     *
     * @param selectedGroupers a List of Groupers
     */
    public abstract void setSelectedGroupers(List<? extends G> selectedGroupers);

    /**
     * Set the Grouping to factory settings.
     */
    protected abstract void setSelectedGroupersToFactory();

    /**
     * True if the Continuous Flows toggle should be shown in the GUI
     */
    public boolean isContinuousFlowToggleAvailable() {
        // Subclasses that keep this false need not override isContinuousFlow or setContinuousFlow.
        // The load code and the view call those only when this returns true.
        return false;
    }

    /**
     * Reason that Continuous Flows is disabled in the GUI
     */
    public String getContinuousFlowDisabledReason() {
        // Null means the toggle is enabled. A non-null text disables the checkbox and becomes its
        // tooltip.
        return null;
    }

    /**
     * Reports whether continuous flows should be shown in Sankey diagrams.
     *
     * @return true if continuous flows should be shown in Sankey diagrams.
     */
    public boolean isContinuousFlow() {
        throw new UnsupportedOperationException("This method must be overridden when isContinuousFlowToggleAvailable() returns true");
    }

    /**
     * Change the continuous flow setting.
     *
     * @param continuousFlow true if continuous flows should be shown in Sankey diagrams.
     */
    public void setContinuousFlow(boolean continuousFlow) {
        throw new UnsupportedOperationException("This method must be overridden when isContinuousFlowToggleAvailable() returns true");
    }

    @Override
    protected void loadModel(State state) {
        // The list is fetched with the raw List class, so its element types are not checked here.
        List<String> captions = state.get(SELECTED_GROUPERS_UKEY, List.class);
        if (captions != null) {
            trySelectByCaptions(captions);
        }
        // Guarded because the default setContinuousFlow throws.
        if (isContinuousFlowToggleAvailable()) {
            Boolean continuousFlow = state.get(CONTINUOUS_FLOW_UKEY, Boolean.class);
            if (continuousFlow != null) {
                setContinuousFlow(continuousFlow);
            }
        }
    }

    /**
     * A best effort to change the current selected Groupers to the named Groupers.
     * If not all named Groupers are found in the list of available Groupers, no update occurs.
     *
     * @param captions the grouper names
     */
    protected void trySelectByCaptions(List<String> captions) {
        List<? extends G> availableGroupers = getAvailableGroupers();
        List<? extends G> selectedGroupers = tryGetByCaption(availableGroupers, captions);
        // Selection changes only if every caption matched. For example, 3 saved captions with 2
        // found leave the selection unchanged. An empty saved list matches trivially and selects
        // no Groupers.
        if (selectedGroupers.size() == captions.size()) {
            setSelectedGroupers(selectedGroupers);
        }
    }

    /**
     * Captions are matched in their own order, each to the first available Grouper with an equal
     * caption. Unmatched captions are skipped, so the result can be shorter than the captions
     * list.
     */
    protected List<? extends G> tryGetByCaption(List<? extends G> lookAmong, List<String> captions) {
        List<G> result = new ArrayList<>(captions.size());
        for (String caption : captions) {
            for (G availableGrouper : lookAmong) {
                String curCaption = getCaption(availableGrouper);
                if (caption.equals(curCaption)) {
                    result.add(availableGrouper);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    protected State saveModel() {
        State state = new State();
        List<? extends G> selectedGroupers = getSelectedGroupers();
        List<String> captions = new ArrayList<>(selectedGroupers.size());
        for (G selectedGrouper : selectedGroupers) {
            captions.add(getCaption(selectedGrouper));
        }
        state.put(SELECTED_GROUPERS_UKEY, captions);
        return state;
    }

    /**
     * Resets only the Groupers; the continuous-flow setting is left as is.
     */
    public void setToFactory() {
        setSelectedGroupersToFactory();
    }


}
