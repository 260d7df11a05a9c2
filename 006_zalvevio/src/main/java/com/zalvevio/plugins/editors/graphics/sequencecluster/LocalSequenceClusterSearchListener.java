/*
 * Search listener for the cluster editor. It looks the cluster up through the editor on every
 * call, so it follows whatever cluster the editor currently holds. After the base handling of each
 * event, it clears the searcher whenever the cluster reports a change, so results from before the
 * change are dropped.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.algorithms.search.Searcher;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AbstractLocalSequenceClusterSearchListener;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterChangedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

class LocalSequenceClusterSearchListener extends AbstractLocalSequenceClusterSearchListener {

	private final FreeSequenceClusterEditor<?> editor;

	LocalSequenceClusterSearchListener(FreeSequenceClusterEditor<?> editor, Searcher searcher, SearchModel searchModel) {
		super(editor, searcher, searchModel);
		this.editor = editor;
	}

	@Override
	protected SequenceCluster getSequenceCluster() {
		return editor.getCluster();
	}

	@Override
	public void eventOccurred(ObjectEvent event) {
		super.eventOccurred(event);

		if (event instanceof SequenceClusterChangedEvent) {
			// the cluster has changed, so we should clear the search
			searcher.clear();
		}
	}

}
