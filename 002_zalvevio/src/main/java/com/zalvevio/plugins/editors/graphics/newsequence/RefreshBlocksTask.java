/*
 * Task queued for residue replacements: a length change forces a full rebuild of the blocks,
 * otherwise the existing blocks are only revalidated before the editor is updated.
 */
package com.zalvevio.plugins.editors.graphics.newsequence;

class RefreshBlocksTask implements Runnable {

	final SequenceEventListener listener;

	RefreshBlocksTask(final SequenceEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		if (listener.owner.isLengthChanged()) {
			listener.owner.editor.recreateBlocksAndUpdateEditor();
		} else {
			listener.owner.editor.revalidateBlocksAndUpdateEditor();
		}
	}

}
