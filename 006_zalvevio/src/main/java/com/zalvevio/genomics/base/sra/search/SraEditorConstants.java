/*
 * Builds, once at class load, the fixed catalogue of SRA property search terms: for each property
 * field type, an unmodifiable list of SraSearchProperty entries sorted by name ignoring case. Each
 * entry pairs a query term with a display name; when the given name is empty, the constructor
 * derives one by stripping a prefix listed in IDENTIFIERS from the query term. The static block
 * fills seven working lists, sorts them, wraps them and publishes them through
 * IDENTIFIERS_TO_PROPERTIES, keyed by SraEntrezSearchFieldType. Because naming reads IDENTIFIERS,
 * that list must be initialised before the block runs.
 */
package com.zalvevio.genomics.base.sra.search;

import com.zalvevio.api.base.util.StringTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SraEditorConstants{

	private SraEditorConstants(){
		//non-instantiable
	}

	/**
	 * Immutable list of all available SRA search property identifiers.
	 *
	 * @see #IDENTIFIERS_TO_PROPERTIES
	 */
	public static final List<String> IDENTIFIERS = Collections.unmodifiableList(Arrays.asList(


		//SraEntrezSearchFieldType.CLUSTER
		"cluster",
		//SraEntrezSearchFieldType.STATUS
		"library layout",
		//SraEntrezSearchFieldType.PLAT
		"platform",
		//SraEntrezSearchFieldType.LIBR
		"library selection",
		//SraEntrezSearchFieldType.STRAT
		"strategy",
		//SraEntrezSearchFieldType.INSTR
		"instrument",
		//SraEntrezSearchFieldType.FILTER
		"sra",
		"type"
		));



	/** Immutable map from each property search field type to its sorted, immutable list of search properties. */
	public static final Map<SraEntrezSearchFieldType, List<SraSearchProperty>> IDENTIFIERS_TO_PROPERTIES;
	static{
		// IDENTIFIERS is declared above this block, so Java initialises it first; the
		// SraSearchProperty constructors below read it, and moving its declaration after the block
		// would leave it null here and fail class loading.
		final List<SraSearchProperty> libSelections = new ArrayList<SraSearchProperty>();
		final List<SraSearchProperty> libLayouts = new ArrayList<SraSearchProperty>();
		final List<SraSearchProperty> platforms = new ArrayList<SraSearchProperty>();
		final List<SraSearchProperty> strategies = new ArrayList<SraSearchProperty>();
		final List<SraSearchProperty> clusters = new ArrayList<SraSearchProperty>();
		final List<SraSearchProperty> instruments = new ArrayList<SraSearchProperty>();
		final List<SraSearchProperty> filters = new ArrayList<SraSearchProperty>();
		
		// Entries with a non-empty second argument keep that text as their display name; only
		// empty ones get a name derived from the query term.
		clusters.add(new SraSearchProperty("cluster dbgap", "dbGaP"));
		// Empty name: the "cluster" prefix is stripped, leaving "public", which is then passed to
		// StringTools.capitalizeFirstLetter.
		clusters.add(new SraSearchProperty("cluster public", ""));
		
		// Insertion order here does not decide display order, because the list is sorted by name
		// before it is published; for example "DNBSEQ-G400" ends up after "Complete Genomics".
		instruments.add(new SraSearchProperty("instrument 454 gs", "454 GS"));
		instruments.add(new SraSearchProperty("instrument 454 gs 20", "454 GS 20"));
		instruments.add(new SraSearchProperty("instrument 454 gs flx", "454 GS FLX"));
		instruments.add(new SraSearchProperty("instrument 454 gs flx titanium", "454 GS Titanium"));
		instruments.add(new SraSearchProperty("instrument 454 gs junior", "454 GS Junior"));
		instruments.add(new SraSearchProperty("instrument ab 310 genetic analyzer", "AB 310 Genetic Analyzer"));
		instruments.add(new SraSearchProperty("instrument ab 3130 genetic analyzer", "AB 3130 Genetic Analyzer"));
		instruments.add(new SraSearchProperty("instrument ab 3130xl genetic analyzer", "AB 3130xL Genetic Analyzer"));
		instruments.add(new SraSearchProperty("instrument ab 3500 genetic analyzer", "AB 3500 Genetic Analyzer"));
		instruments.add(new SraSearchProperty("instrument ab 3500xl genetic analyzer", "AB 3500xL Genetic Analyzer"));
		instruments.add(new SraSearchProperty("instrument ab 3730 genetic analyzer", "AB 3730 Genetic Analyzer"));
		instruments.add(new SraSearchProperty("instrument ab 3730xl genetic analyzer", "AB 3730xL Genetic Analyzer"));
		instruments.add(new SraSearchProperty("instrument ab 5500 genetic analyzer", "AB 5500 Genetic Analyzer"));
		instruments.add(new SraSearchProperty("instrument ab 5500xl genetic analyzer", "AB 5500xL Genetic Analyzer"));
		instruments.add(new SraSearchProperty("instrument ab 5500xl w genetic analysis system", "AB 5500xL W Genetic Analyzer"));
		instruments.add(new SraSearchProperty("instrument ab solid 3 plus system", "AB SOLiD 3 Plus System"));
		instruments.add(new SraSearchProperty("instrument ab solid 4 system", "AB SOLiD 4 System"));
		instruments.add(new SraSearchProperty("instrument ab solid 4hq system", "AB SOLiD 4hq Plus System"));
		instruments.add(new SraSearchProperty("instrument ab solid pi system", "AB SOLiD PI System"));
		instruments.add(new SraSearchProperty("instrument ab solid system", "AB SOLiD System"));
		instruments.add(new SraSearchProperty("instrument ab solid system 2 0", "AB SOLiD 2.0"));
		instruments.add(new SraSearchProperty("instrument ab solid system 3 0", "AB SOLiD 3.0"));
		instruments.add(new SraSearchProperty("instrument bgiseq 50", "BGISEQ-50"));
		instruments.add(new SraSearchProperty("instrument bgiseq 500", "BGISEQ-500"));
		instruments.add(new SraSearchProperty("instrument dnbseq g400", "DNBSEQ-G400"));
		instruments.add(new SraSearchProperty("instrument dnbseq g50", "DNBSEQ-G50"));
		instruments.add(new SraSearchProperty("instrument dnbseq t7", "DNBSEQ-T7"));
		instruments.add(new SraSearchProperty("instrument complete genomics", "Complete Genomics"));
		instruments.add(new SraSearchProperty("instrument helicos heliscope", "Helicos Heliscope"));
		instruments.add(new SraSearchProperty("instrument hiseq x five", "HiSeq X Five"));
		instruments.add(new SraSearchProperty("instrument hiseq x ten", "HiSeq X Ten"));
		instruments.add(new SraSearchProperty("instrument illumina genome analyzer", "Illumina Genome Analyzer"));
		instruments.add(new SraSearchProperty("instrument illumina genome analyzer ii", "Illumina Genome Analyzer II"));
		instruments.add(new SraSearchProperty("instrument illumina genome analyzer iix", "Illumina Genome Analyzer IIX"));
		instruments.add(new SraSearchProperty("instrument illumina hiscansq", "Illumina HiScanSQ"));
		instruments.add(new SraSearchProperty("instrument illumina hiseq 1000", "Illumina HiSeq 1000"));
		instruments.add(new SraSearchProperty("instrument illumina hiseq 1500", "Illumina HiSeq 1500"));
		instruments.add(new SraSearchProperty("instrument illumina hiseq 2000", "Illumina HiSeq 2000"));
		instruments.add(new SraSearchProperty("instrument illumina hiseq 2500", "Illumina HiSeq 2500"));
		instruments.add(new SraSearchProperty("instrument illumina hiseq 3000", "Illumina HiSeq 3000"));
		instruments.add(new SraSearchProperty("instrument illumina hiseq 4000", "Illumina HiSeq 4000"));
		instruments.add(new SraSearchProperty("instrument illumina nextseq 500", "Illumina NextSeq 500"));
		instruments.add(new SraSearchProperty("instrument illumina miseq", "Illumina MiSeq"));
		instruments.add(new SraSearchProperty("instrument illumina miniseq", "Illumina MiniSeq"));
		instruments.add(new SraSearchProperty("instrument illumina novaseq 6000", "Illumina NovaSeq 6000"));
		instruments.add(new SraSearchProperty("instrument ion torrent pgm", "Ion Torrent PGM"));
		instruments.add(new SraSearchProperty("instrument ion torrent proton", "Ion Torrent Proton"));
		instruments.add(new SraSearchProperty("instrument ion s5", "Ion S5"));
		instruments.add(new SraSearchProperty("instrument ion s5 xl", "Ion S5 XL"));
		instruments.add(new SraSearchProperty("instrument minion", "MiniON"));
		instruments.add(new SraSearchProperty("instrument nextseq 500", "NextSeq 500"));
		instruments.add(new SraSearchProperty("instrument nextseq 550", "NextSeq 550"));
		instruments.add(new SraSearchProperty("instrument pacbio rs", "PacBio RS"));
		instruments.add(new SraSearchProperty("instrument pacbio rs ii", "PacBio RS II"));
		instruments.add(new SraSearchProperty("instrument sequel", "PacBio Sequel"));
		instruments.add(new SraSearchProperty("instrument sequel ii", "PacBio Sequel II"));
		// The display name is derived from the remainder "unspecified" after the "instrument"
		// prefix.
		instruments.add(new SraSearchProperty("instrument unspecified", ""));



		// Both layout names are derived: "library layout" is the matching prefix, so the
		// remainders are "paired" and "single". This list is stored under STATUS, not under a
		// layout-named key.
		libLayouts.add(new SraSearchProperty("library layout paired", ""));
		libLayouts.add(new SraSearchProperty("library layout single", ""));

		// This derived name starts with a digit, so case-insensitive sorting places it ahead of
		// every entry whose name starts with a letter.
		libSelections.add(new SraSearchProperty("library selection 5 methylcytidine antibody", ""));
		libSelections.add(new SraSearchProperty("library selection cage", "CAGE"));
		libSelections.add(new SraSearchProperty("library selection cdna", "cDNA"));
		libSelections.add(new SraSearchProperty("library selection chip", "ChIP"));
		libSelections.add(new SraSearchProperty("library selection chip seq", "ChIP-Seq"));
		libSelections.add(new SraSearchProperty("library selection dnase", "DNase"));
		libSelections.add(new SraSearchProperty("library selection hmpr", "HMPR"));
		libSelections.add(new SraSearchProperty("library selection hybrid selection", ""));
		libSelections.add(new SraSearchProperty("library selection inverse rrna", "rRNA depletion"));
		libSelections.add(new SraSearchProperty("library selection mbd2 protein methyl cpg binding domain", "MBD2 protein methyl-CpG binding domain"));
		libSelections.add(new SraSearchProperty("library selection mda", "MDA"));
		libSelections.add(new SraSearchProperty("library selection mf", "Methyl filtrated"));
		libSelections.add(new SraSearchProperty("library selection mnase", "MNase"));
		libSelections.add(new SraSearchProperty("library selection msll", "MSLL"));
		libSelections.add(new SraSearchProperty("library selection oligo dt", "Oligo-dT"));
		libSelections.add(new SraSearchProperty("library selection other", ""));
		libSelections.add(new SraSearchProperty("library selection padlock probes capture method", ""));
		libSelections.add(new SraSearchProperty("library selection pcr", "PCR"));
		libSelections.add(new SraSearchProperty("library selection polya", "Poly(A)"));
		libSelections.add(new SraSearchProperty("library selection race", "RACE"));
		libSelections.add(new SraSearchProperty("library selection random", ""));
		libSelections.add(new SraSearchProperty("library selection random pcr", "Random PCR"));
		libSelections.add(new SraSearchProperty("library selection reduced representation", ""));
		libSelections.add(new SraSearchProperty("library selection repeat fractionation", ""));
		libSelections.add(new SraSearchProperty("library selection restriction digest", ""));
		libSelections.add(new SraSearchProperty("library selection rt pcr", "RT-PCR"));
		libSelections.add(new SraSearchProperty("library selection size fractionation", ""));
		libSelections.add(new SraSearchProperty("library selection unspecified", ""));

		platforms.add(new SraSearchProperty("platform abi solid", "ABI SOLiD"));
		platforms.add(new SraSearchProperty("platform bgiseq", "BGISEQ"));
		platforms.add(new SraSearchProperty("platform capillary", ""));
		platforms.add(new SraSearchProperty("platform complete genomics", "Complete Genomics"));
		platforms.add(new SraSearchProperty("platform helicos", ""));
		platforms.add(new SraSearchProperty("platform illumina", ""));
		platforms.add(new SraSearchProperty("platform ion torrent", "Ion Torrent"));
		platforms.add(new SraSearchProperty("platform ls454", "LS454"));
		platforms.add(new SraSearchProperty("platform oxford nanopore", "Oxford Nanopore"));
		platforms.add(new SraSearchProperty("platform pacbio smrt", "PacBio SMRT"));

		// Many strategies have empty names and take theirs from the text after "strategy", e.g.
		// "amplicon".
		strategies.add(new SraSearchProperty("strategy amplicon", ""));
		strategies.add(new SraSearchProperty("strategy bisulfite seq", ""));
		strategies.add(new SraSearchProperty("strategy chia pet", "ChIA-PET"));
		strategies.add(new SraSearchProperty("strategy chip seq", "ChIP-Seq"));
		strategies.add(new SraSearchProperty("strategy chip", "ChIP"));
		strategies.add(new SraSearchProperty("strategy clone", ""));
		strategies.add(new SraSearchProperty("strategy cloneend", ""));
		strategies.add(new SraSearchProperty("strategy cts", "CTS"));
		strategies.add(new SraSearchProperty("strategy dnase hypersensitivity", "DNase hypersensitivity"));
		strategies.add(new SraSearchProperty("strategy est", "EST"));
		strategies.add(new SraSearchProperty("strategy faire seq", "FAIRE-Seq"));
		strategies.add(new SraSearchProperty("strategy finishing", ""));
		strategies.add(new SraSearchProperty("strategy full length cdna", "Full length cDNA"));
		strategies.add(new SraSearchProperty("strategy hi c", "Hi-C"));
		strategies.add(new SraSearchProperty("strategy mbd seq", "MBD-Seq"));
		strategies.add(new SraSearchProperty("strategy medip seq", "MeDIP-Seq"));
		strategies.add(new SraSearchProperty("strategy mirna seq", "miRNA-Seq"));
		strategies.add(new SraSearchProperty("strategy mnase seq", ""));
		strategies.add(new SraSearchProperty("strategy mre seq", "MRE-Seq"));
		strategies.add(new SraSearchProperty("strategy ncrna seq", "ncRNA-Seq"));
		strategies.add(new SraSearchProperty("strategy other", ""));
		strategies.add(new SraSearchProperty("strategy poolclone", ""));
		strategies.add(new SraSearchProperty("strategy rad seq", "RAD-Seq"));
		strategies.add(new SraSearchProperty("strategy rip seq", "RIP-Seq"));
		strategies.add(new SraSearchProperty("strategy rna seq", "RNA-Seq"));
		strategies.add(new SraSearchProperty("strategy selex", "SELEX"));
		strategies.add(new SraSearchProperty("strategy synthetic long read", ""));
		strategies.add(new SraSearchProperty("strategy targeted capture", ""));
		strategies.add(new SraSearchProperty("strategy tn seq", "Tn-Seq"));
		strategies.add(new SraSearchProperty("strategy atac seq", "ATAC-Seq"));
		strategies.add(new SraSearchProperty("strategy validation", ""));
		strategies.add(new SraSearchProperty("strategy wcs", "Whole chromosome shotgun"));
		strategies.add(new SraSearchProperty("strategy whole exome sequencing", ""));
		strategies.add(new SraSearchProperty("strategy whole genome amplification", ""));
		strategies.add(new SraSearchProperty("strategy whole genome sequencing", ""));

		// Filter terms start with "sra", which is in IDENTIFIERS, but both have explicit names, so
		// no derivation happens.
		filters.add(new SraSearchProperty("sra pubmed", "has abstract"));
		filters.add(new SraSearchProperty("sra pmc", "has full-text article"));

		
		// Filled as a mutable HashMap and wrapped at the end; only the seven property types get
		// keys, so a lookup with any other type, such as ACCN, returns null.
		final Map<SraEntrezSearchFieldType, List<SraSearchProperty>> map = new HashMap<SraEntrezSearchFieldType, List<SraSearchProperty>>();
		//Sort property lists alphabetically
		Collections.sort(instruments);
		// Sorting uses SraSearchProperty.compareTo, that is, names compared ignoring case, and
		// Collections.sort is stable, so entries whose names compare equal keep their insertion
		// order.
		Collections.sort(strategies);
		Collections.sort(clusters);
		Collections.sort(libLayouts);
		Collections.sort(libSelections);
		Collections.sort(platforms);
		Collections.sort(filters);
		//Make all lists immutable themselves
		map.put(SraEntrezSearchFieldType.INSTR, Collections.unmodifiableList(instruments));
		// Each list is wrapped only after sorting, so callers get a read-only view in the order
		// fixed here; the working lists are not reachable from outside this block.
		map.put(SraEntrezSearchFieldType.STRAT, Collections.unmodifiableList(strategies));
		map.put(SraEntrezSearchFieldType.CLUSTER, Collections.unmodifiableList(clusters));
		// Layout entries go under STATUS, whose caption is "Paired status".
		map.put(SraEntrezSearchFieldType.STATUS, Collections.unmodifiableList(libLayouts));
		map.put(SraEntrezSearchFieldType.LIBR, Collections.unmodifiableList(libSelections));
		map.put(SraEntrezSearchFieldType.PLAT, Collections.unmodifiableList(platforms));
		map.put(SraEntrezSearchFieldType.FILTER, Collections.unmodifiableList(filters));
		// The map wrapper blocks put and remove; together with the wrapped lists, the whole
		// structure is read-only once class loading finishes.
		IDENTIFIERS_TO_PROPERTIES = Collections.unmodifiableMap(map);
	}

	/** Not intended for use */
	public static final List<String> UNUSED = Collections.unmodifiableList(Arrays.asList(
		"strategy fl cdna",//Same as Full length cDNA
		"strategy wes",//Duplicate
		"strategy wga",//Duplicate
		"strategy wgs",//Duplicate
		"strategy wxs",//Duplicate
		"strategy chromosome immunoprecipitation",
		"strategy tethered chromatin conformation capture",

		"strategy ip",

		"sra all",
		"sra assembly",
		"sra bioproject",
		"sra bioproject all",
		"sra biosample",
		"sra gap",
		"sra gap all",
		"sra gds",
		"sra genome",
		"sra nuccore",
		"sra nuccore alignment",
		"sra nuccore wgs",
		"sra omim",
		"sra public",
		"sra taxonomy",

		"type exome",
		"type genome",
		"type rnaseq"
		));

	/**
	 * Class representing a property that can be used in an SRA search.
	 */
	public static final class SraSearchProperty implements Comparable<SraSearchProperty>{

		/**
		 * Query term exactly as given; it also feeds hashCode.
		 */
		private final String searchString;
		/**
		 * Display name after any derivation; it drives compareTo, equals and toString.
		 */
		private final String name;

		/**
		 * @param searchString - the term to use when including it in a query string.
		 * @param name - the name to show in the editor; if empty, it is derived from the search string.
		 */
		public SraSearchProperty(final String searchString, final String name){
			// Stored unchanged, and also read below as the source of a derived name.
			this.searchString = searchString;

			String newName = name;
			// name must be non-null because isEmpty is called on it; when it is empty,
			// searchString must be non-null too, since startsWith is called on it.
			if(name.isEmpty()){
				// Starting from empty means a query term that begins with none of the listed
				// prefixes keeps an empty display name.
				newName = "";
				//Derive the name from the search string with its identifier prefix stripped
				for(final String identifier : SraEditorConstants.IDENTIFIERS){
					// Every identifier is tried with no break, so if several are prefixes, the
					// last one in IDENTIFIERS order sets the name. Matching is a plain prefix
					// test: "library selection random" matches "library selection" and yields
					// "random" after trimming.
					if(searchString.startsWith(identifier)){
						newName = searchString.substring(identifier.length()).trim();
						// When the term equals the identifier, or only whitespace follows it, the
						// remainder is empty and is kept empty rather than capitalised.
						if(newName.length() > 0){
							newName = StringTools.capitalizeFirstLetter(newName);
						}
					}
				}
			}
			this.name = newName;
		}

		/**
		 * Get the term to use when including the property in a query string.
		 *
		 * @return the search string.
		 */
		public final String getSearchString(){
			return searchString;
		}

		/**
		 * Get the name used when displaying the search property in the editor.
		 */
		public final String getName(){
			return name;
		}

		/**
		 * Compare two search properties based on their names.
		 *
		 * @param o - the search property to compare to.
		 */
		@Override
		public int compareTo(final SraSearchProperty o){
			// Case-insensitive name order: "CAGE" sorts before "cDNA" because, after the shared c,
			// a precedes d.
			return getName().compareToIgnoreCase(o.getName());
		}

		@Override
		public boolean equals(final Object o){
			if(o instanceof SraSearchProperty){
				// Equality looks only at display names, ignoring case, so two entries with
				// different query terms but the same name are equal.
				return getName().equalsIgnoreCase(((SraSearchProperty)o).getName());
			}
			return false;
		}

		@Override
		public int hashCode(){
			// Combines the exact hashes of searchString and then name, multiplying the running
			// value by 17 at each step.
			int result = 89;
			result = 17 * result + searchString.hashCode();
			result = 17 * result + name.hashCode();
			return result;
		}

		@Override
		public String toString(){
			// Editor lists show the display name, not the query term.
			return getName();
		}
	}
}
