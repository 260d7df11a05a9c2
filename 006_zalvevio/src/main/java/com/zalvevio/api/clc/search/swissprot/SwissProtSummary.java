/*
 * SwissProt search-result record: its extra string fields start empty rather than null, tool
 * lookup goes to the SwissProt tools from the shared factory, and the download id is the inherited
 * id unchanged.
 */
package com.zalvevio.api.clc.search.swissprot;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.clc.search.SeqDbTools;
import com.zalvevio.api.clc.search.SeqDbToolsFactory;

public class SwissProtSummary extends SeqDbSummary {

    public String organism = "";
    public String reviewed = "";
    public String pubMedId = "";
    public String geneNames = "";
    public String proteinExistence = "";
    public String dateCreated = "";
    public String dateModified = "";

    @Override
    public SeqDbTools getSeqDbTools(ApplicationContext thisContext) {
        return SeqDbToolsFactory.getInstance().getSwissProtTools(thisContext);
    }

    @Override
    public String getDownloadId() {
        return this.id;
    }
}
