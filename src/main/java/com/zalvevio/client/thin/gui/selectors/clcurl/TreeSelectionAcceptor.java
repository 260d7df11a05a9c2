/*
 * Whether a tree selection accepts only nodes or only leaves.
 */
package com.zalvevio.client.thin.gui.selectors.clcurl;

public enum TreeSelectionAcceptor {
    ONLY_NODES, ONLY_LEAVES;
}
