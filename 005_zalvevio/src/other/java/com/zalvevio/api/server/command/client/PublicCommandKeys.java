/*
 * Holds the string identifiers that name server commands, grouped by area such as read mapping,
 * assembly, NGS import, import and export, RNA tools, reports and plugin management. Each constant
 * is built by passing a literal to id, which returns it unchanged, so each value equals its
 * literal. The class cannot be instantiated and has no state beyond these constants.
 */
package com.zalvevio.api.server.command.client;

/**
 * Use this class to access the different identifiers that are used as keys for
 * the different implemented server commands. The command constant names should
 * clearly signal what command they refer to.
 *
 */
public final class PublicCommandKeys {

	public static final String READ_MAPPING_COMMAND_KEY = id("read_mapping");

	public static final String CONTIG_READ_MAPPING_COMMAND_KEY = id("contig_read_mapping");

	/**
	 * The legacy variants of read mapping and de novo assembly have keys separate from the current
	 * commands.
	 */
	public static final String READ_MAPPING_LEGACY_COMMAND_KEY = id("read_mapping_legacy");

	public static final String DE_NOVO_ASSEMBLY_COMMAND_KEY = id("denovo_assembly");

	public static final String DE_NOVO_ASSEMBLY_LEGACY_COMMAND_KEY = id("denovo_assembly_legacy");

	public static final String VARIATION_DETECTION_COMMAND_KEY = id("quality-based_variant_detection");

	public static final String RNA_SEQ_COMMAND_KEY = id("rna_seq");

	// NGS Import commands
	public static final String NGS_IMPORT_ROCHE454_COMMAND_KEY = id("ngs_import_roche454");
	/**
	 * Each sequencing import format has its own key, and all of them share the ngs_import_ prefix.
	 */
	public static final String NGS_IMPORT_FASTA_COMMAND_KEY = id("ngs_import_fasta");
	public static final String NGS_IMPORT_ILLUMINA_COMMAND_KEY = id("ngs_import_illumina");
	public static final String NGS_IMPORT_SAM_COMMAND_KEY = id("ngs_import_sam");
	public static final String NGS_IMPORT_SANGER_COMMAND_KEY = id("ngs_import_sanger");
	public static final String NGS_IMPORT_SOLID_COMMAND_KEY = id("ngs_import_solid");
	public static final String NGS_IMPORT_ION_TORRENT_COMMAND_KEY = id("ngs_import_iontorrent");
	public static final String NGS_IMPORT_ELAND_COMMAND_KEY = id("ngs_import_tabular");

	// import/export
	public static final String EXPORTER_SERVER_COMMAND_KEY = id("export");

	public static final String IMPORTER_SERVER_COMMAND_KEY = id("import");

	// index rebuilder
	public static final String REBUILD_INDEX_SERVER_COMMAND_KEY = id("rebuild_index");

	public static final String TRIM_COMMAND_KEY = id("trim");

	// RNA file tools
	public static final String SMALL_RNA_SAMPLING_KEY = id("small_rna_sampling");

	public static final String SMALL_RNA_ANNOTATE_KEY = id("small_rna_annotate");

	// command line executer
	public static final String COMMAND_LINE_EXECUTER_KEY = id("cli_executer");

	// batch
	public static final String BATCH_COMMAND = id("batch");

	// epcr
	public static final String EPCR_COMMAND_KEY = id("find_primer_binding_sites");

	// Mapping Report
	public static final String MAPPING_REPORT_COMMAND_KEY = id("detailed_mapping_report");

	// Merge mappings
	public static final String MERGE_MAPPINGS_COMMAND_KEY = id("merge_mappings");

	// Process by tag
	public static final String PROCESS_BY_TAG = id("process_tagged_sequences");

	// Targeted Resequencing report
	public static final String TARGETED_RESEQUENCING_REPORT = id("statistics_target_regions");

	public static final String MERGE_CLUSTERS = id("merge_clusters");
	
	public static final String GAPPED_ASSEMBLY = id("gapped_assembly");

	// Workflow command
	public final static String WORKFLOW_COMMAND_GENERIC = id("com.zalvevio.server.command.workflow.WorkflowCommandMaster");

	// Plugin Management Command
	public static final String PLUGIN_MANAGEMENT_COMMAND_KEY = id("plugin_management");

	// -------------------------------------------------------------------
	// Helpers
	// -------------------------------------------------------------------
	private final static String id(String key) {
		// Returns the key unchanged. Because the constants are assigned through a method call,
		// they are not compile-time constants: they cannot be used as switch case labels, and
		// other classes read their values at runtime.
		return key;
	}

	/**
	 * The private constructor blocks instantiation, since the class only holds constants.
	 */
	private PublicCommandKeys() {
	}
}
