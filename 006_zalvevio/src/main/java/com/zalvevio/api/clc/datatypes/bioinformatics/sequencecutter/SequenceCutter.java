/*
 * Describes a restriction enzyme: its recognition pattern, its cut positions on each strand and
 * catalogue details such as suppliers, methylation and star activity. The two cut arrays are read
 * in pairs by index, and from those pairs the class works out the overhang type and length, the
 * extreme cut positions and a two-line HTML view of the pattern. Equality, hashing and ordering
 * all use the name alone, so two cutters with the same name are equal whatever their patterns.
 * Serialization goes through SequenceCutterValue, with writeReplace and restoreState mapping the
 * fields across by hand.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.SequenceCutterValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SequenceCutter implements Replaceable, Comparable<SequenceCutter> {
    /**
     * These strings are the same values that getOverhangType returns.
     */
    public static final String OVERHANG_TYPE_FIVE_PRIME = "5'";
    public static final String OVERHANG_TYPE_THREE_PRIME = "3'";
    public static final String OVERHANG_TYPE_BLUNT = "Blunt";
    /**
     * Set only by the constructor and restoreState; setPattern leaves it as it is.
     */
    private boolean isPalindromic;
    private String name;
    private int[] cutsOnMinusStrand;
    private int[] cutsOnPlusStrand;
    private String pattern;
    private int numCuts;
    private int popularity = 1;
    private String organism = "";
    private List<String> suppliers = new ArrayList<>();
    private String reference = "";
    private String source = "";
    private int methylationBase3 = 0;
    private int methylationBase5 = 0;
    private String methylationType3 = "";
    private String methylationType5 = "";
    private String isos = "";
    /**
     * getHtmlPattern checks for the value "<NA>" to decide whether to show the plain pattern.
     */
    private String overhang = "<NA>";
    private String starActivity = "No";
    private String starActivityReferences = "none";

    public SequenceCutter() {
    }

    /**
     * The pattern counts as palindromic when it equals its own DNA reverse complement, ignoring
     * case; the pattern must be non-null for that check.
     */
    public SequenceCutter(String name, String pattern, int[] cutsOnPlusStrand, int[] cutsOnMinusStrand, int numCuts) {
        this.name = name;
        this.pattern = pattern;
        this.cutsOnPlusStrand = cutsOnPlusStrand;
        this.cutsOnMinusStrand = cutsOnMinusStrand;
        this.numCuts = numCuts;
        String revPattern = AlphabetTools.getReverseComplement(pattern, AlphabetTools.getDnaAlphabet());
        this.isPalindromic = revPattern.equalsIgnoreCase(pattern);
    }

    /**
     * The name must be non-null on this object, because equals, hashCode and compareTo all call
     * methods on it.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof SequenceCutter)) {
            return false;
        } else {
            SequenceCutter other = (SequenceCutter)obj;
            return this.name.equals(other.name);
        }
    }

    public int hashCode() {
        return this.name.hashCode();
    }

    public void setStarActivityReferences(String rre) {
        this.starActivityReferences = rre;
    }

    public String getStarActivityReferences() {
        return this.starActivityReferences;
    }

    public void setStarActivity(String star) {
        this.starActivity = star;
    }

    public String getStarActivity() {
        return this.starActivity;
    }

    public void setOverhang(String oh) {
        this.overhang = oh;
    }

    public String getOverhang() {
        return this.overhang;
    }

    public int[] getCutsOnMinusStrand() {
        return this.cutsOnMinusStrand;
    }

    public void setCutsOnMinusStrand(int[] cutsOnMinusStrand) {
        this.cutsOnMinusStrand = cutsOnMinusStrand;
    }

    public int[] getCutsOnPlusStrand() {
        return this.cutsOnPlusStrand;
    }

    public void setCutsOnPlusStrand(int[] cutsOnPlusStrand) {
        this.cutsOnPlusStrand = cutsOnPlusStrand;
    }

    public String getOrganism() {
        return this.organism;
    }

    public void setOrganism(String organism) {
        this.organism = organism;
    }

    public List<String> getSuppliers() {
        return this.suppliers;
    }

    /**
     * Puts "; " and a line break between suppliers, with no separator after the last one:
     * suppliers A and B give A, separator, B, and an empty list gives an empty string.
     */
    public String getSuppliersAsString() {
        String s = "";

        for(int i = 0; i < this.suppliers.size() - 1; ++i) {
            s = s + (String)this.suppliers.get(i) + "; \n";
        }

        if (this.suppliers.size() > 0) {
            s = s + (String)this.suppliers.get(this.suppliers.size() - 1);
        }

        return s;
    }

    /**
     * Copies the given suppliers into the existing list instead of keeping the argument, so later
     * changes to the caller's list are not seen here; getSuppliers still returns the live list.
     */
    public void setSuppliers(List<String> suppliers) {
        this.suppliers.clear();
        this.suppliers.addAll(suppliers);
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getIsos() {
        return this.isos;
    }

    public void setIsos(String isos) {
        this.isos = isos;
    }

    /**
     * The base is always stored, but only type codes 4, 5 and 6 set a type name; any other code
     * leaves the previous 5' type name in place.
     */
    public void setMethylation_5(int mBase, int mType) {
        this.methylationBase5 = mBase;
        switch(mType) {
        case 4:
            this.methylationType5 = "N4-methylcytosine";
            break;
        case 5:
            this.methylationType5 = "5-methylcytosine";
            break;
        case 6:
            this.methylationType5 = "N6-methyladenosine";
        }

    }

    /**
     * Uses the same code-to-name mapping as setMethylation_5, for the 3' side.
     */
    public void setMethylation_3(int mBase, int mType) {
        this.methylationBase3 = mBase;
        switch(mType) {
        case 4:
            this.methylationType3 = "N4-methylcytosine";
            break;
        case 5:
            this.methylationType3 = "5-methylcytosine";
            break;
        case 6:
            this.methylationType3 = "N6-methyladenosine";
        }

    }

    /**
     * Strand 3 selects the 3' value; every other number, not only 5, selects the 5' value.
     */
    public int getMethylationBase(int strand) {
        return strand == 3 ? this.methylationBase3 : this.methylationBase5;
    }

    /**
     * Lists the 3' type before the 5' type with a space between them, e.g. "3': 5-methylcytosine
     * 5': N6-methyladenosine"; the result is empty when neither type is set.
     */
    public String getMethylationDescription() {
        StringBuilder sb = new StringBuilder();
        if (this.methylationType3 != null && this.methylationType3.length() > 0) {
            sb.append("3': ");
            sb.append(this.methylationType3);
        }

        if (this.methylationType5 != null && this.methylationType5.length() > 0) {
            if (sb.length() > 0) {
                sb.append(" ");
            }

            sb.append("5': ");
            sb.append(this.methylationType5);
        }

        return sb.toString();
    }

    public String getMethylationType(int strand) {
        return strand == 3 ? this.methylationType3 : this.methylationType5;
    }

    public int getNumCuts() {
        return this.numCuts;
    }

    public void setNumCuts(int numCuts) {
        this.numCuts = numCuts;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPattern() {
        return this.pattern;
    }

    /**
     * Splits the pattern at the first plus-strand cut and its complement at the first minus-strand
     * cut, showing the part before each cut in red and the rest in blue, on two lines. Both first
     * cuts must lie between 0 and the pattern length or substring throws. For example, pattern
     * GAATTC with plus cut 1 puts G in red and AATTC in blue on the upper line.
     */
    public String getHtmlPattern() {
        String htmlPattern = this.pattern;
        if (!this.overhang.equals("<NA>")) {
            String compl = "";
            String upperleft = "";
            String upperright = "";
            String lowerleft = "";
            String lowerright = "";
            if (this.getOverhangType().equals("3'")) {
                upperleft = this.pattern.substring(0, this.getCutsOnPlusStrand()[0]);
                upperright = this.pattern.substring(upperleft.length());
                compl = AlphabetTools.getComplement(this.pattern, AlphabetTools.getDnaAlphabet());
                lowerleft = compl.substring(0, this.getCutsOnMinusStrand()[0]);
                lowerright = compl.substring(this.getCutsOnMinusStrand()[0]);
            } else if (this.getOverhangType().equals("5'")) {
                upperleft = this.pattern.substring(0, this.getCutsOnPlusStrand()[0]);
                upperright = this.pattern.substring(upperleft.length());
                compl = AlphabetTools.getComplement(this.pattern, AlphabetTools.getDnaAlphabet());
                lowerleft = compl.substring(0, this.getCutsOnMinusStrand()[0]);
                lowerright = compl.substring(this.getCutsOnMinusStrand()[0]);
            } else {
                upperleft = this.pattern.substring(0, this.getCutsOnPlusStrand()[0]);
                upperright = this.pattern.substring(upperleft.length());
                compl = AlphabetTools.getComplement(this.pattern, AlphabetTools.getDnaAlphabet());
                lowerleft = compl.substring(0, this.getCutsOnMinusStrand()[0]);
                lowerright = compl.substring(this.getCutsOnMinusStrand()[0]);
            }

            htmlPattern = "<html><font color=red>" + upperleft + "</font><font color=blue>" + upperright + "</font><br><font color=red>" + lowerleft + "</font><font color=blue>" + lowerright + "</font></html>";
        }

        return htmlPattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public int getPopularity() {
        return this.popularity;
    }

    public void setPopularity(int popularity) {
        this.popularity = popularity;
    }

    public boolean isPalindromic() {
        return this.isPalindromic;
    }

    /**
     * The 3' check runs first, so a cutter with both a 3' pair and a 5' pair reports 3'; with no
     * cut pairs at all the result is an empty string.
     */
    public String getOverhangType() {
        if (this.canYield3Overhang()) {
            return "3'";
        } else if (this.canYield5Overhang()) {
            return "5'";
        } else {
            return this.canYieldBluntEnd() ? "Blunt" : "";
        }
    }

    /**
     * Each of these checks walks the minus array and reads the plus array at the same index, so
     * the plus array must be at least as long; pair j is one cut, with a position on each strand.
     */
    public boolean canYieldBluntEnd() {
        for(int j = 0; j < this.cutsOnMinusStrand.length; ++j) {
            if (this.cutsOnMinusStrand[j] == this.cutsOnPlusStrand[j]) {
                return true;
            }
        }

        return false;
    }

    /**
     * A minus cut to the left of the plus cut counts as 3', e.g. plus 5 and minus 1.
     */
    public boolean canYield3Overhang() {
        for(int j = 0; j < this.cutsOnMinusStrand.length; ++j) {
            if (this.cutsOnMinusStrand[j] < this.cutsOnPlusStrand[j]) {
                return true;
            }
        }

        return false;
    }

    /**
     * The length is the plus cut minus the minus cut, so plus 5 and minus 1 match length 4; a 5'
     * pair gives a negative difference and never matches a positive length.
     */
    public boolean canYield3OverhangOfLength(int length) {
        for(int j = 0; j < this.cutsOnMinusStrand.length; ++j) {
            if (this.cutsOnPlusStrand[j] - this.cutsOnMinusStrand[j] == length) {
                return true;
            }
        }

        return false;
    }

    public boolean canYield5Overhang() {
        for(int j = 0; j < this.cutsOnMinusStrand.length; ++j) {
            if (this.cutsOnMinusStrand[j] > this.cutsOnPlusStrand[j]) {
                return true;
            }
        }

        return false;
    }

    /**
     * The length is the minus cut minus the plus cut, e.g. plus 1 and minus 5 match length 4.
     */
    public boolean canYield5OverhangOfLength(int length) {
        for(int j = 0; j < this.cutsOnMinusStrand.length; ++j) {
            if (this.cutsOnMinusStrand[j] - this.cutsOnPlusStrand[j] == length) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the value object back field by field, taking the arrays and supplier list by
     * reference. A null overhang becomes an empty string, which differs from "<NA>" and so makes
     * getHtmlPattern split the pattern; a null star activity becomes "<NA>", and null references
     * keep the default.
     */
    public void restoreState(Object value) throws ObjectStreamException {
        SequenceCutterValue sv = (SequenceCutterValue)value;
        this.cutsOnMinusStrand = sv.cutsOnMinusStrand;
        this.cutsOnPlusStrand = sv.cutsOnPlusStrand;
        this.name = sv.name;
        this.isPalindromic = sv.isPalindromic;
        this.pattern = sv.pattern;
        this.popularity = sv.popularity;
        this.numCuts = sv.numCuts;
        this.organism = sv.organism;
        this.suppliers = sv.suppliers;
        this.reference = sv.reference;
        this.source = sv.source;
        this.methylationBase3 = sv.methylationBase_3;
        this.methylationBase5 = sv.methylationBase_5;
        this.methylationType3 = sv.methylationType_3;
        this.methylationType5 = sv.methylationType_5;
        if (sv.overhang != null) {
            this.overhang = sv.overhang;
        } else {
            this.overhang = "";
        }

        if (sv.starActivity != null) {
            this.starActivity = sv.starActivity;
        } else {
            this.starActivity = "<NA>";
        }

        if (sv.starActivityReferences != null) {
            this.starActivityReferences = sv.starActivityReferences;
        }

    }

    /**
     * Java serialization writes this value object in place of the cutter; the arrays and supplier
     * list go in by reference, not as copies.
     */
    public Object writeReplace() throws ObjectStreamException {
        SequenceCutterValue sv = new SequenceCutterValue();
        sv.cutsOnMinusStrand = this.cutsOnMinusStrand;
        sv.cutsOnPlusStrand = this.cutsOnPlusStrand;
        sv.name = this.name;
        sv.isPalindromic = this.isPalindromic;
        sv.pattern = this.pattern;
        sv.popularity = this.popularity;
        sv.numCuts = this.numCuts;
        sv.organism = this.organism;
        sv.suppliers = (ArrayList)this.suppliers;
        sv.reference = this.reference;
        sv.source = this.source;
        sv.methylationBase_3 = this.methylationBase3;
        sv.methylationBase_5 = this.methylationBase5;
        sv.methylationType_3 = this.methylationType3;
        sv.methylationType_5 = this.methylationType5;
        sv.isos = this.isos;
        sv.overhang = this.overhang;
        sv.starActivity = this.starActivity;
        sv.starActivityReferences = this.starActivityReferences;
        return sv;
    }

    /**
     * Takes the smaller of the two strands' lowest cuts, e.g. plus {1} and minus {5} give 1.
     */
    public int getMinPosition() {
        int p1 = this.getMinPlusPosition();
        int p2 = this.getMinMinusPosition();
        return p1 < p2 ? p1 : p2;
    }

    /**
     * Takes the larger of the two strands' highest cuts, e.g. plus {1} and minus {5} give 5.
     */
    public int getMaxPosition() {
        int p1 = this.getMaxPlusPosition();
        int p2 = this.getMaxMinusPosition();
        return p1 > p2 ? p1 : p2;
    }

    public int getMinPlusPosition() {
        return this.getMinPosition(this.getCutsOnPlusStrand());
    }

    public int getMaxPlusPosition() {
        return this.getMaxPosition(this.getCutsOnPlusStrand());
    }

    public int getMinMinusPosition() {
        return this.getMinPosition(this.getCutsOnMinusStrand());
    }

    public int getMaxMinusPosition() {
        return this.getMaxPosition(this.getCutsOnMinusStrand());
    }

    /**
     * An empty array yields Integer.MAX_VALUE, so an empty strand never lowers the result of
     * getMinPosition().
     */
    private int getMinPosition(int[] positions) {
        int min = Integer.MAX_VALUE;

        for(int i = 0; i < positions.length; ++i) {
            if (positions[i] < min) {
                min = positions[i];
            }
        }

        return min;
    }

    /**
     * An empty array yields Integer.MIN_VALUE, so an empty strand never raises the result of
     * getMaxPosition().
     */
    private int getMaxPosition(int[] positions) {
        int max = Integer.MIN_VALUE;

        for(int i = 0; i < positions.length; ++i) {
            if (positions[i] > max) {
                max = positions[i];
            }
        }

        return max;
    }

    /**
     * Orders by name alone using String.compareTo, which matches equals.
     */
    public int compareTo(SequenceCutter o) {
        return this.name.compareTo(o.getName());
    }

    public String toString() {
        return "SequenceCutter[" + this.name + ", " + this.pattern + ", " + this.numCuts + ", " + Arrays.toString(this.cutsOnPlusStrand) + ", " + Arrays.toString(this.cutsOnMinusStrand) + "]";
    }
}
