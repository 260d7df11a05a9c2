/*
 * Publishes the keys that name action groups, as public string constants. Each key is made by
 * passing a literal to the private id method, which returns its argument unchanged, so every key
 * equals its literal exactly. Some literals are dotted, package-like names and others are short
 * names, but both kinds are only compared as whole strings. The class holds no state beyond these
 * constants and has no methods other than id.
 */
package com.zalvevio.api.free.actions.publickeys;

/**
 * Keys for publicly known action groups.<br/>
 * 
 */
public class PublicActionGroupKeys {

	/**
	 * Creates an ID key for an action group.
	 * @param s    ID string
	 * @return ID key version of the string. Currently, this simply returns the string.
	 */
	private static final String id(String s) {
		// Returning the argument unchanged is what makes each key equal its literal; any change to
		// this body would change every key in the class at once.
		return s;
	}
	
	/**
	 * The qualified PublicActionGroupKeys.id and the bare id used further down call the same
	 * private method, so the two forms give the same result.
	 */
	public static final String DE_NOVO_ACTIONGROUP_KEY = 
		PublicActionGroupKeys.id("com.zalvevio.genomics.actions.de_novo_group"); 
	
	public static final String VARIATION_DETECTION_ACTIONGROUP_KEY = 
		 PublicActionGroupKeys.id("com.zalvevio.genomics.actions.variation_group");
	
	/**
	 * Keys need not be dotted or share a prefix; a lookup has to match the whole literal,
	 * character for character, as written here.
	 */
	public static final String COMBINED_VARIANT_DETECTION_ACTIONGROUP_KEY =
        id("combined-variant-acition-group");
	
    public static final String GENE_AND_PROTEIN_ANALYSIS_ACTIONGROUP_KEY = 
        id("com.zalvevio.genomics.actions.gene_protein_group");
    
	public static final String 
		     LAB_WORK_SUPPORT_ACTIONGROUP_KEY = id("com.zalvevio.genomics.actions.lab_work_group"); 
	
	public static final String TRACK_ACTIONGROUP_KEY = id("com.zalvevio.genomics.actions.track_group");
	
	/**
	 * This key and several below use a shorter dotted prefix than the group keys above, so code
	 * cannot tell group keys apart by prefix.
	 */
	public static final String 
	    TRANSCRIPTOME_ANALYSIS_ACTIONGROUP_KEY = PublicActionGroupKeys.id("com.zalvevio.actions.transcriptome_group");
	
    public static final String ALIGNMENTS_AND_TREES_ACTIONGROUP_KEY =
        PublicActionGroupKeys.id("com.zalvevio.actions.alignment_group");

    public static final String SEQUENCING_DATA_ANALYSIS_ACTIONGROUP_KEY = 
        PublicActionGroupKeys.id("com.zalvevio.actions.sequencing_group");

    public static final String NUCLEOTIDE_ANALYSIS_ACTIONGROUP_KEY = 
        PublicActionGroupKeys.id("com.zalvevio.actions.nucleotide_group");

    public static final String PROTEIN_ANALYSIS_ACTIONGROUP_KEY = 
        PublicActionGroupKeys.id("com.zalvevio.actions.protein_group");
    
    public static final String SEQUENCE_ANALYSIS_ACTIONGROUP_KEY =
        PublicActionGroupKeys.id("com.zalvevio.actions.sequence_group");

    public static final String PRIMERS_AND_PROBES_ACTIONGROUP_KEY = 
        PublicActionGroupKeys.id("com.zalvevio.actions.primer_group");
    
    public static final String RESTRICTION_SITES_ACTIONGROUP_KEY = 
        PublicActionGroupKeys.id("com.zalvevio.actions.restriction_group");
    
    public static final String RNA_STRUCTURE_ACTION_GROUP_KEY = 
        PublicActionGroupKeys.id("com.zalvevio.actions.rna_group");
    
    public static final String 
        BLAST_ACTIONGROUP_KEY = PublicActionGroupKeys.id("com.zalvevio.actions.blast_group");
    
    /**
     * RNA_SEQ_ACTIONGROUP_KEY and RNA_SEQ_ANALYSIS_ACTIONGROUP_KEY have different literals, so
     * they name two separate groups.
     */
    public static final String 
	    RNA_SEQ_ACTIONGROUP_KEY = 
	    id("com.zalvevio.genomics.actions.rnaseq_group");
    
    public static final String RNA_SEQ_ANALYSIS_ACTIONGROUP_KEY = 
    	id("com.zalvevio.actions.rna_analysis_action_group");

    public static final String EXP_PLOT_ACTIONGROUP_KEY = 
    	id("com.zalvevio.actions.expression_plot_action_group");

    public static final String DIFF_EXP_ACTIONGROUP_KEY = 
    	id("com.zalvevio.actions.differential_expression_action_group");

    public static final String MIRNA_SEQ_ACTIONGROUP_KEY = 
    	id("com.zalvevio.actions.mirna_analysis_action_group");
    
    public static final String EPIGENOMICS_ACTIONGROUP_KEY = 
	    id("com.zalvevio.genomics.actions.epigenomics_group");
    
    public static final String BISULFITE_SEQUENCING_ACTIONGROUP_KEY = 
        id("bisulfite_sequencing_group");
    
    /**
     * Short camel-case literals are keys in the same way as dotted ones; id treats every string
     * alike.
     */
    public static final String SEQUENCE_SELECTION_ACTIONGROUP_KEY = 
        id("SequenceSelectionActionGroup");

    public static final String SEQUENCE_LIST_SELECTION_ACTIONGROUP_KEY = 
        id("SequenceListSelectionActionGroup");    
    
    public static final String SEQUENCE_CLUSTER_SELECTION_EDIT_ACTIONGROUP_KEY = 
        id("SequenceClusterSelectionEditActionGroup");
    
    public static final String SEQUENCE_CLUSTER_SELECTION_ACTIONGROUP_KEY =
        id("SequenceClusterSelectionActionGroup");

    public static final String SEQUENCE_CLUSTER_CANVAS_ACTIONGROUP_KEY =
        id("SequenceClusterCanvasActionGroup");
    
    /**
     * The literal holds a prefix before the class-like part, and that prefix is part of the key.
     */
    public static final String WORKFLOW_ACTIONGROUP_KEY = 
        id("class.key.WorkflowActionGroup");
    
    public static final String FUNCTIONAL_CONSEQUENCES_ACTIONGROUP_KEY = 
        id("com.zalvevio.api.genomics.gis.actions.FunctionalActionGroup");
    
    public static final String VARIANT_QUALITY_CONTROL_ACTIONGROUP_KEY =
        id("com.zalvevio.api.genomics.gis.actions.VariantQualityControlActionGroup");
    
    public static final String PLUGIN_IMPORTERS_ACTION_GROUP_ID = 
    	id("plugin_importers_action_group");
    
    public static final String PREPARING_RAW_DATA_APPLICATION_ACTIONGROUP_KEY = 
            id("PreparingRawDataApplicationActionGroup");

    public static final String APPLICATIONS_ACTIONGROUP_KEY = 
            id("ApplicationsActionGroup");

    public static final String BIOMEDICAL_ACTIONGROUP_KEY = 
            id("BiomedicalActionGroup");
    
    /**
     * Single-line declarations like these follow the same pattern as the multi-line ones above,
     * with one id call per key.
     */
    public static final String DEMULTIPLEXING_ACTIONGROUP_KEY = id("DemultiplexingActionGroup");
    public static final String WHOLE_GENOME_SEQUENCING_ACTIONGROUP_KEY = id("WholeGenomeSequencingActionGroup");
    public static final String TARGETED_ACTIONGROUP_KEY = id("TargetedSequencingActionGroup");
    /**
     * The constant name says transcriptome while its literal is a different word; callers must use
     * the literal value, not the name, when matching stored keys.
     */
    public static final String WHOLE_TRANSCRIPTOME_SEQ_ACTIONGROUP_KEY = id("RnaSeqActionGroup");
	public static final String EXOME_SEQUENCING_ACTIONGROUP_KEY =  id("ExomeSequencingActionGroup");
    public static final String BASIC_WORKFLOW_DESIGNS_ACTIONGROUP_KEY = id("BasicWorkflowDesignsActionGroup");


    /** Action group for legacy workflows tools. */
    public static final String LEGACY_WORKFLOWS_ACTIONGROUP_KEY = id("legacy_workflows_action_group");
    
	/** Action group for primer trimming tools */
	public static final String PRIMER_TRIM_ACTIONGROUP_KEY = id("primer_trim_tools_action_group");
	
	/** Action group for legacy actions. */
	public static final String LEGACY_ACTIONGROUP_KEY =  id("legacy_action_group");
	
	/**
	 * These fields are set by a method call rather than a constant expression, so the compiler
	 * does not inline them into other classes; those classes read the current value when this
	 * class is loaded.
	 */
	public static final String QIASEQ_PANEL_ANALYSIS_ACTIONGROUP_KEY =  id("QiaSeqPanelAnalysis_RTU_ActionGroup");
	
	/**
	 * The space before the parenthesis does not matter; this is an ordinary id call.
	 */
	public static final String PRIMER_IMPORT_TOP_ACTIONGROUP_KEY = id ("primer_importers_top_group");
	public static final String PRIMER_IMPORT_ACTIONGROUP_KEY = id ("primer_importers");

	public static final String OPEN_WITH_ACTIONGROUP_KEY = id("actiongroup.openwith");
	
	public static final String UTILITY_TOOLS_ACTIONGROUP_KEY = id("utility_tools");	
	
	/**
	 * Strings from other sources that equal a key should be compared with equals, since the same
	 * text made at run time need not be the same object.
	 */
	public static final String QUALITY_CONTROL_ACTION_GROUP_KEY =  id ("com.zalvevio.genomics.actions.QualityControlActionGroup");
}
