/*
 * Rebuilds the canvas on the event dispatch thread after its cluster changed. It regenerates the
 * alignment and indexer and records the new alignment version, so ClusterEventListener stops
 * asking for refreshes. It then resets the offset and length to the whole alignment, recreates the
 * blocks and feature types, and repaints.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

final class ClusterRefreshTask implements Runnable {

    ClusterRefreshTask(SequenceClusterCanvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void run() {
        canvas.refreshAlignment();
        canvas.alignmentVersion = canvas.clusterEditor.getCluster().getGlobalAlignmentVersion();
        canvas.alignmentOffset = 0;
        canvas.alignmentLength = canvas.clusterEditor.getGlobalAlignment().getLength( true );
        canvas.editor.recreateBlocksAndUpdateEditor();
        canvas.editor.updateFeatureTypes();
        if ( canvas.assemblyHandler != null ) {
            canvas.assemblyHandler.getCursor();
        }
        canvas.editor.repaint();
    }

    final SequenceClusterCanvas canvas;

}
