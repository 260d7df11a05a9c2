/*
 * Runnable that, when run, recreates the owning editor's blocks and updates it; queued for
 * alignment-change events.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

class BlocksRecreatorOnChange implements Runnable {
    final AlignmentEventListener listener;

    BlocksRecreatorOnChange(AlignmentEventListener alignmentEventListener) {
        this.listener = alignmentEventListener;
    }

    public void run() {
        listener.owner.editor.recreateBlocksAndUpdateEditor();
    }
}
