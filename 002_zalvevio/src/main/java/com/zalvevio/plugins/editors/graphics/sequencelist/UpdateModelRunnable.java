/*
 * Runs the editor's feature-type update between startModelUpdateBlock and endModelUpdateBlock;
 * SequenceEventListener passes it to Edt.execute on each list event.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

class UpdateModelRunnable implements Runnable {
    final SequenceEventListener listener;

    UpdateModelRunnable(final SequenceEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.view.editor.startModelUpdateBlock();
        listener.view.editor.updateFeatureTypes();
        listener.view.editor.endModelUpdateBlock();
    }
}
