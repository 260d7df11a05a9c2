/*
 * Holds everything needed to draw one gene fusion: both partners' canonical exon intervals, their
 * names, chromosomes and strands, three sets of per-interval read counts, and the mapper from
 * fusion to chromosome coordinates. It is saved by flattening into a FusionDataProviderValue in
 * writeReplace. Intervals become start/end pairs, the mapper becomes four numbers, and strands
 * become booleans. REPLACER performs the reverse conversion, since restoreState is refused. The
 * static helpers convert between both interval forms, one element or map entry at a time.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.rnascan;

import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.plugins.qiaseqtargetedpanel.rnascan.readcount.FusionDataProviderValue;

import java.io.ObjectStreamException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class FusionDataObject implements Named, Replaceable {
    private final List<Interval> canonicalFivePrimeTranscript;
    private final List<Interval> canonicalThreePrimeTranscript;
    private final String fivePrimeTranscriptName;
    private final String threePrimeTranscriptName;
    private final String fivePrimeGeneName;
    private final String threePrimeGeneName;
    private final String fivePrimeChromosomeName;
    private final String threePrimeChromosomeName;
    private final MapOfCounts<Interval> fivePrimeReadCounts;
    private final MapOfCounts<Interval> threePrimeReadCounts;
    private final MapOfCounts<Interval> fusionReadCounts;
    /**
     * The strands are held here and also inside the mapper. On restore, both copies come from the
     * same two booleans, but the constructor does not check that they agree.
     */
    private final FusionChrCoordinateMapper coordinateMapper;
    private final Strand fivePrimeStrand;
    private final Strand threePrimeStrand;

    public FusionDataObject(List<Interval> canonicalFivePrimeTranscript, List<Interval> canonicalThreePrimeTranscript, String fivePrimeTranscriptName, String threePrimeTranscriptName, String fivePrimeGeneName, String threePrimeGeneName, String fivePrimeChromosomeName, String threePrimeChromosomeName, MapOfCounts<Interval> fivePrimeReadCounts, MapOfCounts<Interval> threePrimeReadCounts, MapOfCounts<Interval> fusionReadCounts, FusionChrCoordinateMapper coordinateMapper, Strand fivePrimeStrand, Strand threePrimeStrand) {
        this.canonicalFivePrimeTranscript = canonicalFivePrimeTranscript;
        this.canonicalThreePrimeTranscript = canonicalThreePrimeTranscript;
        this.fivePrimeTranscriptName = fivePrimeTranscriptName;
        this.threePrimeTranscriptName = threePrimeTranscriptName;
        this.fivePrimeGeneName = fivePrimeGeneName;
        this.threePrimeGeneName = threePrimeGeneName;
        this.fivePrimeChromosomeName = fivePrimeChromosomeName;
        this.threePrimeChromosomeName = threePrimeChromosomeName;
        this.fivePrimeReadCounts = fivePrimeReadCounts;
        this.threePrimeReadCounts = threePrimeReadCounts;
        this.fusionReadCounts = fusionReadCounts;
        this.coordinateMapper = coordinateMapper;
        this.fivePrimeStrand = fivePrimeStrand;
        this.threePrimeStrand = threePrimeStrand;
    }

    /**
     * Every field is read, so none may be null here; a null list, count map or mapper makes this
     * throw a NullPointerException.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        FusionDataProviderValue value = new FusionDataProviderValue();
        value.canonicalFivePrimeTranscript = toFusionIntervalList(canonicalFivePrimeTranscript);
        value.canonicalThreePrimeTranscript = toFusionIntervalList(canonicalThreePrimeTranscript);
        value.fivePrimeTranscriptName = fivePrimeTranscriptName;
        value.threePrimeTranscriptName = threePrimeTranscriptName;
        value.fivePrimeGeneName = fivePrimeGeneName;
        value.threePrimeGeneName = threePrimeGeneName;
        value.fivePrimeChromosomeName = fivePrimeChromosomeName;
        value.threePrimeChromosomeName = threePrimeChromosomeName;
        // Collectors.toMap throws IllegalStateException if two intervals reduce to the same
        // start/end pair, and throws on a null count.
        value.fivePrimeReadCounts = toFusionIntervalMap(fivePrimeReadCounts.asMap());
        value.threePrimeReadCounts = toFusionIntervalMap(threePrimeReadCounts.asMap());
        value.fusionReadCounts = toFusionIntervalMap(fusionReadCounts.asMap());
        value.breakPoint5pFusionPos = coordinateMapper.getBreakPoint5pFusionPos();
        value.breakPoint5pOriginalPos = coordinateMapper.getBreakPoint5pOriginalPos();
        value.breakPoint3pFusionPos = coordinateMapper.getBreakPoint3pFusionPos();
        value.breakPoint3pOriginalPos = coordinateMapper.getBreakPoint3pOriginalPos();
        // Any strand other than PLUS is stored as false and therefore comes back as MINUS after a
        // save and load.
        value.fivePrimeStrandPlus = fivePrimeStrand == Strand.PLUS;
        value.threePrimeStrandPlus = threePrimeStrand == Strand.PLUS;
        return value;
    }

    /**
     * Instances are never filled in place; REPLACER builds a new one from the stored value
     * instead.
     */
    @Override
    public void restoreState(Object value) throws ObjectStreamException { throw new UnsupportedOperationException(); }

    /**
     * Rebuilds the mapper first from the four stored breakpoints and the two strand booleans. It
     * then converts the stored lists and maps back to simple intervals and wraps each count map.
     */
    public static final Replacer<FusionDataProviderValue> REPLACER = new AbstractReplacer<FusionDataProviderValue>(FusionDataObject.class, FusionDataProviderValue.class) {
        @Override
        public Replaceable getReplacementFor(FusionDataProviderValue value) {
            FusionChrCoordinateMapper coordinateMapper = new FusionChrCoordinateMapper(
                    value.breakPoint5pFusionPos, value.breakPoint5pOriginalPos,
                    value.breakPoint3pFusionPos, value.breakPoint3pOriginalPos,
                    value.fivePrimeStrandPlus ? Strand.PLUS : Strand.MINUS,
                    value.threePrimeStrandPlus ? Strand.PLUS : Strand.MINUS);
            return new FusionDataObject(
                    toSimpleIntervalList(value.canonicalFivePrimeTranscript),
                    toSimpleIntervalList(value.canonicalThreePrimeTranscript),
                    value.fivePrimeTranscriptName,
                    value.threePrimeTranscriptName,
                    value.fivePrimeGeneName,
                    value.threePrimeGeneName,
                    value.fivePrimeChromosomeName,
                    value.threePrimeChromosomeName,
                    MapOfCounts.createWrapping(toSimpleIntervalMap(value.fivePrimeReadCounts)),
                    MapOfCounts.createWrapping(toSimpleIntervalMap(value.threePrimeReadCounts)),
                    MapOfCounts.createWrapping(toSimpleIntervalMap(value.fusionReadCounts)),
                    coordinateMapper,
                    value.fivePrimeStrandPlus ? Strand.PLUS : Strand.MINUS,
                    value.threePrimeStrandPlus ? Strand.PLUS : Strand.MINUS);
        }
    };

    @Override
    public String getName() {
        // Joins the two gene names with a hyphen, so genes A and B give "A-B"; a null name appears
        // as "null".
        return fivePrimeGeneName + "-" + threePrimeGeneName;
    }

    /**
     * Produces a simple interval from the stored start and end.
     */
    static Interval toSimpleInterval(FusionDataProviderValue.FusionSimpleInterval interval) {
        return SimpleInterval.createSimple(interval.start, interval.end);
    }
    /**
     * Keeps only the outer bounds, the minimum of the first position and the maximum of the last,
     * so an interval whose first position is 10..12 and last is 20..25 is stored as 10..25.
     */
    static FusionDataProviderValue.FusionSimpleInterval toFusionInterval(Interval interval) {
        return FusionDataProviderValue.FusionSimpleInterval.createSimple(
                interval.getFirstPos().getMin(), interval.getLastPos().getMax());
    }
    /**
     * The list order is kept, because the stream is sequential and collected to a list.
     */
    static List<Interval> toSimpleIntervalList(List<FusionDataProviderValue.FusionSimpleInterval> list) {
        return list.stream().map(FusionDataObject::toSimpleInterval).collect(Collectors.toList());
    }
    static List<FusionDataProviderValue.FusionSimpleInterval> toFusionIntervalList(List<Interval> list) {
        return list.stream().map(FusionDataObject::toFusionInterval).collect(Collectors.toList());
    }
    /**
     * Converting keys can merge two entries into one key, in which case toMap throws
     * IllegalStateException rather than summing the counts.
     */
    static Map<Interval, Integer> toSimpleIntervalMap(Map<FusionDataProviderValue.FusionSimpleInterval, Integer> map) {
        return map.entrySet().stream().collect(Collectors.toMap(
                e -> toSimpleInterval(e.getKey()), e -> e.getValue()));
    }
    static Map<FusionDataProviderValue.FusionSimpleInterval, Integer> toFusionIntervalMap(Map<Interval, Integer> map) {
        return map.entrySet().stream().collect(Collectors.toMap(
                e -> toFusionInterval(e.getKey()), e -> e.getValue()));
    }

    public FusionChrCoordinateMapper getCoordinateMapper() {
        return coordinateMapper;
    }

    public String getFivePrimeGeneName() {
        return fivePrimeGeneName;
    }

    public String getThreePrimeGeneName() {
        return threePrimeGeneName;
    }

    public String getFivePrimeChromosomeName() {
        return fivePrimeChromosomeName;
    }

    public String getThreePrimeChromosomeName() {
        return threePrimeChromosomeName;
    }

    public String getFivePrimeTranscriptName() {
        return fivePrimeTranscriptName;
    }

    public String getThreePrimeTranscriptName() {
        return threePrimeTranscriptName;
    }

    /**
     * Returns the stored list itself, so changes made by a caller are seen by this object and by
     * later saves.
     */
    public List<Interval> getCanonicalFivePrimeTranscript() {
        return canonicalFivePrimeTranscript;
    }

    public List<Interval> getCanonicalThreePrimeTranscript() {
        return canonicalThreePrimeTranscript;
    }

    public Strand getFivePrimeStrand() {
        return fivePrimeStrand;
    }

    public Strand getThreePrimeStrand() {
        return threePrimeStrand;
    }

    public MapOfCounts<Interval> getFivePrimeReadCounts() {
        return fivePrimeReadCounts;
    }

    public MapOfCounts<Interval> getThreePrimeReadCounts() {
        return threePrimeReadCounts;
    }

    public MapOfCounts<Interval> getFusionReadCounts() {
        return fusionReadCounts;
    }

    @Override
    public String toString() {
        return getName();
    }
}
