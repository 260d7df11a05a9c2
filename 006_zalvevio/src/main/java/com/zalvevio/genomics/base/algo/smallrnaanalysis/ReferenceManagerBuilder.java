/*
 * Collects the settings for a ReferenceManager through setters, and create hands the builder to
 * the ReferenceManager constructor, which reads these package-private fields directly. setMirBase
 * validates the miRBase list, records each entry's 5p and 3p region bounds in two-row arrays, and
 * annotates each sequence with the start and symbol string of those regions. Fields that are never
 * set keep the defaults assigned in the constructor.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.parameter.interpreters.smallrna.Grouping;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.genomics.base.smallrnaanalysis.MirBaseTools;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Class to make a reference manager
 *
 */
public final class ReferenceManagerBuilder {
    /**
     * When true, non-miRBase references score OTHER_HIGH in ReferenceManager.getScore; otherwise
     * they score OTHER_LOW.
     */
    boolean mirbaselow;
    /**
     * Total sequence count across the other sources, computed in setOtherSource.
     */
    long otherLength;
    int superLeft;
    int superRight;
    int subLeft;
    int subRight;
    /**
     * Row 0 holds each miRBase entry's 5p region start and row 1 its end, indexed by position in
     * the list; a start of -1 means the entry has no region.
     */
    int[][] fivePrimeMirna;
    int[][] threePrimeMirna;
    SequenceList mirBase;
    List<String> species;
    List<ClcObject> otherSource;
    Set<Grouping> grouping;

    public ReferenceManagerBuilder() {
        mirbaselow = false;
        otherLength = 0;
        superLeft = 0;
        superRight = 0;
        subLeft = 0;
        subRight = 0;
        fivePrimeMirna = null;
        threePrimeMirna = null;
    }

    /**
     * Annotations used to store start position and sequence mirBase .
     */
    public static final String FIVE_PRIME_START_KEY = "5p_start_key";
    public static final String FIVE_PRIME_KEY = "5p_key";
    public static final String THREE_PRIME_START_KEY = "3p_start_key";
    public static final String THREE_PRIME_KEY = "3p_key";

    /**
     * Initialize the MiRBase
     * @param mirBase
     */
    public void setMirBase(SequenceList mirBase, Activity activity) throws InterruptedException {
        if (!MirBaseTools.isValidMirBase(mirBase)) {
            throw new IllegalArgumentException("Not a valid miRBase object");
        }
        // Row 0 is filled with -1 so that entries without a region fail the 0 <= start check in
        // getScore; row 1 stays 0 for them.
        fivePrimeMirna = new int[2][mirBase.size()];
        threePrimeMirna = new int[2][mirBase.size()];
        Arrays.fill(fivePrimeMirna[0], -1);
        Arrays.fill(threePrimeMirna[0], -1);
        this.mirBase = mirBase;

        // The index here equals the reference number, because ReferenceManager places miRBase
        // first. Each entry is returned unchanged apart from the added annotations.
        mirBase.asIoListofBasicSequences().modifyAll(new IoList.Modifier<BasicSequence, BasicSequence>() {
            @Override
            public BasicSequence modify(int index, BasicSequence currentEntry) {
                Region fivePrime = MirBaseTools.get5pRegion(currentEntry);
                if (fivePrime != null) {
                    Alphabet alpha = currentEntry.getAlphabet();
                    // The start is the minimum of the first position and the end is the maximum of
                    // the last; these bounds go both to getSymbols and into the position arrays.
                    int start = fivePrime.getFirstPos().getMin();
                    int end = fivePrime.getLastPos().getMax();
                    byte[] symbols = currentEntry.getSymbols(start, end);
                    // Synonym symbols are resolved in place before the string is built, so the
                    // annotation holds resolved symbols.
                    alpha.resolveSynonyms(symbols);
                    String fivePrimeString = AlphabetTools.convertToString(symbols, alpha);
                    currentEntry.addAnnotation(FIVE_PRIME_START_KEY, start);
                    currentEntry.addAnnotation(FIVE_PRIME_KEY, fivePrimeString);
                    fivePrimeMirna[0][index] = start;
                    fivePrimeMirna[1][index] = end;
                }
                Region threePrime = MirBaseTools.get3pRegion(currentEntry);
                if (threePrime != null) {
                    Alphabet alpha = currentEntry.getAlphabet();
                    int start = threePrime.getFirstPos().getMin();
                    int end = threePrime.getLastPos().getMax();
                    byte[] symbols = currentEntry.getSymbols(start, end);
                    alpha.resolveSynonyms(symbols);
                    String threePrimeString = AlphabetTools.convertToString(symbols, alpha);
                    currentEntry.addAnnotation(THREE_PRIME_START_KEY, start);
                    currentEntry.addAnnotation(THREE_PRIME_KEY, threePrimeString);
                    threePrimeMirna[0][index] = threePrime.getFirstPos().getMin();
                    threePrimeMirna[1][index] = threePrime.getLastPos().getMax();
                }
                return currentEntry;
            }
        }, 0, mirBase.size(), activity);
    }

    /**
     * Set if the mirBase should have lower priority than other references.
     * @param mirbaselow low priority when true, high priority otherwise.
     */
    public void setMirBaseHasLowPriority(boolean mirbaselow) {
        this.mirbaselow = mirbaselow;
    }

    public void setSpecies(List<String> list) {
        this.species = list;
    }

    /**
     * These margins set how far a read may extend past a mature region and still count as super.
     * They are also the widths of the N padding in getPaddedReference.
     */
    public void setSuperSequence(int left, int rigth) {
        this.superLeft = left;
        this.superRight = rigth;
    }

    /**
     * These margins set how far a read may fall short of a mature region on each side and still
     * count as sub.
     */
    public void setSubSequence(int left, int right) {
        this.subLeft = left;
        this.subRight = right;
    }

    public void setGroupOn(Set<Grouping> grouping) {
        this.grouping = grouping;
    }

    /**
     * List order sets the sub-score: the first source's id maps to 0, the next to 1, and so on.
     */
    public void setOtherSource(List<ClcObject> other) {
        this.otherLength = SequenceTools.getSequenceCount(SequenceType.ALL, other);
        this.otherSource = other;
    }

    /**
     * The manager keeps references to this builder's arrays and lists rather than copies.
     */
    public ReferenceManager create(Activity activity) {
        return new ReferenceManager(this, activity);
    }

}
