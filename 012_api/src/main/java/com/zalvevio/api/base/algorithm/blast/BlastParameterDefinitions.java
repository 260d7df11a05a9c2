/*
 * Holds fixed sets of BLAST search options as enums: organism query labels, protein scoring
 * matrices, nucleotide reward/penalty scores and gap costs. Two combination enums list which
 * matrix-and-gap-cost or score-and-gap-cost pairs are offered. Each parameter can be rendered two
 * ways: getCommands returns a flat flag-then-value list, and getExternalCommands returns a
 * key-to-value TreeMap. The combination enums build both forms by delegating to their parts and
 * appending their own entries. Their static lookups scan values() in declaration order and throw
 * IllegalArgumentException when no listed constant fits, and every render call builds a fresh
 * collection.
 */
package com.zalvevio.api.base.algorithm.blast;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * It has no fields or methods of its own; all its members are static nested enums, which may read
 * each other's private fields because they share this top-level class.
 */
public class BlastParameterDefinitions {

    /**
     * Organism filters, each carrying a label string. toString returns that label, so printing a
     * constant or concatenating it into a string yields the label instead of the constant name.
     */
    public static enum PredefinedQuery {

        /**
         * Every other constant ends its label with the [ORGN] tag; this one carries the plain
         * label alone.
         */
        All_organisms("All organisms"),
        Viruses("Viruses [ORGN]"),
        Archaea("Archaea [ORGN]"),
        Bacteria("Bacteria [ORGN]"),
        Eukaryota("Eukaryota [ORGN]"),
        Viridiplantae("Viridiplantae [ORGN]"),
        Fungi("Fungi [ORGN]"),
        Metazoa("Metazoa [ORGN]"),
        Arthropoda("Arthropoda [ORGN]"),
        Vertebrata("Vertebrata [ORGN]"),
        Mammalia("Mammalia [ORGN]"),
        Rodentia("Rodentia [ORGN]"),
        Primates("Primates [ORGN]"),
        Aeropyrum_pernix("Aeropyrum pernix [ORGN]"),
        Aquifex_aeolicus("Aquifex aeolicus [ORGN]"),
        Arabidopsis_thaliana("Arabidopsis thaliana [ORGN]"),
        Bacillus_subtilis("Bacillus subtilis [ORGN]"),
        Bos_taurus("Bos taurus [ORGN]"),
        Caenorhabditis_elegans("Caenorhabditis elegans [ORGN]"),
        Canis_familiaris("Canis familiaris[ORGN]"),
        Danio_rerio("Danio rerio [ORGN]"),
        Dictyostelium_discoideum("Dictyostelium discoideum [ORGN]"),
        Drosophila_melanogaster("Drosophila melanogaster [ORGN]"),
        Escherichia_coli("Escherichia coli [ORGN]"),
        Gallus_gallus("Gallus gallus [ORGN]"),
        Homo_sapiens("Homo sapiens [ORGN]"),
        Human_immunodeficiency_virus_type_1("Human immunodeficiency virus type 1 [ORGN]"),
        Methanococcus_jannaschii("Methanococcus jannaschii [ORGN]"),
        Mus_musculus("Mus musculus [ORGN]"),
        Oryctolagus_cuniculus("Oryctolagus cuniculus [ORGN]"),
        Oryza_sativa("Oryza sativa [ORGN]"),
        Ovis_aries("Ovis aries [ORGN]"),
        Plasmodium_falciparum("Plasmodium falciparum [ORGN]"),
        Rattus_norvegicus("Rattus norvegicus [ORGN]"),
        Saccharomyces_cerevisiae("Saccharomyces cerevisiae [ORGN]"),
        Schizosaccharomyces_pombe("Schizosaccharomyces pombe [ORGN]"),
        Xenopus_tropicalis("Xenopus tropicalis[ORGN]"),
        Simian_immunodeficiency_virus("Simian immunodeficiency virus [ORGN]"),
        Sus_scrofa("Sus scrofa[ORGN]"),
        Synechocystis_PCC6803("Synechocystis PCC6803 [ORGN]"),
        Takifugu_rubripes("Takifugu rubripes [ORGN]"),
        Xenopus_laevis("Xenopus laevis [ORGN]"),
        Zea_mays("Zea mays [ORGN]"),;
        /**
         * Label text exactly as declared; getName and toString both return it unchanged.
         */
        private final String name;

        private PredefinedQuery(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Protein scoring matrix names. The constant names double as the values emitted in both
     * command forms, so renaming a constant changes what is passed on.
     */
    public static enum ProteinMatrix {

        PAM30,
        PAM70,
        BLOSUM80,
        BLOSUM62,
        BLOSUM45;

        /**
         * Builds a two-element list, flag then value; BLOSUM62 gives ["-matrix", "BLOSUM62"].
         * ProteinMatrixAndGapCost.getCommands starts from this list, so the matrix flag comes
         * before the gap flags there.
         */
        public List<String> getCommands() {
            List<String> cmds = new ArrayList<String>();
            cmds.add("-matrix");
            cmds.add(this.toString());
            return cmds;
        }

        /**
         * Returns name(), the same text the default enum toString gives; getCommands and
         * getExternalCommands both depend on this being the bare constant name.
         */
        @Override
        public String toString() {
            return name();
        }

        /**
         * Single-entry map keyed MATRIX_NAME; PAM30 gives {MATRIX_NAME=PAM30}.
         * ProteinMatrixAndGapCost merges this map into its own.
         */
        public TreeMap<String, String> getExternalCommands() {
            TreeMap<String, String> externalCommands = new TreeMap<String, String>();
            externalCommands.put("MATRIX_NAME", this.toString());
            return externalCommands;
        }
    }

    /**
     * Nucleotide reward and penalty pairs. In every constant the match score is positive and the
     * mismatch score is stored already negative, so each emitted penalty value carries a minus
     * sign.
     */
    public static enum NucMatchMismatch {

        /**
         * Constant names spell the mismatch as a positive number, while the second constructor
         * argument is its negative; the argument is what gets emitted.
         */
        Match_1_Mismatch_4(1, -4),
        Match_1_Mismatch_3(1, -3),
        Match_1_Mismatch_2(1, -2),
        Match_2_Mismatch_3(2, -3),
        Match_1_Mismatch_1(1, -1),
        Match_4_Mismatch_5(4, -5);
        private final int matchScore;
        private final int mismatchScore;

        private NucMatchMismatch(int matchScore, int mismatchScore) {
            this.matchScore = matchScore;
            this.mismatchScore = mismatchScore;
        }

        /**
         * Human-readable form with the signed mismatch; Match_2_Mismatch_3 prints "Match 2,
         * Mismatch -3".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Match ");
            sb.append(matchScore);
            sb.append(", Mismatch ");
            sb.append(mismatchScore);
            return sb.toString();
        }

        /**
         * Four-element list in reward-then-penalty order; Match_1_Mismatch_4 gives ["-reward",
         * "1", "-penalty", "-4"]. Concatenating with the empty string turns each int into its
         * decimal text.
         */
        public List<String> getCommands() {
            List<String> cmds = new ArrayList<String>();
            cmds.add("-reward");
            cmds.add("" + matchScore);
            cmds.add("-penalty");
            cmds.add("" + mismatchScore);
            return cmds;
        }

        /**
         * Two entries with decimal-text values; Match_2_Mismatch_3 gives {NUCL_PENALTY=-3,
         * NUCL_REWARD=2}. Because it is a TreeMap, iteration follows key order, so NUCL_PENALTY
         * comes before NUCL_REWARD regardless of insertion order.
         */
        public TreeMap<String, String> getExternalCommands() {
            TreeMap<String, String> externalCommands = new TreeMap<String, String>();
            externalCommands.put("NUCL_PENALTY", "" + mismatchScore);
            externalCommands.put("NUCL_REWARD", "" + matchScore);
            return externalCommands;
        }
    }

    /**
     * Nucleotide gap existence and extension costs. Which of them are offered for a given
     * reward/penalty pair is decided by MatchMismatchAndGapCost, not here.
     */
    public static enum NucGapCosts {

        /**
         * Constant names repeat the two constructor arguments, but toString and both render
         * methods read the fields, not the name.
         */
        Existence_5_Extension_2(5, 2),
        Existence_1_Extension_2(1, 2),
        Existence_0_Extension_2(0, 2),
        Existence_2_Extension_1(2, 1),
        Existence_1_Extension_1(1, 1),
        Existence_2_Extension_2(2, 2),
        Existence_3_Extension_1(3, 1),
        Existence_4_Extension_4(4, 4),
        Existence_2_Extension_4(2, 4),
        Existence_0_Extension_4(0, 4),
        Existence_3_Extension_3(3, 3),
        Existence_6_Extension_2(6, 2),
        Existence_4_Extension_2(4, 2),
        Existence_3_Extension_2(3, 2),
        Existence_4_Extension_1(4, 1),
        Existence_12_Extension_8(12, 8),
        Existence_6_Extension_5(6, 5),
        Existence_5_Extension_5(5, 5),
        Existence_4_Extension_5(4, 5),
        Existence_3_Extension_5(3, 5);
        /**
         * Both costs are stored as given and are zero or positive; Existence_0_Extension_2 and
         * Existence_0_Extension_4 have a zero open cost, which is emitted as "0".
         */
        private final int gapOpen;
        private final int gapExtension;

        private NucGapCosts(int gapOpen, int gapExtention) {
            this.gapOpen = gapOpen;
            this.gapExtension = gapExtention;
        }

        /**
         * Existence_12_Extension_8 prints "Existence 12, Extension 8".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Existence ");
            sb.append(gapOpen);
            sb.append(", Extension ");
            sb.append(gapExtension);
            return sb.toString();
        }

        /**
         * Emits the open cost before the extension cost; Existence_5_Extension_2 gives
         * ["-gapopen", "5", "-gapextend", "2"]. MatchMismatchAndGapCost appends this list after
         * the reward/penalty flags.
         */
        public List<String> getCommands() {
            List<String> cmds = new ArrayList<String>();
            cmds.add("-gapopen");
            cmds.add("" + gapOpen);
            cmds.add("-gapextend");
            cmds.add("" + gapExtension);
            return cmds;
        }

        /**
         * Both costs go into one GAPCOSTS value, open cost first, separated by a single space;
         * Existence_4_Extension_1 gives {GAPCOSTS=4 1}. ProteinMatrixAndGapCost builds the same
         * key and format from its own gap cost.
         */
        public TreeMap<String, String> getExternalCommands() {
            TreeMap<String, String> externalCommands = new TreeMap<String, String>();
            externalCommands.put("GAPCOSTS", gapOpen + " " + gapExtension);
            return externalCommands;
        }
    }

    /**
     * Protein gap existence and extension costs. Unlike the nucleotide enum it has no render
     * methods; ProteinMatrixAndGapCost reads gapOpen and gapExtension directly and builds the
     * flags and the GAPCOSTS value itself.
     */
    public static enum ProteinGapCost {

        Existence_7_Extension_2(7, 2),
        Existence_6_Extension_2(6, 2),
        Existence_5_Extension_2(5, 2),
        Existence_10_Extension_1(10, 1),
        Existence_9_Extension_1(9, 1),
        Existence_8_Extension_1(8, 1),
        Existence_8_Extension_2(8, 2),
        Existence_11_Extension_1(11, 1),
        Existence_9_Extension_2(9, 2),
        Existence_12_Extension_1(12, 1),
        Existence_13_Extension_3(13, 3),
        Existence_12_Extension_3(12, 3),
        Existence_11_Extension_3(11, 3),
        Existence_10_Extension_3(10, 3),
        Existence_15_Extension_2(15, 2),
        Existence_14_Extension_2(14, 2),
        Existence_13_Extension_2(13, 2),
        Existence_12_Extension_2(12, 2),
        Existence_19_Extension_1(19, 1),
        Existence_18_Extension_1(18, 1),
        Existence_17_Extension_1(17, 1),
        Existence_16_Extension_1(16, 1);
        /**
         * Private, yet read by ProteinMatrixAndGapCost; Java allows this because both enums are
         * nested in the same top-level class.
         */
        private final int gapOpen;
        private final int gapExtension;

        private ProteinGapCost(int gapOpen, int gapExtention) {
            this.gapOpen = gapOpen;
            this.gapExtension = gapExtention;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Existence ");
            sb.append(gapOpen);
            sb.append(", Extension ");
            sb.append(gapExtension);
            return sb.toString();
        }
    }

    /**
     * Lists the allowed pairings of protein matrix and gap cost and marks one per matrix as its
     * default. Each of the five matrices has exactly one constant flagged true: PAM30 with 9/1,
     * PAM70 with 10/1, BLOSUM80 with 10/1, BLOSUM62 with 11/1 and BLOSUM45 with 15/2. The
     * declaration order within each matrix's group is the order getPossibilitiesForMatrix returns.
     */
    public static enum ProteinMatrixAndGapCost {

        PAM30_Existence_7_Extension_2(ProteinMatrix.PAM30, ProteinGapCost.Existence_7_Extension_2, false),
        PAM30_Existence_6_Extension_2(ProteinMatrix.PAM30, ProteinGapCost.Existence_6_Extension_2, false),
        PAM30_Existence_5_Extension_2(ProteinMatrix.PAM30, ProteinGapCost.Existence_5_Extension_2, false),
        PAM30_Existence_10_Extension_1(ProteinMatrix.PAM30, ProteinGapCost.Existence_10_Extension_1, false),
        /**
         * The third argument marks this pairing as the one getDefaultForMatrix returns for PAM30.
         */
        PAM30_Existence_9_Extension_1(ProteinMatrix.PAM30, ProteinGapCost.Existence_9_Extension_1, true),
        PAM30_Existence_8_Extension_1(ProteinMatrix.PAM30, ProteinGapCost.Existence_8_Extension_1, false),
        PAM70_Existence_8_Extension_2(ProteinMatrix.PAM70, ProteinGapCost.Existence_8_Extension_2, false),
        PAM70_Existence_7_Extension_2(ProteinMatrix.PAM70, ProteinGapCost.Existence_7_Extension_2, false),
        PAM70_Existence_6_Extension_2(ProteinMatrix.PAM70, ProteinGapCost.Existence_6_Extension_2, false),
        PAM70_Existence_11_Extension_1(ProteinMatrix.PAM70, ProteinGapCost.Existence_11_Extension_1, false),
        PAM70_Existence_10_Extension_1(ProteinMatrix.PAM70, ProteinGapCost.Existence_10_Extension_1, true),
        PAM70_Existence_9_Extension_1(ProteinMatrix.PAM70, ProteinGapCost.Existence_9_Extension_1, false),
        BLOSUM80_Existence_8_Extension_2(ProteinMatrix.BLOSUM80, ProteinGapCost.Existence_8_Extension_2, false),
        BLOSUM80_Existence_7_Extension_2(ProteinMatrix.BLOSUM80, ProteinGapCost.Existence_7_Extension_2, false),
        BLOSUM80_Existence_6_Extension_2(ProteinMatrix.BLOSUM80, ProteinGapCost.Existence_6_Extension_2, false),
        BLOSUM80_Existence_11_Extension_1(ProteinMatrix.BLOSUM80, ProteinGapCost.Existence_11_Extension_1, false),
        BLOSUM80_Existence_10_Extension_1(ProteinMatrix.BLOSUM80, ProteinGapCost.Existence_10_Extension_1, true),
        BLOSUM80_Existence_9_Extension_1(ProteinMatrix.BLOSUM80, ProteinGapCost.Existence_9_Extension_1, false),
        BLOSUM62_Existence_9_Extension_2(ProteinMatrix.BLOSUM62, ProteinGapCost.Existence_9_Extension_2, false),
        BLOSUM62_Existence_8_Extension_2(ProteinMatrix.BLOSUM62, ProteinGapCost.Existence_8_Extension_2, false),
        BLOSUM62_Existence_7_Extension_2(ProteinMatrix.BLOSUM62, ProteinGapCost.Existence_7_Extension_2, false),
        BLOSUM62_Existence_12_Extension_1(ProteinMatrix.BLOSUM62, ProteinGapCost.Existence_12_Extension_1, false),
        BLOSUM62_Existence_11_Extension_1(ProteinMatrix.BLOSUM62, ProteinGapCost.Existence_11_Extension_1, true),
        BLOSUM62_Existence_10_Extension_1(ProteinMatrix.BLOSUM62, ProteinGapCost.Existence_10_Extension_1, false),
        BLOSUM45_Existence_13_Extension_3(ProteinMatrix.BLOSUM45, ProteinGapCost.Existence_13_Extension_3, false),
        BLOSUM45_Existence_12_Extension_3(ProteinMatrix.BLOSUM45, ProteinGapCost.Existence_12_Extension_3, false),
        BLOSUM45_Existence_11_Extension_3(ProteinMatrix.BLOSUM45, ProteinGapCost.Existence_11_Extension_3, false),
        BLOSUM45_Existence_10_Extension_3(ProteinMatrix.BLOSUM45, ProteinGapCost.Existence_10_Extension_3, false),
        BLOSUM45_Existence_15_Extension_2(ProteinMatrix.BLOSUM45, ProteinGapCost.Existence_15_Extension_2, true),
        BLOSUM45_Existence_14_Extension_2(ProteinMatrix.BLOSUM45, ProteinGapCost.Existence_14_Extension_2, false),
        BLOSUM45_Existence_13_Extension_2(ProteinMatrix.BLOSUM45, ProteinGapCost.Existence_13_Extension_2, false),
        BLOSUM45_Existence_12_Extension_2(ProteinMatrix.BLOSUM45, ProteinGapCost.Existence_12_Extension_2, false),
        BLOSUM45_Existence_19_Extension_1(ProteinMatrix.BLOSUM45, ProteinGapCost.Existence_19_Extension_1, false),
        BLOSUM45_Existence_18_Extension_1(ProteinMatrix.BLOSUM45, ProteinGapCost.Existence_18_Extension_1, false),
        BLOSUM45_Existence_17_Extension_1(ProteinMatrix.BLOSUM45, ProteinGapCost.Existence_17_Extension_1, false),
        BLOSUM45_Existence_16_Extension_1(ProteinMatrix.BLOSUM45, ProteinGapCost.Existence_16_Extension_1, false),;
        private final ProteinGapCost proteinGapCosts;
        /**
         * getDefaultForMatrix returns the first flagged constant it meets for a matrix. A second
         * true constant for the same matrix would therefore never be returned.
         */
        private final boolean isDefault;
        private final ProteinMatrix proteinMatrix;

        private ProteinMatrixAndGapCost(ProteinMatrix pm, ProteinGapCost costs, boolean isDefault) {
            this.proteinMatrix = pm;
            this.proteinGapCosts = costs;
            this.isDefault = isDefault;
        }

        /**
         * Linear scan over values() that matches both parts by identity. A pair not listed throws:
         * PAM30 with Existence_11_Extension_1 has no constant, so the call ends in
         * IllegalArgumentException "Bad combo". A null argument also matches nothing and throws
         * the same way.
         */
        public static ProteinMatrixAndGapCost getInstance(ProteinMatrix pm, ProteinGapCost costs) {
            ProteinMatrixAndGapCost[] values = ProteinMatrixAndGapCost.values();
            for (int i = 0; i < values.length; i++) {
                ProteinMatrixAndGapCost p = values[i];
                // Comparing with == is sound because each enum constant is a single instance.
                if (p.proteinMatrix == pm && p.proteinGapCosts == costs) {
                    return p;
                }
            }
            throw new IllegalArgumentException("Bad combo");
        }

        /**
         * Scans for the constant whose matrix is pm and whose isDefault flag is set; BLOSUM62
         * yields BLOSUM62_Existence_11_Extension_1. With the current table every matrix has a
         * default, so the exception is reached only for a null argument, whose message then reads
         * "null not a recognized matrix".
         */
        public static ProteinMatrixAndGapCost getDefaultForMatrix(ProteinMatrix pm) {
            ProteinMatrixAndGapCost[] values = ProteinMatrixAndGapCost.values();
            for (int i = 0; i < values.length; i++) {
                ProteinMatrixAndGapCost proteinMatrixAndGapCost = values[i];
                if (pm == proteinMatrixAndGapCost.proteinMatrix) {
                    if (proteinMatrixAndGapCost.isDefault) {
                        return proteinMatrixAndGapCost;
                    }
                }
            }
            throw new IllegalArgumentException(pm + " not a recognized matrix");
        }

        /**
         * Collects the gap cost of every constant for pm, in declaration order; BLOSUM62 gives
         * 9/2, 8/2, 7/2, 12/1, 11/1, 10/1. A null matrix matches nothing and returns an empty
         * array instead of throwing.
         */
        public static ProteinGapCost[] getPossibilitiesForMatrix(ProteinMatrix pm) {
            List<ProteinGapCost> res = new ArrayList<ProteinGapCost>();
            ProteinMatrixAndGapCost[] values = ProteinMatrixAndGapCost.values();
            for (int i = 0; i < values.length; i++) {
                ProteinMatrixAndGapCost proteinMatrixAndGapCost = values[i];
                if (pm == proteinMatrixAndGapCost.proteinMatrix) {
                    res.add(proteinMatrixAndGapCost.proteinGapCosts);
                }
            }
            // Sized toArray copies the list into a typed ProteinGapCost array, and each call
            // returns a new array.
            return res.toArray(new ProteinGapCost[res.size()]);
        }

        public ProteinGapCost getProteinGapCosts() {
            return proteinGapCosts;
        }

        /**
         * Reads the private field of the paired ProteinGapCost directly; getGapOpen below does the
         * same.
         */
        public int getGapExtension() {
            return proteinGapCosts.gapExtension;
        }

        public int getGapOpen() {
            return proteinGapCosts.gapOpen;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public ProteinMatrix getProteinMatrix() {
            return proteinMatrix;
        }

        /**
         * Matrix flags first, then gap flags; BLOSUM62_Existence_11_Extension_1 gives ["-matrix",
         * "BLOSUM62", "-gapopen", "11", "-gapextend", "1"].
         */
        public List<String> getCommands() {
            List<String> cmds = new ArrayList<String>();
            cmds.addAll(proteinMatrix.getCommands());
            cmds.add("-gapopen");
            cmds.add("" + getGapOpen());
            cmds.add("-gapextend");
            cmds.add("" + getGapExtension());
            return cmds;
        }

        /**
         * Starts from the matrix map and adds GAPCOSTS. The keys differ, so nothing is
         * overwritten, and PAM70_Existence_10_Extension_1 gives {GAPCOSTS=10 1, MATRIX_NAME=PAM70}
         * in key order.
         */
        public TreeMap<String, String> getExternalCommands() {
            TreeMap<String, String> externalCommands = new TreeMap<String, String>();
            externalCommands.putAll(proteinMatrix.getExternalCommands());
            externalCommands.put("GAPCOSTS", getGapOpen() + " " + getGapExtension());
            return externalCommands;
        }
    }

    /**
     * Lists the allowed pairings of nucleotide reward/penalty and gap costs. Unlike the protein
     * table it has no default flag and no default lookup. Each reward/penalty pair has between
     * five and eight gap-cost options here.
     */
    public static enum MatchMismatchAndGapCost {

        Match_1_Mismatch_4_Existence_5_Extension_2(NucMatchMismatch.Match_1_Mismatch_4, NucGapCosts.Existence_5_Extension_2),
        Match_1_Mismatch_4_Existence_1_Extension_2(NucMatchMismatch.Match_1_Mismatch_4, NucGapCosts.Existence_1_Extension_2),
        Match_1_Mismatch_4_Existence_0_Extension_2(NucMatchMismatch.Match_1_Mismatch_4, NucGapCosts.Existence_0_Extension_2),
        Match_1_Mismatch_4_Existence_2_Extension_1(NucMatchMismatch.Match_1_Mismatch_4, NucGapCosts.Existence_2_Extension_1),
        Match_1_Mismatch_4_Existence_1_Extension_1(NucMatchMismatch.Match_1_Mismatch_4, NucGapCosts.Existence_1_Extension_1),
        Match_1_Mismatch_3_Existence_5_Extension_2(NucMatchMismatch.Match_1_Mismatch_3, NucGapCosts.Existence_5_Extension_2),
        Match_1_Mismatch_3_Existence_2_Extension_2(NucMatchMismatch.Match_1_Mismatch_3, NucGapCosts.Existence_2_Extension_2),
        Match_1_Mismatch_3_Existence_1_Extension_2(NucMatchMismatch.Match_1_Mismatch_3, NucGapCosts.Existence_1_Extension_2),
        Match_1_Mismatch_3_Existence_0_Extension_2(NucMatchMismatch.Match_1_Mismatch_3, NucGapCosts.Existence_0_Extension_2),
        Match_1_Mismatch_3_Existence_2_Extension_1(NucMatchMismatch.Match_1_Mismatch_3, NucGapCosts.Existence_2_Extension_1),
        Match_1_Mismatch_3_Existence_1_Extension_1(NucMatchMismatch.Match_1_Mismatch_3, NucGapCosts.Existence_1_Extension_1),
        Match_1_Mismatch_2_Existence_5_Extension_2(NucMatchMismatch.Match_1_Mismatch_2, NucGapCosts.Existence_5_Extension_2),
        Match_1_Mismatch_2_Existence_2_Extension_2(NucMatchMismatch.Match_1_Mismatch_2, NucGapCosts.Existence_2_Extension_2),
        Match_1_Mismatch_2_Existence_1_Extension_2(NucMatchMismatch.Match_1_Mismatch_2, NucGapCosts.Existence_1_Extension_2),
        Match_1_Mismatch_2_Existence_0_Extension_2(NucMatchMismatch.Match_1_Mismatch_2, NucGapCosts.Existence_0_Extension_2),
        Match_1_Mismatch_2_Existence_3_Extension_1(NucMatchMismatch.Match_1_Mismatch_2, NucGapCosts.Existence_3_Extension_1),
        Match_1_Mismatch_2_Existence_2_Extension_1(NucMatchMismatch.Match_1_Mismatch_2, NucGapCosts.Existence_2_Extension_1),
        Match_1_Mismatch_2_Existence_1_Extension_1(NucMatchMismatch.Match_1_Mismatch_2, NucGapCosts.Existence_1_Extension_1),
        Match_2_Mismatch_3_Existence_5_Extension_2(NucMatchMismatch.Match_2_Mismatch_3, NucGapCosts.Existence_5_Extension_2),
        Match_2_Mismatch_3_Existence_4_Extension_4(NucMatchMismatch.Match_2_Mismatch_3, NucGapCosts.Existence_4_Extension_4),
        Match_2_Mismatch_3_Existence_2_Extension_4(NucMatchMismatch.Match_2_Mismatch_3, NucGapCosts.Existence_2_Extension_4),
        Match_2_Mismatch_3_Existence_0_Extension_4(NucMatchMismatch.Match_2_Mismatch_3, NucGapCosts.Existence_0_Extension_4),
        Match_2_Mismatch_3_Existence_3_Extension_3(NucMatchMismatch.Match_2_Mismatch_3, NucGapCosts.Existence_3_Extension_3),
        Match_2_Mismatch_3_Existence_6_Extension_2(NucMatchMismatch.Match_2_Mismatch_3, NucGapCosts.Existence_6_Extension_2),
        Match_2_Mismatch_3_Existence_4_Extension_2(NucMatchMismatch.Match_2_Mismatch_3, NucGapCosts.Existence_4_Extension_2),
        Match_2_Mismatch_3_Existence_2_Extension_2(NucMatchMismatch.Match_2_Mismatch_3, NucGapCosts.Existence_2_Extension_2),
        Match_1_Mismatch_1_Existence_5_Extension_2(NucMatchMismatch.Match_1_Mismatch_1, NucGapCosts.Existence_5_Extension_2),
        Match_1_Mismatch_1_Existence_3_Extension_2(NucMatchMismatch.Match_1_Mismatch_1, NucGapCosts.Existence_3_Extension_2),
        Match_1_Mismatch_1_Existence_2_Extension_2(NucMatchMismatch.Match_1_Mismatch_1, NucGapCosts.Existence_2_Extension_2),
        Match_1_Mismatch_1_Existence_1_Extension_2(NucMatchMismatch.Match_1_Mismatch_1, NucGapCosts.Existence_1_Extension_2),
        Match_1_Mismatch_1_Existence_0_Extension_2(NucMatchMismatch.Match_1_Mismatch_1, NucGapCosts.Existence_0_Extension_2),
        Match_1_Mismatch_1_Existence_4_Extension_1(NucMatchMismatch.Match_1_Mismatch_1, NucGapCosts.Existence_4_Extension_1),
        Match_1_Mismatch_1_Existence_3_Extension_1(NucMatchMismatch.Match_1_Mismatch_1, NucGapCosts.Existence_3_Extension_1),
        Match_1_Mismatch_1_Existence_2_Extension_1(NucMatchMismatch.Match_1_Mismatch_1, NucGapCosts.Existence_2_Extension_1),
        Match_4_Mismatch_5_Existence_12_Extension_8(NucMatchMismatch.Match_4_Mismatch_5, NucGapCosts.Existence_12_Extension_8),
        Match_4_Mismatch_5_Existence_6_Extension_5(NucMatchMismatch.Match_4_Mismatch_5, NucGapCosts.Existence_6_Extension_5),
        Match_4_Mismatch_5_Existence_5_Extension_5(NucMatchMismatch.Match_4_Mismatch_5, NucGapCosts.Existence_5_Extension_5),
        Match_4_Mismatch_5_Existence_4_Extension_5(NucMatchMismatch.Match_4_Mismatch_5, NucGapCosts.Existence_4_Extension_5),
        Match_4_Mismatch_5_Existence_3_Extension_5(NucMatchMismatch.Match_4_Mismatch_5, NucGapCosts.Existence_3_Extension_5);
        private final NucGapCosts gapCosts;
        private final NucMatchMismatch matchMismatch;

        /**
         * Arguments arrive as (matchMismatch, gapCosts), while the fields are assigned in the
         * opposite order; the order has no effect because the two finals are independent.
         */
        private MatchMismatchAndGapCost(NucMatchMismatch matchMismatch, NucGapCosts gapCosts) {
            this.gapCosts = gapCosts;
            this.matchMismatch = matchMismatch;
        }

        public NucGapCosts getGapCosts() {
            return gapCosts;
        }

        public NucMatchMismatch getMatchMismatch() {
            return matchMismatch;
        }

        /**
         * Same identity scan as the protein getInstance. Match_4_Mismatch_5 with
         * Existence_5_Extension_2 is not listed and throws "Bad combo", as does any null argument.
         */
        public static MatchMismatchAndGapCost getInstance(NucMatchMismatch matchMismatch, NucGapCosts gapCosts) {
            MatchMismatchAndGapCost[] values = MatchMismatchAndGapCost.values();
            for (MatchMismatchAndGapCost mmgc : values) {
                if (mmgc.matchMismatch == matchMismatch && mmgc.gapCosts == gapCosts) {
                    return mmgc;
                }
            }
            throw new IllegalArgumentException("Bad combo");
        }

        /**
         * Returns a new mutable list in declaration order; Match_1_Mismatch_2 gives seven costs:
         * 5/2, 2/2, 1/2, 0/2, 3/1, 2/1 and 1/1. The protein counterpart returns an array instead,
         * and a null argument here yields an empty list.
         */
        public static List<NucGapCosts> getPossibleGapCosts(NucMatchMismatch matchMismatch) {
            List<NucGapCosts> l = new ArrayList<NucGapCosts>();
            MatchMismatchAndGapCost[] values = MatchMismatchAndGapCost.values();
            for (MatchMismatchAndGapCost mmgc : values) {
                if (mmgc.matchMismatch == matchMismatch) {
                    l.add(mmgc.gapCosts);
                }
            }
            return l;
        }

        /**
         * Reward/penalty flags, then gap flags; Match_1_Mismatch_2_Existence_5_Extension_2 gives
         * ["-reward", "1", "-penalty", "-2", "-gapopen", "5", "-gapextend", "2"].
         */
        public List<String> getCommands() {
            List<String> cmds = new ArrayList<String>();
            cmds.addAll(matchMismatch.getCommands());
            cmds.addAll(gapCosts.getCommands());
            return cmds;
        }

        /**
         * Merges the two part maps. Their keys NUCL_PENALTY, NUCL_REWARD and GAPCOSTS are
         * distinct, so merge order does not matter, and Match_2_Mismatch_3_Existence_4_Extension_4
         * gives {GAPCOSTS=4 4, NUCL_PENALTY=-3, NUCL_REWARD=2}.
         */
        public TreeMap<String, String> getExternalCommands() {
            TreeMap<String, String> externalCommands = new TreeMap<String, String>();
            externalCommands.putAll(matchMismatch.getExternalCommands());
            externalCommands.putAll(gapCosts.getExternalCommands());
            return externalCommands;
        }
    }
}
