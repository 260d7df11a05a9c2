/*
 * Defines a default and a special location for each editor, then registers the standard info
 * provider groups with the shared manager when the class loads, placing each group on one location
 * or on a union of them. Field initializers run in text order before the static block, so every
 * location is built and given its own bit before any union or registration uses it. Registration
 * rejects duplicate IDs, so if any of these IDs is already registered when this class loads, class
 * initialization fails.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

public final class StaticInfoProviderGroupDefinitions {

    /**
     * Each constant takes a fresh bit when it is built, so the eleven defaults and eleven specials
     * are all distinct, and each equals only itself or a union with exactly its bit.
     */
    public static final InfoProviderGroupLocation ALIGNMENT_EDITOR_DEFAULT = new InfoProviderGroupLocation("Alignment editor default");

    public static final InfoProviderGroupLocation ALIGNMENT_EDITOR_SPECIAL = new InfoProviderGroupLocation("Alignment editor special");

    public static final InfoProviderGroupLocation BLAST_EDITOR_DEFAULT = new InfoProviderGroupLocation("Blast editor default");

    public static final InfoProviderGroupLocation BLAST_EDITOR_SPECIAL = new InfoProviderGroupLocation("Blast editor special");

    public static final InfoProviderGroupLocation CIRCULAR_SEQUENCE_EDITOR_DEFAULT = new InfoProviderGroupLocation("Circular sequence editor default");

    public static final InfoProviderGroupLocation CIRCULAR_SEQUENCE_EDITOR_SPECIAL = new InfoProviderGroupLocation("Circular sequence editor special");

    public static final InfoProviderGroupLocation CLONING_EDITOR_DEFAULT = new InfoProviderGroupLocation("Cloning editor default");

    public static final InfoProviderGroupLocation CLONING_EDITOR_SPECIAL = new InfoProviderGroupLocation("Cloning editor special");

    public static final InfoProviderGroupLocation CONTIG_EDITOR_DEFAULT = new InfoProviderGroupLocation("Contig editor default");

    public static final InfoProviderGroupLocation CONTIG_EDITOR_SPECIAL = new InfoProviderGroupLocation("Contig editor special");

    public static final InfoProviderGroupLocation EPITOPE_EDITOR_DEFAULT = new InfoProviderGroupLocation("Epitope editor default");

    public static final InfoProviderGroupLocation EPITOPE_EDITOR_SPECIAL = new InfoProviderGroupLocation("Epitope editor special");

    public static final InfoProviderGroupLocation PRIMER_ALIGNMENT_EDITOR_DEFAULT = new InfoProviderGroupLocation("Primer alignment editor default");

    public static final InfoProviderGroupLocation PRIMER_ALIGNMENT_EDITOR_SPECIAL = new InfoProviderGroupLocation("Primer alignment editor special");

    public static final InfoProviderGroupLocation PRIMER_EDITOR_DEFAULT = new InfoProviderGroupLocation("Primer editor default");

    public static final InfoProviderGroupLocation PRIMER_EDITOR_SPECIAL = new InfoProviderGroupLocation("Primer editor special");

    public static final InfoProviderGroupLocation RNA_EDITOR_DEFAULT = new InfoProviderGroupLocation("RNA secondary structure editor default");

    public static final InfoProviderGroupLocation RNA_EDITOR_SPECIAL = new InfoProviderGroupLocation("RNA secondary structure editor special");

    public static final InfoProviderGroupLocation SEQUENCE_EDITOR_DEFAULT = new InfoProviderGroupLocation("Sequence editor default");

    public static final InfoProviderGroupLocation SEQUENCE_EDITOR_SPECIAL = new InfoProviderGroupLocation("Sequence editor special");

    public static final InfoProviderGroupLocation SEQUENCE_LIST_EDITOR_DEFAULT = new InfoProviderGroupLocation("Sequence list editor default");

    public static final InfoProviderGroupLocation SEQUENCE_LIST_EDITOR_SPECIAL = new InfoProviderGroupLocation("Sequence list editor special");

    /**
     * Covers the bits of all eleven default locations. A group placed here is found by a query for
     * any single default location, and also by a query with this whole union.
     */
    public static final InfoProviderGroupLocation ALL_EDITOR_DEFAULTS = InfoProviderGroupLocation.union(new InfoProviderGroupLocation[] {ALIGNMENT_EDITOR_DEFAULT, BLAST_EDITOR_DEFAULT,
                                                                                                        CIRCULAR_SEQUENCE_EDITOR_DEFAULT,
                                                                                                        CLONING_EDITOR_DEFAULT,
                                                                                                        CONTIG_EDITOR_DEFAULT,
                                                                                                        EPITOPE_EDITOR_DEFAULT,
                                                                                                        PRIMER_ALIGNMENT_EDITOR_DEFAULT,
                                                                                                        PRIMER_EDITOR_DEFAULT,
                                                                                                        RNA_EDITOR_DEFAULT,
                                                                                                        SEQUENCE_EDITOR_DEFAULT,
                                                                                                        SEQUENCE_LIST_EDITOR_DEFAULT});

    /**
     * Covers only the special locations. No group registered below holds all eleven special bits,
     * so a manager query with this union returns an empty list.
     */
    public static final InfoProviderGroupLocation ALL_EDITOR_SPECIALS = InfoProviderGroupLocation.union(new InfoProviderGroupLocation[] {ALIGNMENT_EDITOR_SPECIAL, BLAST_EDITOR_SPECIAL,
                                                                                                        CIRCULAR_SEQUENCE_EDITOR_SPECIAL,
                                                                                                        CLONING_EDITOR_SPECIAL,
                                                                                                        CONTIG_EDITOR_SPECIAL,
                                                                                                        EPITOPE_EDITOR_SPECIAL,
                                                                                                        PRIMER_ALIGNMENT_EDITOR_SPECIAL,
                                                                                                        PRIMER_EDITOR_SPECIAL,
                                                                                                        RNA_EDITOR_SPECIAL,
                                                                                                        SEQUENCE_EDITOR_SPECIAL,
                                                                                                        SEQUENCE_LIST_EDITOR_SPECIAL});

    /**
     * These groups are assigned in the static block below rather than where they are declared, and
     * they hold their groups once this class has finished initializing.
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

    static {

        // Protein info goes to six default editors: alignment, Blast, circular sequence, epitope,
        // sequence and sequence list. The cloning, contig, primer alignment, primer and RNA
        // editors are left out.
        final InfoProviderGroupLocation proteinInfoLocation = InfoProviderGroupLocation.union(new InfoProviderGroupLocation[] {ALIGNMENT_EDITOR_DEFAULT, BLAST_EDITOR_DEFAULT,
                                                                                                        CIRCULAR_SEQUENCE_EDITOR_DEFAULT,
                                                                                                        EPITOPE_EDITOR_DEFAULT,
                                                                                                        SEQUENCE_EDITOR_DEFAULT,
                                                                                                        SEQUENCE_LIST_EDITOR_DEFAULT});

        // Covers four default locations: alignment, Blast, contig and primer alignment.
        final InfoProviderGroupLocation alignmentInfoLocation = InfoProviderGroupLocation.union(new InfoProviderGroupLocation[] {ALIGNMENT_EDITOR_DEFAULT, BLAST_EDITOR_DEFAULT,
                                                                                                           CONTIG_EDITOR_DEFAULT,
                                                                                                          PRIMER_ALIGNMENT_EDITOR_DEFAULT});

        // The restriction site location and the motif location below list the same six default
        // editors, so the two are equal and hash alike even though they are built separately.
        final InfoProviderGroupLocation restrictionSiteLocation = InfoProviderGroupLocation.union(new InfoProviderGroupLocation[] {CIRCULAR_SEQUENCE_EDITOR_DEFAULT, CLONING_EDITOR_DEFAULT,
                                                                                                            EPITOPE_EDITOR_DEFAULT,
                                                                                                            PRIMER_EDITOR_DEFAULT,
                                                                                                            SEQUENCE_EDITOR_DEFAULT,
                                                                                                            SEQUENCE_LIST_EDITOR_DEFAULT});

        final InfoProviderGroupLocation motifLocation = InfoProviderGroupLocation.union(new InfoProviderGroupLocation[] {CIRCULAR_SEQUENCE_EDITOR_DEFAULT, CLONING_EDITOR_DEFAULT,
                                                                                                    EPITOPE_EDITOR_DEFAULT,
                                                                                                    PRIMER_EDITOR_DEFAULT,
                                                                                                    SEQUENCE_EDITOR_DEFAULT,
                                                                                                    SEQUENCE_LIST_EDITOR_DEFAULT});

        // The manager is fetched once, and every create call below adds to the same registry.
        final InfoProviderManager t_infoProviderManager = InfoProviderManager.getInstance();

        // The order of registration here is the order in which the manager later lists the groups.
        // For example, a query for SEQUENCE_EDITOR_DEFAULT returns restriction sites, motifs,
        // residue coloring, nucleotide info, protein info and tracks, while CONTIG_EDITOR_DEFAULT
        // gives residue coloring, alignment info, nucleotide info and tracks.
        RESTRICTION_SITE_INFO = t_infoProviderManager.createAndRegisterInfoProviderGroup("RESTRICTION_SITE_INFO", "Restriction sites", restrictionSiteLocation);
        MOTIF_INFO = t_infoProviderManager.createAndRegisterInfoProviderGroup("MOTIF_INFO", "Motifs", motifLocation);
        // Residue coloring, nucleotide info and tracks use ALL_EDITOR_DEFAULTS, so they appear for
        // every default editor. That includes RNA, which no other group registered here covers.
        RESIDUE_INFO = t_infoProviderManager.createAndRegisterInfoProviderGroup("RESIDUE_INFO", "Residue coloring", ALL_EDITOR_DEFAULTS);
        ALIGNMENT_INFO = t_infoProviderManager.createAndRegisterInfoProviderGroup("ALIGNMENT_INFO", "Alignment info", alignmentInfoLocation);
        NUCLEOTIDE_INFO = t_infoProviderManager.createAndRegisterInfoProviderGroup("NUCLEOTIDE_INFO", "Nucleotide info", ALL_EDITOR_DEFAULTS);
        PROTEIN_INFO = t_infoProviderManager.createAndRegisterInfoProviderGroup("PROTEIN_INFO", "Protein info", proteinInfoLocation);
        // Each of these three groups sits on a single special location. Only a query for that
        // special location, or for a location with no bits, finds them. A query for the matching
        // default location does not.
        BLAST_INFO = t_infoProviderManager.createAndRegisterInfoProviderGroup("BLAST_INFO", "Blast info", BLAST_EDITOR_SPECIAL);
        CLONING_INFO = t_infoProviderManager.createAndRegisterInfoProviderGroup("CLONING_INFO", "Cloning info", CLONING_EDITOR_SPECIAL);
        PRIMER_INFO = t_infoProviderManager.createAndRegisterInfoProviderGroup("PRIMER_INFO", "Primer info", PRIMER_EDITOR_SPECIAL);
        // Registered under the ID "TRACKS_INFO", which differs from the field name, so
        // lookupInfoProviderGroup must be given that exact string.
        TRACKS = t_infoProviderManager.createAndRegisterInfoProviderGroup("TRACKS_INFO", "Tracks", ALL_EDITOR_DEFAULTS);

    }

}
