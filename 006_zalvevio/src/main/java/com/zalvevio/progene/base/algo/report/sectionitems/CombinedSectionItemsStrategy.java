package com.zalvevio.progene.base.algo.report.sectionitems;

/**
 * Strategy for populating the contents of the combined section report
 * by referencing sections.
 *
 * <p>
 *
 * While an ordinary strategy would have a simple method, this strategy
 * uses a fairly complex callback scheme where the algorithm using the
 * strategy must provide an implement of a container interface where
 * the strategy can provide contents to the container.
 * This is done by the strategy implementation invoking methods on
 * the container interface provided by the algorithm.
 *
 * <p>
 *
 * This is done in order to encapsulate properly the ownership of resources
 * and avoid creating complex parameter/return value pairs to be used as the
 * transfer carriers.
 *
 */
public interface CombinedSectionItemsStrategy {
    /**
     * Populates the given container with contents based
     * on the given report types.
     */
    void populate(CombinedSectionItemsStrategyInput input);
}
