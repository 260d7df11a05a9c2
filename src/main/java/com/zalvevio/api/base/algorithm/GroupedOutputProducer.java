package com.zalvevio.api.base.algorithm;

/**
 * Marks an algorithm whose outputs come in groups, so the save step offers to put them in
 * separate folders.
 */
public interface GroupedOutputProducer {

}
