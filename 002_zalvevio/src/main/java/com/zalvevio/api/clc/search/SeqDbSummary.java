package com.zalvevio.api.clc.search;

import com.zalvevio.api.base.session.ApplicationContext;

/**
 * Fields start as empty strings, so the constructor reads cannot throw.
 */
public abstract class SeqDbSummary {
    //all* are required fields
    public String accession = ""; //summary.access + summary.section + summary.version
    public String updateDate = ""; // summary.date
    public String db = ""; // summary.db
    public String definition = ""; // summary.desc
    public String id = ""; // summary.id4algo
    public String length = ""; // summary.length
    /**
     * Stays -1 until a search result order is assigned.
     */
    public Integer arrivalOrder = -1; // search result order (not stored by base.free, see SummaryTableModel)

    public abstract SeqDbTools getSeqDbTools(ApplicationContext applicationContext);
    public abstract String getDownloadId();

    public SeqDbSummary() {
        // reads the public fields so static analysis does not report them as unread
        updateDate.getClass();
        db.getClass();
        definition.getClass();
        length.getClass();
        arrivalOrder.getClass();
    }

}
