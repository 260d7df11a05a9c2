/*
 * Creates a SeqDbSummary whose two abstract methods return null, then reads five of its fields by
 * calling getClass on each. This throws NullPointerException if any of those fields is null after
 * construction.
 */
package com.zalvevio.api.clc.search;

import com.zalvevio.api.base.session.ApplicationContext;

class SeqDbSummaryFindBugsSuppressor {
	public SeqDbSummaryFindBugsSuppressor() {
		SeqDbSummary seqDbSummary = new SeqDbSummary() {
			@Override
			public SeqDbTools getSeqDbTools(ApplicationContext ctx) {
				return null;
			}

			@Override
			public String getDownloadId() {
				return null;
			}

		};
		seqDbSummary.updateDate.getClass();
		seqDbSummary.db.getClass();
		seqDbSummary.definition.getClass();
		seqDbSummary.length.getClass();
		seqDbSummary.arrivalOrder.getClass();
	}

}
