/*
 * Wraps the editor's updateFeatureTypes call in a Runnable, which SequenceEventListener passes to
 * Edt.execute on feature events.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

class FeatureTypesUpdateRunnable implements Runnable {
    final SequenceEventListener listener;

    FeatureTypesUpdateRunnable(final SequenceEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.view.editor.updateFeatureTypes();
    }
}
