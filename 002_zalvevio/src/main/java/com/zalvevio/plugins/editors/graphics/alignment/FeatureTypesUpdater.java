/*
 * Runnable queued for sequence feature events: it first recreates the editor's blocks and then
 * updates its feature types, in that order.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

class FeatureTypesUpdater implements Runnable {

    final AlignmentEventListener listener;

    FeatureTypesUpdater(AlignmentEventListener listener) {
        this.listener = listener;
    }

    public void run() {
        listener.owner.editor.recreateBlocksAndUpdateEditor();
        listener.owner.editor.updateFeatureTypes();
    }

}
