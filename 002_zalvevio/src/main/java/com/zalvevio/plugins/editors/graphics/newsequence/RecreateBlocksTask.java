/*
 * Task queued through Edt.execute by SequenceEventListener for feature changes: it rebuilds the
 * blocks only if the owner's length changed, then updates feature types every time.
 */
package com.zalvevio.plugins.editors.graphics.newsequence;

class RecreateBlocksTask implements Runnable {

	final SequenceEventListener listener;

	RecreateBlocksTask(final SequenceEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		if (listener.owner.isLengthChanged()) {
			listener.owner.editor.recreateBlocksAndUpdateEditor();
		}
		listener.owner.editor.updateFeatureTypes();
	}

}
