package com.zalvevio.main.base.data.clusteringcollection.sankey;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.graphics.sankey.AutoOrderSankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotHolder;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotHolderEnvironment;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringCollection;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A SankeyPlotHolder for a {@link ClusteringCollection}.<br>
 * Contains logic for selecting which {@link ClusteringGroup} to include,
 * and optionally ordered the axes according to {@link AutoOrderSankeyPlotAccessor}.
 */
public class ClusteringCollectionSankeyPlotHolder extends SankeyPlotHolder {
    
    /**
     * Default to set reorder to
     */
    public static final boolean REORDER_DEFAULT = true;
    
    /**
     * Stays null until setClustering; getAvailableGroups is the only method here that checks for
     * that.
     */
    private ClusteringCollection clustering;
    /**
     * Starts empty, so recompute returns no plot and the message reads "No groups selected" until
     * a clustering is set.
     */
    private List<? extends ClusteringGroup> selectedGroups = Collections.emptyList();
    private boolean reorder = REORDER_DEFAULT;

    public ClusteringCollectionSankeyPlotHolder(SankeyPlotHolderEnvironment environment) {
        super(environment);
    }
    
    /**
     * Set the {@link ClusteringCollection} to base computations on.
     * Setting the {@link ClusteringCollection} will cause {@link #getSelectedGroups() the selected groups}
     * to be changed to the default (selecting all groups).
     * @param clustering The {@link ClusteringCollection} to base computations on.
     */
    public void setClustering(ClusteringCollection clustering) {
        this.clustering = clustering;
        // The selection is reset on every clustering change, so groups from a previous collection
        // never reach recompute with the new one.
        this.selectedGroups = getDefaultSelectedGroups();
        recomputeInExecutor();
    }
    
    /**
     * Get the currently available {@link ClusteringGroup groups} of the current {@link ClusteringCollection}.
     * @return The currently available {@link ClusteringGroup groups} of the current {@link ClusteringCollection}
     * or an empty list if there is no current {@link ClusteringCollection}.
     */
    public List<? extends ClusteringGroup> getAvailableGroups() {
        if (clustering != null) {
            return clustering.getClusteringGroups();
        }
        return Collections.emptyList();
    }
    
    /**
     * Get the default {@link #getSelectedGroups() selected groups} based on
     * {@link #getAvailableGroups()}.<br>
     * The default is to select all.
     * 
     * @return The default {@link #getSelectedGroups() selected groups} based on
     * {@link #getAvailableGroups()}.
     */
    public List<? extends ClusteringGroup> getDefaultSelectedGroups() {
        // Needs a non-null clustering, unlike getAvailableGroups.
        return clustering.getClusteringGroups();
    }
    
    /**
     * Get the {@link ClusteringGroup groups} selected to be included in the plot.
     * The axes in the plot will conform to the order of the selected groups.
     * @return The {@link ClusteringGroup groups} selected to be included in the plot.
     */
    public List<? extends ClusteringGroup> getSelectedGroups() {
        return selectedGroups;
    }
    
    /**
     * Set the {@link ClusteringGroup groups} selected to be included in the plot.
     * The axes order in the plot will conform to the order of the selected groups.
     * @param selectedGroups The {@link ClusteringGroup groups} selected to be included in the plot.
     */
    public void setSelectedGroups(List<? extends ClusteringGroup> selectedGroups) {
        // An equal list (same groups, same order) triggers no recompute. A reordered list counts
        // as a change because it changes the axis order.
        if (!selectedGroups.equals(this.selectedGroups)) {
            // Copied, so later changes to the caller's list cannot alter the plot without a
            // recompute.
            this.selectedGroups = new ArrayList<>(selectedGroups);
            recomputeInExecutor();
        }
    }
    
    /**
     * True if the axes should be ordered according to {@link AutoOrderSankeyPlotAccessor}.
     * @return True if the axes should be ordered according to {@link AutoOrderSankeyPlotAccessor}. 
     */
    public boolean isReorder() {
        return reorder;
    }

    /**
     * Set if the axes should be ordered according to {@link AutoOrderSankeyPlotAccessor}.
     * @param reorder If the axes should be ordered according to {@link AutoOrderSankeyPlotAccessor}.
     */
    public void setReorder(boolean reorder) {
        // Only an actual change triggers a recompute.
        if (this.reorder != reorder) {
            this.reorder = reorder;
            recomputeInExecutor();
        }
    }

    @Override
    protected SankeyPlotAccessor recompute(Activity activity) {
        // Null means no plot. getUnavailableMessage gives the reason for this case.
        if (selectedGroups.isEmpty()) {
            return null;
        }
        ClusteringCollectionAsSankeyPlotAccessor bySelectedGroups = new ClusteringCollectionAsSankeyPlotAccessor(clustering, selectedGroups);
        if (reorder) {
            // Wraps the accessor, so the axes are still the selected groups but their order is
            // chosen automatically.
            SankeyPlotAccessor withAutoOrder = AutoOrderSankeyPlotAccessor.withAutoOrder(bySelectedGroups);
            return withAutoOrder;
        } else {
            return bySelectedGroups;
        }
    }
    
    @Override
    protected String getUnavailableMessage() {
        // Must match the empty check in recompute.
        if (selectedGroups.isEmpty()) {
            return "No groups selected";
        }
        return super.getUnavailableMessage();
    }

}
