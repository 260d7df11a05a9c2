/*
 * Contract for placing nodes end to end with resizable sizes, mapping indices to locations and
 * back.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

interface EndToEndLayout {
    
    int getNodeCount();
    
    double getTotalSize();
    
    double getLocationAt(int index);

    int getIndexAt(double location);

    boolean resetSizeAt(int index, double newSize);
    
}
