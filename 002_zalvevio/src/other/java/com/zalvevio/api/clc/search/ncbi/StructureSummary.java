/*
 * Summary record for an NCBI structure hit, adding structure-specific text fields on top of the
 * shared summary fields. It hands back the GenBank structure tools and uses the accession as its
 * download id.
 */
package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.clc.search.SeqDbTools;
import com.zalvevio.api.clc.search.SeqDbToolsFactory;

public class StructureSummary extends SeqDbSummary {
   /**
    * All extra fields start as empty strings, so the structure table shows blanks rather than
    * nulls for values never filled in.
    */
   public String eC = "";
   public String resolution = "";
   public String expMethod = "";
   public String pdbClass = "";
   public String ligCode = "";
   public String ligCount = "";
   @Deprecated
   public String modProteinResCount = "";
   @Deprecated
   public String modDNAResCount = "";
   @Deprecated
   public String modRNAResCount = "";
   @Deprecated
   public String proteinChainCount = "";
   @Deprecated
   public String dNAChainCount = "";
   @Deprecated
   public String rNAChainCount = "";

   public String depositDate = "";
   public String organism = "";


       @Override
    public SeqDbTools getSeqDbTools(ApplicationContext appContext){
        return SeqDbToolsFactory.getInstance().getGenBankStructureTools(appContext) ;
	   
    }
	
    @Override
   public	String getDownloadId(){
		// Downloads by accession, while the structure page URL uses the numeric id instead.
		return accession;
	}
	




}
