/*
 * Holds per-organism background amino acid frequency tables and looks them up by display name. The
 * nine name constants are the keys of the shared NAME_TO_DIST map, which the static block fills.
 * They also back the enum values and the name list returned to callers. Every table has twenty
 * entries in the residue order given by getAaNames, so index k of a table is the value for the
 * k-th name there.
 */
package com.zalvevio.api.base.algo.report;

import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Named;

import java.util.Map;

public class AminoAcidBackgroundDistributions {

	private static final String HUMAN = "Homo Sapiens (human)";
	private static final String MOUSE = "Mus Musculus (mouse)";
	private static final String CELEGANS = "C. Elegans (nematode)";
	private static final String BACTERIA = "Bacteria";
	private static final String ARCHEA = "Archea";
	private static final String MAMMALIA = "Mammalia";
	private static final String PLANTS = "Plants";
	private static final String RAT = "Rattus Norvegicus (rat)";
	private static final String DROSOPHILA = "Drosophila Melanogaster (Fruit Fly)";

	/**
	 * Filled only by the static block at the end of the class, keyed by the display-name
	 * constants, so it is empty until class initialization finishes.
	 */
	private static final Map<String, double[]> NAME_TO_DIST = CreateMap.of();

	/**
	 * Holds the same nine names as the enum, in a different order; each call builds a new array,
	 * so callers may change it freely.
	 */
	public static String[] getDistributionNames() {
		return new String[] { HUMAN, MOUSE, RAT, DROSOPHILA, CELEGANS, BACTERIA, ARCHEA, MAMMALIA, PLANTS };
	}

	/**
	 * Enum view of the same names, for places that need a Named value. Both getName and toString
	 * give the display string, so getDistribution(value.getName()) finds the matching table.
	 */
	public enum DistributionNamesEnum implements Named {
		HUMAN(AminoAcidBackgroundDistributions.HUMAN),
		MOUSE(AminoAcidBackgroundDistributions.MOUSE),
		CELEGANS(AminoAcidBackgroundDistributions.CELEGANS),
		MAMMALIA(AminoAcidBackgroundDistributions.MAMMALIA),
		BACTERIA(AminoAcidBackgroundDistributions.BACTERIA),
		ARCHEA(AminoAcidBackgroundDistributions.ARCHEA),
		PLANTS(AminoAcidBackgroundDistributions.PLANTS),
		RAT(AminoAcidBackgroundDistributions.RAT),
		DROSOPHILA(AminoAcidBackgroundDistributions.DROSOPHILA);

		private final String name;

		DistributionNamesEnum(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Three-letter codes in the index order that every table uses; for example, index 9 is Leu,
	 * whose human value is 9.9.
	 */
	public static String[] getAaNames() {
		return new String[] { "Ala", "Cys", "Asp", "Glu", "Phe", "Gly", "His", "Ile", "Lys", "Leu", "Met", "Asn",
				"Pro", "Gln", "Arg", "Ser", "Thr", "Val", "Trp", "Tyr" };
	}

	/**
	 * An unknown name falls back to the human table instead of returning null. The returned array
	 * is the shared static one, so writing into it changes the result for every later caller.
	 */
	public static double[] getDistribution(String distributionName) {
		return NAME_TO_DIST.containsKey(distributionName) ? NAME_TO_DIST.get(distributionName) : HUMAN_DIST;
	}

	private static final double[] BACTERIA_DIST = new double[] {
			9.1, // ala
			1.0, // cys
			5.6, // asp
			6.7, // glu
			3.9, // phe
			7.5, // gly
			2.2, // his
			6.5, // ile
			5.7, // lys
			9.8, // leu
			2.4, // met
			4.0, // asn
			4.2, // pro
			3.8, // gln
			5.5, // arg
			5.7, // ser
			5.3, // thr
			7.2, // val
			1.0, // trp
			2.9 // tyr
	};

	private static final double[] ARCHAEA_DIST = new double[] {
			7.5, // ala
			0.9, // cys
			5.8, // asp
			8.7, // glu
			3.6, // phe
			7.4, // gly
			1.7, // his
			8.0, // ile
			7.5, // lys
			8.9, // leu
			2.5, // met
			3.7, // asn
			4.1, // pro
			2.0, // gln
			5.6, // arg
			5.1, // ser
			4.6, // thr
			7.9, // val
			0.8, // trp
			3.5 // tyr
	};

	private static final double[] MAMMALIA_DIST = new double[] {
			7.0, // ala
			2.3, // cys
			4.8, // asp
			6.7, // glu
			3.9, // phe
			6.7, // gly
			2.5, // his
			4.7, // ile
			5.6, // lys
			10.0, // leu
			2.3, // met
			3.7, // asn
			6.0, // pro
			4.5, // gln
			5.4, // arg
			7.9, // ser
			5.4, // thr
			6.2, // val
			1.3, // trp
			2.9 // tyr
	};

	private static final double[] PLANT_DIST = new double[] {
			7.2, // ala
			1.6, // cys
			5.0, // asp
			6.1, // glu
			4.7, // phe
			7.2, // gly
			2.3, // his
			6.0, // ile
			6.0, // lys
			9.5, // leu
			2.4, // met
			4.3, // asn
			4.8, // pro
			3.6, // gln
			5.3, // arg
			7.5, // ser
			5.2, // thr
			6.7, // val
			1.3, // trp
			3.3 // tyr
	};

	private static final double[] MOUSE_DIST = new double[] {
			7.0, 2.3, 5.0, 6.9, 3.8, 6.7, 2.5, 4.4, 5.6, 9.9, 2.2, 3.7, 6.1, 4.7, 5.6, 8.1, 5.3, 6.2, 1.2, 2.8
	};

	/**
	 * The twenty values of a table sum to about 100; for this table the total is 100.1.
	 */
	private static final double[] HUMAN_DIST = new double[] {
			7.0, 2.3, 4.8, 7.0, 3.7, 6.7, 2.6, 4.5, 5.7, 9.9, 2.2, 3.7, 6.2, 4.7, 5.6, 8.1, 5.3, 6.1, 1.2, 2.8
	};

	private static final double[] RAT_DIST = new double[] {
			7.0, 2.2, 5.0, 6.7, 4.0, 6.7, 2.4, 4.7, 5.6, 9.9, 2.3, 3.8, 5.8, 4.4, 5.5, 7.8, 5.4, 6.4, 1.3, 2.9
	};

	private static final double[] DROSOPHILA_DIST = new double[] {
			7.5, 1.8, 5.3, 6.3, 3.7, 6.3, 2.7, 5.1, 5.7, 9.1, 2.5, 4.7, 5.2, 5.2, 5.4, 8.1, 5.5, 5.9, 1., 3.
	};

	private static final double[] C_ELEGANS_DIST = new double[] {
			6.7, 1.9, 5.6, 6.9, 4.4, 5.7, 2.3, 5.8, 6.5, 8.5, 2.7, 4.8, 4.8, 4.2, 5.4, 7.7, 5.6, 6.3, 1.1, 3.1
	};

	static {
		// These puts must come after the array fields in the source. Static initializers run in
		// textual order, so a block placed earlier would store null arrays.
		NAME_TO_DIST.put(ARCHEA, ARCHAEA_DIST);
		NAME_TO_DIST.put(BACTERIA, BACTERIA_DIST);
		NAME_TO_DIST.put(CELEGANS, C_ELEGANS_DIST);
		NAME_TO_DIST.put(DROSOPHILA, DROSOPHILA_DIST);
		NAME_TO_DIST.put(HUMAN, HUMAN_DIST);
		NAME_TO_DIST.put(MAMMALIA, MAMMALIA_DIST);
		NAME_TO_DIST.put(MOUSE, MOUSE_DIST);
		NAME_TO_DIST.put(PLANTS, PLANT_DIST);
		NAME_TO_DIST.put(RAT, RAT_DIST);

	}

}
