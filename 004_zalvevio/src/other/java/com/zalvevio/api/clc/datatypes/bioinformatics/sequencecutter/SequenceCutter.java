/*
 * Describes a DNA cutter by its recognition pattern and by its cut offsets on the plus and minus
 * strands, along with catalogue data such as suppliers, methylation and star activity. The
 * overhang queries compare the two offset arrays pair by pair at the same index, and
 * getOverhangType and getHtmlPattern build on those queries. Identity, hashing and ordering use
 * the name alone. writeReplace and restoreState map the fields to and from a SequenceCutterValue.
 * isPalindromic is computed only in the five-argument constructor; restoreState reads it back
 * rather than recomputing it.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.SequenceCutterValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SequenceCutter implements Replaceable,
        Comparable<SequenceCutter> {

    public static final String OVERHANG_TYPE_BLUNT = "Blunt";
    public static final String OVERHANG_TYPE_THREE_PRIME = "3'";
    public static final String OVERHANG_TYPE_FIVE_PRIME = "5'";

    private String name;
    private String pattern;
    private boolean isPalindromic;
    /**
     * These are offsets into the pattern. The overhang methods pair cutsOnPlusStrand[i] with
     * cutsOnMinusStrand[i], so the plus array must be at least as long as the minus array.
     */
    private int[] cutsOnPlusStrand;
    private int[] cutsOnMinusStrand;
    private int numCuts;
    private int popularity = 1;
    private String organism = "";
    /**
     * This list is created once, here. setSuppliers refills it instead of replacing it, which
     * keeps the ArrayList cast in writeReplace valid.
     */
    private List<String> suppliers = new ArrayList<String>();
    private String reference = "";
    private String source = "";
    private int methylationBase3 = 0;
    private int methylationBase5 = 0;
    private String methylationType3 = "";
    private String methylationType5 = "";
    private String isos = "";
    /**
     * The "<NA>" default makes getHtmlPattern return the plain pattern with no markup.
     */
    private String overhang = "<NA>";
    private String starActivity = "No";
    private String starActivityReferences = "none";

    public SequenceCutter() {
    }

    /**
     * The arrays are stored, not copied, so later changes made by the caller show through, and
     * numCuts is taken as given rather than derived from the arrays. isPalindromic is true when
     * the pattern equals its reverse complement, ignoring case. setPattern does not recompute it.
     */
    public SequenceCutter(String name, String pattern,
            int[] cutsOnPlusStrand, int[] cutsOnMinusStrand,
            int numCuts) {
        this.name = name;
        this.pattern = pattern;
        this.cutsOnPlusStrand = cutsOnPlusStrand;
        this.cutsOnMinusStrand = cutsOnMinusStrand;
        this.numCuts = numCuts;

        // is it palindromic

        isPalindromic = AlphabetTools.getReverseComplement(pattern,
                AlphabetTools.getDnaAlphabet()).equalsIgnoreCase(pattern);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof SequenceCutter)) {
            return false;
        }

        SequenceCutter s = (SequenceCutter) o;
        // Requires a non-null name, which the no-argument constructor leaves unset. hashCode and
        // compareTo follow the same rule, so equality, hashing and ordering stay consistent with
        // one another.
        return name.equals(s.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public void setStarActivityReferences(String starActivityReferences) {
        this.starActivityReferences = starActivityReferences;
    }

    public String getStarActivityReferences() {
        return this.starActivityReferences;
    }

    public void setStarActivity(String starActivity) {
        this.starActivity = starActivity;
    }

    public String getStarActivity() {
        return this.starActivity;
    }

    public void setOverhang(String overhang) {
        this.overhang = overhang;
    }

    public String getOverhang() {
        return this.overhang;
    }

    public int[] getCutsOnMinusStrand() {
        return cutsOnMinusStrand;
    }

    public void setCutsOnMinusStrand(int[] cutsOnMinusStrand) {
        this.cutsOnMinusStrand = cutsOnMinusStrand;
    }

    public int[] getCutsOnPlusStrand() {
        return cutsOnPlusStrand;
    }

    public void setCutsOnPlusStrand(int[] cutsOnPlusStrand) {
        this.cutsOnPlusStrand = cutsOnPlusStrand;
    }

    public String getOrganism() {
        return organism;
    }

    public void setOrganism(String n) {
        this.organism = n;
    }

    public List<String> getSuppliers() {
        return suppliers;
    }

    public String getSuppliersAsString() {
        // Joins the suppliers with "; " and a line break, with no trailing separator. ["A", "B"]
        // gives "A; \nB", a single supplier gives just that name, and an empty list gives "".
        String retVal = "";
        for (int i = 0; i < this.suppliers.size() - 1; i++) {
            retVal += this.suppliers.get(i) + "; \n";
        }

        if (this.suppliers.size() > 0) {
            retVal += this.suppliers.get(this.suppliers.size() - 1);
        }

        return retVal;
    }

    public void setSuppliers(List<String> s) {
        // Clearing first replaces the contents, and the elements of the caller's list are copied
        // in, so later changes to that list are not seen here. Passing the list returned by
        // getSuppliers leaves it empty, because it is cleared before the copy.
        this.suppliers.clear();
        this.suppliers.addAll(s);
    }

    public void setReference(String r) {
        this.reference = r;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String s) {
        this.source = s;
    }

    public String getIsos() {
        return this.isos;
    }

    public void setIsos(String isos) {
        this.isos = isos;
    }

    /**
     * Maps the second argument to a modification name, where 6, 5 and 4 each select one of the
     * texts below. Any other value still updates the base but leaves methylationType5 as it was.
     */
    public void setMethylation_5(int methylationBase5, int methylationAssistant) {
        this.methylationBase5 = methylationBase5;

        switch (methylationAssistant) {
            case 6:
                this.methylationType5 = "N6-methyladenosine";
                break;

            case 5:
                this.methylationType5 = "5-methylcytosine";
                break;

            case 4:
                this.methylationType5 = "N4-methylcytosine";
                break;
        }
    }

    /**
     * Uses the same mapping as setMethylation_5, applied to the 3' fields.
     */
    public void setMethylation_3(int methylationBase3, int methylationAssistant) {
        this.methylationBase3 = methylationBase3;

        switch (methylationAssistant) {
            case 6:
                this.methylationType3 = "N6-methyladenosine";
                break;

            case 5:
                this.methylationType3 = "5-methylcytosine";
                break;

            case 4:
                this.methylationType3 = "N4-methylcytosine";
                break;
        }
    }

    /**
     * Only 3 selects the 3' base; every other value, not just 5, returns the 5' base.
     */
    public int getMethylationBase(int end) {
        if (end == 3) {
            return this.methylationBase3;
        } else {
            return this.methylationBase5;
        }
    }

    /**
     * Joins the non-empty types with a space, 3' first. With both set it yields "3':
     * 5-methylcytosine 5': N6-methyladenosine"; with neither set it returns an empty string.
     */
    public String getMethylationDescription() {
        StringBuilder b = new StringBuilder();
        if ((methylationType3 != null) && (methylationType3.length() > 0)) {
            b.append("3': ");
            b.append(methylationType3);
        }

        if ((methylationType5 != null) && (methylationType5.length() > 0)) {
            if (b.length() > 0) {
                b.append(" ");
            }
            b.append("5': ");
            b.append(methylationType5);
        }
        return (b.toString());
    }

    /**
     * Follows the same rule as getMethylationBase: only 3 selects the 3' type.
     */
    public String getMethylationType(int end) {
        if (end == 3) {
            return this.methylationType3;
        } else {
            return this.methylationType5;
        }
    }

    public int getNumCuts() {
        return numCuts;
    }

    public void setNumCuts(int nc) {
        this.numCuts = nc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPattern() {
        return pattern;
    }

    /**
     * Builds a two-line HTML view. The top line is the pattern split at the first plus-strand cut,
     * and the bottom line is its complement split at the first minus-strand cut, with left parts
     * in red and right parts in blue. For a six-letter pattern with cuts [1] and [5], the top
     * splits into 1+5 letters and the bottom into 5+1. Both cut arrays must be non-empty, with
     * first offsets between 0 and the pattern length, or substring throws.
     */
    public String getHtmlPattern() {
        String retVal = this.pattern;

        // Only the exact text "<NA>" skips the markup. restoreState turns a null overhang into "",
        // which does not skip it.
        if (!this.overhang.equals("<NA>")) {
            String leftTop = "";
            String rightTop = "";
            String leftBottom = "";
            String rightBottom = "";
            String revComp = "";

            if (this.getOverhangType().equals("3'")) {
                leftTop = this.pattern.substring(0,
                        this.getCutsOnPlusStrand()[0]);
                rightTop = this.pattern.substring(leftTop.length());

                revComp = AlphabetTools.getComplement(this.pattern,
                        AlphabetTools.getDnaAlphabet());
                leftBottom = revComp.substring(0,
                        this.getCutsOnMinusStrand()[0]);
                rightBottom = revComp.substring(this.getCutsOnMinusStrand()[0]);
            } else if (this.getOverhangType().equals("5'")) {
                leftTop = this.pattern.substring(0,
                        this.getCutsOnPlusStrand()[0]);
                rightTop = this.pattern.substring(leftTop.length());

                revComp = AlphabetTools.getComplement(this.pattern,
                        AlphabetTools.getDnaAlphabet());
                leftBottom = revComp.substring(0,
                        this.getCutsOnMinusStrand()[0]);
                rightBottom = revComp.substring(this.getCutsOnMinusStrand()[0]);
            } else { // no overhangs
                leftTop = this.pattern.substring(0,
                        this.getCutsOnPlusStrand()[0]);
                rightTop = this.pattern.substring(leftTop.length());

                revComp = AlphabetTools.getComplement(this.pattern,
                        AlphabetTools.getDnaAlphabet());
                leftBottom = revComp.substring(0,
                        this.getCutsOnMinusStrand()[0]);
                rightBottom = revComp.substring(this.getCutsOnMinusStrand()[0]);
            }

            retVal = "<html><font color=red>" + leftTop
                    + "</font><font color=blue>" + rightTop
                    + "</font><br><font color=red>" + leftBottom
                    + "</font><font color=blue>" + rightBottom
                    + "</font></html>";
        }

        return retVal;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public int getPopularity() {
        return popularity;
    }

    public void setPopularity(int popularity) {
        this.popularity = popularity;
    }

    public boolean isPalindromic() {
        return isPalindromic;
    }

    /**
     * Checks 3' before 5' before blunt, so a cutter whose pairs allow several kinds reports the
     * first one found. Plus [1] with minus [5] gives "5'", because 5 > 1. Empty cut arrays make
     * all three checks false, so the result is an empty string.
     */
    public String getOverhangType() {
        if (canYield3Overhang()) {
            return OVERHANG_TYPE_THREE_PRIME;
        } else if (canYield5Overhang()) {
            return OVERHANG_TYPE_FIVE_PRIME;
        } else if (canYieldBluntEnd()) {
            return OVERHANG_TYPE_BLUNT;
        } else {
            return "";
        }
    }

    /**
     * Each can-yield method loops over the minus array, compares each entry with the plus entry at
     * the same index, and returns true on the first pair that matches.
     */
    public boolean canYieldBluntEnd() {
        for (int i = 0; i < cutsOnMinusStrand.length; i++) {
            if (cutsOnMinusStrand[i] == cutsOnPlusStrand[i]) {
                return true;
            }
        }
        return false;
    }

    public boolean canYield3Overhang() {
        for (int i = 0; i < cutsOnMinusStrand.length; i++) {
            if (cutsOnMinusStrand[i] < cutsOnPlusStrand[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The overhang length is the plus offset minus the minus offset, so plus [4] with minus [2]
     * matches l = 2.
     */
    public boolean canYield3OverhangOfLength(int l) {
        for (int i = 0; i < cutsOnMinusStrand.length; i++) {
            if (cutsOnPlusStrand[i] - cutsOnMinusStrand[i] == l) {
                return true;
            }
        }
        return false;
    }

    public boolean canYield5Overhang() {
        for (int i = 0; i < cutsOnMinusStrand.length; i++) {
            if (cutsOnMinusStrand[i] > cutsOnPlusStrand[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors the 3' case: minus [5] with plus [1] matches l = 4.
     */
    public boolean canYield5OverhangOfLength(int l) {
        for (int i = 0; i < cutsOnMinusStrand.length; i++) {
            if (cutsOnMinusStrand[i] - cutsOnPlusStrand[i] == l) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the fields back from the SequenceCutterValue and takes isPalindromic as stored. A
     * null overhang becomes "", a null starActivity becomes "<NA>", and a null
     * starActivityReferences keeps the "none" default.
     */
    public void restoreState(Object replacement) throws ObjectStreamException {
        SequenceCutterValue scv = (SequenceCutterValue) replacement;
        this.cutsOnMinusStrand = scv.cutsOnMinusStrand;
        this.cutsOnPlusStrand = scv.cutsOnPlusStrand;
        this.name = scv.name;
        this.isPalindromic = scv.isPalindromic;
        this.pattern = scv.pattern;
        this.popularity = scv.popularity;
        this.numCuts = scv.numCuts;
        this.organism = scv.organism;
        this.suppliers = scv.suppliers;
        this.reference = scv.reference;
        this.source = scv.source;
        this.methylationBase3 = scv.methylationBase_3;
        this.methylationBase5 = scv.methylationBase_5;
        this.methylationType3 = scv.methylationType_3;
        this.methylationType5 = scv.methylationType_5;
        if (scv.overhang != null) {
            this.overhang = scv.overhang;
        } else {
            this.overhang = "";
        }

        if (scv.starActivity != null) {
            this.starActivity = scv.starActivity;
        } else {
            this.starActivity = "<NA>";
        }

        if (scv.starActivityReferences != null) {
            this.starActivityReferences = scv.starActivityReferences;
        }

    }

    public Object writeReplace() throws ObjectStreamException {
        SequenceCutterValue scv = new SequenceCutterValue();
        scv.cutsOnMinusStrand = this.cutsOnMinusStrand;
        scv.cutsOnPlusStrand = this.cutsOnPlusStrand;
        scv.name = this.name;
        scv.isPalindromic = this.isPalindromic;
        scv.pattern = this.pattern;
        scv.popularity = this.popularity;
        scv.numCuts = this.numCuts;
        scv.organism = this.organism;
        // The cast holds for the ArrayList created at the field initializer, which setSuppliers
        // keeps. A list of any other type throws ClassCastException here.
        scv.suppliers = (ArrayList<String>) this.suppliers;
        scv.reference = this.reference;
        scv.source = this.source;
        scv.methylationBase_3 = this.methylationBase3;
        scv.methylationBase_5 = this.methylationBase5;
        scv.methylationType_3 = this.methylationType3;
        scv.methylationType_5 = this.methylationType5;
        scv.isos = this.isos;
        scv.overhang = this.overhang;
        scv.starActivity = this.starActivity;
        scv.starActivityReferences = this.starActivityReferences;

        return scv;
    }

    /**
     * Returns the smallest offset across both strands. For example, plus [1] with minus [5] gives
     * 1, and getMaxPosition gives 5.
     */
    public int getMinPosition() {
        int minPlus = getMinPlusPosition();
        int minMinus = getMinMinusPosition();
        return (minPlus < minMinus ? minPlus : minMinus);
    }

    public int getMaxPosition() {
        int maxPlus = getMaxPlusPosition();
        int maxMinus = getMaxMinusPosition();
        return (maxPlus > maxMinus ? maxPlus : maxMinus);
    }

    public int getMinPlusPosition() {
        return getMinPosition(getCutsOnPlusStrand());
    }

    public int getMaxPlusPosition() {
        return getMaxPosition(getCutsOnPlusStrand());
    }

    public int getMinMinusPosition() {
        return getMinPosition(getCutsOnMinusStrand());
    }

    public int getMaxMinusPosition() {
        return getMaxPosition(getCutsOnMinusStrand());
    }

    /**
     * An empty array returns Integer.MAX_VALUE, so callers see that value when a strand has no
     * cuts.
     */
    private int getMinPosition(int[] pos) {
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < pos.length; i++) {
            if (pos[i] < min) {
                min = pos[i];
            }
        }
        return min;
    }

    /**
     * An empty array returns Integer.MIN_VALUE.
     */
    private int getMaxPosition(int[] pos) {
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < pos.length; i++) {
            if (pos[i] > max) {
                max = pos[i];
            }
        }
        return max;
    }

    /**
     * Orders by name using String.compareTo, which is case-sensitive, so every upper-case initial
     * sorts before any lower-case one.
     */
    public int compareTo(SequenceCutter other) {
        return this.name.compareTo(other.getName());
    }

    @Override
    public String toString() {
        return "SequenceCutter[" + this.name + ", " + this.pattern + ", "
                + this.numCuts + ", "
                + Arrays.toString(this.cutsOnPlusStrand) + ", "
                + Arrays.toString(this.cutsOnMinusStrand) + "]";
    }
}
