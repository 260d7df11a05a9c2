/*
 * Marker interface with no members, so implementing it adds no methods.
 */
package com.zalvevio.api.clc.base.workflow.share;

public interface ForceInputInSharedPersistenceModelAlgo {

}
