package com.zalvevio.api.clc.search;

import com.zalvevio.api.base.session.ApplicationContext;

/**
 * Creates a throwaway anonymous SeqDbSummary and reads its public fields. Static analysis then
 * sees those fields as read. The stub methods return null because they are never called.
 */
class SeqDbSummaryFindBugsSuppressor {

    public SeqDbSummaryFindBugsSuppressor() {
        SeqDbSummary summary = new SeqDbSummary() {
            @Override
            public SeqDbTools getSeqDbTools(ApplicationContext applicationContext) {
                return null;
            }

            @Override
            public String getDownloadId() { return null; }

        };

        summary.updateDate.getClass();
        summary.db.getClass();
        summary.definition.getClass();
        summary.length.getClass();
        summary.arrivalOrder.getClass();

    }
}
