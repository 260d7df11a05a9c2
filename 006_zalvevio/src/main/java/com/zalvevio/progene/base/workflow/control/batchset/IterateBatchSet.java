package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;

import java.util.List;

/**
 * A batch set for an iterate collapser.
 */
public interface IterateBatchSet {

    /**
     * A batch set not tied to an iterate element, used for external batching.
     */
    interface ExternalBatchingBatchSet extends IterateBatchSet {

        /**
         * Caption for batching at workflow level; ALGO_EXTERNAL_ITERATE_CAPTION is the algo-level
         * counterpart.
         */
        String WORKFLOW_EXTERNAL_ITERATE_CAPTION = "Workflow-level batching";

        String ALGO_EXTERNAL_ITERATE_CAPTION = "Batching";

    }

    interface IterateElementBatchSet extends IterateBatchSet {

        /**
         * Only sets tied to an iterate element carry one; external batch sets have none.
         */
        WorkflowElement getIterateElement();

    }

    String getIterateCaption();

    List<? extends IterateBatchUnit> getBatchUnits();

    BatchSetTable getTable();

    /**
     * @return The iterate column
     */
    String getIterateColumn();

    /**
     * @return The iterate columns
     */
    List<String> getIterateColumns();

    /**
     * @param channelIndex
     * @return The join column for the given input channel
     */
    String getJoinColumn(int channelIndex);

    /**
     * @return The number of channels
     */
    int getChannelCount();

    /**
     * @return The index of the channel to iterate as a function of
     */
    int getIterateChannel();

    /**
     * @return The possibly <code>null</code> parent batch set
     */
    IterateBatchSet getParentBatchSet();

    /**
     * One batch within a set, backed by a table row and holding input objects per channel.
     */
    interface IterateBatchUnit {

        IterateBatchSet getBatchSet();

        String getBatchValue();

        /**
         * @param channelIndex Index of input channel
         * @return Join value for this batch on the specified channel
         */
        String getJoinValue(int channelIndex);

        IterateBatchUnit getParentBatchUnit();

        BatchSetRow getRow();

        /**
         * @param column The column
         * @return The value, which need not be unique
         */
        String getTableValue(String column);

        /**
         * channelIndex uses the same channel numbering as getJoinValue and getInputSource.
         */
        List<WorkflowInputObject> getInputObjects(int channelIndex);

        InputSource getInputSource(int channelIndex);

    }

}
