package com.zalvevio.api.server.command.client;

/**
 * 
 * When running a command on the server it is required to provide a command
 * key. These command keys are the public keys that are available for API
 * clients.
 * 
 **/
public final class PublicCommandKeys {

    /**
     * Returns the key unchanged. Because each constant below is built through a method call, none
     * of them is a compile-time constant, so client classes read the value at run time instead of
     * copying the literal into their own class files when compiled.
     */
    private final static String id(String commandKey) {
        return commandKey;
    }


    /**
     * Command key for read mapping
     */
    public static final String READ_MAPPING_COMMAND_KEY = id("read_mapping");

    /**
     * Command key for contig read mapping
     */
    public static final String CONTIG_READ_MAPPING_COMMAND_KEY = id("contig_read_mapping");

    /**
     * Command key for read mapping legacy
     */
    public static final String READ_MAPPING_LEGACY_COMMAND_KEY = id("read_mapping_legacy");

    /**
     * Command key for de novo assembly.
     */
    public static final String DE_NOVO_ASSEMBLY_COMMAND_KEY = id("denovo_assembly");

    /**
     * Command key for de novo assembly legacy.
     */
    public static final String DE_NOVO_ASSEMBLY_LEGACY_COMMAND_KEY = id("denovo_assembly_legacy");

    /**
     * Command key for variation detection
     */
    public static final String VARIATION_DETECTION_COMMAND_KEY = id("basic_variant_detection");

    /**
     * Command key for rna seq server command.
     */
    public static final String RNA_SEQ_COMMAND_KEY = id("rna_seq");

    /**
     * Command key for fasta import.
     */
    public static final String NGS_IMPORT_FASTA_COMMAND_KEY = id("ngs_import_fasta");

    /**
     * Command key for illumina import.
     */
    public static final String NGS_IMPORT_ILLUMINA_COMMAND_KEY = id("ngs_import_illumina");

    /**
     * Command key for SAM import.
     */
    public static final String NGS_IMPORT_SAM_COMMAND_KEY = id("ngs_import_sam");

    /**
     * Command key for SANGER import.
     */
    public static final String NGS_IMPORT_SANGER_COMMAND_KEY = id("ngs_import_sanger");

    /**
     * Command key for IonTorrent import.
     */
    public static final String NGS_IMPORT_ION_TORRENT_COMMAND_KEY = id("ngs_import_iontorrent");

    /**
     * Command key for Eland import.
     */
    public static final String NGS_IMPORT_ELAND_COMMAND_KEY = id("ngs_import_tabular");

    /**
     * Server command key for the server exporter.
     */
    public static final String EXPORTER_SERVER_COMMAND_KEY = id("export");
    
    /**
     * Server command key for the importer.
     */
    public static final String IMPORTER_SERVER_COMMAND_KEY = id("import");

    /**
     * Command key for rebuilding the index.
     */
	public static final String REBUILD_INDEX_SERVER_COMMAND_KEY = id("rebuild_index");

	/**
	 * Command key for trimming.
	 */
	public static final String TRIM_COMMAND_KEY = id("trim");

	/**
     * Command key for the command line executioner.
     */
    public static final String COMMAND_LINE_EXECUTER_KEY = id("cli_executer");

    /**
     * Command key for server batch command
     */
    public static final String BATCH_COMMAND = id("batch");

    /**
     * Command key for server workflow batch command
     */
    public static final String WORKFLOW_BATCH_COMMAND = id("workflow_batch");

    /**
     * Command key for the primer binding site server command.
     */
    public static final String EPCR_COMMAND_KEY = id("find_primer_binding_sites");

    /**
     * Command key for the detailed mapping report server command.
     */
    public static final String MAPPING_REPORT_COMMAND_KEY = id("detailed_mapping_report");

    /**
     * Command key for the merge mappings server command.
     */
    public static final String MERGE_MAPPINGS_COMMAND_KEY = id("merge_mappings");

    /**
     * Command key for the tagging
     */
    public static final String PROCESS_BY_TAG = id("process_tagged_sequences");

    /**
     * Command key for the targeted resequencing report
     */
    public static final String TARGETED_RESEQUENCING_REPORT = id("statistics_target_regions");

    /**
     * Command key for the merge clusters
     */
    public static final String MERGE_CLUSTERS = id("merge_clusters");

    /**
     * Command key for the gapped assembly
     */
    public static final String GAPPED_ASSEMBLY = id("gapped_assembly");

    /**
     * Command key to issue a generic workflow command
     */
    public static final String WORKFLOW_COMMAND_GENERIC = id("com.zalvevio.server.command.workflow.WorkflowCommandMaster");

    /**
     * Command key for plugin management.
     */
    public static final String PLUGIN_MANAGEMENT_COMMAND_KEY = id("plugin_management");


    /**
     * Holds constants only, so no instances can be made.
     */
    private PublicCommandKeys() {}

}
