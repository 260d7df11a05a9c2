/*
 * Maps a sequence feature type name to the colour used to draw it, from a fixed table of defaults
 * plus any entries added at run time. The table is built once when the class loads, and every
 * default colour is darkened to 85 percent of its red, green and blue values before use. getColor
 * looks the name up first. An unknown name gets a colour derived from a SHA-256 digest of the
 * name, or from String.hashCode when no digest is available, so the same name yields the same
 * colour each time within a run.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;

import java.awt.Color;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public final class FeatureColorMap {
   
    /**
     * Filled by createColorMap during class initialisation; addColorMapEntry adds to it or
     * overwrites entries later.
     */
    private final static Map<String, Color> colorMap= createColorMap();
    
    /**
     * Shared by every getColor call that misses the table; it stays null when the SHA-256
     * algorithm cannot be loaded, and that null selects the hashCode fallback in getColor.
     */
    private static MessageDigest md;
    
    static {
        
        try {
            // Static initialisers run in textual order, so colorMap already exists here;
            // createColorMap does not use md.
            md = MessageDigest.getInstance("SHA-256");
                    
        } catch (NoSuchAlgorithmException ex) {
            ClcLogger.Core.error("Problem loading 'SHA-256' MessageDigest", ex);
        }  
    }
    
    /**
     * The name must not be null: a miss on the table goes on to call s.getBytes(). Table hits
     * return the stored Color object itself, while misses build a new Color on each call.
     */
    public static Color getColor(String s) {
        Color result= colorMap.get(s);
        if (result != null ) {
            return result;
        }
        if (md != null) {
            // The 32-byte digest is turned into a String and hashed, folding it into one int that
            // serves as the colour value.
            byte[] digest = md.digest(s.getBytes());
            String digestStr = new String(digest);
            // Color(int) takes bits 16-23 as red, 8-15 as green and 0-7 as blue, ignores the top
            // byte and makes the colour fully opaque.
            return new Color(digestStr.hashCode());
        } else {
            // Used only when no digest was created; the colour then comes straight from the name's
            // own hash code.
            int hashCode = s.hashCode();
            return new Color(hashCode);
        }
    }
    
    /**
     * The colour is stored as given and is not darkened like the defaults, and an existing key,
     * default or not, is replaced.
     */
    public synchronized static void addColorMapEntry(String key, Color value) {
        colorMap.put(key,value);
    }
    
    /**
     * Keys are matched by exact, case-sensitive string equality, so the FeatureTypes constants and
     * the quoted literals below must match the names later passed to getColor.
     */
    private static Map<String,Color> createColorMap() {
        Map<String, Color> result= new HashMap<String,Color>();
        result.put(FeatureTypes.SIGNAL_10,ColorTools.GREEN);
        result.put(FeatureTypes.SIGNAL_35,ColorTools.GREEN);
        result.put(FeatureTypes.CLIP3,ColorTools.ORANGE);
        result.put(FeatureTypes.UTR3,ColorTools.RED);
        result.put(FeatureTypes.CLIP5,ColorTools.ORANGE);
        result.put(FeatureTypes.UTR5,ColorTools.RED);
        result.put(FeatureTypes.ATTENUATOR,ColorTools.YELLOW);
        result.put(FeatureTypes.CAAT_BOX,ColorTools.GREEN);
        result.put(FeatureTypes.CDS,ColorTools.YELLOW);
        result.put(FeatureTypes.CONFLICT,ColorTools.PINK);    
        result.put(FeatureTypes.RESOLVED_CONFLICT,ColorTools.PINK_COMPLEMENT);    
        result.put(FeatureTypes.C_REGION,ColorTools.LIGHT_GRAY);
        result.put(FeatureTypes.D_LOOP,ColorTools.GRAY);
        result.put(FeatureTypes.D_SEGMENT,ColorTools.LIGHT_GRAY);
        result.put(FeatureTypes.ENHANCER,ColorTools.YELLOW);
        result.put(FeatureTypes.EXON,ColorTools.GREEN);
        result.put(FeatureTypes.GAP,ColorTools.GRAY);
        result.put(FeatureTypes.GC_BOX,ColorTools.GREEN);
        result.put(FeatureTypes.GENE,ColorTools.BLUE);
        result.put(FeatureTypes.IDNA,ColorTools.GRAY);
        result.put(FeatureTypes.IMMUNOGLOBULIN_RELATED,ColorTools.LIGHT_GRAY);
        result.put(FeatureTypes.INTRON,ColorTools.RED);
        result.put(FeatureTypes.J_SEGMENT,ColorTools.LIGHT_GRAY);
        result.put(FeatureTypes.LTR,ColorTools.RED);
        result.put(FeatureTypes.MATURE_PEPTIDE,ColorTools.BLUE);
        result.put(FeatureTypes.MISC_BINDING,ColorTools.GREEN);
        result.put(FeatureTypes.MISC_DIFFERENCE,ColorTools.PINK);
        result.put(FeatureTypes.MISC_FEATURE,ColorTools.PINK);
        result.put(FeatureTypes.MISC_RECOMBINATION,ColorTools.GRAY);
        result.put(FeatureTypes.MISC_RNA,ColorTools.RED);
        result.put(FeatureTypes.MISC_SIGNAL,ColorTools.GREEN);
        result.put(FeatureTypes.MISC_STRUCTURE,ColorTools.GRAY);
        result.put(FeatureTypes.MODIFIED_BASE,ColorTools.PINK);
        result.put(FeatureTypes.MRNA,ColorTools.GREEN);
        result.put(FeatureTypes.N_REGION,ColorTools.LIGHT_GRAY);
        result.put(FeatureTypes.OLD_SEQUENCE,ColorTools.PINK);
        result.put(FeatureTypes.OPERON,ColorTools.MAGENTA);
        result.put(FeatureTypes.ORIT,ColorTools.YELLOW);
        result.put(FeatureTypes.POLYA_SIGNAL,ColorTools.MAGENTA);
        result.put(FeatureTypes.POLYA_SITE,ColorTools.BLUE);
        result.put(FeatureTypes.PRECURSOR_RNA,ColorTools.RED);
        result.put(FeatureTypes.PRIMER_REGION,ColorTools.GRAY);
        result.put(FeatureTypes.PRIMER_BINDING_SITE,ColorTools.GREEN);
        result.put(FeatureTypes.PROBE,ColorTools.GREEN);
        result.put(FeatureTypes.PRIMARY_TRANSCRIPT,ColorTools.RED);
        result.put(FeatureTypes.PROMOTER,ColorTools.GREEN);
        result.put(FeatureTypes.PROTEIN_BINDING_SITE,ColorTools.GREEN);
        result.put(FeatureTypes.RBS,ColorTools.GREEN);
        result.put(FeatureTypes.REPEAT_REGION,ColorTools.RED);
        result.put(FeatureTypes.REPEAT_UNIT,ColorTools.RED);
        result.put(FeatureTypes.REPLICATION_ORIGIN,ColorTools.YELLOW);
        result.put(FeatureTypes.RRNA,ColorTools.RED);
        result.put(FeatureTypes.SATELLITE,ColorTools.RED);
        result.put(FeatureTypes.SCRNA,ColorTools.RED);
        result.put(FeatureTypes.SIGNAL_PEPTIDE,ColorTools.BLUE);
        result.put(FeatureTypes.SNORNA,ColorTools.RED);
        result.put(FeatureTypes.SNRNA,ColorTools.RED);
        result.put(FeatureTypes.SOURCE,ColorTools.CYAN);
        result.put(FeatureTypes.S_REGION,ColorTools.LIGHT_GRAY);
        result.put(FeatureTypes.STEM_LOOP,ColorTools.GRAY);
        result.put(FeatureTypes.TATA_BOX,ColorTools.GREEN);
        result.put(FeatureTypes.TERMINATOR,ColorTools.YELLOW);
        result.put(FeatureTypes.TRANSIT_PEPTIDE,ColorTools.BLUE);
        result.put(FeatureTypes.TRNA,ColorTools.RED);
        result.put(FeatureTypes.UNSURE,ColorTools.PINK);
        result.put(FeatureTypes.VARIATION,ColorTools.PINK);
        result.put(FeatureTypes.V_REGION,ColorTools.LIGHT_GRAY);
        result.put(FeatureTypes.V_SEGMENT,ColorTools.LIGHT_GRAY);
        result.put(FeatureTypes.ORF,ColorTools.YELLOW);
        result.put(FeatureTypes.RESTRICTION_SITE,ColorTools.RED);
        result.put(FeatureTypes.ADDED,ColorTools.GREEN);
        result.put(FeatureTypes.REMOVED,ColorTools.RED);
        result.put(FeatureTypes.INSERTION,ColorTools.LIGHT_BLUE);
        result.put(FeatureTypes.DELETION,ColorTools.LIGHT_GREEN);
        result.put(FeatureTypes.AMPLIFICATION,ColorTools.LIGHT_PURPLE);
        result.put(FeatureTypes.COMPLEX,ColorTools.LIGHT_YELLOW);
        result.put(FeatureTypes.INVERSION,ColorTools.ORANGE);
        result.put(FeatureTypes.DUPLICATION,ColorTools.LIGHT_RED);
        result.put(FeatureTypes.INVERTED_DUPLICATION,ColorTools.RED);
        result.put(FeatureTypes.TRANSLOCATION,ColorTools.CYAN);
        result.put(FeatureTypes.INTERCHRSV,ColorTools.CLC_LOGO_RED);
        result.put(FeatureTypes.STRUCTURAL_VARIATION,ColorTools.PURPLE_BLUE);
        result.put(FeatureTypes.HELICAL_REGION,ColorTools.RED);
        result.put(FeatureTypes.SHEET,ColorTools.GREEN);
        result.put(FeatureTypes.TURN,ColorTools.BLUE);
        result.put(FeatureTypes.DISULFIDE_BOND,ColorTools.GRAY);
        result.put(FeatureTypes.THIOLESTER_BOND,ColorTools.GRAY);
        result.put(FeatureTypes.XLINK_BOND,ColorTools.GRAY);
        result.put(FeatureTypes.THIOETHER_BOND,ColorTools.GRAY);
        result.put(FeatureTypes.OTHER_BOND,ColorTools.GRAY);
        result.put(FeatureTypes.ACTIVE_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.BINDING_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.CLEAVAGE_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.INHIBIT_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.MODIFIED_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.GLYCOSYLATION_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.MYRISTOYLATION_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.MUTAGENIZED_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.METAL_BINDING_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.PHOSPHORYLATION_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.ACETYLATION_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.AMIDATION_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.METHYLATION_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.HYDROXYLATION_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.SULFATATION_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.OXIDATIVE_DEAMINATION_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.PYRROLIDONE_CARBOXYLIC_ACID_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.GAMMA_CARBOXYGLUTAMIC_ACID_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.BLOCKED_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.LIPID_BINDING_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.NP_BINDING,ColorTools.GRAY);
        result.put(FeatureTypes.DNA_BINDING_SITE,ColorTools.GRAY);
        result.put(FeatureTypes.TRANSMEMBRANE,ColorTools.BLUE);
        result.put(FeatureTypes.OTHER_SITE,ColorTools.GRAY);
        // These keys are literal strings rather than FeatureTypes constants; they get the same
        // lookup treatment as any other key.
        result.put("TOPO_DOM",ColorTools.GRAY);
        result.put("STRAND",ColorTools.GRAY);
        result.put("DOMAIN",ColorTools.GRAY);
        result.put("CHAIN",ColorTools.GRAY);
        result.put("REGION",ColorTools.GRAY);
        result.put(FeatureTypes.COMPOSITIONAL_BIAS,ColorTools.GRAY);
        result.put("VARSPLIC",ColorTools.GRAY);
        result.put(FeatureTypes.ZINC_FINGER,ColorTools.GRAY);
        result.put(FeatureTypes.NOT_TERMINAL,ColorTools.GRAY);
        result.put("MOTIF",ColorTools.GRAY);
        result.put("INIT_MET",ColorTools.GRAY);
        result.put("PROPEP",ColorTools.GRAY);
        result.put("COILED",ColorTools.GRAY);
        result.put("PEPTIDE",ColorTools.GRAY);
        result.put("CA_BIND",ColorTools.GRAY);
        result.put("NON_CONS",ColorTools.GRAY);
        result.put("CROSSLNK",ColorTools.GRAY);
        result.put("SE_CYS",ColorTools.GRAY);

        result.put(FeatureTypes.CENTROMERE,ColorTools.PINK);
        result.put(FeatureTypes.HOMEOBOX,ColorTools.PINK);
        result.put(FeatureTypes.LEUCINE_ZIPPER,ColorTools.PINK);
        result.put(FeatureTypes.PRIMER,ColorTools.PINK);
        result.put(FeatureTypes.SILENCER,ColorTools.PINK);
        result.put(FeatureTypes.TRANSPOSON,ColorTools.PINK);
        result.put(FeatureTypes.BETA_STRAND,ColorTools.PINK);
        // A key put twice keeps its last value: TURN was mapped to BLUE above and ends up PINK
        // here, and BETA_STRAND is put again further down with the same colour.
        result.put(FeatureTypes.TURN,ColorTools.PINK);
                
        result.put(FeatureTypes.ALPHA_HELIX,ColorTools.BLUE);
        result.put(FeatureTypes.BETA_STRAND,ColorTools.PINK);
        result.put(FeatureTypes.BOND_MISC,ColorTools.PINK);

        
        result.put(FeatureTypes.FARNESYL_MODIFICATION,ColorTools.PINK);
        result.put(FeatureTypes.GERANYL_MODIFICATION,ColorTools.PINK);
        result.put(FeatureTypes.GPI_ANCHOR,ColorTools.PINK);
        result.put(FeatureTypes.MISC_FEATURE,ColorTools.PINK);
        result.put(FeatureTypes.PALMITATE_MODFICATION,ColorTools.PINK);
        result.put(FeatureTypes.PALMITATE_MODIFICATION,ColorTools.PINK);
        result.put(FeatureTypes.LIPID_MISC,ColorTools.PINK);
        
        result.put(FeatureTypes.HMG_BOX,ColorTools.PINK);
        result.put(FeatureTypes.HELIX_TURN_HELIX,ColorTools.PINK);
        result.put(FeatureTypes.KINASE,ColorTools.PINK);
        result.put(FeatureTypes.NUCLEASE,ColorTools.PINK);
        
        result.put(FeatureTypes.CONNECTING_PEPTIDE,ColorTools.PINK);
        result.put(FeatureTypes.CATALYTIC_REGION,ColorTools.PINK);
        // REPEAT_REGION was mapped to RED above; this later put replaces it, so that type is drawn
        // pink.
        result.put(FeatureTypes.REPEAT_REGION,ColorTools.PINK);
        result.put(FeatureTypes.REGION,ColorTools.PINK);
        
        result.put(FeatureTypes.EPITOPE,ColorTools.LIGHT_GREEN);
        result.put(FeatureTypes.TRIMMED_REGION,ColorTools.RED);

        result.put(FeatureTypes.HAIRPIN_LOOP,ColorTools.RNA_BRATZ);
        result.put(FeatureTypes.INTERIOR_LOOP,ColorTools.RNA_BROWN);
        result.put(FeatureTypes.BULGE,ColorTools.RNA_MINT);
        result.put(FeatureTypes.MULTILOOP,ColorTools.RNA_SKY_BLUE);
        result.put(FeatureTypes.STEM,ColorTools.RNA_PURPLE);
        
        result.put("Biobase GT", ColorTools.YELLOW);
        
        // Now darken all the colors so they show better.
        float [] buffer = new float[4];
        // Changing values through entry.setValue while iterating is allowed because the map's
        // structure does not change, so every default is darkened exactly once.
        for ( Map.Entry<String,Color> entry: result.entrySet()) {
            // 85 percent
            entry.getValue().getComponents(buffer);
            for ( int i =0; i < 3; i++) {
                // Only red, green and blue are scaled. For example a component of 1.0 (255)
                // becomes 0.85, about 217, and 0.5 (about 128) becomes 0.425, about 108.
                buffer[i] = (buffer[i]*0.85f);
            }
            // The three-float constructor takes values from 0 to 1 and makes an opaque colour, so
            // any alpha in the original is dropped.
            Color nColor = new Color(buffer[0],buffer[1],buffer[2]);
            entry.setValue(nColor);
        }
        return result;
    }
}
