package com.zalvevio.api.free.actions.publickeys;

/**
 * Keys for publicly know action ids.<br/>
 * 
 */
public final class PublicActionKeys {

	/**
	 * Creates a common ID used for referencing actions.
	 * @param s    ID string
	 * @return ID key version of the string. Currently, this simply returns the string.
	 */
	private static final String id(String s) {
		// Identity function: each key is exactly its literal. Version suffixes such as "_12", "_2"
		// or "_v8" are part of the ID, so changing one gives a different key.
		return s;
	}
	
	
	/** Common ID for Read mapping action */
	public static final String READ_MAPPING_ACTION_KEY = PublicActionKeys.id("read_mapping");
	/** Common ID for Contig mapping action */
	public static final String CONTIG_READ_MAPPING_ACTION_KEY = PublicActionKeys.id("contig_read_mapping");
	/** Common ID for Legacy read mapping - used for backwards compatibility */
	public static final String READ_MAPPING_LEGACY_ACTION_KEY = PublicActionKeys.id("com.zalvevio.plugins.powerassembly.PowerAssemblyAction_12");
	
	/** Common ID for De novo action - new version */
	public static final String DE_NOVO_ASSEMBLY_ACTION_KEY = PublicActionKeys.id("com.zalvevio.genomics.actions.powerassembly.DeNovoAction_2");
	/** Common ID for De novo action - used for backwards compatibility */
	public static final String DE_NOVO_ASSEMBLY_LEGACY_ACTION_KEY = PublicActionKeys.id("com.zalvevio.plugins.powerassembly.PowerAssemblyDeNovoAction_13");
	
	/** Common ID for Variation detection action */
	public static final String VARIATION_DETECTION_ACTION_KEY = PublicActionKeys.id("variation_detection") ;
	
    /** Common ID for RNA-Seq analysis action */
    public static final String RNA_SEQ_ACTION_KEY= PublicActionKeys.id("com.zalvevio.plugins.powerassembly.RnaSeqAction_v8"); 

    /** Common ID for Quality Trim algorithm */
    public static final String TRIM_ACTION_KEY = PublicActionKeys.id("com.zalvevio.genomics.actions.trim.TrimAlgoAction_v2");
    
    /**
     * The value has the form of a class name but is used only as a string; renaming a class does
     * not change the key.
     */
    public static final String COMPARE_VARIANTS_WITHIN_GROUP = 
    	PublicActionKeys.id("com.zalvevio.genomics.gis.compare.frequency.CompareVariantTrack");
    
    
    /**
     * Lookups compare the whole string, so the package prefix must stay as written.
     */
    public static final String FISHER_EXACT_TEST = 
    	PublicActionKeys.id("com.zalvevio.genomics.gis.compare.fisher.VariantsFisherExactAction");

    public static final String ANNOTATE_WITH_OVERLAP_INFORMATION = 
    	PublicActionKeys.id("com.zalvevio.genomics.gis.refine.OverlapAnnotateAction");
 
    public static final String FILTER_BASED_ON_OVERLAP = 
    	PublicActionKeys.id("com.zalvevio.genomics.gis.refine.OverlapFilterAction");

    public static final String EXTRACT_READS_BASED_ON_OVERLAP = 
    	PublicActionKeys.id("com.zalvevio.genomics.actions.extractoverlappingreads.ExtractOverlappingReadsAction");
    
	/**
	 * Referenced by this constant name as spelled here.
	 */
	public static final String IDENITFY_GRAPH_THRESHOLD_AREAS = 
    	PublicActionKeys.id("com.zalvevio.genomics.actions.graphthreshold.GraphThresholdAction");
	
	public static final String ANNOTATE_WITH_FLANKING_SEQUENCE = 
		PublicActionKeys.id("com.zalvevio.genomics.gis.refine.AnnotateFlankAction");
	
	/**
	 * Unqualified value; it must stay unique among all action keys.
	 */
	public static final String TRIO_ANALYSIS = 
			PublicActionKeys.id("TrioAnalysisAction");
	
	public static final String EXTRACT_ANNOTATIONS = id("com.zalvevio.main.actions.extract_annotations.ExtractAnnotationsAction");
	
	public static final String HIERARCHICAL_CLUSTERING_OF_SAMPLES = id("com.zalvevio.main.actions.experiment.HierarchicalClusteringOfSamplesAlgoAction");
	
	/**
	 * Lowercase with a suffix, unlike its neighbours; only exact string equality matters.
	 */
	public static final String MOTIF_SEARCH = id("motifSearch_action");

	/*** Common ID for Tabular NGS import action */
	public static final String NGS_TABULAR_CONTIG_IMPORT = PublicActionKeys.id("TabularContigImportAction_1");
	
	/*** Common ID for FASTA import action */
	public static final String NGS_FASTA_IMPORT = PublicActionKeys.id("com.zalvevio.plugins.ngsimport.action.fasta.FastaImportAction");
	
	/*** Common ID for Illumina import action */
	public static final String NGS_ILLUMINA_IMPORT = PublicActionKeys.id("com.zalvevio.plugins.ngsimport.action.illumina.IlluminaImportAction_V2");
	
	/*** Common ID for Ion Torrent import action */
	public static final String NGS_IONTORRENT_IMPORT = PublicActionKeys.id("com.zalvevio.plugins.ngsimport.action.iontorrent.IonTorrentImportAction");
	
	/**
	 * Common ID for SAM import action
	 */
   public static final String NGS_SAM_IMPORT = PublicActionKeys.id("com.zalvevio.plugins.sam.action.SamImportAction");
   
   /**
    * Import key with no version suffix; adding one would make it a different key.
    */
   public static final String NGS_PACBIO_IMPORT = PublicActionKeys.id("com.zalvevio.plugins.ngsimport.action.pacbio.PacBioImportAction");
   
	/*** Common ID for Ion Torrent import action */
	public static final String NGS_IONTORRENT_IMPORT_NEW = NGS_SAM_IMPORT;
	
	/**
    * Common ID for Sanger import action.
    */
   public static final String NGS_SANGER_IMPORT = id("com.zalvevio.plugins.ngsimport.action.sanger.SangerImportAction");
   
   /**
    * Equal strings make equal keys, so each value here must stay distinct from every other one in
    * this class.
    */
   public static final String SPIKE_IN_IMPORT = PublicActionKeys.id("com.zalvevio.genomics.actions.rnaseq.io.SpikeInControlImportAlgoAction");
	
	/** Common ID for Local realignment action  */
	public static final String LOCAL_REALIGNMENT_ACTION_KEY = PublicActionKeys.id("com.zalvevio.localrealignment.action.LocalRealignmentAction"); 
	
	/** Common ID for Process by tag action  */
	public static final String PROCESS_BY_TAG = PublicActionKeys.id("com.zalvevio.plugins.multiplexing.actions.MultiPlexingByTagAction");
	
	/**
	 * Short value; compared exactly, including case.
	 */
	public static final String EPCR_ACTION = PublicActionKeys.id("Epcr");
	
	public static final String MAPPING_REPORT_ACTION_KEY = PublicActionKeys.id("mapping_report");
	
	/** Common ID for the Rain Dance Report action */
	public static final String RAINDANCE_REPORT_ACTION = PublicActionKeys.id("com.zalvevio.plugins.raindance.action.RainDanceReportAction");
		
	/**
	 * Same package prefix as DE_NOVO_ASSEMBLY_ACTION_KEY, but a distinct key.
	 */
	public static final String GAPPED_ASSEMBLY_ACTION = PublicActionKeys.id("com.zalvevio.genomics.actions.powerassembly.GappedAssemblyAction");
	
	public static final String MERGE_MAPPINGS_ACTION_KEY = PublicActionKeys.id("merge_mappings");
	
	/** Common ID for Server login/logout action */
	public static final String SERVER_LOGIN_ACTION_KEY = PublicActionKeys.id("com.zalvevio.client.server.login.LoginLogoutAction");
	
	/** Common ID for Rare variant caller action */
	public static final String RARE_VARIANT_VALLER_ACTION_KEY = PublicActionKeys.id("RareVariantAction");
	
	/** Common ID for Fixed ploidy variant caller action */	
	public static final String FIXED_PLOIDY_VARIANT_CALLER_ACTION_KEY = PublicActionKeys.id("FixedPloidyVariantAction");

	/** Common ID for Model free variant caller action */ 
	public static final String MODEL_FREE_VARIANT_CALLER_ACTION_KEY = PublicActionKeys.id("ModelFreeVariantAction");
	
	/** Common ID for the Mutation Tester Tool Action */
	public static final String MUTATION_TESTER_TOOL_ACTION_KEY = PublicActionKeys.id("com.zalvevio.plugins.mutationtesttool.MutationTesterToolAction");
	
	/** Common ID for the Open action */
	public static final String OPEN_ACTION = PublicActionKeys.id("openaction");
	
	/** Common ID for the Extract consensus sequence action */
	public static final String EXTRACT_CONSENSUS_SEQUENCE_ACTION_KEY = PublicActionKeys.id("extract_consensus_sequence_action");
	
	
	/**
	 * The class holds only constants; the private constructor and final modifier prevent instances
	 * and subclasses.
	 */
	private PublicActionKeys() {
		/*
		 * Disable instantiation.
		 */
	}
}
