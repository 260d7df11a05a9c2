/*
 * Maps annotation feature type strings to the colors used to draw them. A static table is built
 * once when the class loads and holds fixed colors for known types, each darkened to 85% of its
 * red, green and blue. getColor looks a type up in that table. For a type not in the table it
 * derives a color from a SHA-256 digest of the name, or from the name's String hash when no
 * SHA-256 digest could be created. addColorMapEntry lets callers add or replace table entries at
 * run time.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public final class FeatureColorMap {

	/**
	 * Holds the already dimmed built-in colors; entries added later through addColorMapEntry are
	 * stored as given and are not dimmed.
	 */
	private static final Map<String, Color> COLOR_MAP = createColorMap();

	/**
	 * Left null when the runtime offers no SHA-256 algorithm, which switches getColor to its
	 * String.hashCode fallback.
	 */
	private static MessageDigest md;
	static {
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// The failure is only logged, so class loading still succeeds and colors for unknown
			// types come from the fallback in getColor.
			ClcLogger.Core.error("Problem loading 'SHA-256' MessageDigest", e);
		}
	}

	/**
	 * A known type gets its table color; an unknown type gets a color computed from its name on
	 * every call, so within one run the same name yields the same color, but that color is neither
	 * stored nor dimmed.
	 */
	public static Color getColor(String type) {
		Color color = COLOR_MAP.get(type);
		if (color != null) {
			return color;
		}

		// Unknown types get a color derived from a hash of the type name
		if (md != null) {
			// Hashes the name's bytes in the platform default charset; digest() also resets the
			// digest, so the next call starts from a fresh state.
			byte[] mdbytes = md.digest(type.getBytes());
			// The digest bytes are decoded as UTF-8, and the resulting String's hashCode becomes a
			// packed RGB int. Color(int) uses only its low 24 bits (red in bits 16 to 23, green 8
			// to 15, blue 0 to 7) and sets alpha to 255.
			return new Color(new String(mdbytes, StandardCharsets.UTF_8).hashCode());
		}

		// Fallback without a digest: for "ab" the hashCode is 97*31+98 = 3105 = 0x000C21, giving
		// red 0, green 12, blue 33.
		int hashCode = type.hashCode();
		return new Color(hashCode);
	}

	/**
	 * Adds a type or replaces its color, including a built-in one; the color is stored exactly as
	 * given, without the 85% dimming applied to the built-in entries.
	 */
	public static synchronized void addColorMapEntry(String featureType, Color color) {
		COLOR_MAP.put(featureType, color);
	}

	/**
	 * Fills the table with one put per type. When the same key is put twice the later put wins, so
	 * REPEAT_REGION ends up PINK rather than RED and TURN ends up PINK rather than BLUE.
	 */
	private static Map<String, Color> createColorMap() {
		Map<String, Color> map = new HashMap<String, Color>();
		map.put(FeatureTypes.SIGNAL_10, ColorTools.GREEN);
		map.put(FeatureTypes.SIGNAL_35, ColorTools.GREEN);
		map.put(FeatureTypes.CLIP3, ColorTools.ORANGE);
		map.put(FeatureTypes.UTR3, ColorTools.RED);
		map.put(FeatureTypes.CLIP5, ColorTools.ORANGE);
		map.put(FeatureTypes.UTR5, ColorTools.RED);
		map.put(FeatureTypes.ATTENUATOR, ColorTools.YELLOW);
		map.put(FeatureTypes.CAAT_BOX, ColorTools.GREEN);
		map.put(FeatureTypes.CDS, ColorTools.YELLOW);
		map.put(FeatureTypes.CONFLICT, ColorTools.PINK);
		map.put(FeatureTypes.RESOLVED_CONFLICT, ColorTools.PINK_COMPLEMENT);
		map.put(FeatureTypes.C_REGION, ColorTools.LIGHT_GRAY);
		map.put(FeatureTypes.D_LOOP, ColorTools.GRAY);
		map.put(FeatureTypes.D_SEGMENT, ColorTools.LIGHT_GRAY);
		map.put(FeatureTypes.ENHANCER, ColorTools.YELLOW);
		map.put(FeatureTypes.EXON, ColorTools.GREEN);
		map.put(FeatureTypes.GAP, ColorTools.GRAY);
		map.put(FeatureTypes.GC_BOX, ColorTools.GREEN);
		map.put(FeatureTypes.GENE, ColorTools.BLUE);
		map.put(FeatureTypes.IDNA, ColorTools.GRAY);
		map.put(FeatureTypes.IMMUNOGLOBULIN_RELATED, ColorTools.LIGHT_GRAY);
		map.put(FeatureTypes.INTRON, ColorTools.RED);
		map.put(FeatureTypes.J_SEGMENT, ColorTools.LIGHT_GRAY);
		map.put(FeatureTypes.LTR, ColorTools.RED);
		map.put(FeatureTypes.MATURE_PEPTIDE, ColorTools.BLUE);
		map.put(FeatureTypes.MISC_BINDING, ColorTools.GREEN);
		map.put(FeatureTypes.MISC_DIFFERENCE, ColorTools.PINK);
		map.put(FeatureTypes.MISC_FEATURE, ColorTools.PINK);
		map.put(FeatureTypes.MISC_RECOMBINATION, ColorTools.GRAY);
		map.put(FeatureTypes.MISC_RNA, ColorTools.RED);
		map.put(FeatureTypes.MISC_SIGNAL, ColorTools.GREEN);
		map.put(FeatureTypes.MISC_STRUCTURE, ColorTools.GRAY);
		map.put(FeatureTypes.MODIFIED_BASE, ColorTools.PINK);
		map.put(FeatureTypes.MRNA, ColorTools.GREEN);
		map.put(FeatureTypes.N_REGION, ColorTools.LIGHT_GRAY);
		map.put(FeatureTypes.OLD_SEQUENCE, ColorTools.PINK);
		map.put(FeatureTypes.OPERON, ColorTools.MAGENTA);
		map.put(FeatureTypes.ORIT, ColorTools.YELLOW);
		map.put(FeatureTypes.POLYA_SIGNAL, ColorTools.MAGENTA);
		map.put(FeatureTypes.POLYA_SITE, ColorTools.BLUE);
		map.put(FeatureTypes.PRECURSOR_RNA, ColorTools.RED);
		map.put(FeatureTypes.PRIMER_REGION, ColorTools.GRAY);
		map.put(FeatureTypes.PRIMER_BINDING_SITE, ColorTools.GREEN);
		map.put(FeatureTypes.PROBE, ColorTools.GREEN);
		map.put(FeatureTypes.PRIMARY_TRANSCRIPT, ColorTools.RED);
		map.put(FeatureTypes.PROMOTER, ColorTools.GREEN);
		map.put(FeatureTypes.PROTEIN_BINDING_SITE, ColorTools.GREEN);
		map.put(FeatureTypes.RBS, ColorTools.GREEN);
		map.put(FeatureTypes.REPEAT_REGION, ColorTools.RED);
		map.put(FeatureTypes.REPEAT_UNIT, ColorTools.RED);
		map.put(FeatureTypes.REPLICATION_ORIGIN, ColorTools.YELLOW);
		map.put(FeatureTypes.RRNA, ColorTools.RED);
		map.put(FeatureTypes.SATELLITE, ColorTools.RED);
		map.put(FeatureTypes.SCRNA, ColorTools.RED);
		map.put(FeatureTypes.SIGNAL_PEPTIDE, ColorTools.BLUE);
		map.put(FeatureTypes.SNORNA, ColorTools.RED);
		map.put(FeatureTypes.SNRNA, ColorTools.RED);
		map.put(FeatureTypes.SOURCE, ColorTools.CYAN);
		map.put(FeatureTypes.S_REGION, ColorTools.LIGHT_GRAY);
		map.put(FeatureTypes.STEM_LOOP, ColorTools.GRAY);
		map.put(FeatureTypes.TATA_BOX, ColorTools.GREEN);
		map.put(FeatureTypes.TERMINATOR, ColorTools.YELLOW);
		map.put(FeatureTypes.TRANSIT_PEPTIDE, ColorTools.BLUE);
		map.put(FeatureTypes.TRNA, ColorTools.RED);
		map.put(FeatureTypes.UNSURE, ColorTools.PINK);
		map.put(FeatureTypes.VARIATION, ColorTools.PINK);
		map.put(FeatureTypes.V_REGION, ColorTools.LIGHT_GRAY);
		map.put(FeatureTypes.V_SEGMENT, ColorTools.LIGHT_GRAY);
		map.put(FeatureTypes.ORF, ColorTools.YELLOW);
		map.put(FeatureTypes.RESTRICTION_SITE, ColorTools.RED);

		map.put(FeatureTypes.ADDED, ColorTools.GREEN);
		map.put(FeatureTypes.REMOVED, ColorTools.RED);

		map.put(FeatureTypes.INSERTION, ColorTools.LIGHT_BLUE);
		map.put(FeatureTypes.DELETION, ColorTools.LIGHT_GREEN);
		map.put(FeatureTypes.AMPLIFICATION, ColorTools.LIGHT_PURPLE);
		map.put(FeatureTypes.COMPLEX, ColorTools.LIGHT_YELLOW);
		map.put(FeatureTypes.INVERSION, ColorTools.ORANGE);
		map.put(FeatureTypes.DUPLICATION, ColorTools.LIGHT_RED);
		map.put(FeatureTypes.INVERTED_DUPLICATION, ColorTools.RED);
		map.put(FeatureTypes.TRANSLOCATION, ColorTools.CYAN);
		map.put(FeatureTypes.INTERCHRSV, ColorTools.CLC_LOGO_RED);
		map.put(FeatureTypes.STRUCTURAL_VARIATION, ColorTools.PURPLE_BLUE);

		map.put(FeatureTypes.HELICAL_REGION, ColorTools.RED);
		map.put(FeatureTypes.SHEET, ColorTools.GREEN);
		map.put(FeatureTypes.TURN, ColorTools.BLUE);

		// Bonds
		map.put(FeatureTypes.DISULFIDE_BOND, ColorTools.GRAY);
		map.put(FeatureTypes.THIOLESTER_BOND, ColorTools.GRAY);
		map.put(FeatureTypes.XLINK_BOND, ColorTools.GRAY);
		map.put(FeatureTypes.THIOETHER_BOND, ColorTools.GRAY);
		map.put(FeatureTypes.OTHER_BOND, ColorTools.GRAY);

		// Sites
		map.put(FeatureTypes.ACTIVE_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.BINDING_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.CLEAVAGE_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.INHIBIT_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.MODIFIED_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.GLYCOSYLATION_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.MYRISTOYLATION_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.MUTAGENIZED_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.METAL_BINDING_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.PHOSPHORYLATION_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.ACETYLATION_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.AMIDATION_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.METHYLATION_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.HYDROXYLATION_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.SULFATATION_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.OXIDATIVE_DEAMINATION_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.PYRROLIDONE_CARBOXYLIC_ACID_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.GAMMA_CARBOXYGLUTAMIC_ACID_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.BLOCKED_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.LIPID_BINDING_SITE, ColorTools.GRAY);
		map.put(FeatureTypes.NP_BINDING, ColorTools.GRAY);
		map.put(FeatureTypes.DNA_BINDING_SITE, ColorTools.GRAY);

		map.put(FeatureTypes.TRANSMEMBRANE, ColorTools.BLUE);
		map.put(FeatureTypes.OTHER_SITE, ColorTools.GRAY);

		// Others
		map.put("TOPO_DOM", ColorTools.GRAY);
		map.put("STRAND", ColorTools.GRAY);
		map.put("DOMAIN", ColorTools.GRAY);
		map.put("CHAIN", ColorTools.GRAY);
		map.put("REGION", ColorTools.GRAY);
		map.put(FeatureTypes.COMPOSITIONAL_BIAS, ColorTools.GRAY);
		map.put("VARSPLIC", ColorTools.GRAY);
		map.put(FeatureTypes.ZINC_FINGER, ColorTools.GRAY);
		map.put(FeatureTypes.NOT_TERMINAL, ColorTools.GRAY);
		map.put("MOTIF", ColorTools.GRAY);
		map.put("INIT_MET", ColorTools.GRAY);
		map.put("PROPEP", ColorTools.GRAY);
		map.put("COILED", ColorTools.GRAY);
		map.put("PEPTIDE", ColorTools.GRAY);
		map.put("CA_BIND", ColorTools.GRAY);
		map.put("NON_CONS", ColorTools.GRAY);
		map.put("CROSSLNK", ColorTools.GRAY);
		map.put("SE_CYS", ColorTools.GRAY);

		map.put(FeatureTypes.CENTROMERE, ColorTools.PINK);
		map.put(FeatureTypes.HOMEOBOX, ColorTools.PINK);
		map.put(FeatureTypes.LEUCINE_ZIPPER, ColorTools.PINK);
		map.put(FeatureTypes.PRIMER, ColorTools.PINK);
		map.put(FeatureTypes.SILENCER, ColorTools.PINK);
		map.put(FeatureTypes.TRANSPOSON, ColorTools.PINK);
		map.put(FeatureTypes.BETA_STRAND, ColorTools.PINK);
		map.put(FeatureTypes.TURN, ColorTools.PINK);
		map.put(FeatureTypes.ALPHA_HELIX, ColorTools.BLUE);
		map.put(FeatureTypes.BETA_STRAND, ColorTools.PINK);
		map.put(FeatureTypes.BOND_MISC, ColorTools.PINK);
		map.put(FeatureTypes.FARNESYL_MODIFICATION, ColorTools.PINK);
		map.put(FeatureTypes.GERANYL_MODIFICATION, ColorTools.PINK);
		map.put(FeatureTypes.GPI_ANCHOR, ColorTools.PINK);
		map.put(FeatureTypes.MISC_FEATURE, ColorTools.PINK);
		map.put(FeatureTypes.PALMITATE_MODFICATION, ColorTools.PINK);
		map.put(FeatureTypes.PALMITATE_MODIFICATION, ColorTools.PINK);
		map.put(FeatureTypes.LIPID_MISC, ColorTools.PINK);
		map.put(FeatureTypes.HMG_BOX, ColorTools.PINK);
		map.put(FeatureTypes.HELIX_TURN_HELIX, ColorTools.PINK);
		map.put(FeatureTypes.KINASE, ColorTools.PINK);
		map.put(FeatureTypes.NUCLEASE, ColorTools.PINK);

		map.put(FeatureTypes.CONNECTING_PEPTIDE, ColorTools.PINK);
		map.put(FeatureTypes.CATALYTIC_REGION, ColorTools.PINK);
		map.put(FeatureTypes.REPEAT_REGION, ColorTools.PINK);
		map.put(FeatureTypes.REGION, ColorTools.PINK);
		map.put(FeatureTypes.EPITOPE, ColorTools.LIGHT_GREEN);
		map.put(FeatureTypes.TRIMMED_REGION, ColorTools.RED);

		map.put(FeatureTypes.HAIRPIN_LOOP, ColorTools.RNA_BRATZ);
		map.put(FeatureTypes.INTERIOR_LOOP, ColorTools.RNA_BROWN);
		map.put(FeatureTypes.BULGE, ColorTools.RNA_MINT);
		map.put(FeatureTypes.MULTILOOP, ColorTools.RNA_SKY_BLUE);
		map.put(FeatureTypes.STEM, ColorTools.RNA_PURPLE);

		map.put("Biobase GT", ColorTools.YELLOW);

		// Dim colors
		float[] rgb = new float[4];
		// Dims every built-in color in place. Calling setValue on an entry is allowed while
		// iterating because it does not change the map's structure, and the one four-slot array is
		// reused for each entry.
		for (Map.Entry<String, Color> entry : map.entrySet()) {
			// getComponents writes red, green, blue and alpha as 0 to 1 floats into the four
			// slots; only the first three are scaled below.
			entry.getValue().getComponents(rgb);
			for (int j = 0; j < 3; ++j) {
				// Scaling red, green and blue by 0.85 darkens the color; for example, a component
				// of 255 becomes 255*0.85 = 216.75, which the float Color constructor rounds to
				// 217.
				rgb[j] *= 0.85f;
			}
			// The three-float constructor sets alpha to 1, so any transparency of the source color
			// is dropped.
			entry.setValue(new Color(rgb[0], rgb[1], rgb[2]));
		}

		return map;
	}

}
