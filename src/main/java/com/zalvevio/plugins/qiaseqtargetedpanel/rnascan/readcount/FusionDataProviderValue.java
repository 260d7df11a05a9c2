/*
 * Holds the serializable fields of one gene fusion. For each of the five-prime and three-prime
 * sides it keeps a transcript as a list of intervals, names, read counts keyed by interval, two
 * breakpoint positions and a strand flag, plus one map of fusion read counts. The nested interval
 * type compares by value, so equal intervals share one map key.
 */
package com.zalvevio.plugins.qiaseqtargetedpanel.rnascan.readcount;

import com.zalvevio.data.AbstractValue;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Saved state of FusionDataObject: its writeReplace fills these fields and its REPLACER rebuilds
 * the object from them.
 */
public class FusionDataProviderValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    /**
     * An interval kept as its outer span only, from start to end. Equal when both ends are equal,
     * so it can be a map key.
     */
    public static final class FusionSimpleInterval implements Serializable {

        private static final long serialVersionUID = 1L;

        public final int start;
        public final int end;

        /**
         * The constructor is private, so every instance outside this class comes from
         * createSimple.
         */
        private FusionSimpleInterval(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public static FusionSimpleInterval createSimple(int start, int end) {
            return new FusionSimpleInterval(start, end);
        }

        /**
         * Both ends must match exactly; for null or a different type instanceof is false, so the
         * result is false.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof FusionSimpleInterval)) {
                return false;
            }
            FusionSimpleInterval other = (FusionSimpleInterval) obj;
            return start == other.start && end == other.end;
        }

        @Override
        public int hashCode() {
            // Consistent with equals, since it uses only the two ends: start 10 and end 20 give 31
            // * 10 + 20 = 330. Overflow wraps without error and stays consistent.
            return 31 * start + end;
        }

        @Override
        public String toString() {
            // Prints the ends with two dots between them, so 10 and 20 give "10..20".
            return start + ".." + end;
        }
    }

    public List<FusionSimpleInterval> canonicalFivePrimeTranscript;
    public List<FusionSimpleInterval> canonicalThreePrimeTranscript;
    public String fivePrimeTranscriptName;
    public String threePrimeTranscriptName;
    public String fivePrimeGeneName;
    public String threePrimeGeneName;
    public String fivePrimeChromosomeName;
    public String threePrimeChromosomeName;
    /**
     * To look up a count, build the key with createSimple and the same two ends; equals and
     * hashCode match by value, not by identity.
     */
    public Map<FusionSimpleInterval, Integer> fivePrimeReadCounts;
    public Map<FusionSimpleInterval, Integer> threePrimeReadCounts;
    public Map<FusionSimpleInterval, Integer> fusionReadCounts;
    public int breakPoint5pFusionPos;
    public int breakPoint5pOriginalPos;
    public int breakPoint3pFusionPos;
    public int breakPoint3pOriginalPos;
    public boolean fivePrimeStrandPlus;
    public boolean threePrimeStrandPlus;
}
