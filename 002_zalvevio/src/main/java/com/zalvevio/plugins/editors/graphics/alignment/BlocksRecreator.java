/*
 * Runnable that, when run, recreates the owning editor's blocks and updates it; queued for
 * sequence-permutation events.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

class BlocksRecreator implements Runnable {
    final AlignmentEventListener listener;

    BlocksRecreator(AlignmentEventListener alignmentEventListener) {
        this.listener = alignmentEventListener;
    }

    public void run() {
        listener.owner.editor.recreateBlocksAndUpdateEditor();
    }
}
