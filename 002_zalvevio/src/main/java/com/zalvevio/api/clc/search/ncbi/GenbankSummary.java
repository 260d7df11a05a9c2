/*
 * Summary record for a GenBank hit: it hands back the GenBank tools from the shared factory and
 * uses the inherited id field as its download id.
 */
package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.clc.search.SeqDbTools;
import com.zalvevio.api.clc.search.SeqDbToolsFactory;

public class GenbankSummary extends SeqDbSummary {

    public SeqDbTools getSeqDbTools(ApplicationContext appContext) {
        return SeqDbToolsFactory.getInstance().getGenBankTools(appContext);
    }

    public String getDownloadId() {
        return id;
    }
}
