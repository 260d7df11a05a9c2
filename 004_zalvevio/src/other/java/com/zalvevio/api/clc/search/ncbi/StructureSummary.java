/*
 * Holds the extra Structure-database fields of a search hit, each starting as an empty string
 * rather than null. Downloads are routed through the GenBank structure tools, with the accession
 * as the download id.
 */
package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.clc.search.SeqDbTools;
import com.zalvevio.api.clc.search.SeqDbToolsFactory;

public class StructureSummary extends SeqDbSummary
{
	public String eC = "";
	public String resolution = "";
	public String expMethod = "";
	public String pdbClass = "";
	public String ligCode = "";
	public String ligCount = "";
	public String depositDate = "";
	public String organism = "";

	@Override
	public SeqDbTools getSeqDbTools(ApplicationContext applicationContext)
	{
		return SeqDbToolsFactory.getInstance().getGenBankStructureTools(applicationContext);
	}

    @Override
    public String getDownloadId()
    {
        return accession;
    }
}
