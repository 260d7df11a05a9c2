/*
 * Holds string identifiers for actions, each a constant wrapped in an identity helper. Some are
 * short names, others are full class names, and one carries a version suffix in its text.
 */
package com.zalvevio.api.clc.actions;

public class ActionsKeys
{
	   /**
	    * The private constructor keeps the class a holder of constants with no instances.
	    */
	   private ActionsKeys() {}

	    /**
	     * Returns its argument unchanged, so NCBI_SEARCH equals "entrezsearch_action". Because the
	     * constants come from a method call, they are not Java constant expressions: they cannot
	     * serve as switch case labels and are read from this class at run time.
	     */
	    private static final String id(String key) {
	        return key;
	    }

		public static final String NCBI_SEARCH = id("entrezsearch_action");
		public static final String NCBI_STRUCTURE_SEARCH = id("ncbi_structure_search_action");
		public static final String SWISSPROT_SEARCH = id("swissprotsearch_action");
		public static final String EXTERNAL_BLAST = id("progene.externalblast");
		public static final String EXTERNAL_BLAST_ALGOACTION_SELECTION = id("externalblastalgoselectionaction");
		public static final String SNP_BLAST = id("progene.SnpBlastAlgoAction");
		public static final String EXTERNAL_BLAST_ALGOACTION = id("ExternalBlastAlgoAction_V3_1_0");
		public static final String GENOME_SEARCH = id("com.zalvevio.genomics.gis.download.DownloadGenomeAction");
		public static final String SEQDB_SEARCHEDITOR = id("com.zalvevio.plugins.editors.SeqDbSearchResultEditor");
		public static final String LINK_VARIANTS_TO_STRUCTURE_ACTIONKEY = id("com.zalvevio.genomics.actions.structureprediction.LinkVariantsToStructureAction");
		public static final String FIND_STRUCTURE_ACTIONKEY = id("com.zalvevio.progene.actions.structureprediction.FindStructureAction");
		public static final String DOWNLOAD_SEQUENCE_TO_STRUCTURE_DATABASE_ACTIONKEY = id("com.zalvevio.progene.actions.pdbblastdb.DownloadSequenceToStructureDatabaseAction");
		public static final String SRA_SEARCH = id("srasearch_action");
		public static final String CREATE_TRACKLIST_ACTION_KEY = id("com.zalvevio.genomics.gis.tracklist.CreateTrackListAlgoAction");
		public static final String CREATE_TRACKLIST_FILE_ACTION_KEY = id("com.zalvevio.genomics.gis.tracklist.CreateTrackListFileMenuAction");
		public static final String PROCESS_BY_TAG = id("com.zalvevio.plugins.multiplexing.actions.MultiPlexingByTagAction");

}
