/*
 * Base for download menu actions: setContext stores the summary records that a subclass's execute
 * later reads to build a download.
 */
package com.zalvevio.api.clc.search.actions;

import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;

public abstract class DownloadAction extends DefaultClcAction {
	private static final long serialVersionUID = 1990703525794428042L;
	protected SeqDbSummary[] summaries;

	public void setContext(SeqDbSummary[] summaries) {
		this.summaries = summaries;
	}
}
