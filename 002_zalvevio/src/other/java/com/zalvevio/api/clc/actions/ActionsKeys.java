package com.zalvevio.api.clc.actions;

/**
 * Keys for <code>SimpleActions</code>. This class should never be instantiated.
 *
 */
public class ActionsKeys {

    /**
     * Private so that the class cannot be instantiated.
     */
    private ActionsKeys() {
    }
    
    /**
     * Returns the key unchanged. Because each constant's value comes from a method call, none of
     * them is a compile-time constant. Other classes read the value at run time instead of copying
     * the literal in, and the constants cannot be used as switch case labels.
     */
    private static final String id(String key) {
        // Keys come in several forms (short ids, class names, versioned names). Changing any text
        // changes which action the key refers to.
        return key;
    }

    /**
     * <code>SimpleActions</code> key: "entrezsearch_action".
     * <code>SimpleAction</code> capable of searching NCBI for data using the Entrez search engine.
     */
    public static final String NCBI_SEARCH = id("entrezsearch_action");
    /**
     * <code>SimpleActions</code> key: "ncbi_structure_search_action".
     * <code>SimpleAction</code> capable of searching NCBI for protein structures.
     */
    public static final String NCBI_STRUCTURE_SEARCH = id("ncbi_structure_search_action");
    /**
     * <code>SimpleActions</code> key: "swissprotsearch_action".
     * <code>SimpleAction</code> capable of downloading data from Swissprot/Swiss-Prot.
     */
    public static final String SWISSPROT_SEARCH = id("swissprotsearch_action");
    /**
     * <code>SimpleActions</code> key: "progene.externalblast".
     * <code>SimpleActions</code> capable of measuring sequence similarity, using an external BLAST.
     */
    public static final String EXTERNAL_BLAST = id("progene.externalblast");
    /**
     * <code>SimpleActions</code> key: "externalblastalgoselectionaction".
     * <code>SimpleActions</code> capable of choosing an executable, find the database and perform the blast.
     * 
     */
    public static final String EXTERNAL_BLAST_ALGOACTION_SELECTION = id("externalblastalgoselectionaction");
    
    /**
     * <code>SimpleActions</code> key: "progene.SnpBlastAlgoAction".
     * <code>SimpleActions</code> used for combining SNP detection with BLAST.
     * 
     */
    public static final String SNP_BLAST = id("progene.SnpBlastAlgoAction");
    
    /**
     * <code>SimpleActions</code> key: "ExternalBlastAlgoAction_V3_1_0".
     * <code>SimpleActions</code> capable of doing an external blast.
     * 
     */
    public static final String EXTERNAL_BLAST_ALGOACTION = id("ExternalBlastAlgoAction_V3_1_0");
    /**
     * <code>SimpleActions</code> key: "com.zalvevio.genomics.gis.download.DownloadGenomeAction".
     * <code>SimpleAction</code> capable of downloading a genome.
     */
    public static final String GENOME_SEARCH = id("com.zalvevio.genomics.gis.download.DownloadGenomeAction");
    /**
     * <code>SimpleActions</code> key: "com.zalvevio.plugins.editors.SeqDbSearchResultEditor".
     * <code>SimpleAction</code> for the sequence database search results editor.
     */
    public static final String SEQDB_SEARCHEDITOR = id("com.zalvevio.plugins.editors.SeqDbSearchResultEditor");
    /**
     * <code>SimpleActions</code> key: "com.zalvevio.genomics.actions.structureprediction.LinkVariantsToStructureAction".
     * <code>SimpleAction</code> used to link variants to protein structures.
     */
    public static final String LINK_VARIANTS_TO_STRUCTURE_ACTIONKEY = id("com.zalvevio.genomics.actions.structureprediction.LinkVariantsToStructureAction");
    /**
     * <code>SimpleActions</code> key: com.zalvevio.progene.actions.structureprediction.FindStructureAction
     * <code>SimpleActions</code> used to find a structure for a protein.
     */
    public static final String FIND_STRUCTURE_ACTIONKEY = id("com.zalvevio.progene.actions.structureprediction.FindStructureAction");
    /**
     * <code>SimpleActions</code> key: com.zalvevio.progene.actions.pdbblastdb.DownloadSequenceToStructureDatabaseAction
     * <code>SimpleActions</code> used to add a sequence to a structure database.
     */
    public static final String DOWNLOAD_SEQUENCE_TO_STRUCTURE_DATABASE_ACTIONKEY = id("com.zalvevio.progene.actions.pdbblastdb.DownloadSequenceToStructureDatabaseAction");

    /**
     * <code>SimpleActions</code> key: "srasearch_action".
     * 
     * This can be used to trigger a search of the SRA database.
     * 
     */
    public static final String SRA_SEARCH = id("srasearch_action");    
}
