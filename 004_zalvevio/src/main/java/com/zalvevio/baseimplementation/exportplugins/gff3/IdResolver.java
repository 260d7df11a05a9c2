/*
 * Converts one sequence feature on a chromosome into GFF3 records, reporting anything it has to
 * drop or default. convert stores its inputs in instance fields. loadFeature then derives the
 * interval list, with origin-crossing pairs joined, along with the matched frames, the strand and
 * the per-interval annotation lists. addAnnotations copies the remaining annotations onto a shared
 * RecordBuilder, and buildRecords picks a CDS, transcript or plain layout. Every step reads and
 * overwrites the same fields, so convert must drive the whole sequence, and calls on one instance
 * must not overlap. Subclasses supply the ID source, the extra reserved keys and the parent IDs.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.base.algo.FeatureTypeSets;
import com.zalvevio.base.algo.GffRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the per-feature state of one conversion. Subclasses fill in the three abstract hooks that
 * decide IDs, skipped annotation keys and parents.
 */
abstract class IdResolver {
    /**
     * Matches one frame location such as "12..20", "complement(12..20)" or a single "5". The whole
     * string must match, because parseLocation uses matches() rather than find().
     */
    private static final Pattern locationPattern = Pattern.compile("(?<strand>complement)?\\(?" +
            "(?<start>\\d+)" +
            "(\\.\\.(?<end>\\d+))?" +
            "\\)?");
    /**
     * Supplies the feature collection checked for circularity and the ID generator used for
     * generated IDs.
     */
    private IndexedRecords context;
    /**
     * Set from the context on every convert call. When true, the "Is_circular" attribute is added.
     */
    private boolean circular;

    private Feature feature;
    private RecordBuilder recordBuilder;
    private Chromosome chromosome;
    private Region region;
    /**
     * Intervals of the feature after joinCircularRegion. Every per-interval list below is indexed
     * in step with this one.
     */
    private List<Interval> intervals;
    /**
     * Either empty, when there is no frame annotation, or one entry per interval, because
     * matchFrames adds exactly one PhasedInterval for each interval it is given.
     */
    private List<PhasedInterval> frames;
    /**
     * Each of these annotation lists is empty, or has one value per interval (see
     * annotationValues).
     */
    private List<String> targets;
    private List<String> gaps;
    private List<String> derivesFrom;
    private List<String> sources;
    /**
     * Strand written on every record by writeLocation. It overrides the strand of the individual
     * intervals.
     */
    private Region.Strand strand;
    private ProblemReport reporter;

    /**
     * Loads the feature before anything is built, because addAnnotations and buildRecords read the
     * fields that loadFeature fills. Parents are set only when the subclass returns some. The same
     * builder instance is then used by buildRecords.
     */
    public final List<GffRecord> convert(Feature feature,
                                         Chromosome chromosome,
                                         IndexedRecords context,
                                         ProblemReport reporter) {
        this.feature = feature;
        this.reporter = reporter;
        this.chromosome = chromosome;
        // The flag comes from whether the context's feature collection contains this feature for
        // this chromosome, not from the chromosome's own circular flag.
        this.circular = context.getFeatures().contains(this.chromosome, feature);
        this.context = context;
        loadFeature(feature);
        addAnnotations();

        List<String> parentIds = getRelatedIds(feature);
        if (!parentIds.isEmpty()) {
            recordBuilder.setParents(parentIds);
        }
        return buildRecords();
    }

    private void loadFeature(Feature feature) {
        this.recordBuilder = newRecord(feature);
        this.region = joinCircularRegion(feature.getRegion());
        this.intervals = new ArrayList<Interval>();
        // Copies the joined region's intervals so that later code can address them by index.
        this.region.getIntervalIterator().forEachRemaining(interval -> intervals.add(interval));
        this.frames = new ArrayList<PhasedInterval>();
        // Frames are matched only when a "frame" annotation exists. Otherwise frames stays empty,
        // and the phase becomes null or a generated 0, depending on the layout.
        if (hasFrameAnnotation()) {
            this.frames.addAll(matchFrames(intervals));
        }

        // Must follow the interval list, because resolveStrand compares every joined interval
        // against the region strand.
        this.strand = resolveStrand();
        // Target, Gap, Derives_from and source are spread one value per interval, so each record
        // gets its own value.
        this.targets = annotationValues("Target");
        this.gaps = annotationValues("Gap");
        this.derivesFrom = annotationValues("Derives_from");
        this.sources = annotationValues("source");
    }

    /**
     * Keys are compared case-insensitively against the reserved set, so an annotation named "NAME"
     * or "Frame" is skipped as well.
     */
    private void addAnnotations() {
        Set<String> reservedNames = lowerCaseReservedKeys();
        // add 'Is_circular' attribute, but only if it is true.
        if (circular) {
            recordBuilder.addAttribute("Is_circular", "true");
        }
        Iterator<?> annotations = feature.getAnnotationIterator();
        while (annotations.hasNext()) {
            ClcKeyValue next = (ClcKeyValue) annotations.next();
            String key = (String) next.getKey();
            Object valueObject = next.getValue();
            if (valueObject == null) {
                continue;
            }
            // Reserved keys are written elsewhere (name, frame, Is_circular) or are left to the
            // subclass, so they are not copied here as plain attributes.
            if (reservedNames.contains(key.toLowerCase())) {
                continue;
            }
            String value = valueObject.toString();
            // "db_xref" in any case is renamed to the GFF3 key "Dbxref". That name then passes the
            // reserved-key check below and keeps its capital letter.
            if (key.equalsIgnoreCase("db_xref")) {
                key = "Dbxref";
            }
            // The check is case-sensitive, so only exact GFF3 attribute names keep their case. For
            // example "Note" stays as it is, while "NOTE" and "gene_id" are lowercased.
            if (!isGff3ReservedKey(key)) {
                key = key.toLowerCase();
            }
            recordBuilder.addAttribute(
                    key,
                    value
            );
        }
    }

    /**
     * Builds the lowercased union of the subclass keys with frame, name and is_circular, which are
     * handled by dedicated code.
     */
    private Set<String> lowerCaseReservedKeys() {
        Set<String> reservedNames = new HashSet<String>();
        getReservedKeys().forEach(key -> reservedNames.add(key.toLowerCase()));
        reservedNames.add("frame".toLowerCase());
        reservedNames.add("Name".toLowerCase());
        reservedNames.add("Is_circular".toLowerCase());
        return reservedNames;
    }

    /**
     * Seeds the builder with the fields shared by every record of this feature. The ID comes from
     * resolveSource, so a missing source yields a freshly generated ID.
     */
    private RecordBuilder newRecord(Feature feature) {
        return RecordBuilder.create()
                .setSeqId(chromosome.getName())
                .setScore(scoreOf(feature))
                .setType(feature.getType())
                .setStrand(strand)
                .setName(feature.getName())
                .setId(resolveSource(feature));
    }

    /**
     * The type checks are case-insensitive: "cds" is matched directly, and other types are
     * lowercased before the transcript-set lookup.
     */
    private List<GffRecord> buildRecords() {
        List<GffRecord> gffRecords;
        if (feature.getType().equalsIgnoreCase(FeatureTypes.CDS)) {
            gffRecords = buildCdsRecords();
        } else if (FeatureTypeSets.TRANSCRIPT_TYPES.contains(feature.getType().toLowerCase())) {
            gffRecords = buildTranscriptRecords();
        } else {
            gffRecords = buildPlainRecords();
        }
        return gffRecords;
    }

    /**
     * Emits one record per interval on the shared builder, setting that interval's attributes,
     * location and phase before each build().
     */
    private List<GffRecord> buildCdsRecords() {
        List<GffRecord> gffRecords = new ArrayList<GffRecord>();
        for (int idx = 0; idx < intervals.size();) {
            PhasedInterval phasedInterval;
            setAttributesAt(idx);
            // frames is empty or the same size as intervals. A miss therefore means there is no
            // frame annotation at all, and a report is made for every interval.
            if (idx < frames.size()) {
                phasedInterval = frames.get(idx);
            } else {
                phasedInterval = new PhasedInterval(intervals.get(idx), 0);
                report(ProblemType.NO_FRAME_ON_CDS,
                        "CDS feature [" +
                                feature.getName() +
                                "] has no frame-annotation. One has been generated with interval [" +
                                phasedInterval.getStart() +
                                "," +
                                phasedInterval.getEnd() +
                                "] with phase 0."
                );
            }
            // The location comes from the interval itself, not from the matched frame, whose
            // interval may carry an UNDEFINED strand.
            writeLocation(intervals.get(idx));
            recordBuilder.setPhase(phasedInterval.getPhase());
            gffRecords.add(recordBuilder.build());
            idx++;
        }
        return gffRecords;
    }

    /**
     * Emits one transcript record spanning the whole feature, followed by one exon record per
     * interval.
     */
    private List<GffRecord> buildTranscriptRecords() {
        List<GffRecord> gffRecords = new ArrayList<GffRecord>();
        GffRecord transcriptRecord;
        setPhaseFromFirstFrame();
        writeLocation(computeExtent());
        // A source is set on the transcript only when exactly one "source" value exists. In that
        // case every entry of sources holds it.
        if (feature.getAnnotation("source").length == 1) {
            recordBuilder.setSource(sources.get(0));
        } else {
            recordBuilder.setSource((String) null);
        }
        transcriptRecord = recordBuilder.build();
        gffRecords.add(transcriptRecord);
        // buildExonRecords replaces the recordBuilder field, so the transcript record must be
        // built before this call.
        List<GffRecord> exonRecords = buildExonRecords(transcriptRecord);
        gffRecords.addAll(exonRecords);
        return gffRecords;
    }

    /**
     * Emits one record per interval. setPhase yields null when there are no frames, and a
     * per-interval phase when there are.
     */
    private List<GffRecord> buildPlainRecords() {
        List<GffRecord> gffRecords = new ArrayList<GffRecord>();
        for (int idx = 0; idx < intervals.size(); idx++) {
            setAttributesAt(idx);
            writeLocation(intervals.get(idx));
            setPhase(idx);
            gffRecords.add(recordBuilder.build());
        }
        return gffRecords;
    }

    /**
     * Every exon record shares the single ID drawn once here, and each names the transcript's ID
     * as its parent.
     */
    private List<GffRecord> buildExonRecords(GffRecord transcriptRecord) {
        List<GffRecord> gffRecords = new ArrayList<GffRecord>();
        String id = context.getIds().nextId(FeatureTypes.EXON);
        recordBuilder = RecordBuilder.create()
                .setSeqId(chromosome.getName())
                .setScore((Double) null)
                .setSource((String) null)
                .setId(id)
                .setType(FeatureTypes.EXON)
                .setPhase((Integer) null)
                .addParent(transcriptRecord.getId());
        // setAttributesAt can still put a per-interval source, target, gap or Derives_from on each
        // exon, overriding the null source set above.
        for (int idx = 0; idx < intervals.size(); idx++) {
            Interval interval = intervals.get(idx);
            setAttributesAt(idx);
            writeLocation(interval);
            setPhase(idx);
            GffRecord exonRecord = recordBuilder.build();
            gffRecords.add(exonRecord);
        }
        return gffRecords;
    }

    // Joins pairs of intervals that are split at the origin of the chromosome into one interval
    // that extends past the chromosome length.
    private Region joinCircularRegion(Region input) {
        // With zero or one interval there is no pair to join, so the region is returned unchanged.
        if (input.numIntervals() < 2) {
            return input;
        }
        List<Interval> retVal = new ArrayList<Interval>();
        int len = chromosome.getLength();
        for (int idx = 1; idx < input.numIntervals(); idx++) {
            Interval firstInterval = input.getIntervalAt(idx - 1);
            Interval secondInterval = input.getIntervalAt(idx);
            // A pair is joined only when the first interval ends exactly at the chromosome length
            // and the second starts at 0. For example, with length 1000, [900,1000] and [0,50]
            // become [900,1050].
            if (overlapsNext(firstInterval, secondInterval) &&
                    firstInterval.getLastPos().getMax() == len &&
                    secondInterval.getFirstPos().getMin() == 0
            ) {
                // sort out strand problems
                Region.Strand strand = secondInterval.getStrand();
                if (!firstInterval.getStrand().equals(secondInterval.getStrand())) {
                    strand = Region.Strand.UNDEFINED;
                }
                // create joined interval!
                Interval newInterval = Interval.createSimple(firstInterval.getFirstPos().getMin(),
                        secondInterval.getLastPos().getMax() + len,
                        strand
                );
                retVal.add(newInterval);
                // Skips the interval just merged, so that it is not also added on its own.
                idx++;
            } else {
                retVal.add(firstInterval);
            }
            // the last iteration will not have the last interval from the input region included;
            if (idx + 1 == input.numIntervals()) {
                retVal.add(input.getIntervalAt(idx));
            }
        }
        return new Region(retVal);
    }

    /**
     * Compares the first interval's end with the start of the other interval's last position. An
     * interval that ends after the next one's last position begins is taken as wrapping past the
     * origin.
     */
    private boolean overlapsNext(Interval one, Interval other) {
        return one.getLastPos().getMax() > other.getLastPos().getMin();
    }

    private boolean hasFrameAnnotation() {
        return feature.getAnnotation("frame").length > 0;
    }

    /**
     * With no frames the phase is null. With a count mismatch every interval gets phase 0 and its
     * own report. Otherwise the frame at the same index is used.
     */
    private void setPhase(int idx) {
        if (frames.isEmpty()) {
            recordBuilder.setPhase((Integer) null);
            return;
        } else if (frames.size() != intervals.size()) {
            report(ProblemType.PHASE_INCONSISTENT,
                    "Number of frames does not match number of intervals. Frame defaulted to 0 for feature " + feature.getName() + ".");
            recordBuilder.setPhase(0);
            return;
        }
        recordBuilder.setPhase(frames.get(idx).getPhase());
    }

    private void setPhaseFromFirstFrame() {
        if (hasFrameAnnotation()) {
            recordBuilder.setPhase(frames.get(0).getPhase());
        }
    }

    /**
     * Keeps the strand of the original feature region only if every joined interval has that
     * strand. Any disagreement, or an UNDEFINED region strand, gives UNDEFINED.
     */
    private Region.Strand resolveStrand() {
        Region.Strand strand = feature.getRegion().getStrand();
        if (strand.equals(Region.Strand.UNDEFINED)) {
            return strand;
        }
        for (Interval interval : intervals) {
            if (!strand.equals(interval.getStrand())) {
                return Region.Strand.UNDEFINED;
            }
        }
        return strand;
    }

    /**
     * Spreads an annotation over the intervals. No value gives an empty list, and one value is
     * repeated for every interval. Exactly one value per interval is used in order, and any other
     * count is reported and dropped; for example 2 values on 3 intervals give an empty list.
     */
    private List<String> annotationValues(String key) {
        int intervalCount = intervals.size();
        List<String> retval = new ArrayList<String>();
        Object[] objResult = feature.getAnnotation(key);
        if (objResult.length == 0) {
            return Collections.emptyList();
        } else if (objResult.length == 1) {
            // The list is fixed-size, which is enough because these lists are only read by index.
            return Arrays.asList((String[]) ArrayTools.createFilled(String.class, intervalCount, objResult[0].toString()));
        } else if (objResult.length != intervalCount) {
            report(ProblemType.REMOVED_ANNOTATION,
                    "Removed annotation [" +
                            key +
                            "] from feature [" +
                            feature.getName() +
                            "] due to ambiguity."
            );
            return Collections.emptyList();
        }
        for (int idx = 0; idx < intervalCount; idx++) {
            retval.add(idx, objResult[idx].toString());
        }
        return retval;
    }

    /**
     * Each list is empty or has one entry per interval. An empty list leaves the builder's
     * existing value untouched.
     */
    private void setAttributesAt(int idx) {
        if (!targets.isEmpty() && idx < targets.size()) {
            recordBuilder.setTargets(CreateList.of(targets.get(idx)));
        }
        if (!gaps.isEmpty() && idx < gaps.size()) {
            recordBuilder.setGaps(CreateList.of(gaps.get(idx)));
        }
        if (!derivesFrom.isEmpty() && idx < derivesFrom.size()) {
            recordBuilder.setDerivesFrom(CreateList.of(derivesFrom.get(idx)));
        }
        if (!sources.isEmpty() && idx < sources.size()) {
            recordBuilder.setSource(sources.get(idx));
        }
    }

    /**
     * Pairs each interval with the parsed frame whose 0-based start and end are identical. For
     * example, frame "12..20" parses to start 11, end 20, and matches only an interval with those
     * bounds.
     */
    private List<PhasedInterval> matchFrames(List<Interval> intervals) {
        List<PhasedInterval> retVal = new ArrayList<PhasedInterval>();
        List<PhasedInterval> featureLoaded = parseFrameAnnotation();
        for (Interval interval : intervals) {
            Optional<PhasedInterval> match = featureLoaded
                    .stream()
                    .filter(frame -> frame.getStart() == interval.getFirstPos().getMin())
                    .filter(frame -> frame.getEnd() == interval.getLastPos().getMax())
                    .findAny();
            if (match.isPresent()) {
                PhasedInterval matchingFrame = match.get();
                // Removed so that a duplicate interval cannot reuse the same frame, and so that
                // leftovers can be counted below.
                featureLoaded.remove(matchingFrame);
                // On a strand mismatch the phase is kept, but the frame's interval is replaced by
                // one with the same bounds and an UNDEFINED strand.
                if (interval.getStrand().equals(matchingFrame.getInterval().getStrand())) {
                    retVal.add(matchingFrame);
                } else {
                    matchingFrame.setInterval(interval.getInterval(interval.getFirstPos(),
                            interval.getLastPos(),
                            Region.Strand.UNDEFINED
                    ));
                    retVal.add(matchingFrame);
                }
            } else if (chromosome.isCircular()) {
                Optional<PhasedInterval> phasedInterval = findMergedFrame(featureLoaded, interval);
                if (phasedInterval.isPresent()) {
                    retVal.add(phasedInterval.get());
                } else {
                    retVal.add(new PhasedInterval(interval, 0));
                }
            } else {
                retVal.add(new PhasedInterval(interval, 0));
            }
        }
        // Any frames left over matched no interval and are reported together as a count.
        if (!featureLoaded.isEmpty()) {
            report(ProblemType.PHASE_INCONSISTENT,
                    "Feature [" + feature.getName() + "] had " + featureLoaded.size() + " unmatched frame(s).");
        }
        return retVal;
    }

    // Looks for two consecutive frames that together cover the given interval across the origin.
    private Optional<PhasedInterval> findMergedFrame(List<PhasedInterval> parsedFrames, Interval interval) {
        PhasedInterval retval = null;
        // Iterates over a copy because matched frames are removed from the caller's list, which is
        // the same list matchFrames checks for leftovers.
        List<PhasedInterval> searchFrames = new ArrayList<PhasedInterval>(parsedFrames);
        int start = interval.getFirstPos().getMin();
        int end = interval.getLastPos().getMax();
        for (int idx = 1; idx < searchFrames.size(); idx++) {
            PhasedInterval searchFrame = searchFrames.get(idx - 1);
            PhasedInterval searchFrame2;
            if (searchFrame.getStart() != start) {
                continue;
            }
            searchFrame2 = searchFrames.get(idx);
            // For a joined interval the end is the second part's end plus the chromosome length.
            // The first frame ends at that length, so the sum of the two ends must equal it; for
            // example 1000 + 50 = 1050.
            if (searchFrame2.getEnd() + searchFrame.getEnd() != end) {
                continue;
            }
            if (!searchFrame.getInterval().getStrand().equals(searchFrame2.getInterval().getStrand())) {
                continue;
            }
            parsedFrames.remove(searchFrame);
            parsedFrames.remove(searchFrame2);
            // Matching phases are kept. Conflicting phases fall back to 0. The loop does not stop,
            // so if several pairs match, the last one wins.
            if (searchFrame.getPhase().equals(searchFrame2.getPhase())) {
                retval = new PhasedInterval(interval, searchFrame.getPhase());
            } else {
                retval = new PhasedInterval(interval, 0);
            }
        }
        return Optional.ofNullable(retval);
    }

    /**
     * Parses only the first "frame" annotation value, as a comma-separated list of
     * "[location:phase]" entries.
     */
    private List<PhasedInterval> parseFrameAnnotation() {
        Object[] optionals = feature.getAnnotation("frame");
        List<PhasedInterval> frameRegions = new ArrayList<PhasedInterval>();
        if (optionals.length == 0) {
            report(ProblemType.PHASE_INCONSISTENT,
                    "No annotation found with name 'frame'.");
            return frameRegions;
        }
        String annotationString = firstAnnotationString(optionals);
        // Splits on a comma followed by at most one space. The brackets are then stripped, so
        // "[12..20:1], [30..40:0]" yields "12..20:1" and "30..40:0".
        String[] frameRegionStrings = annotationString.split(",\\s?");
        for (String frameRegionString : frameRegionStrings) {
            // Exactly one colon is required. An entry without a phase, or with extra colons, is
            // reported and skipped.
            String[] frameLocationString = frameRegionString.replace("[", "").replace("]", "").split(":");
            if (frameLocationString.length != 2) {
                report(ProblemType.PHASE_INCONSISTENT,
                        "Skipped parsing frame, due to ambiguity.");
                continue;
            }
            Integer phase = parsePhase(frameLocationString[1].trim());
            Interval location = parseLocation(frameLocationString[0].trim());
            PhasedInterval phasedInterval = new PhasedInterval(location, phase);
            frameRegions.add(phasedInterval);
        }
        return frameRegions;
    }

    /**
     * A value that is not a number becomes 0 with one report. A number outside 0 to 2 becomes 0
     * with a different report.
     */
    private Integer parsePhase(String phaseString) {
        Integer phase;
        try {
            phase = Integer.valueOf(phaseString);
        } catch (NumberFormatException ex) {
            phase = 0;
            report(ProblemType.PHASE_INCONSISTENT,
                    "Unable to parse phase with value [" +
                            phaseString +
                            "] to a number value. Phase defaulted to zero."
            );
        }
        if (phase < 0 || phase > 2) {
            report(ProblemType.PHASE_NOT_IN_INTERVAL,
                    "Invalid value [" +
                            phase +
                            "] for phase. Value must be between 0 and 2 (inclusive). Phase defaulted to zero."
            );
            phase = 0;
        }
        return phase;
    }

    /**
     * Converts a 1-based, inclusive location to an interval with a 0-based start, marked MINUS
     * when "complement" is present. A string the pattern rejects yields null.
     */
    private Interval parseLocation(String locationString) {
        Interval retVal = null;
        Matcher locationMatcher = locationPattern.matcher(locationString);
        if (locationMatcher.matches()) {
            String startString = locationMatcher.group("start");
            String endString = locationMatcher.group("end");
            int start = Integer.parseInt(startString);
            int end = start;
            if (!Null.isEmpty(endString)) {
                end = Integer.parseInt(endString);
            }
            Region.Strand strand;
            String strandString = locationMatcher.group("strand");
            if (!Null.isEmpty(strandString)) {
                strand = Region.Strand.MINUS;
            } else {
                strand = Region.Strand.PLUS;
            }
            // Only the start is shifted. For example "12..20" becomes start 11, end 20, and a lone
            // "5" becomes 4 to 5.
            retVal = Interval.createSimple(start - 1, end, strand);
        }
        return retVal;
    }

    /**
     * Pairs an interval with a GFF3 phase. getStart and getEnd expose the interval's 0-based first
     * position and its last position, which are the keys used for frame matching.
     */
    private static class PhasedInterval {
        Interval interval;
        Integer phase;

        PhasedInterval(Interval interval, Integer phase) {
            this.interval = interval;
            this.phase = phase;
        }

        public final int getStart() {
            return interval.getFirstPos().getMin();
        }

        public final int getEnd() {
            return interval.getLastPos().getMax();
        }

        public final Interval getInterval() {
            return this.interval;
        }

        public final void setInterval(Interval interval) {
            this.interval = interval;
        }

        public final Integer getPhase() {
            return phase;
        }
    }

    /**
     * Exact-case GFF3 attribute names that addAnnotations leaves unchanged. All other keys are
     * lowercased.
     */
    private static boolean isGff3ReservedKey(String key) {
        switch (key) {
            case "ID":
            case "Name":
            case "Alias":
            case "Parent":
            case "Target":
            case "Gap":
            case "Derives_from":
            case "Note":
            case "Dbxref":
            case "Ontology_term":
            case "Is_circular":
                return true;
            default:
                return false;
        }
    }
    /**
     * The score is used only when exactly one "score" value exists. Zero or several values give a
     * null score.
     */
    private Double scoreOf(Feature feature) {
        Object[] attributes = feature.getAnnotation("score");
        if (attributes.length != 1) {
            return null;
        }
        return parseScore(attributes[0].toString());
    }

    /**
     * Non-finite values such as "NaN" or "Infinity" parse, but are dropped silently. Text that
     * does not parse is reported. Both cases return null.
     */
    private final Double parseScore(String scoreText) {
        if (scoreText == null) {
            return null;
        }
        try {
            Double retVal = Double.valueOf(scoreText);
            if (!Double.isFinite(retVal)) {
                return null;
            }
            return retVal;
        } catch (NumberFormatException ignored) {
            report(ProblemType.SCORE_NOT_A_NUMBER,
                    "Score with value [" +
                            scoreText +
                            "] could not be parsed. Score defaulted to '.'");
        }
        return null;
    }

    /**
     * Prefers the subclass's source for the record ID. If that is empty, a new ID is drawn from
     * the context's generator, keyed by the feature type.
     */
    private final String resolveSource(Feature feature) {
        String source = getSource(feature);
        if (Null.isEmpty(source)) {
            source = context.getIds().nextId(feature.getType());
        }
        return source;
    }

    /**
     * Supplies the preferred ID for a feature. An empty result makes resolveSource generate one.
     */
    abstract String getSource(Feature feature);

    /**
     * Extra annotation keys, matched case-insensitively, that must not be copied as attributes.
     */
    abstract Set<String> getReservedKeys();

    /**
     * Parent IDs for the feature. A non-empty list is set as the Parent of the records.
     */
    abstract List<String> getRelatedIds(Feature feature);

    /**
     * With no reporter, problems are dropped silently. Conversion still goes ahead with the
     * defaulted values.
     */
    final void report(ProblemType problemType, String message) {
        if (reporter == null) {
            return;
        }
        reporter.addProblem(problemType, message);
    }

    /**
     * Computes the transcript's span. On a circular chromosome the end is pushed past the
     * chromosome length when the intervals wrap. Otherwise the region's own bounds and strand are
     * used.
     */
    private Interval computeExtent() {
        Interval retval;
        if (chromosome.isCircular()) {
            int start = intervals.get(0).getFirstPos().getMin();
            int end = -1;
            int crossingIdx = findCircularBreak();
            if (crossingIdx == -1) {
                end = maxEnd(intervals);
            } else {
                // Only the intervals after the wrap count toward the end. For example, with length
                // 1000 and intervals [800,900], [950,1000] and [10,60], the break is at index 2
                // and the end is 60 + 1000 = 1060.
                end = maxEnd(intervals.subList(crossingIdx, intervals.size()));
                end += chromosome.getLength();
            }
            retval = Interval.createSimple(start,
                    end
            );
        } else {
            retval = Interval.createSimple(region.getFirstPos().getMin(),
                    region.getLastPos().getMax(),
                    region.getStrand()
            );
        }
        return retval;
    }

    /**
     * Returns -1 for an empty list. Otherwise it returns the largest last position.
     */
    private static int maxEnd(List<Interval> intervals) {
        int result = -1;
        for (int idx = 0; idx < intervals.size(); idx++) {
            result = Math.max(result, intervals.get(idx).getLastPos().getMax());
        }
        return result;
    }

    /**
     * Returns the index of the first interval after the wrap point, or -1 when there is none. A
     * wrap is either an interval that already extends past the chromosome length, or one that
     * overlaps the next as overlapsNext defines it.
     */
    private int findCircularBreak() {
        int crossingIdx = -1;
        for (int idx = 0; idx < intervals.size() - 1; idx++) {
            Interval current = intervals.get(idx);
            if (current.getLastPos().getMax() > chromosome.getLength()) {
                crossingIdx = idx + 1;
                break;
            } else if (overlapsNext(current, intervals.get(idx + 1))) {
                crossingIdx = idx + 1;
                break;
            }
        }
        return crossingIdx;
    }

    /**
     * Returns the text of the first annotation value, or null when there is none.
     */
    private static final String firstAnnotationString(Object[] annotationSet) {
        Object firstObj = Null.firstFromArray(annotationSet);
        return firstObj != null ? firstObj.toString() : null;
    }

    /**
     * Writes GFF3 coordinates. Intervals that are not between-intervals have their 0-based start
     * shifted by 1, and the end is written as it is, so 11 to 20 is written as 12 to 20.
     */
    private void writeLocation(Interval interval) {
        int start;
        int end = interval.getLastPos().getMax();
        // A between-interval keeps its start unshifted.
        if (interval instanceof BetweenInterval) {
            start = interval.getFirstPos().getMin();
        } else {
            start = interval.getFirstPos().getMin() + 1;
        }
        recordBuilder
                .setStart(start)
                .setEnd(end)
                .setStrand(strand);
    }
}
