/*
 * Builds the exon and junction model that a fusion plot reads from a FusionDataObject. Each
 * partner transcript becomes a list of canonical exons interleaved with novel exons that span the
 * introns, and split-read counts are attached as connections between exons. The constructor runs
 * everything through init; after that the exon lists and their connections are only read. Plot
 * queries address an exon by its index in the filtered 5' or 3' list, plus a flag that chooses the
 * partner. Positions in fusion coordinates are mapped back to each partner's original coordinates
 * through the shared coordinate mapper before any exon lookup.
 */
package com.zalvevio.genomics.base.algo.fusion.readcount;

import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.datatypes.bioinformatics.rnascan.FusionChrCoordinateMapper;
import com.zalvevio.api.clc.datatypes.bioinformatics.rnascan.FusionDataObject;
import com.zalvevio.api.clc.math.functions.MathTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.genomics.base.algo.fusion.algo.HGVSWriter;
import com.zalvevio.genomics.base.algo.fusion.report.ExonConnection;
import com.zalvevio.genomics.base.algo.fusion.report.FusionPlotDataProvider;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class FusionDataProvider implements FusionPlotDataProvider, Named {
    /**
     * Tolerance, in positions, between a junction end and a canonical exon boundary within which
     * the end still counts as a plain DONOR or ACCEPTOR rather than a within-exon one.
     */
    public static final int MAX_DISTANCE_TO_EXON_BOUNDARY = 12;

    /**
     * One NumberFormat per thread, because NumberFormat instances are not safe for concurrent use;
     * labels follow the default locale's digit grouping.
     */
    private static final ThreadLocal<NumberFormat> POS_LABEL_FORMATTER = ThreadLocal.withInitial(() -> NumberFormat.getNumberInstance(Locale.getDefault()));

    private final FusionDataObject data;
    private final FusionChrCoordinateMapper coordinateMapper;
    /**
     * Potential exons of each partner in transcript order. After init these lists hold only
     * supported exons, and an exon's index here equals its exonNumber.
     */
    private List<Exon> fivePrimeExons;
    private List<Exon> threePrimeExons;
    /**
     * Largest single interval count across the 5', 3' and fusion read count maps. It is taken
     * before any filtering, so it can come from an interval that matched no exon.
     */
    private int maxConnectionCount;

    public FusionDataProvider(FusionDataObject data) {
        this.data = data;
        coordinateMapper = data.getCoordinateMapper();
        init();
    }

    private void init() {
        // The exon lists must exist before any read can be matched to them.
        fivePrimeExons = initPotentialExons(data.getCanonicalFivePrimeTranscript(), data.getFivePrimeStrand(), true);
        threePrimeExons = initPotentialExons(data.getCanonicalThreePrimeTranscript(), data.getThreePrimeStrand(), false);

        initNonFusionExonConnections(fivePrimeExons, data.getFivePrimeReadCounts(), data.getFivePrimeStrand());
        initNonFusionExonConnections(threePrimeExons, data.getThreePrimeReadCounts(), data.getThreePrimeStrand());
        // Fusion reads link donors in the 5' list to acceptors in the 3' list; novel exons depend
        // on these links to count as supported.
        initFusionExonConnections(fivePrimeExons, threePrimeExons, data.getFusionReadCounts());

        maxConnectionCount = MathTools.max(data.getFivePrimeReadCounts().getMaxCount(),
                                           data.getThreePrimeReadCounts().getMaxCount(),
                                           data.getFusionReadCounts().getMaxCount());
        // Drops novel exons that have no connection to a canonical exon of the other partner;
        // canonical exons always stay.
        fivePrimeExons.removeIf(Predicate.not(Exon::isSupported));
        threePrimeExons.removeIf(Predicate.not(Exon::isSupported));

        // Must run after the removal above, or surviving exons would keep keys that point at
        // dropped exons whose numbers are never set.
        removeConnectionsToUnsupportedExons();

        // Numbering comes last so that exonNumber matches the index in the filtered list, which
        // the index-based queries and getExonConnections rely on.
        setExonNumbers(fivePrimeExons);
        setExonNumbers(threePrimeExons);
    }
    
    private void removeConnectionsToUnsupportedExons() {
        for (Exon exon : fivePrimeExons) {
            removeConnectionsToUnsupportedExons(exon);
        }
        for (Exon exon : threePrimeExons) {
            removeConnectionsToUnsupportedExons(exon);
        }
    }
    
    /**
     * Drops any entry whose partner exon is in neither list. List.contains falls back to identity
     * here, because Exon does not override equals.
     */
    private void removeConnectionsToUnsupportedExons(Exon exon) {
        exon.connections.asMap().entrySet().removeIf(e -> {
            Exon connectedTo = e.getKey().connectedTo;
            boolean connectedToIsSupportedExon = fivePrimeExons.contains(connectedTo) || threePrimeExons.contains(connectedTo);
            return !connectedToIsSupportedExon;
        });
    }

    private void setExonNumbers(List<Exon> exons) {
        for (int i = 0; i < exons.size(); i++) {
            exons.get(i).setExonNumber(i);
        }
    }

    /**
     * Turns the canonical exon intervals into potential exons: each canonical exon is followed by
     * a novel exon running from its end to the next exon's start, so n intervals give 2n-1 exons
     * and an empty transcript gives none. The given list is sorted in place by start. For a
     * minus-strand transcript of three intervals, the canonical numbers in ascending start order
     * are 3, 2, 1, and the final reverse puts the list in transcript order: exon 1, novel, exon 2,
     * novel, exon 3.
     */
    private static List<Exon> initPotentialExons(List<Interval> transcript, Region.Strand strand, boolean isFivePrime) {
        List<Exon> potentialExons = new ArrayList<>();
        transcript.sort(Interval.START_POS_COMPARATOR);
        for (int i = 0; i < transcript.size(); i++) {
            Interval interval = transcript.get(i);
            int canonicalExonNumber = strand == Region.Strand.PLUS ? i + 1 : transcript.size() - i;
            int startPos = interval.getFirstPos().getMin();
            int endPos = interval.getLastPos().getMax();
            Exon exon = new CanonicalExon(startPos, endPos, strand, isFivePrime, canonicalExonNumber);
            potentialExons.add(exon);
            if (i < transcript.size() - 1) {
                Interval nextInterval = transcript.get(i + 1);
                // The novel exon shares its bounds with the flanking canonical exons. The
                // half-open checks in canBeDonor and canBeAcceptor keep a shared boundary from
                // matching both.
                Exon novelExon = new NovelExon(endPos, nextInterval.getFirstPos().getMin(), strand, isFivePrime);
                potentialExons.add(novelExon);
            }
        }
        if (strand == Region.Strand.MINUS) {
            Collections.reverse(potentialExons);
        }
        return potentialExons;
    }

    /**
     * Attaches same-partner junction reads. Each interval is split by strand into a donor end and
     * an acceptor end, each end is matched to an exon, and the interval's count is recorded on
     * both exons. Intervals whose donor or acceptor end falls outside every potential exon are
     * skipped.
     */
    protected static void initNonFusionExonConnections(List<Exon> exons, MapOfCounts<Interval> readCounts, Region.Strand strand) {
        for (Map.Entry<Interval, Integer> e : readCounts) {
            Interval interval = e.getKey();
            int count = e.getValue();
            // On the plus strand the donor is the interval's lower end; on the minus strand
            // transcription runs downward, so the upper end is the donor.
            int donorPos = strand == Region.Strand.PLUS ? interval.getFirstPos().getMin() : interval.getLastPos().getMax();
            // findAny is enough because the half-open bounds let consecutive exons tile a range
            // without overlapping.
            Exon donorExon = exons.stream().filter(it -> it.canBeDonor(donorPos)).findAny().orElse(null);
            if (donorExon == null) {
                continue;
            }
            int acceptorPos = strand == Region.Strand.PLUS ? interval.getLastPos().getMax() : interval.getFirstPos().getMin();
            Exon acceptorExon = exons.stream().filter(it -> it.canBeAcceptor(acceptorPos)).findAny().orElse(null);
            if (acceptorExon == null) {
                continue;
            }

            // A junction is canonical only when it runs from canonical exon k to k+1. The
            // short-circuit order keeps getCanonicalExonNumber, which throws for novel exons, from
            // ever being called on them. Example: donor exon 3 and acceptor exon 4 give true; 3 to
            // 5, an exon skip, gives false.
            boolean isCanonical = donorExon.isCanonical() && acceptorExon.isCanonical() && acceptorExon.getCanonicalExonNumber() - donorExon.getCanonicalExonNumber() == 1;
            addConnectionsInBothDirections(count, donorPos, donorExon, acceptorPos, acceptorExon, isCanonical);
        }
    }

    /**
     * Attaches reads that cross the breakpoint. Only intervals that the mapper marks as fusion
     * intervals are used. The interval's start is mapped to 5' coordinates to find a donor among
     * the 5' exons, and its end to 3' coordinates to find an acceptor among the 3' exons.
     */
    private void initFusionExonConnections(List<Exon> fivePrimeExons, List<Exon> threePrimeExons, MapOfCounts<Interval> fusionReadCounts) {
        for (Map.Entry<Interval, Integer> e : fusionReadCounts) {
            Interval interval = e.getKey();
            if (coordinateMapper.isFusionInterval(interval)) {
                int count = e.getValue();

                int donorPos = coordinateMapper.fusionPosToOriginal5pPos(interval.getFirstPos().getMin());
                Exon donorExon = fivePrimeExons.stream().filter(it -> it.canBeDonor(donorPos)).findAny().orElse(null);
                if (donorExon == null) {
                    continue;
                }

                int acceptorPos = coordinateMapper.fusionPosToOriginal3pPos(interval.getLastPos().getMax());
                Exon acceptorExon = threePrimeExons.stream().filter(it -> it.canBeAcceptor(acceptorPos)).findAny().orElse(null);
                if (acceptorExon == null) {
                    continue;
                }

                // Fusion connections are never flagged canonical.
                addConnectionsInBothDirections(count, donorPos, donorExon, acceptorPos, acceptorExon, false);
            }
        }
    }

    /**
     * Records one read count on both ends, so each exon sees the connection from its own side. The
     * donor's key names the acceptor and puts the donor's type first; the acceptor's key is the
     * mirror image. A junction whose two ends fall in the same exon is ignored. Keys that are
     * equal in partner, types and positions go to MapOfCounts.add under the same key.
     */
    private static void addConnectionsInBothDirections(int count, int donorPos, Exon donorExon, int acceptorPos, Exon acceptorExon, boolean isCanonical) {
        if (acceptorExon != donorExon) {
            final ExonConnection.FusionType donorType = donorExon.donorType(donorPos);
            final ExonConnection.FusionType acceptorType = acceptorExon.acceptorType(acceptorPos);
            donorExon.addConnection(new ExonConnectionKey(acceptorExon, donorType, acceptorType, donorPos, acceptorPos, isCanonical),
                    count, donorPos);
            acceptorExon.addConnection(new ExonConnectionKey(donorExon, acceptorType, donorType, acceptorPos, donorPos, isCanonical),
                    count, acceptorPos);
        }
    }

    @Override
    public String getFivePrimeGeneName() {
        return data.getFivePrimeGeneName();
    }

    public String getFivePrimeTranscriptName() {
        return data.getFivePrimeTranscriptName();
    }

    @Override
    public String getThreePrimeGeneName() {
        return data.getThreePrimeGeneName();
    }

    public String getThreePrimeTranscriptName() {
        return data.getThreePrimeTranscriptName();
    }

    @Override
    public String getFivePrimeChromosomeName() {
        return data.getFivePrimeChromosomeName();
    }

    @Override
    public String getThreePrimeChromosomeName() {
        return data.getThreePrimeChromosomeName();
    }

    @Override
    public int getNumberOfFivePrimeExons() {
        return fivePrimeExons.size();
    }

    @Override
    public int getNumberOfThreePrimeExons() {
        return threePrimeExons.size();
    }

    /**
     * Returns the index of the 5' exon that holds the single largest fusion connection count to
     * any 3' exon. Connections are compared one at a time, not summed per exon. Ties keep the
     * earlier index, and if there is no fusion connection the result is 0.
     */
    @Override
    public int getMainFivePrimeFusionExon() {
        int maxCount = 0;
        int maxIndex = 0;
        for (int i = 0; i < fivePrimeExons.size(); i++) {
            Exon exon = fivePrimeExons.get(i);
            for (Map.Entry<ExonConnectionKey, Integer> e : exon.connections) {
                if (!e.getKey().connectedTo.isFivePrime) {
                    int count = e.getValue();
                    if (count > maxCount) {
                        maxCount = count;
                        maxIndex = i;
                    }
                }
            }
        }
        return maxIndex;
    }

    /**
     * Mirror of the 5' search: the index of the 3' exon with the largest single count from a 5'
     * exon, or 0 if there is none.
     */
    @Override
    public int getMainThreePrimeFusionExon() {
        int maxCount = 0;
        int maxIndex = 0;
        for (int i = 0; i < threePrimeExons.size(); i++) {
            Exon exon = threePrimeExons.get(i);
            for (Map.Entry<ExonConnectionKey, Integer> e : exon.connections) {
                if (e.getKey().connectedTo.isFivePrime) {
                    int count = e.getValue();
                    if (count > maxCount) {
                        maxCount = count;
                        maxIndex = i;
                    }
                }
            }
        }
        return maxIndex;
    }

    @Override
    public String getExonStartLabel(int exonNumber, boolean isFivePrime) {
        return getExons(isFivePrime).get(exonNumber).getStartPosLabel();
    }

    @Override
    public String getExonEndLabel(int exonNumber, boolean isFivePrime) {
        return getExons(isFivePrime).get(exonNumber).getEndPosLabel();
    }

    @Override
    public String getExonLabel(int exonNumber, boolean isFivePrime) {
        return getExons(isFivePrime).get(exonNumber).getExonLabel();
    }

    public int getDonorExonNumberFromPosition(int pos, boolean isFivePrime) {
        return getExonNumberFromPosition(pos, isFivePrime, Exon::canBeDonor);
    }

    public int getAcceptorExonNumberFromPosition(int pos, boolean isFivePrime) {
        return getExonNumberFromPosition(pos, isFivePrime, Exon::canBeAcceptor);
    }

    /**
     * Maps a fusion-coordinate position to the chosen partner's original coordinates, then returns
     * the exonNumber of the first exon that accepts it through the given check, or -1 when none
     * does.
     */
    private int getExonNumberFromPosition(int pos, boolean isFivePrime, BiFunction<Exon, Integer, Boolean> acceptExonAtPos) {
        int remappedPos = isFivePrime ? coordinateMapper.fusionPosToOriginal5pPos(pos) : coordinateMapper.fusionPosToOriginal3pPos(pos);
        return getExons(isFivePrime).stream().filter(e -> acceptExonAtPos.apply(e, remappedPos)).map(x -> x.exonNumber).findFirst().orElse(-1);
    }

    /**
     * True when this exon has a connection to the other partner in which its own end lies more
     * than MAX_DISTANCE_TO_EXON_BOUNDARY inside the exon on the acceptor side. Same-partner
     * connections are ignored.
     */
    @Override
    public boolean hasInternalAcceptor(int exonNumber, boolean isFivePrime) {
        Exon exon = getExons(isFivePrime).get(exonNumber);
        for (Map.Entry<ExonConnectionKey, Integer> connection : exon.connections) {
            if (connection.getKey().connectedTo.isFivePrime != exon.isFivePrime && connection.getKey().type == ExonConnection.FusionType.WITHIN_EXON_ACCEPTOR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Donor-side counterpart of hasInternalAcceptor, using WITHIN_EXON_DONOR.
     */
    @Override
    public boolean hasInternalDonor(int exonNumber, boolean isFivePrime) {
        Exon exon = getExons(isFivePrime).get(exonNumber);
        for (Map.Entry<ExonConnectionKey, Integer> connection : exon.connections) {
            if (connection.getKey().connectedTo.isFivePrime != exon.isFivePrime && connection.getKey().type == ExonConnection.FusionType.WITHIN_EXON_DONOR) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getExonConnectionCountLabel(int exonNumber1, boolean isFivePrime1, int exonNumber2, boolean isFivePrime2) {
        return Integer.toString(getExonConnectionCount(exonNumber1, isFivePrime1, exonNumber2, isFivePrime2));
    }

    /**
     * Several keys can link the same two exons when their positions differ. This returns the
     * largest of their counts, not the sum, and 0 when the exons are not connected. The order of
     * the two exons only decides which exon's map is scanned.
     */
    @Override
    public int getExonConnectionCount(int exonNumber1, boolean isFivePrime1, int exonNumber2, boolean isFivePrime2) {
        Exon exon1 = getExons(isFivePrime1).get(exonNumber1);
        Exon exon2 = getExons(isFivePrime2).get(exonNumber2);
        int maxCount = 0;
        for (Map.Entry<ExonConnectionKey, Integer> connection : exon1.connections) {
            if (connection.getKey().connectedTo == exon2) {
                maxCount = Math.max(maxCount, connection.getValue());
            }
        }
        return maxCount;
    }

    /**
     * Each connection is stored on both of its exons. Keeping only entries whose own side is a
     * donor lists each connection once, seen from the donor. 5' exons come first, then 3' exons.
     */
    @Override
    public List<ExonConnection> getExonConnections() {
        List<ExonConnection> exonConnections = new ArrayList<>();
        for (Exon exon : getExons(true)) {
            exon.getExonConnections().stream().filter(c -> c.getFusionType1().isDonor()).forEach(exonConnections::add);
        }
        for (Exon exon : getExons(false)) {
            exon.getExonConnections().stream().filter(c -> c.getFusionType1().isDonor()).forEach(exonConnections::add);
        }
        return exonConnections;
    }

    @Override
    public boolean isCanonicalExon(int exonNumber, boolean isFivePrime) {
        return getExons(isFivePrime).get(exonNumber).isCanonical();
    }

    private List<Exon> getExons(boolean isFivePrime) {
        if (isFivePrime) {
            return fivePrimeExons;
        } else {
            return threePrimeExons;
        }
    }

    /**
     * Applies only within one partner and needs both exons to be canonical. Indexes one apart are
     * canonical neighbours, which includes exons that became adjacent once novel exons between
     * them were filtered out. Indexes two apart qualify only when the middle index holds a novel
     * exon. Example: indexes 2 and 4 with a novel exon at 3 give true; the same exon twice gives
     * distance 0 and so false.
     */
    @Override
    public boolean isCanonicalExonConnection(int exonNumber1, boolean isFivePrime1, int exonNumber2, boolean isFivePrime2) {
        if (isFivePrime1 != isFivePrime2) {
            return false;
        }

        if (!getExons(isFivePrime1).get(exonNumber1).isCanonical()) {
            return false;
        }

        if (!getExons(isFivePrime2).get(exonNumber2).isCanonical()) {
            return false;
        }

        int distance = Math.abs(exonNumber1 - exonNumber2);
        if (distance == 1) {
            return true;
        } else if (distance == 2 && !getExons(isFivePrime1).get((exonNumber1 + exonNumber2) / 2).isCanonical()) {
            // the two canonical exons are separated only by a novel exon
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getMaxConnectionCount() {
        return maxConnectionCount;
    }

    /**
     * Looks the pair up directly in the fusion read count map, as a simple interval from the 5'
     * position to the 3' position.
     */
    public int getFusionCrossingSupportingReadCount(int posFivePrime, int posThreePrime) {
        Interval interval = Interval.createSimple(posFivePrime, posThreePrime);
        return data.getFusionReadCounts().get(interval);
    }

    /**
     * Sums the counts of this exon's connections whose own position equals pos and whose own role
     * is donor for a 5' exon, or acceptor for a 3' exon. The partner exon is not checked.
     */
    public int getWtSupportingReadCount(int exonNumber, int pos, boolean isFivePrime) {
        Exon exon = getExons(isFivePrime).get(exonNumber);
        int wtSupportingReadCount = 0;
        for (Map.Entry<ExonConnectionKey, Integer> connection : exon.connections) {
            if (connection.getKey().type.isDonor() == isFivePrime && connection.getKey().pos == pos) {
                wtSupportingReadCount += connection.getValue();
            }
        }
        return wtSupportingReadCount;
    }

    /**
     * Builds regions from the full canonical transcripts of both partners and passes them to
     * HGVSWriter together with the gene names, transcript names and breakpoints.
     */
    public String getHgvsNameFromPositions(int fivePrimeBreakPointPos, int threePrimeBreakPointPos) {
        Region canonicalFivePrimeRegion = new Region(data.getCanonicalFivePrimeTranscript());
        Region canonicalThreePrimeRegion = new Region(data.getCanonicalThreePrimeTranscript());
        return HGVSWriter.hgvsNameFromPositionsAndTranscripts(
                data.getFivePrimeGeneName(), data.getFivePrimeTranscriptName(), fivePrimeBreakPointPos,
                data.getThreePrimeGeneName(), data.getThreePrimeTranscriptName(), threePrimeBreakPointPos,
                0,
                canonicalFivePrimeRegion, canonicalThreePrimeRegion);
    }

    public FusionChrCoordinateMapper getCoordinateMapper() {
        return coordinateMapper;
    }

    @Override
    public String getName() {
        return data.getName();
    }

    /**
     * Common base of the potential exons. minPos and maxPos are the lower and upper genomic
     * bounds, and strand decides which bound is the donor side.
     */
    protected abstract static class Exon {
        /**
         * Read counts keyed by each connection as seen from this exon.
         */
        MapOfCounts<ExonConnectionKey> connections;
        int minPos;
        int maxPos;
        /**
         * Index in the filtered list, set by setExonNumber at the end of init; it stays 0 until
         * then.
         */
        int exonNumber;
        boolean isFivePrime;
        Region.Strand strand;

        Exon(int minPos, int maxPos, Region.Strand strand, boolean isFivePrime) {
            this.minPos = minPos;
            this.maxPos = maxPos;
            this.strand = strand;
            this.isFivePrime = isFivePrime;
            connections = MapOfCounts.createEmpty();
        }

        /**
         * The base class only counts; NovelExon overrides this to also record pos.
         */
        void addConnection(ExonConnectionKey key, int count, int pos) {
            connections.add(key, count);
        }

        void setExonNumber(int exonNumber) {
            this.exonNumber = exonNumber;
        }

        /**
         * Converts every stored key into an ExonConnection addressed by exonNumber, so the numbers
         * are meaningful only after init has numbered the exons.
         */
        List<ExonConnection> getExonConnections() {
            List<ExonConnection> exonConnections = new ArrayList<>();
            for (Map.Entry<ExonConnectionKey, Integer> e : connections) {
                ExonConnectionKey connectionKey = e.getKey();
                Exon connectedTo = connectionKey.connectedTo;
                int count = e.getValue();
                boolean canonical = connectionKey.canonical;
                exonConnections.add(new ExonConnection(count, exonNumber, isFivePrime, connectedTo.exonNumber, connectedTo.isFivePrime, connectionKey.type, connectionKey.connectedToType, canonical, connectionKey.pos, connectionKey.connectedToPos));
            }
            return exonConnections;
        }

        abstract boolean isCanonical();

        /**
         * Acceptor ends are checked on the half-open range whose acceptor-side boundary is
         * inclusive: [minPos, maxPos) on plus and (minPos, maxPos] on minus. Example on plus, with
         * a canonical exon 100..200 and a novel exon 200..300: an acceptor at 200 matches only the
         * novel exon.
         */
        boolean canBeAcceptor(int pos) {
            if (strand == Region.Strand.PLUS) {
                return minPos <= pos && pos < maxPos;
            } else {
                return (minPos < pos) && (pos <= maxPos);
            }
        }

        abstract ExonConnection.FusionType acceptorType(int pos);

        /**
         * Donor ends use the opposite half-open range: (minPos, maxPos] on plus and [minPos,
         * maxPos) on minus. With the exons above, a donor at 200 matches only the canonical exon.
         */
        boolean canBeDonor(int pos) {
            if (strand == Region.Strand.PLUS) {
                return minPos < pos && pos <= maxPos;
            } else {
                return (minPos <= pos) && (pos < maxPos);
            }
        }

        abstract ExonConnection.FusionType donorType(int pos);

        /**
         * Decides whether the exon survives the filtering in init.
         */
        abstract boolean isSupported();

        /**
         * Bound labels follow transcript direction, so the start label is the acceptor side and
         * the end label the donor side.
         */
        abstract String getStartPosLabel();
        abstract String getEndPosLabel();

        abstract String getExonLabel();
        abstract int getCanonicalExonNumber();

        @Override
        public String toString() {
            return String.format("[%s(%d..%d), %s]", strand.toShortString(), minPos, maxPos, isCanonical() ? "Canonical" : "Novel");
        }
    }

    /**
     * Exon taken from the canonical transcript; canonicalExonNumber is its 1-based number in
     * transcript order.
     */
    protected static class CanonicalExon extends Exon {
        int canonicalExonNumber;

        CanonicalExon(int minPos, int maxPos, Region.Strand strand, boolean isFivePrime, int canonicalExonNumber) {
            super(minPos, maxPos, strand, isFivePrime);
            this.canonicalExonNumber = canonicalExonNumber;
        }

        @Override
        boolean isCanonical() {
            return true;
        }

        @Override
        ExonConnection.FusionType acceptorType(int pos) {
            if (strand == Region.Strand.PLUS) {
                // On plus the acceptor boundary is minPos. Example: with minPos 1000, pos 1012
                // gives 12, within the tolerance, so ACCEPTOR; pos 1013 gives
                // WITHIN_EXON_ACCEPTOR. On minus the distance is measured from maxPos.
                return pos - this.minPos <= MAX_DISTANCE_TO_EXON_BOUNDARY ? ExonConnection.FusionType.ACCEPTOR : ExonConnection.FusionType.WITHIN_EXON_ACCEPTOR;
            } else {
                return this.maxPos - pos <= MAX_DISTANCE_TO_EXON_BOUNDARY ? ExonConnection.FusionType.ACCEPTOR : ExonConnection.FusionType.WITHIN_EXON_ACCEPTOR;
            }
        }

        @Override
        ExonConnection.FusionType donorType(int pos) {
            if (strand == Region.Strand.PLUS) {
                // The donor boundary is maxPos on plus and minPos on minus. Example: with maxPos
                // 2000, pos 1990 gives 10, so DONOR.
                return maxPos - pos <= MAX_DISTANCE_TO_EXON_BOUNDARY ? ExonConnection.FusionType.DONOR : ExonConnection.FusionType.WITHIN_EXON_DONOR;
            } else {
                return pos - this.minPos <= MAX_DISTANCE_TO_EXON_BOUNDARY ? ExonConnection.FusionType.DONOR : ExonConnection.FusionType.WITHIN_EXON_DONOR;
            }
        }

        @Override
        boolean isSupported() {
            return true;
        }

        /**
         * Swaps the bounds on the minus strand so that the start label is always the first
         * position in transcript order.
         */
        @Override
        String getStartPosLabel() {
            if (strand == Region.Strand.PLUS) {
                return POS_LABEL_FORMATTER.get().format(minPos);
            } else {
                return POS_LABEL_FORMATTER.get().format(maxPos);
            }
        }

        @Override
        String getEndPosLabel() {
            if (strand == Region.Strand.PLUS) {
                return POS_LABEL_FORMATTER.get().format(maxPos);
            } else {
                return POS_LABEL_FORMATTER.get().format(minPos);
            }
        }

        @Override
        String getExonLabel() {
            return Integer.toString(canonicalExonNumber);
        }

        @Override
        int getCanonicalExonNumber() {
            return canonicalExonNumber;
        }
    }

    /**
     * Intron-spanning potential exon whose real extent is unknown. It records the positions where
     * connections actually land, so its labels can show them.
     */
    protected static class NovelExon extends Exon {
        boolean hasDonorConnections;
        int minDonorPos;
        int maxDonorPos;

        boolean hasAcceptorConnections;
        int minAcceptorPos;
        int maxAcceptorPos;

        NovelExon(int minPos, int maxPos, Region.Strand strand, boolean isFivePrime) {
            super(minPos, maxPos, strand, isFivePrime);
            this.hasDonorConnections = false;
            // The minimum starts at the upper bound and the maximum at the lower one, so the first
            // recorded position replaces both.
            minDonorPos = maxPos;
            maxDonorPos = minPos;

            this.hasAcceptorConnections = false;
            minAcceptorPos = maxPos;
            maxAcceptorPos = minPos;
        }

        @Override
        boolean isCanonical() {
            return false;
        }

        @Override
        boolean canBeAcceptor(int pos) {
            if (strand == Region.Strand.PLUS) {
                return minPos <= pos && pos < maxPos;
            } else {
                return (minPos < pos) && (pos <= maxPos);
            }
        }

        /**
         * Any position in a novel exon counts as a plain acceptor, with no boundary-distance
         * check; donorType below does the same for donors.
         */
        @Override
        ExonConnection.FusionType acceptorType(int pos) {
            return ExonConnection.FusionType.ACCEPTOR;
        }

        @Override
        boolean canBeDonor(int pos) {
            if (strand == Region.Strand.PLUS) {
                return minPos < pos && pos <= maxPos;
            } else {
                return (minPos <= pos) && (pos < maxPos);
            }
        }

        @Override
        ExonConnection.FusionType donorType(int pos) {
            return ExonConnection.FusionType.DONOR;
        }

        @Override
        void addConnection(ExonConnectionKey key, int count, int pos) {
            super.addConnection(key, count, pos);
            // Keys on a novel exon carry only DONOR or ACCEPTOR, because its donorType and
            // acceptorType return nothing else, so the else branch means acceptor.
            if (key.type == ExonConnection.FusionType.DONOR) {
                hasDonorConnections = true;
                minDonorPos = Math.min(minDonorPos, pos);
                maxDonorPos = Math.max(maxDonorPos, pos);
            } else {
                hasAcceptorConnections = true;
                minAcceptorPos = Math.min(minAcceptorPos, pos);
                maxAcceptorPos = Math.max(maxAcceptorPos, pos);
            }
        }

        /**
         * Gives "?" when no acceptor connection was recorded, a single position when all acceptor
         * ends agree, and otherwise a min-max range. Example: acceptor ends at 5000 and 5200 give
         * both numbers, formatted in the default locale and joined by a dash.
         */
        @Override
        String getStartPosLabel() {
            if (!hasAcceptorConnections) {
                return "?";
            }
            if (minAcceptorPos == maxAcceptorPos) {
                return POS_LABEL_FORMATTER.get().format(minAcceptorPos);
            } else {
                return POS_LABEL_FORMATTER.get().format(minAcceptorPos) + "-" + POS_LABEL_FORMATTER.get().format(maxAcceptorPos);
            }
        }

        @Override
        String getEndPosLabel() {
            if (!hasDonorConnections) {
                return "?";
            }
            if (minDonorPos == maxDonorPos) {
                return POS_LABEL_FORMATTER.get().format(minDonorPos);
            } else {
                return POS_LABEL_FORMATTER.get().format(minDonorPos) + "-" + POS_LABEL_FORMATTER.get().format(maxDonorPos);
            }
        }

        @Override
        String getExonLabel() {
            return "";
        }

        /**
         * The exon is kept only if it links to a canonical exon of the other partner. Only fusion
         * connections provide such links, so same-partner junctions alone do not keep it.
         */
        @Override
        boolean isSupported() {
            for (Map.Entry<ExonConnectionKey, Integer> e : connections) {
                Exon connectedTo = e.getKey().connectedTo;
                if (connectedTo.isCanonical() && connectedTo.isFivePrime != isFivePrime) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Callers in this class check isCanonical before calling this, as in
         * initNonFusionExonConnections.
         */
        @Override
        int getCanonicalExonNumber() {
            throw new UnsupportedOperationException("Non-canonical exons does not have canonical exon number");
        }
    }

    /**
     * Key of one connection as seen from its owning exon: the partner exon, own and partner
     * junction types, own and partner positions, and the canonical flag.
     */
    private static class ExonConnectionKey {
        Exon connectedTo;
        ExonConnection.FusionType type;
        ExonConnection.FusionType connectedToType;
        int pos;
        int connectedToPos;
        boolean canonical;

        ExonConnectionKey(Exon connectedTo, ExonConnection.FusionType type, ExonConnection.FusionType connectedToType, int pos,
                          int connectedToPos, boolean canonical) {
            this.connectedTo = connectedTo;
            this.type = type;
            this.connectedToType = connectedToType;
            this.canonical = canonical;
            this.pos = pos;
            this.connectedToPos = connectedToPos;
        }

        /**
         * The canonical flag is left out of hashCode and equals, so keys that differ only in that
         * flag count as the same key. connectedTo compares by identity, because Exon overrides
         * neither equals nor hashCode.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(connectedTo).append(type).append(connectedToType).append(pos).append(connectedToPos).toHashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof ExonConnectionKey) {
                ExonConnectionKey that = (ExonConnectionKey) other;
                return new EqualsBuilder().append(this.connectedTo, that.connectedTo).append(this.type, that.type).append(this.connectedToType, that.connectedToType).append(this.pos, that.pos).append(this.connectedToPos, that.connectedToPos).isEquals();
            }
            return false;
        }
    }
}
