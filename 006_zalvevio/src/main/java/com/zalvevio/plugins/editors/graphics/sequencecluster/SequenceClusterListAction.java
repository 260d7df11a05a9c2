/*
 * Contract for actions that receive the selected row indices before they run.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

public interface SequenceClusterListAction {

    public abstract void setContext(int[] selectedRows);
}
