package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.clc.search.SeqDbTools;
import com.zalvevio.api.clc.search.SeqDbToolsFactory;

/**
 * Summary data on a sequence, class used for storing information about a hit
 * when conducting a search
 * 
 */
public class StructureSummary extends SeqDbSummary {
	/**
	 * Every field starts as an empty string, not null, until it is assigned.
	 */
	public String eC = "";
	public String resolution = "";
	/**
	 * Method used for retrieving the data
	 */
	public String expMethod = ""; //experiment method
	/**
	 * Type of compound
	 */
	public String pdbClass = "";
	/**
	 * Ligand codes
	 */
	public String ligCode = "";
	/**
	 * Number of ligand molecules
	 */
	public String ligCount = "";
	/**
	 * Deposited date of the structure data
	 */
	public String depositDate = "";
	/**
	 * Organism for which this structure belongs
	 */
	public String organism = "";
	
	@Override
	public SeqDbTools getSeqDbTools(ApplicationContext ctx) {
		// Structure hits are fetched through the GenBank structure tools.
		return SeqDbToolsFactory.getInstance().getGenBankStructureTools(ctx);
	}
	
	@Override
	public String getDownloadId() {
		// The accession is used unchanged as the download id.
		return this.accession;
	}
}
