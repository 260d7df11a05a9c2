/*
 * Defines where the sequence editors' info provider groups are placed, and registers those groups
 * once when the class is initialized. Each editor gets a named default and a named special
 * location. Unions of these locations give the editor sets that a group is offered in. The static
 * block then has the InfoProviderManager singleton create and register each group with a key, a
 * display name and a location set, and stores the results in the public constants. A parallel set
 * of groups is registered against the single non-interactive location.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

/**
 * Any use of one of its object-valued constants, even a plain location, triggers class
 * initialization, so the static block runs and every group is registered as a side effect.
 */
public final class StaticInfoProviderGroupDefinitions {
	private static final String TRACKS_INFO_NAME = "Tracks";

	private static final String PRIMER_INFO_NAME = "Primer info";

	private static final String CLONING_INFO_NAME = "Cloning info";

	private static final String BLAST_INFO_NAME = "Blast info";

	private static final String PROTEIN_INFO_NAME = "Protein info";

	private static final String NUCLEOTIDE_INFO_NAME = "Nucleotide info";

	private static final String ALIGNMENT_INFO_NAME = "Alignment info";

	private static final String MOTIF_INFO_NAME = "Motifs";

	private static final String RESTRICTION_SITE_INFO_NAME = "Restriction sites";

	private static final String RESIDUE_INFO_NAME = "Residue coloring";

	/**
	 * Each location wraps one label string, and every editor has a DEFAULT and a SPECIAL pair. The
	 * union fields and the static block combine these.
	 */
	public static final InfoProviderGroupLocation ALIGNMENT_EDITOR_DEFAULT = new InfoProviderGroupLocation(
			"Alignment editor default");

	public static final InfoProviderGroupLocation ALIGNMENT_EDITOR_SPECIAL = new InfoProviderGroupLocation(
			"Alignment editor special");

	public static final InfoProviderGroupLocation ASSEMBLY_EDITOR_DEFAULT = new InfoProviderGroupLocation(
			"Assembly editor default");

	public static final InfoProviderGroupLocation ASSEMBLY_EDITOR_SPECIAL = new InfoProviderGroupLocation(
			"Assembly editor specia;");

	public static final InfoProviderGroupLocation BLAST_EDITOR_DEFAULT = new InfoProviderGroupLocation(
			"Blast editor default");

	public static final InfoProviderGroupLocation BLAST_EDITOR_SPECIAL = new InfoProviderGroupLocation(
			"Blast editor special");

	public static final InfoProviderGroupLocation CIRCULAR_SEQUENCE_EDITOR_DEFAULT = new InfoProviderGroupLocation(
			"Circular sequence editor default");

	public static final InfoProviderGroupLocation CIRCULAR_SEQUENCE_EDITOR_SPECIAL = new InfoProviderGroupLocation(
			"Circular sequence editor special");

	public static final InfoProviderGroupLocation CLONING_EDITOR_DEFAULT = new InfoProviderGroupLocation(
			"Cloning editor default");

	public static final InfoProviderGroupLocation CLONING_EDITOR_SPECIAL = new InfoProviderGroupLocation(
			"Cloning editor special");

	public static final InfoProviderGroupLocation CONTIG_EDITOR_DEFAULT = new InfoProviderGroupLocation(
			"Contig editor default");

	public static final InfoProviderGroupLocation CONTIG_EDITOR_SPECIAL = new InfoProviderGroupLocation(
			"Contig editor special");

	public static final InfoProviderGroupLocation EPITOPE_EDITOR_DEFAULT = new InfoProviderGroupLocation(
			"Epitope editor default");

	public static final InfoProviderGroupLocation EPITOPE_EDITOR_SPECIAL = new InfoProviderGroupLocation(
			"Epitope editor special");

	public static final InfoProviderGroupLocation PRIMER_ALIGNMENT_EDITOR_DEFAULT = new InfoProviderGroupLocation(
			"Primer alignment editor default");

	public static final InfoProviderGroupLocation PRIMER_ALIGNMENT_EDITOR_SPECIAL = new InfoProviderGroupLocation(
			"Primer alignment editor special");

	public static final InfoProviderGroupLocation PRIMER_EDITOR_DEFAULT = new InfoProviderGroupLocation(
			"Primer editor default");

	public static final InfoProviderGroupLocation PRIMER_EDITOR_SPECIAL = new InfoProviderGroupLocation(
			"Primer editor special");

	public static final InfoProviderGroupLocation RNA_EDITOR_DEFAULT = new InfoProviderGroupLocation(
			"RNA secondary structure editor default");

	public static final InfoProviderGroupLocation RNA_EDITOR_SPECIAL = new InfoProviderGroupLocation(
			"RNA secondary structure editor special");

	public static final InfoProviderGroupLocation SEQUENCE_EDITOR_DEFAULT = new InfoProviderGroupLocation(
			"Sequence editor default");

	public static final InfoProviderGroupLocation SEQUENCE_EDITOR_SPECIAL = new InfoProviderGroupLocation(
			"Sequence editor special");

	public static final InfoProviderGroupLocation SEQUENCE_LIST_EDITOR_DEFAULT = new InfoProviderGroupLocation(
			"Sequence list editor default");

	public static final InfoProviderGroupLocation SEQUENCE_LIST_EDITOR_SPECIAL = new InfoProviderGroupLocation(
			"Sequence list editor special");

	/**
	 * Merges the twelve per-editor default locations. It must stay below the twelve fields it
	 * reads, since static field initializers run in textual order.
	 */
	public static final InfoProviderGroupLocation ALL_EDITOR_DEFAULTS = InfoProviderGroupLocation
			.union(ALIGNMENT_EDITOR_DEFAULT, ASSEMBLY_EDITOR_DEFAULT, BLAST_EDITOR_DEFAULT,
					CIRCULAR_SEQUENCE_EDITOR_DEFAULT, CLONING_EDITOR_DEFAULT, CONTIG_EDITOR_DEFAULT,
					EPITOPE_EDITOR_DEFAULT, PRIMER_ALIGNMENT_EDITOR_DEFAULT, PRIMER_EDITOR_DEFAULT, RNA_EDITOR_DEFAULT,
					SEQUENCE_EDITOR_DEFAULT, SEQUENCE_LIST_EDITOR_DEFAULT);

	/**
	 * Merges the twelve per-editor special locations, matching the editor list of
	 * ALL_EDITOR_DEFAULTS entry for entry.
	 */
	public static final InfoProviderGroupLocation ALL_EDITOR_SPECIALS = InfoProviderGroupLocation
			.union(ALIGNMENT_EDITOR_SPECIAL, ASSEMBLY_EDITOR_SPECIAL, BLAST_EDITOR_SPECIAL,
					CIRCULAR_SEQUENCE_EDITOR_SPECIAL, CLONING_EDITOR_SPECIAL, CONTIG_EDITOR_SPECIAL,
					EPITOPE_EDITOR_SPECIAL, PRIMER_ALIGNMENT_EDITOR_SPECIAL, PRIMER_EDITOR_SPECIAL, RNA_EDITOR_SPECIAL,
					SEQUENCE_EDITOR_SPECIAL, SEQUENCE_LIST_EDITOR_SPECIAL);

	/**
	 * These blank finals have no initializer, so the static block must assign each exactly once.
	 * The compiler rejects a missing or repeated assignment.
	 */
	public static final InfoProviderGroup ALIGNMENT_INFO;

	public static final InfoProviderGroup BLAST_INFO;

	public static final InfoProviderGroup CLONING_INFO;

	public static final InfoProviderGroup NUCLEOTIDE_INFO;

	public static final InfoProviderGroup PRIMER_INFO;

	public static final InfoProviderGroup PROTEIN_INFO;

	public static final InfoProviderGroup RESIDUE_INFO;

	public static final InfoProviderGroup RESTRICTION_SITE_INFO;

	public static final InfoProviderGroup MOTIF_INFO;

	public static final InfoProviderGroup TRACKS;

	/**
	 * The static block reads this field, so it must stay declared above that block; its
	 * initializer runs first in textual order.
	 */
	public static final InfoProviderGroupLocation ALL_NON_INTERACTIVE = new InfoProviderGroupLocation(
			"All non-interactive ");

	/**
	 * These non-interactive groups reuse the display names of the interactive groups but have
	 * their own keys and all sit in ALL_NON_INTERACTIVE.
	 */
	public static final InfoProviderGroup NON_INTERACTIVE_RESTRICTION_SITE_INFO;

	public static final InfoProviderGroup NON_INTERACTIVE_MOTIF_INFO;

	public static final InfoProviderGroup NON_INTERACTIVE_RESIDUE_INFO;

	public static final InfoProviderGroup NON_INTERACTIVE_ALIGNMENT_INFO;

	public static final InfoProviderGroup NON_INTERACTIVE_NUCLEOTIDE_INFO;

	public static final InfoProviderGroup NON_INTERACTIVE_PROTEIN_INFO;

	public static final InfoProviderGroup NON_INTERACTIVE_BLAST_INFO;

	public static final InfoProviderGroup NON_INTERACTIVE_CLONING_INFO;

	public static final InfoProviderGroup NON_INTERACTIVE_PRIMER_INFO;

	static {
		// Seven of the twelve editors. It leaves out the cloning, contig, primer alignment, primer
		// and RNA editors.
		InfoProviderGroupLocation proteinEditorDefaults = InfoProviderGroupLocation.union(ALIGNMENT_EDITOR_DEFAULT,
				ASSEMBLY_EDITOR_DEFAULT, BLAST_EDITOR_DEFAULT, CIRCULAR_SEQUENCE_EDITOR_DEFAULT,
				EPITOPE_EDITOR_DEFAULT, SEQUENCE_EDITOR_DEFAULT, SEQUENCE_LIST_EDITOR_DEFAULT);
		// Five editors: alignment, assembly, Blast, contig and primer alignment.
		InfoProviderGroupLocation alignmentEditorDefaults = InfoProviderGroupLocation.union(ALIGNMENT_EDITOR_DEFAULT,
				ASSEMBLY_EDITOR_DEFAULT, BLAST_EDITOR_DEFAULT, CONTIG_EDITOR_DEFAULT,
				PRIMER_ALIGNMENT_EDITOR_DEFAULT);
		// Six editors, from the circular sequence editor through the sequence list editor, leaving
		// out alignment, assembly, Blast, contig, primer alignment and RNA.
		InfoProviderGroupLocation restrictionSiteEditorDefaults = InfoProviderGroupLocation
				.union(CIRCULAR_SEQUENCE_EDITOR_DEFAULT, CLONING_EDITOR_DEFAULT, EPITOPE_EDITOR_DEFAULT,
						PRIMER_EDITOR_DEFAULT, SEQUENCE_EDITOR_DEFAULT, SEQUENCE_LIST_EDITOR_DEFAULT);
		// Built from the same six editor defaults as restrictionSiteEditorDefaults, so motifs and
		// restriction sites are offered in the same editors.
		InfoProviderGroupLocation motifEditorDefaults = InfoProviderGroupLocation
				.union(CIRCULAR_SEQUENCE_EDITOR_DEFAULT, CLONING_EDITOR_DEFAULT, EPITOPE_EDITOR_DEFAULT,
						PRIMER_EDITOR_DEFAULT, SEQUENCE_EDITOR_DEFAULT, SEQUENCE_LIST_EDITOR_DEFAULT);
		// One manager instance receives all the registrations below, in the order written.
		InfoProviderManager manager = InfoProviderManager.getInstance();
		// The arguments are the registration key, the shown name, and the location set the group
		// is offered in.
		RESTRICTION_SITE_INFO = manager.createAndRegisterInfoProviderGroup("RESTRICTION_SITE_INFO", "Restriction sites",
				restrictionSiteEditorDefaults);
		MOTIF_INFO = manager.createAndRegisterInfoProviderGroup("MOTIF_INFO", "Motifs", motifEditorDefaults);
		// Residue coloring, nucleotide info and tracks go to every editor default through
		// ALL_EDITOR_DEFAULTS.
		RESIDUE_INFO = manager.createAndRegisterInfoProviderGroup("RESIDUE_INFO", "Residue coloring",
				ALL_EDITOR_DEFAULTS);
		ALIGNMENT_INFO = manager.createAndRegisterInfoProviderGroup("ALIGNMENT_INFO", "Alignment info",
				alignmentEditorDefaults);
		NUCLEOTIDE_INFO = manager.createAndRegisterInfoProviderGroup("NUCLEOTIDE_INFO", "Nucleotide info",
				ALL_EDITOR_DEFAULTS);
		PROTEIN_INFO = manager.createAndRegisterInfoProviderGroup("PROTEIN_INFO", "Protein info", proteinEditorDefaults);
		// Blast, cloning and primer info each go to a single editor's special location rather than
		// to a set of defaults.
		BLAST_INFO = manager.createAndRegisterInfoProviderGroup("BLAST_INFO", "Blast info", BLAST_EDITOR_SPECIAL);
		CLONING_INFO = manager.createAndRegisterInfoProviderGroup("CLONING_INFO", "Cloning info",
				CLONING_EDITOR_SPECIAL);
		PRIMER_INFO = manager.createAndRegisterInfoProviderGroup("PRIMER_INFO", "Primer info", PRIMER_EDITOR_SPECIAL);
		// The key here is "TRACKS_INFO", while the field is named TRACKS. Code that looks the
		// group up by key needs the string, not the field name.
		TRACKS = manager.createAndRegisterInfoProviderGroup("TRACKS_INFO", "Tracks",
				ALL_EDITOR_DEFAULTS);

		// Each key adds the NON_INTERACTIVE_ prefix to the matching interactive key, for example
		// RESTRICTION_SITE_INFO becomes NON_INTERACTIVE_RESTRICTION_SITE_INFO.
		NON_INTERACTIVE_RESTRICTION_SITE_INFO = manager
				.createAndRegisterInfoProviderGroup("NON_INTERACTIVE_RESTRICTION_SITE_INFO",
						"Restriction sites", ALL_NON_INTERACTIVE);
		NON_INTERACTIVE_MOTIF_INFO = manager.createAndRegisterInfoProviderGroup("NON_INTERACTIVE_MOTIF_INFO", "Motifs",
				ALL_NON_INTERACTIVE);
		NON_INTERACTIVE_RESIDUE_INFO = manager.createAndRegisterInfoProviderGroup("NON_INTERACTIVE_RESIDUE_INFO",
				"Residue coloring", ALL_NON_INTERACTIVE);
		NON_INTERACTIVE_ALIGNMENT_INFO = manager.createAndRegisterInfoProviderGroup("NON_INTERACTIVE_ALIGNMENT_INFO",
				"Alignment info", ALL_NON_INTERACTIVE);
		NON_INTERACTIVE_NUCLEOTIDE_INFO = manager.createAndRegisterInfoProviderGroup(
				"NON_INTERACTIVE_NUCLEOTIDE_INFO", "Nucleotide info", ALL_NON_INTERACTIVE);
		NON_INTERACTIVE_PROTEIN_INFO = manager.createAndRegisterInfoProviderGroup("NON_INTERACTIVE_PROTEIN_INFO",
				"Protein info", ALL_NON_INTERACTIVE);
		NON_INTERACTIVE_BLAST_INFO = manager.createAndRegisterInfoProviderGroup("NON_INTERACTIVE_BLAST_INFO",
				"Blast info", ALL_NON_INTERACTIVE);
		NON_INTERACTIVE_CLONING_INFO = manager.createAndRegisterInfoProviderGroup("NON_INTERACTIVE_CLONING_INFO",
				"Cloning info", ALL_NON_INTERACTIVE);
		NON_INTERACTIVE_PRIMER_INFO = manager.createAndRegisterInfoProviderGroup("NON_INTERACTIVE_PRIMER_INFO",
				"Primer info", ALL_NON_INTERACTIVE);
	}
}
