/*
 * Callback that is passed the new array of indices when they change.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

public interface IntArrayListener {
    void onIndicesChanged(int[] newIndices);
}
