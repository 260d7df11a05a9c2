/*
 * Defines a fixed vocabulary of feature-type name strings and keeps a per-type flag saying whether
 * each type is shown by default. Each constant passes its display string through id, which adds it
 * to a shared insertion-ordered set during static initialization, so the public ALL_FEATURE_TYPES
 * view lists the registered names in declaration order. A separate mutable map holds the
 * show-by-default flags. isShownByDefault reads that map and setIsShownByDefault overwrites it,
 * and both treat a type with no entry as not shown. The class cannot be instantiated and all of
 * its state is static.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class contains definitions of <em>standard</em> feature types and gives identifiers
 * to them.
 *
 */
public final class FeatureTypes {

    /**
     * Backing store for the registry. It must be declared above every constant that calls id,
     * because static fields initialize in textual order and id would otherwise add to a null
     * field. LinkedHashSet keeps first-insertion order and silently drops a repeated string, so a
     * duplicate name keeps its earlier position.
     */
    private static final Set<String> FEATURE_TYPES = new LinkedHashSet<String>();

    /**
     * Registers a name and hands it straight back, so a constant's value is exactly the string it
     * registered. For example, SIGNAL_10 equals "-10 signal", and that string is the first element
     * of ALL_FEATURE_TYPES. Only the field initializers below call it, so the set stops growing
     * once class initialization finishes.
     */
    private static String id(String featureID) {
        FEATURE_TYPES.add(featureID);
        return featureID;
    }

    /**
     * The constant values are the labels themselves, so editing a label changes both what the
     * constant holds and what ALL_FEATURE_TYPES contains. Reordering these lines changes the
     * iteration order of that set.
     */
    public static final String
        SIGNAL_10 = id("-10 signal"),
        SIGNAL_35 = id("-35 signal"),
        CLIP3 = id("3' clip"),
        UTR3 = id("3' UTR"),
        CLIP5 = id("5' clip"),
        UTR5 = id("5' UTR"),
        ALPHA_HELIX = id("Alpha-helix"),
        ACETYLATION_SITE = id("Acetylation site"),
        ADENYLATION_SITE = id("Adenylation site"),
        ACTIVE_SITE = id("Active site"),
        ADDED = id("Added"),
        ALIGNMENT_FIXPOINT = id("Alignment fixpoint"),
        ALTERNATIVE_SPLICING = id("Alternative splicing"),
        ALLELE = id("Allele"),
        AMIDATION_SITE = id("Amidation site"),
        AMPLIFICATION = id("Amplification"),
        ASSEMBLY_GAP = id("Assembly gap"),
        ATTENUATOR = id("Attenuator"),
        BASIC_MOTIF = id("Basic motif"),
        BETA_STRAND = id("Beta-strand"),
        BINDING_SITE = id("Binding site"),
        BOND_MISC = id("Bond. misc"),
        BLOCKED_SITE = id("Blocked site"),
        BULGE = id("Bulge"),
        C_REGION = id("C-region"),
        CAAT_BOX = id("CAAT box"),
        CALCIUM_BINDING = id("Calcium binding"),
        CATALYTIC_REGION = id("Catalytic region"),
        CDS = id("CDS"),
        CENTROMERE = id("Centromere"),
        CHAIN = id("Chain"),
        CLEAVAGE_SITE = id("Cleavage site"),
        COILED_COIL = id("Coiled coil"),
        COMPLEX = id("Complex"),
        COMPOSITIONAL_BIAS = id("Compositional bias"),
        CONNECTING_PEPTIDE = id("Connecting peptide"),
        CONFLICT = id("Conflict"),
        CONSTRAINTS_BASEPAIR = id("Forced to form stem region"),
        CROSS_LINK = id("Cross link"),
        CYTOPLASMIC = id("Cytoplasmic"),
        D_LOOP = id("D-Loop"),
        D_SEGMENT = id("D-Segment"),
        DELETION = id("Deletion"),
        DIP = id("DIP"),
        DISULFIDE_BOND = id("Disulfide bond"),
        DNA_BINDING_SITE = id("DNA binding site"),
        DOMAIN = id("Domain"),
        DUPLICATION = id("Duplication"),
        ENHANCER = id("Enhancer"),
        EPITOPE = id("Epitope"),
        EXON = id("Exon"),
        EXTRACELLULAR_ = id("Extracellular"),
        FARNESYL_MODIFICATION = id("Farnesyl modification"),
        FORMYLATION_SITE = id("Formylation site"),
        GAP = id("Gap"),
        GAMMA_CARBOXYGLUTAMIC_ACID_SITE = id("Gamma-carboxyglutamic-acid site"),
        GENE = id("Gene"),
        GERANYL_MODIFICATION = id("Geranyl modification"),
        GC_BOX = id("GC-Box"),
        GLYCOSYLATION_SITE = id("Glycosylation site"),
        GPI_ANCHOR = id("GPI-Anchor"),
        HAIRPIN_LOOP = id("Hairpin loop"),
        HELICAL_REGION = id("Helical region"),
        HELIX_TURN_HELIX = id("Helix-turn-helix"),
        HMG_BOX = id("HMG-box"),
        HOMEOBOX = id("Homeobox"),
        HYDROXYLATION_SITE = id("Hydroxylation site"),
        IDNA = id("iDNA"),
        IMMUNOGLOBULIN_RELATED = id("Immunoglobulin related"),
        INSERTION = id("Insertion"),
        INTERCHRSV = id("Interchromosomal Variation"),
        INHIBIT_SITE = id("Inhibit site"),
        INITIAL_METHIONINE = id("Initial methionine"),
        INTERIOR_LOOP = id("Interior loop"),
        INTRON = id("Intron"),
        INVERSION = id("Inversion"),
        INVERTED_DUPLICATION = id("Inverted duplication"),
        J_REGION = id("J-Region"),
        J_SEGMENT = id("J-Segment"),
        KINASE = id("Kinase"),
        LEUCINE_ZIPPER = id("Leucine zipper"),
        LTR = id("LTR"),
        LIPID_MISC = id("Lipid. misc"),
        LIPID_BINDING_SITE = id("Lipid binding site"),
        LOCI = id("Loci"),
        LUMENAL = id("Lumenal"),
        MATURE_PEPTIDE = id("Mature peptide"),
        METAL_BINDING_SITE = id("Metal binding site"),
        METHYLATION_SITE = id("Methylation site"),
        MI_RNA = id("miRNA"),
        MISC_BINDING = id("Misc. binding"),
        MISC_FEATURE = id("Misc. feature"),
        MISC_DIFFERENCE = id("Misc. difference"),
        MISC = id("Misc."),
        MISC_RECOMBINATION = id("Misc. recombination"),
        MISC_RNA = id("Misc. RNA"),
        MISC_SIGNAL = id("Misc. signal"),
        MISC_STRUCTURE = id("Misc. structure"),
        MITOCHONDRIAL = id("Mitochondrial"),
        MOBILE_ELEMENT = id("Mobile element"),
        MODIFIED_BASE = id("Modified base"),
        MODIFIED_SITE = id("Modified site"),
        MODIFICATION_MISC = id("Modification. Misc"),
        MOTIF = id("Motif"),
        MRNA = id("mRNA"),
        MYRISTOYLATION_SITE = id("Myristoylation site"),
        MULTILOOP = id("Multiloop"),
        MUTATION = id("Mutation"),
        MUTAGENIZED_SITE = id("Mutagenized site"),
        N_REGION = id("N-Region"),
        NCRNA = id("ncRNA"),
        NON_CONSECUTIVE = id("Non-consecutive"),
        NOT_TERMINAL = id("Not terminal"),
        NP_BINDING = id("NP-binding"),
        NUCLEASE = id("Nuclease"),
        OLD_SEQUENCE = id("Old sequence"),
        OPERON = id("Operon"),
        ORF = id("ORF"),
        ORIT = id("oriT"),
        OTHER_BOND = id("Other bond"),
        OTHER_SITE = id("Other site"),
        OXIDATIVE_DEAMINATION_SITE = id("Oxidative deamination site");

    // misspelled variant of PALMITATE_MODIFICATION
    @Deprecated
    public static final String PALMITATE_MODFICATION = id("Palmitate modfication");

    /**
     * Declaration resumes after the deprecated field. Because that field is initialized in
     * between, both "Palmitate modfication" and "Palmitate modification" are registered, and they
     * sit next to each other in ALL_FEATURE_TYPES.
     */
    public static final String
        PALMITATE_MODIFICATION = id("Palmitate modification"),
        PEAK = id("Peak"),
        PEPTIDE = id("Peptide"),
        PERIPLASMIC = id("Periplasmic"),
        PHOSPHORYLATION_SITE = id("Phosphorylation site"),
        POLYA_SIGNAL = id("PolyA signal"),
        POLYA_SITE = id("PolyA site"),
        PRECURSOR_RNA = id("Precursor RNA"),
        PRECURSOR = id("Precursor"),
        PRIMARY_TRANSCRIPT = id("Primary transcript"),
        PRIMER = id("Primer"),
        PRIMER_REGION = id("Primer Region"),
        PRIMER_BINDING_SITE = id("Primer binding site"),
        PROBE = id("Probe"),
        PROHIBIT_BASEPAIR = id("Prohibited from forming stem"),
        PROHIBIT_BASETOPAIR = id("Prohibited from forming any base pairs"),
        PROMOTER = id("Promoter"),
        PROTEASE = id("Protease"),
        PROPEPTIDE = id("Propeptide"),
        PROTEIN = id("Protein"),
        PROTEIN_BINDING_SITE = id("Protein binding site"),
        PROVIRUS = id("Provirus"),
        PYRROLIDONE_CARBOXYLIC_ACID_SITE = id("Pyrrolidone-carboxylic-acid site"),
        RBS = id("RBS"),
        REGION = id("Region"),
        REGULATORY = id("Regulatory"),
        REMOVED = id("Removed"),
        RESOLVED_CONFLICT = id("Resolved conflict"),
        REPLICATION_ORIGIN = id("Replication origin"),
        REPEAT_REGION = id("Repeat region"),
        REPEAT_UNIT = id("Repeat unit"),
        RESTRICTION_SITE = id("Restriction site"),
        RRNA = id("rRNA"),
        S_REGION = id("S-Region"),
        SATELLITE = id("Satellite"),
        SCRNA = id("scRNA"),
        SELENO_CYSTEIN = id("Seleno cystein"),
        SHEET = id("Sheet"),
        SILENCER = id("Silencer"),
        SINGLE_STRANDED = id("Single stranded"),
        SITE = id("Site"),
        SIGNAL_PEPTIDE = id("Signal peptide"),
        SNORNA = id("snoRNA"),
        SNP = id("SNP"),
        SNRNA = id("snRNA"),
        SOURCE = id("Source"),
        STEM = id("Stem"),
        STEM_LOOP = id("Stem loop"),
        STRUCTURAL_VARIATION = id("Structural variations"),
        STS = id("STS"),
        SULFATATION_SITE = id("Sulfatation site"),
        T_BOX = id("T-box"),
        TATA_BOX = id("TATA box"),
        TELOMERE = id("Telomere"),
        TERMINATOR = id("Terminator"),
        THIOLESTER_BOND = id("Thiolester bond"),
        THIOETHER_BOND = id("Thioether bond"),
        TMRNA = id("tmRNA"),
        TRANSIT_PEPTIDE = id("Transit peptide"),
        TRANSLOCATION = id("Translocation"),
        TRANSMEMBRANE = id("Transmembrane"),
        TRANSPOSON = id("Transposon"),
        TRIMMED_REGION = id("Trimmed region"),
        PCR_FRAGMENT = id("PCR fragment"),
        TRNA = id("tRNA"),
        TURN = id("Turn"),
        UNSURE = id("Unsure"),
        V_REGION = id("V-Region"),
        V_SEGMENT = id("V-Segment"),
        VARIATION = id("Variation"),
        XLINK_BOND = id("Xlink bond"),
        ZINC_FINGER = id("Zinc finger"),
        BIOBASE_FEATURE = "Biobase GT", // not registered in ALL_FEATURE_TYPES
    	LOW_COVERAGE = id("Low coverage"),
    	SCAFFOLD = id("Scaffold"),
    	CONTIGS_JOINED = id("Contigs joined"),
    	ALTERNATIVES_EXCLUDED = id("Alternatives excluded"),
    	// the ambiguous base feature (ie N character)
    	AMBIGUOUS_BASE = id("Ambiguous base"),
    	FUSION = id("Fusion"),
    	LONG_INDEL = id("Long InDel");

    /**
     * Read-only view over FEATURE_TYPES. It is built after every id call above, so it holds all
     * registered names, and any attempt to add or remove through it throws
     * UnsupportedOperationException. Being a view, it reflects the backing set, which nothing in
     * this class changes after initialization.
     */
    public static final Set<String> ALL_FEATURE_TYPES = Collections.unmodifiableSet(FEATURE_TYPES);

	/**
	 * Private so the class serves only as a holder of static constants and lookups.
	 */
	private FeatureTypes() {
	}

	
	/**
	 * Show-by-default flags keyed by feature-type string. Only true entries are seeded below, so
	 * any type absent from the map, including every other registered type, reads as hidden.
	 * setIsShownByDefault can add keys that are not in ALL_FEATURE_TYPES. The map is a single
	 * static HashMap, so a change made through the setter affects every later lookup in the
	 * process.
	 */
	private static HashMap<String, Boolean> defaultShowMap = new HashMap<String, Boolean>();
	static{
		// features shown by default
		defaultShowMap.put(CDS, true);
		// Keys are the constant strings themselves, but HashMap compares keys with equals. A
		// lookup with an equal string built elsewhere, such as "Gene" read from input, therefore
		// finds the same entry.
		defaultShowMap.put(GENE, true);
		defaultShowMap.put(MRNA, true);
		defaultShowMap.put(RRNA, true);
		defaultShowMap.put(TRNA, true);
		defaultShowMap.put(ALPHA_HELIX, true);
		defaultShowMap.put(BETA_STRAND, true);
		defaultShowMap.put(HELIX_TURN_HELIX, true);
		defaultShowMap.put(SHEET, true);
		defaultShowMap.put(DISULFIDE_BOND, true);
		defaultShowMap.put(ORF, true);
		defaultShowMap.put(RESTRICTION_SITE, true);
		defaultShowMap.put(TRIMMED_REGION, true);
		defaultShowMap.put(ALIGNMENT_FIXPOINT, true);
		defaultShowMap.put(PRIMER, true);
		defaultShowMap.put(PRIMER_BINDING_SITE, true);
		defaultShowMap.put(PRIMER_REGION, true);
		defaultShowMap.put(PROBE, true);
		defaultShowMap.put(CONFLICT, true);
		defaultShowMap.put(HAIRPIN_LOOP, true);
		defaultShowMap.put(BULGE, true);
		defaultShowMap.put(INTERIOR_LOOP, true);
		defaultShowMap.put(STEM, true);
		defaultShowMap.put(MULTILOOP, true);
		defaultShowMap.put(ORIT,true);
		defaultShowMap.put(PROMOTER,true);
		defaultShowMap.put(POLYA_SIGNAL,true);
		defaultShowMap.put(POLYA_SITE,true);
		defaultShowMap.put(REPLICATION_ORIGIN,true);
		defaultShowMap.put(TATA_BOX, true);
		defaultShowMap.put(MISC_RECOMBINATION,true);
		defaultShowMap.put(INSERTION,true);
		defaultShowMap.put(DELETION,true);
		defaultShowMap.put(INVERSION,true);
		defaultShowMap.put(DUPLICATION,true);
		defaultShowMap.put(INVERTED_DUPLICATION,true);
		defaultShowMap.put(AMPLIFICATION,true);
		//assembly features
		defaultShowMap.put(SCAFFOLD, true);
		defaultShowMap.put(CONTIGS_JOINED, true);
		defaultShowMap.put(ALTERNATIVES_EXCLUDED, true);
	}
	
	/**
	 * Predicate for certain feature types
	 * @param featureType one of the FeatureTypes.whatever.TYPE
	 * @return whether the type is shown by default; false for unknown types and null.
	 */
	public static boolean isShownByDefault(String featureType){
		// get returns null for a missing key, and Boolean.TRUE.equals turns that into false
		// without unboxing. An unknown type or a null argument therefore yields false instead of
		// throwing, unless null was itself stored as a key through the setter. A stored false also
		// yields false.
		return Boolean.TRUE.equals(defaultShowMap.get(featureType));
	}
	
	/**
	 * Sets the default setting for a given feature type. 
	 * @param featureType one of FeatureTypes.whatever.TYPE
	 * @param isShown true if shown by default, false otherwise
	 * @return what was it before
	 */
	public static boolean setIsShownByDefault(String featureType, boolean isShown){
		// put replaces any existing flag and returns the previous Boolean, or null if the type had
		// no entry. The autoboxed isShown is stored even when false, so an explicit false entry is
		// kept rather than removed.
		Boolean oldValue = defaultShowMap.put(featureType, isShown);
		// A missing entry is reported as false, matching how isShownByDefault reads it, and
		// returning early avoids a NullPointerException from unboxing null. For example,
		// setIsShownByDefault(EXON, true) returns false the first time and true when called again.
		// For CDS it returns true straight away, since CDS is seeded as shown.
		if(oldValue == null)return false;
		return oldValue;
	}
}
