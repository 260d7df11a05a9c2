package com.zalvevio.api.clc.actions;

/**
 * Static constant keys for common clc actions
 */
public class ActionsKeys {
    
    /**
     * Search at NCBI
     * Opens a search dialogue and performs the search
     */
    public static final String NCBI_SEARCH = id("entrezsearch_action");
    /**
     * Structure search at NCBI
     */
    public static final String NCBI_STRUCTURE_SEARCH = id("ncbi_structure_search_action");
    /**
     * Search at Swissprot
     */
    public static final String SWISSPROT_SEARCH = id("swissprotsearch_action");
    /**
     * External blast (http://www.ncbi.nlm.nih.gov/BLAST/)
     */
    public static final String EXTERNAL_BLAST = id("progene.externalblast");
    /**
     * External blast (http://www.ncbi.nlm.nih.gov/BLAST/) - edit the search parameters
     */
    public static final String EXTERNAL_BLAST_ALGOACTION_SELECTION = id("externalblastalgoselectionaction");
    /**
     * External blast (http://www.ncbi.nlm.nih.gov/BLAST/)
     */
    public static final String EXTERNAL_BLAST_ALGOACTION = id("ExternalBlastAlgoAction_V3_1_0");
    /**
     * SNP Blast
     */
    public static final String SNP_BLAST = id("progene.SnpBlastAlgoAction");
    /**
     * Download a genome from the NCBI data bases
     */
    public static final String GENOME_SEARCH = id("com.zalvevio.genomics.gis.download.DownloadGenomeAction");
    /**
     * Search results from the download genomes action
     */
    public static final String SEQDB_SEARCHEDITOR = id("com.zalvevio.plugins.editors.SeqDbSearchResultEditor");
    /**
     * Link variants to structure prediction action
     */
    public static final String LINK_VARIANTS_TO_STRUCTURE_ACTIONKEY = id("com.zalvevio.genomics.actions.structureprediction.LinkVariantsToStructureAction");
    /**
     * Find structure action
     */
    public static final String FIND_STRUCTURE_ACTIONKEY = id("com.zalvevio.progene.actions.structureprediction.FindStructureAction");
    /**
     * Download sequence to structure database
     */
    public static final String DOWNLOAD_SEQUENCE_TO_STRUCTURE_DATABASE_ACTIONKEY = id("com.zalvevio.progene.actions.pdbblastdb.DownloadSequenceToStructureDatabaseAction");
    /**
     * Search at SRA
     */
    public static final String SRA_SEARCH = id("srasearch_action");
    /**
     * Create a track list
     */
    public static final String CREATE_TRACKLIST_ACTION_KEY = id("com.zalvevio.genomics.gis.tracklist.CreateTrackListAlgoAction");
    /**
     * Make tracklist file (such as BED file)
     */
    public static final String CREATE_TRACKLIST_FILE_ACTION_KEY = id("com.zalvevio.genomics.gis.tracklist.CreateTrackListFileMenuAction");
    
    /**
     * Holds only constants and is never instantiated.
     */
    private ActionsKeys(){}
    
    /**
     * Returns the key unchanged, so each constant equals its literal. Because the value comes from
     * a method call, the constants are not compile-time constants. Other classes therefore read
     * them at run time instead of copying the literal into their own class files.
     */
    private static final String id(String key) {
        return key;
    }

}
