/*
 * Wraps block revalidation in a Runnable, which SequenceEventListener passes to Edt.execute when
 * residues are replaced.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

class RevalidateRunnable implements Runnable {
    final SequenceEventListener listener;

    RevalidateRunnable(final SequenceEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.view.editor.revalidateBlocksAndUpdateEditor();
    }
}
