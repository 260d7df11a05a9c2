/*
 * Builds a fixed catalogue of SRA filter terms once, at class load, and groups them by the
 * SearchField2 property field they belong to. Each term pairs a query string with a display label.
 * SearchTerm derives a missing label from its query by dropping a leading category prefix, and it
 * orders and compares terms by label, ignoring case. The static block creates the terms for each
 * category, sorts each list by label and publishes unmodifiable lists in termsByField. Callers
 * only read the static lists and the map, since the class cannot be instantiated.
 */
package com.zalvevio.genomics.base.sra.search;

import com.zalvevio.api.base.util.StringTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SraSearchTerms {
	
	/**
	 * Word prefixes that a SearchTerm query may start with; the constructor strips the matching
	 * one to derive a missing label. Multi-word prefixes are matched as whole strings, so "library
	 * layout paired" leaves "paired".
	 */
	public final static List<String> categoryPrefixes = Collections.unmodifiableList(Arrays.asList("cluster", "library layout", "platform", "library selection", "strategy", "instrument", "sra", "type"));
	/**
	 * Fixed query strings in the same lowercase, space-separated form as the term queries; none of
	 * them is put into termsByField by the static block below.
	 */
	public static final List<String> knownTerms = Collections
			.unmodifiableList(Arrays.asList("strategy fl cdna", "strategy wes",
					"strategy wga", "strategy wgs", "strategy wxs",
					"strategy chromosome immunoprecipitation",
					"strategy tethered chromatin conformation capture",
					"strategy ip", "instrument bgiseq 500", "platform bgiseq",
					"sra all", "sra assembly", "sra bioproject",
					"sra bioproject all", "sra biosample", "sra gap",
					"sra gap all", "sra gds", "sra genome", "sra nuccore",
					"sra nuccore alignment", "sra nuccore wgs", "sra omim",
					"sra public", "sra taxonomy", "type exome", "type genome",
					"type rnaseq"));

	/**
	 * Maps each property field to its sorted, unmodifiable term list. Only INSTR, STRAT, CLUSTER,
	 * STATUS, LIBR, PLAT and FILTER get entries, so a lookup for any other field, such as ACCN or
	 * MOD_DATE, returns null.
	 */
	public static final Map<SearchField2, List<SearchTerm>> termsByField;

	/**
	 * Immutable query/label pair whose natural ordering and equality both use the label alone,
	 * ignoring case.
	 */
	public static final class SearchTerm implements Comparable<SearchTerm> {

		private final String query, label;

		/**
		 * The label must not be null, since isEmpty is called on it. When the label is empty the
		 * query must not be null either, since startsWith is called on it.
		 */
		public SearchTerm(String query, String label) {
			this.query = query;
			// without a label, use the query minus its category prefix
			if (label.isEmpty()) {
				// Every prefix is tried with no break, so if more than one matched, the last one
				// in categoryPrefixes would set the label; with the queries below at most one
				// matches. A query that starts with no prefix keeps the empty label.
				for (String prefix : categoryPrefixes) {
					if (query.startsWith(prefix)) {
						// Example: "cluster public" matches "cluster", which leaves " public";
						// that is trimmed to "public" and then passed to capitalizeFirstLetter.
						String candidate = query.substring(prefix.length())
								.trim();
						// When the query is exactly the prefix, the remainder is empty and the
						// label becomes the empty string without calling capitalizeFirstLetter.
						if (candidate.length() > 0)
							candidate = StringTools
									.capitalizeFirstLetter(candidate);
						label = candidate;
					}
				}
			}
			this.label = label;

		}

		public final String getQuery() {
			return query;
		}

		public final String getLabel() {
			return label;
		}

		/**
		 * Sorts by label, ignoring case. "ChIP" sorts before "ChIP-Seq" because the shorter string
		 * is a prefix of the longer one, and "dbGaP" sorts before the label derived from "cluster
		 * public" because 'd' precedes 'p'.
		 */
		@Override
		public int compareTo(SearchTerm o) {
			return getLabel().compareToIgnoreCase(o.getLabel());
		}

		/**
		 * Two terms are equal when their labels match ignoring case, even if their queries differ;
		 * for example, labels "ChIP" and "chip" compare equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof SearchTerm) {
				return this.getLabel().equalsIgnoreCase(
						((SearchTerm) obj).getLabel());
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Starts from 89, folds in the query hash and then the label hash, multiplying by 17
			// at each step; the int arithmetic wraps silently on overflow.
			int hash = 89;
			hash = 17 * (17 * hash + query.hashCode()) + label.hashCode();

			return hash;
		}

		/**
		 * Returns the label, so string conversion shows the label rather than the query.
		 */
		@Override
		public String toString() {
			return getLabel();
		}
	}

	static {
		// One mutable list per category, filled in insertion order and sorted later, so the order
		// of the add calls below does not decide the final order.
		final List<SearchTerm> libraries = new ArrayList<SearchTerm>();
		final List<SearchTerm> layouts = new ArrayList<SearchTerm>();
		final List<SearchTerm> platforms = new ArrayList<SearchTerm>();
		final List<SearchTerm> strategies = new ArrayList<SearchTerm>();
		final List<SearchTerm> instruments = new ArrayList<SearchTerm>();
		final List<SearchTerm> clusters = new ArrayList<SearchTerm>();
		final List<SearchTerm> pubMedFilter = new ArrayList<SearchTerm>();

		// A term with an empty label gets one derived from its query, as "cluster public" does
		// below.
		clusters.add(new SearchTerm("cluster dbgap", "dbGaP"));
		clusters.add(new SearchTerm("cluster public", ""));

		instruments.add(new SearchTerm("instrument 454 gs", "454 GS"));
		instruments.add(new SearchTerm("instrument 454 gs 20", "454 GS 20"));
		instruments.add(new SearchTerm("instrument 454 gs flx", "454 GS FLX"));
		instruments.add(new SearchTerm("instrument 454 gs flx titanium",
				"454 GS Titanium"));
		instruments
				.add(new SearchTerm("instrument 454 gs junior", "454 GS Junior"));
		instruments.add(new SearchTerm("instrument ab 310 genetic analyzer",
				"AB 310 Genetic Analyzer"));
		instruments.add(new SearchTerm("instrument ab 3130 genetic analyzer",
				"AB 3130 Genetic Analyzer"));
		instruments.add(new SearchTerm("instrument ab 3130xl genetic analyzer",
				"AB 3130xL Genetic Analyzer"));
		instruments.add(new SearchTerm("instrument ab 3500 genetic analyzer",
				"AB 3500 Genetic Analyzer"));
		instruments.add(new SearchTerm("instrument ab 3500xl genetic analyzer",
				"AB 3500xL Genetic Analyzer"));
		instruments.add(new SearchTerm("instrument ab 3730 genetic analyzer",
				"AB 3730 Genetic Analyzer"));
		instruments.add(new SearchTerm("instrument ab 3730xl genetic analyzer",
				"AB 3730xL Genetic Analyzer"));
		instruments.add(new SearchTerm("instrument ab 5500 genetic analyzer",
				"AB 5500 Genetic Analyzer"));
		instruments.add(new SearchTerm("instrument ab 5500xl genetic analyzer",
				"AB 5500xL Genetic Analyzer"));
		instruments
				.add(new SearchTerm("instrument ab 5500xl w genetic analysis system",
						"AB 5500xL W Genetic Analyzer"));
		instruments.add(new SearchTerm("instrument ab solid 3 plus system",
				"AB SOLiD 3 Plus System"));
		instruments.add(new SearchTerm("instrument ab solid 4 system",
				"AB SOLiD 4 System"));
		instruments.add(new SearchTerm("instrument ab solid 4hq system",
				"AB SOLiD 4hq Plus System"));
		instruments.add(new SearchTerm("instrument ab solid pi system",
				"AB SOLiD PI System"));
		instruments.add(new SearchTerm("instrument ab solid system",
				"AB SOLiD System"));
		instruments.add(new SearchTerm("instrument ab solid system 2 0",
				"AB SOLiD 2.0"));
		instruments.add(new SearchTerm("instrument ab solid system 3 0",
				"AB SOLiD 3.0"));
		instruments.add(new SearchTerm("instrument complete genomics",
				"Complete Genomics"));
		instruments.add(new SearchTerm("instrument helicos heliscope",
				"Helicos Heliscope"));
		instruments.add(new SearchTerm("instrument hiseq x five",
				"HiSeq X Five"));
		instruments.add(new SearchTerm("instrument hiseq x ten", "HiSeq X Ten"));
		instruments.add(new SearchTerm("instrument illumina genome analyzer",
				"Illumina Genome Analyzer"));
		instruments.add(new SearchTerm("instrument illumina genome analyzer ii",
				"Illumina Genome Analyzer II"));
		instruments.add(new SearchTerm(
				"instrument illumina genome analyzer iix",
				"Illumina Genome Analyzer IIX"));
		instruments.add(new SearchTerm(
				"instrument illumina hiscansq",
				"Illumina HiScanSQ"));
		instruments.add(new SearchTerm(
                "instrument illumina hiseq 1000",
                "Illumina HiSeq 1000"));
        instruments.add(new SearchTerm(
                "instrument illumina hiseq 1500",
                "Illumina HiSeq 1500"));
		instruments.add(new SearchTerm(
				"instrument illumina hiseq 2000",
				"Illumina HiSeq 2000"));
		instruments.add(new SearchTerm(
				"instrument illumina hiseq 2500",
				"Illumina HiSeq 2500"));
        instruments.add(new SearchTerm(
                "instrument illumina hiseq 3000",
                "Illumina HiSeq 3000"));
        instruments.add(new SearchTerm(
                "instrument illumina hiseq 4000",
                "Illumina HiSeq 4000"));
        instruments.add(new SearchTerm(
                "instrument illumina nextseq 500",
                "Illumina NextSeq 500"));
		instruments
				.add(new SearchTerm("instrument illumina miseq", "Illumina MiSeq"));
		instruments
				.add(new SearchTerm("instrument illumina miniseq", "Illumina MiniSeq"));
		instruments.add(new SearchTerm(
                "instrument illumina novaseq 6000",
                "Illumina NovaSeq 6000"));

        instruments.add(new SearchTerm("instrument ion torrent pgm", "Ion Torrent PGM"));
		instruments.add(new SearchTerm("instrument ion torrent proton", "Ion Torrent Proton"));
		instruments.add(new SearchTerm("instrument ion s5", "Ion S5"));
		instruments.add(new SearchTerm("instrument ion s5 xl", "Ion S5 XL"));
		instruments.add(new SearchTerm("instrument minion", "MiniON"));
		instruments.add(new SearchTerm("instrument nextseq 500", "NextSeq 500"));
		instruments.add(new SearchTerm("instrument nextseq 550", "NextSeq 550"));
		instruments.add(new SearchTerm("instrument pacbio rs", "PacBio RS"));
		instruments.add(new SearchTerm("instrument pacbio rs ii", "PacBio RS II"));
		instruments.add(new SearchTerm("instrument sequel", "PacBio Sequel"));
		// Empty label, so it is derived from the text after "instrument", that is "unspecified".
		instruments.add(new SearchTerm("instrument unspecified", ""));

		// Both layout labels are derived, from "paired" and "single"; this list is later stored
		// under STATUS.
		layouts.add(new SearchTerm("library layout paired", ""));
		layouts.add(new SearchTerm("library layout single", ""));

		libraries.add(new SearchTerm("library selection 5 methylcytidine antibody", ""));
		libraries.add(new SearchTerm("library selection cage", "CAGE"));
		libraries.add(new SearchTerm("library selection cdna", "cDNA"));
		libraries.add(new SearchTerm("library selection chip", "ChIP"));
		libraries.add(new SearchTerm("library selection chip seq", "ChIP-Seq"));
		libraries.add(new SearchTerm("library selection dnase", "DNase"));
		libraries.add(new SearchTerm("library selection hmpr", "HMPR"));
        libraries.add(new SearchTerm("library selection hybrid selection", ""));
		libraries.add(new SearchTerm("library selection inverse rrna", "rRNA depletion"));
        libraries.add(new SearchTerm(
                "library selection mbd2 protein methyl cpg binding domain",
                "MBD2 protein methyl-CpG binding domain"));
		libraries.add(new SearchTerm("library selection mda", "MDA"));
		libraries.add(new SearchTerm("library selection mf", "Methyl filtrated"));
		libraries.add(new SearchTerm("library selection mnase", "MNase"));
		libraries.add(new SearchTerm("library selection msll", "MSLL"));
		libraries.add(new SearchTerm("library selection oligo dt", "Oligo-dT"));
		libraries.add(new SearchTerm("library selection other", ""));
        libraries.add(new SearchTerm("library selection padlock probes capture method", ""));
		libraries.add(new SearchTerm("library selection pcr", "PCR"));
		libraries.add(new SearchTerm("library selection polya", "Poly(A)"));
		libraries.add(new SearchTerm("library selection race", "RACE"));
		libraries.add(new SearchTerm("library selection random", ""));
		libraries.add(new SearchTerm("library selection random pcr", "Random PCR"));
		libraries.add(new SearchTerm("library selection reduced representation", ""));
		libraries.add(new SearchTerm("library selection repeat fractionation", ""));
		libraries.add(new SearchTerm("library selection restriction digest", ""));
		libraries.add(new SearchTerm("library selection rt pcr", "RT-PCR"));
		libraries.add(new SearchTerm("library selection size fractionation", ""));
		libraries.add(new SearchTerm("library selection unspecified", ""));
		platforms.add(new SearchTerm("platform abi solid", "ABI SOLiD"));
		platforms.add(new SearchTerm("platform capillary", ""));
		platforms.add(new SearchTerm("platform complete genomics",
				"Complete Genomics"));
		platforms.add(new SearchTerm("platform helicos", ""));
		platforms.add(new SearchTerm("platform illumina", ""));
		platforms.add(new SearchTerm("platform ion torrent", "Ion Torrent"));
		platforms.add(new SearchTerm("platform ls454", "LS454"));
		platforms.add(new SearchTerm("platform oxford nanopore", "Oxford Nanopore"));
		platforms.add(new SearchTerm("platform pacbio smrt", "PacBio SMRT"));

		strategies.add(new SearchTerm("strategy amplicon", ""));
		strategies.add(new SearchTerm("strategy bisulfite seq", ""));
		strategies.add(new SearchTerm("strategy chia pet", "ChIA-PET"));
		strategies.add(new SearchTerm("strategy chip seq", "ChIP-Seq"));
		// Added after "strategy chip seq" but placed before it once sorted, since "ChIP" is a
		// prefix of "ChIP-Seq".
		strategies.add(new SearchTerm("strategy chip", "ChIP"));
		strategies.add(new SearchTerm("strategy clone", ""));
		strategies.add(new SearchTerm("strategy cloneend", ""));
		strategies.add(new SearchTerm("strategy cts", "CTS"));
		strategies.add(new SearchTerm("strategy dnase hypersensitivity", "DNase hypersensitivity"));
		strategies.add(new SearchTerm("strategy est", "EST"));
		strategies.add(new SearchTerm("strategy faire seq", "FAIRE-Seq"));
		strategies.add(new SearchTerm("strategy finishing", ""));
		strategies.add(new SearchTerm("strategy full length cdna", "Full length cDNA"));
		strategies.add(new SearchTerm("strategy hi c", "Hi-C"));
		strategies.add(new SearchTerm("strategy mbd seq", "MBD-Seq"));
		strategies.add(new SearchTerm("strategy medip seq", "MeDIP-Seq"));
		strategies.add(new SearchTerm("strategy mirna seq", "miRNA-Seq"));
		strategies.add(new SearchTerm("strategy mnase seq", ""));
		strategies.add(new SearchTerm("strategy mre seq", "MRE-Seq"));
		strategies.add(new SearchTerm("strategy ncrna seq", "ncRNA-Seq"));
		strategies.add(new SearchTerm("strategy other", ""));
		strategies.add(new SearchTerm("strategy poolclone", ""));
		strategies.add(new SearchTerm("strategy rad seq", "RAD-Seq"));
		strategies.add(new SearchTerm("strategy rip seq", "RIP-Seq"));
		strategies.add(new SearchTerm("strategy rna seq", "RNA-Seq"));
		strategies.add(new SearchTerm("strategy selex", "SELEX"));
		strategies.add(new SearchTerm("strategy synthetic long read", ""));
		strategies.add(new SearchTerm("strategy targeted capture", ""));
		strategies.add(new SearchTerm("strategy tn seq", "Tn-Seq"));
		strategies.add(new SearchTerm("strategy atac seq", "ATAC-Seq"));
		strategies.add(new SearchTerm("strategy validation", ""));
		strategies.add(new SearchTerm("strategy wcs", "Whole chromosome shotgun"));
		strategies.add(new SearchTerm("strategy whole exome sequencing", ""));
		strategies.add(new SearchTerm("strategy whole genome amplification", ""));
		strategies.add(new SearchTerm("strategy whole genome sequencing", ""));
		
		// Both labels are given explicitly, so the "sra" prefix is never stripped here; this list
		// is later stored under FILTER.
		pubMedFilter.add(new SearchTerm("sra pubmed", "has abstract"));
		pubMedFilter.add(new SearchTerm("sra pmc", "has full-text article"));
		
		Map<SearchField2, List<SearchTerm>> map = new HashMap<SearchField2, List<SearchTerm>>();
		
		// Sorting must come after all adds and before wrapping, because the unmodifiable views
		// made below reject sort calls.
		Collections.sort(instruments);
		Collections.sort(strategies);
		Collections.sort(clusters);
		Collections.sort(layouts);
		Collections.sort(libraries);
		Collections.sort(platforms);
		Collections.sort(pubMedFilter);
		
		// Each list is wrapped as an unmodifiable view. The underlying ArrayList is reachable only
		// inside this block, so the contents cannot change after class load.
		map.put(SearchField2.INSTR, Collections.unmodifiableList(instruments));
		map.put(SearchField2.STRAT, Collections.unmodifiableList(strategies));
		map.put(SearchField2.CLUSTER, Collections.unmodifiableList(clusters));
		// The layout terms belong to the STATUS field, whose display name is "Paired Status".
		map.put(SearchField2.STATUS, Collections.unmodifiableList(layouts));
		map.put(SearchField2.LIBR, Collections.unmodifiableList(libraries));
		map.put(SearchField2.PLAT, Collections.unmodifiableList(platforms));
		map.put(SearchField2.FILTER, Collections.unmodifiableList(pubMedFilter));
		
		// The map is wrapped as well, so callers can modify neither the map nor its lists.
		termsByField = Collections.unmodifiableMap(map);

	}

	/**
	 * Private constructor: the class is only a holder for static data.
	 */
	private SraSearchTerms() {

	}

}
