/*
 * Chooses a flat array layout for up to 1000 nodes and a compound layout with fan-out and tab size
 * 1000 otherwise; compound tabs are again created here.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

class EndToEndLayoutFactory {

    private static final int ARRAY_THRESHOLD = 1000;
    
    private EndToEndLayoutFactory() {
    }

    static EndToEndLayout create(int nodeCount, double defaultSize) {
        if (nodeCount <= ARRAY_THRESHOLD) {
            return new ArrayEndToEndLayout(nodeCount, defaultSize);
        }
        return new CompoundEndToEndLayout(nodeCount, defaultSize, 1000, 1000);
    }
    
}
