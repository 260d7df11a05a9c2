/*
 * Reads a GFF annotation file and turns its records into features grouped by sequence ID. parse
 * first runs readLines, which parses each data line through LineParser and buckets the records by
 * sequence ID in recordsById, stopping at the first FASTA section. interpret then handles each
 * sequence's records in a FeatureBatch, which sorts them into gene-like records, their exon-type
 * children, CDS records grouped by parent, and records that repeat an ID. Each group is joined
 * into one feature, named from its Name, an ID-to-Name override, an ID or its type, and stored in
 * featuresById. flushFeatures finally copies featuresById into the GffParseResult that parse
 * returns.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.math.misc.CircularRange;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

final class GffReader {
    private final File file;
    private final GffParseResult result;
    private final SequenceInfo sequenceInfo;
    private final LineParser parser;
    /**
     * Parsed records, bucketed by sequence ID between reading and interpreting; dropped once
     * interpretation ends or when reading fails.
     */
    private final BufferedListMap<String, GffRecord> recordsById  = new BufferedListMap<String, GffRecord>(); 
    /**
     * Built features, bucketed by sequence ID until flushFeatures hands them to the result.
     */
    private final BufferedListMap<String, Feature> featuresById = new BufferedListMap<String, com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature>();

    public GffReader(File file, Filter<String> acids, SequenceInfo sequenceInfo) {
        this.file = file;
        this.sequenceInfo = sequenceInfo;
        this.result = new GffParseResult();
        // The parser receives the same result instance that parse returns, along with the acid
        // filter and the sequence info.
        this.parser = new LineParser(acids, sequenceInfo, result);
    }

    public GffParseResult parse(Activity activity) throws IOException, InterruptedException, AlgoException {
        // Reading is weighted as 0.2 of this activity's progress and interpreting as the remaining
        // 0.8.
        final Activity activity1 = activity.getChildActivity(0.2);
        final Activity activity2 = activity.getChildActivity(0.8);
        activity.setCurrentActivity("Reading");
        readLines(activity1);
        activity.setCurrentActivity("Interpreting");
        interpret(activity2);
        // Records are no longer needed once every batch has been turned into features.
        recordsById.cleanup();
        flushFeatures();
        activity2.setProgress(1.0);
        return result;
    }

    private void readLines(Activity activity) throws IOException, InterruptedException, AlgoException {
        // The total uncompressed length lets progress be reported as characters consumed out of
        // the whole file.
        final long total = FileUtil.getUncompressedLength(file);
        try (final LineNumberReader reader = new LineNumberReader(FileUtil.getBufferedReader(file))) {
            long cumulative = 0;
            String line = reader.readLine();
            while (line != null) {
                // Counted before trimming, plus one for the line break, so the sum follows the
                // file's length.
                cumulative += line.length() + 1;
                line = line.trim();
                // Stop requests and progress are checked only on checkpoint lines, which keeps the
                // per-line cost low.
                if (isCheckpointLine(reader.getLineNumber())) {
                    activity.checkStop();
                    activity.setProgress(cumulative, total);
                }
                // This test must precede the comment test because "##FASTA" also starts with "#".
                // Nothing after this point is read.
                if (isFastaStart(line)) {
                    result.markFastaSkipped();
                    break;
                }
                if (Null.isEmpty(line) || isCommentLine(line)) {
                    line = reader.readLine();
                    continue;
                }
                // A null record gives nothing to keep for this line. Any other record is bucketed
                // by its sequence ID.
                final GffRecord record = parser.parseLine(line, reader.getLineNumber());
                if (Null.notNull(record))
                    recordsById.add(record.getSeqId(), record);
                line = reader.readLine();
            }
            // The pending buffer is flushed before interpret reads the lists back.
            recordsById.flushCurrent();
        }
        catch (final IOException ex) {
            // Every failure path drops both caches before rethrowing.
            clearCaches();
            throw ex;
        }
        catch (final InterruptedException ex) {
            clearCaches();
            throw ex;
        }
        catch (final RuntimeException ex) {
            clearCaches();
            throw ex;
        }
        catch (final LineFormatException ex) {
            clearCaches();
            // A malformed line becomes a warning-level AlgoException that carries the original
            // exception as its cause.
            throw new AlgoWarningException(ex);
        }
        activity.setProgress(1.0);
    }

    private static boolean isCheckpointLine(int lineNumber) {
        return (lineNumber & 0x3FFF) == 0;
    }
    private static boolean isFastaStart(String line) {
        // ##FASTA starts sequence section, > also starts sequence in the same file
        return line.startsWith("##FASTA") || line.startsWith(">");
    }

    private static boolean isCommentLine(String line) {
        return line.startsWith("#");
    }

    private void clearCaches() {
        recordsById.cleanup();
        featuresById.cleanup();
    }

    /**
     * Each sequence ID gets an equal share of this activity. Within a sequence, the FeatureBatch
     * constructor emits standalone features first, then processGroup adds gene-like features with
     * their children, then buildSharedFeatures adds the CDS groups.
     */
    private void interpret(Activity activity) throws AlgoException {
        // Handle the records of each sequence separately.
        for (final String id: recordsById.getKeys()) {
            final Activity activity2 = activity.getChildActivity(1.0 / recordsById.size());
            final List<GffRecord> input = recordsById.getList(id);
            // Building the batch already emits features for records that need no grouping.
            final FeatureBatch featureBatch = new FeatureBatch(input);
            activity2.setProgress(0.5);
            processGroup(featureBatch);
            activity2.setProgress(0.75);
            buildSharedFeatures(featureBatch);
            featureBatch.cleanup();
            activity2.setProgress(1);
        }
        featuresById.flushCurrent();
    }

    /**
     * Each gene-like record with an ID is built together with the records that repeat its ID
     * (siblings) and the exon-type records whose Parent names it (children).
     */
    private void processGroup(FeatureBatch featureBatch) throws AlgoException {
        final var parentsById = featureBatch.getParentsById();
        final var nameOverrides = featureBatch.getNameOverrides();
        final var exonsById = featureBatch.getExonsById();
        for (var exon: featureBatch.getExons()) {
              var children = parentsById.getList(exon.getId());
              var siblings = exonsById.getList(exon.getId());
              buildFeatureWithChildren(exon, children, nameOverrides, siblings);
        }
    }

    /**
     * The record and its siblings are joined first. When children exist, the joined children's
     * region replaces the feature's own region, so the feature spans its children, and annotations
     * found only on the children are merged in.
     */
    private void buildFeatureWithChildren(GffRecord exon, List<GffRecord> children, Map<String, String> nameOverrides, List<GffRecord> siblings) throws AlgoException {
        var f = buildWithSiblings(exon, nameOverrides, siblings);
        if (!children.isEmpty()) {
            var childFeatures = toFeatures(children, nameOverrides);
            // joinFeatures receives the children in ascending start order.
            Collections.sort(childFeatures, FeatureTools.ASCENDING_REGION_START_COMPARATOR);
            var joined = FeatureTools.joinFeatures(childFeatures);
            f.setRegion(joined.getRegion());
            mergeAnnotations(joined, f);
        }
        putFeature(exon.getSeqId(), f);
    }

    /**
     * Every CDS record that names a parent is joined with the other CDS records of that parent
     * into one feature, so a CDS with two parents contributes to both groups.
     */
    private void buildSharedFeatures(FeatureBatch featureBatch) {
        final Map<String, String> nameOverrides = featureBatch.getNameOverrides();
        var cdsByParent = featureBatch.getCdsByParent();
        for (String parent: cdsByParent.getKeys()) {
            var cdsRecords = cdsByParent.getList(parent);
            var feature = buildParentFeature(cdsRecords, parent, nameOverrides);
            // All records of a batch share one sequence ID, so the first record's ID serves for
            // the whole group.
            putFeature(cdsRecords.get(0).getSeqId(), feature);
        }
    }

    /**
     * The records' own Parent annotations are replaced by the single grouping parent. ID is kept
     * only when every record has the same non-null ID, so a group of CDS records with distinct IDs
     * ends up with no ID annotation.
     */
    private Feature buildParentFeature(List<GffRecord> value, String parent, Map<String, String> nameOverrides) {
        final Feature f = joinGroup(value, nameOverrides);
        String name = resolveParentName(value, parent, nameOverrides);
        f.setName(name);
        f.removeAnnotation("Parent");
        addAnnotationIfPresent("Parent", parent, f);
        f.removeAnnotation("ID");
        if (allSameId(value)) {
            addAnnotationIfPresent("ID", value.get(0).getId(), f);
        }
        return f;
    }

    /**
     * Records joined by a shared ID must all have one type. For example, a gene and an mRNA that
     * both use ID g1 raise a warning-level exception instead of being merged.
     */
    private Feature buildIdFeature(List<GffRecord> value, Map<String, String> nameOverrides) throws AlgoException {
        Set<String> types = typesOf(value);
        if (types.size() != 1) {
            throw new AlgoWarningException("There were multiple features with id: " + value.get(0).getId() +
                    ", but with different types. The types were: " + types);
        }
        final Feature f = joinGroup(value, nameOverrides);
        f.setName(chooseName(value, nameOverrides));
        return f;
    }

    /**
     * Sorts value in place by region start, so a caller that later reads value.get(0) sees the
     * record with the lowest start. The per-record frame, score and Is_circular annotations are
     * replaced: frame by a summary of all frames, and score and Is_circular by the shared value
     * only when all records agree.
     */
    private Feature joinGroup(List<GffRecord> value, Map<String, String> nameOverrides) {
        Collections.sort(value, new RegionComparator());
        List<Feature> features = toFeatures(value, nameOverrides);
        final Feature f = FeatureTools.joinFeatures(features);
        f.removeAnnotation("frame");
        String frame = frameSummary(value);
        if (frame != null) {
            addAnnotationIfPresent("frame", frame, f);
        }
        f.removeAnnotation("score");
        if (allSameScore(value)) {
            addAnnotationIfPresent("score", value.get(0).getScore(), f);
        }
        f.removeAnnotation("Is_circular");
        if (allSameCircular(value)) {
            addAnnotationIfPresent("Is_circular", value.get(0).isCircular(), f);
        }
        return f;
    }

    private static Set<String> typesOf(Collection<GffRecord> value) {
        return value.stream().map(GffRecord::getType).collect(Collectors.toSet());
    }

    /**
     * Name precedence for a parent group: a Name shared by all records, then the Name mapped to
     * the parent ID, then the first Name found, then the first ID, and finally the parent ID
     * itself. For example, records named X and Y with no override for parent t1 get X, the first
     * in start order.
     */
    private static String resolveParentName(List<GffRecord> value, String parent, Map<String, String> nameOverrides) {
        if (allSameName(value)) {
            return firstName(value);
        } else if (nameOverrides.get(parent) != null) {
            return nameOverrides.get(parent);
        } else if (anyHasName(value)) {
            return firstNamedValue(value);
        } else if (anyIsParent(value)) {
            return firstId(value);
        }
        return parent;
    }

    /**
     * Works like resolveParentName, but for records joined by ID. Overrides are looked up for the
     * parents common to all records, in the first record's parent order, and the first record's ID
     * is used when no name is found.
     */
    private static String chooseName(List<GffRecord> value, Map<String, String> nameOverrides) {
        if (allSameName(value)) {
            return firstName(value);
        }
        Set<String> commonParents = commonParents(value);
        if (anyMapped(commonParents, nameOverrides)) {
            return firstMappedValue(commonParents, nameOverrides);
        }
        if (anyHasName(value)) {
            return firstNamedValue(value);
        }
        return value.get(0).getId();
    }

    /**
     * Returns false when the first record has no Name, even if no record has one. Otherwise it
     * returns true only if every Name equals the first.
     */
    private static boolean allSameName(List<GffRecord> value) {
        String name = value.get(0).getName();
        boolean rval = value.get(0).hasName();
        for (GffRecord r: value) {
            rval &= Null.equals(r.getName(), name);
        }
        return rval;
    }
    private static String firstName(List<GffRecord> value) {
        return value.get(0).getName();
    }
    private static boolean anyHasName(List<GffRecord> value) {
        return value.stream().anyMatch(r -> r.hasName());
    }
    private static String firstNamedValue(List<GffRecord> value) {
        Optional<GffRecord> aRecord = value.stream().filter(r -> r.hasName()).findFirst();
        return aRecord.isPresent() ? aRecord.get().getName() : null;
    }
    private static boolean anyIsParent(List<GffRecord> value) {
        return value.stream().anyMatch(r -> r.hasId());
    }
    private static String firstId(List<GffRecord> value) {
        Optional<GffRecord> aRecord = value.stream().filter(r -> r.hasId()).findFirst();
        return aRecord.isPresent() ? aRecord.get().getId() : null;
    }
    /**
     * Intersection of all records' parents, kept in the first record's order. For example, parents
     * [t1, t2] and [t2, t3] leave {t2}.
     */
    private static Set<String> commonParents(List<GffRecord> value) {
        Set<String> commonParents = new LinkedHashSet<>();
        commonParents.addAll(value.get(0).getParents());
        value.stream().forEach(r -> commonParents.retainAll(r.getParents()));
        return commonParents;
    }
    private static boolean anyMapped(Collection<String> commonParents, Map<String, String> nameOverrides) {
        return commonParents.stream().anyMatch(p -> nameOverrides.containsKey(p));
    }
    private static String firstMappedValue(Collection<String> commonParents, Map<String, String> nameOverrides) {
        Optional<String> findFirst = commonParents.stream().filter(p -> nameOverrides.containsKey(p)).findFirst();
        return findFirst.isPresent() ? nameOverrides.get(findFirst.get()) : null;
    }

    /**
     * Builds "region: frame" for each record that has a frame, in the list's current order, and
     * List.toString wraps these in brackets separated by commas. Returns null when no record has a
     * frame, so no frame annotation is added.
     */
    private String frameSummary(List<GffRecord> value) {
        StringBuilder buffer = new StringBuilder();
        List<String> fields = new ArrayList<String>();
        for (GffRecord r: value) {
            Integer frame = r.getFrame();
            if (frame != null) {
                fields.add(regionOf(r).toUserString() + ": " + frame);
            }
        }
        if (fields.isEmpty()) {
            return null;
        }
        buffer.append(fields);
        return buffer.toString();
    }

    /**
     * Each of these three checks needs a non-null value on the first record. Any later record
     * whose value differs or is null makes the check false.
     */
    private static boolean allSameId(List<GffRecord> value) {
        String id = value.get(0).getId();
        return id != null && value.stream().allMatch(r -> id.equals(r.getId()));
    }
    private static boolean allSameScore(List<GffRecord> value) {
        Double score = value.get(0).getScore();
        return score != null && value.stream().allMatch(r -> score.equals(r.getScore()));
    }
    private static boolean allSameCircular(List<GffRecord> value) {
        Boolean circular = value.get(0).isCircular();
        return circular != null && value.stream().allMatch(r -> circular.equals(r.isCircular()));
    }


    /**
     * Hands each sequence's feature list to the result, then empties the map.
     */
    private void flushFeatures() {
        for (String id: featuresById.getKeys()) {
            List<Feature> featuresById2 = featuresById.getList(id);
            result.putFeatures(id, featuresById2);
        }
        featuresById.clear();
    }

    /**
     * The first record to hold an ID, or a record without an ID, arrives here. Later records with
     * the same ID wait in exonsById and are joined to it.
     */
    private void addUngroupedFeatures(Collection<GffRecord> records, Map<String, String> nameOverrides, BufferedListMap<String, GffRecord> exonsById) throws AlgoException {
        for (final GffRecord r: records) {
            List<GffRecord> siblings = r.hasId() ? exonsById.getList(r.getId()) : Collections.emptyList();
            addFeatureWithSiblings(r, nameOverrides, siblings);
        }
    }

    private void addFeatureWithSiblings(GffRecord r, Map<String, String> nameOverrides, List<GffRecord> children) throws AlgoException {
        final Feature f = buildWithSiblings(r, nameOverrides, children);
        putFeature(r.getSeqId(), f);
    }


    /**
     * Builds and stores a single record's feature without any grouping.
     */
    private void addFeature(GffRecord r, Map<String, String> nameOverrides) {
        final Feature f = buildFeature(r, nameOverrides);
        putFeature(r.getSeqId(), f);
    }

    private void putFeature(String seqId, Feature f) {
        featuresById.add(seqId, f);
    }

    private List<Feature> toFeatures(List<GffRecord> value, Map<String, String> nameOverrides) {
        return value.stream().map(r -> buildFeature(r, nameOverrides)).collect(Collectors.toList());
    }

    /**
     * Without siblings the record stands alone. Otherwise the record and its siblings go through
     * buildIdFeature, which rejects mixed types.
     */
    private Feature buildWithSiblings(GffRecord r, Map<String, String> nameOverrides, List<GffRecord> children) throws AlgoException {
        final Feature rval;
        if (children.isEmpty()) {
            rval = buildFeature(r, nameOverrides);
        } else {
            List<GffRecord> records = new ArrayList<GffRecord>();
            records.add(r);
            records.addAll(children);
            rval = buildIdFeature(records, nameOverrides);
        }
        return rval;
    }

    private Feature buildFeature(GffRecord r, Map<String, String>nameOverrides) {
        final String name = featureName(r, nameOverrides);
        final Feature f = createFeature(r, name);
        return f;

    }

    /**
     * Each standard column or attribute becomes an annotation only when it is non-null. Parent
     * gets one annotation per parent, and the remaining attributes are copied afterwards under
     * their own keys.
     */
    private Feature createFeature(GffRecord r, final String name) {
        final Region region = regionOf(r);
        final String type = canonicalType(r.getType());
        final Feature f = new Feature(name, region, type);
        addAnnotationIfPresent("type", type, f);
        addAnnotationIfPresent("source", r.getSource(), f);
        addAnnotationIfPresent("score", r.getScore(), f);
        addAnnotationIfPresent("frame", r.getFrame(), f);
        addAnnotationIfPresent("ID", r.getId(), f);
        addAnnotationIfPresent("Alias", r.getAlias(), f);
        addAnnotations("Parent", r.getParents(), f); 
        addAnnotationIfPresent("Target", r.getTarget(), f);
        addAnnotationIfPresent("Gap", r.getGap(), f);
        addAnnotationIfPresent("Derives_from", r.getDerivesFrom(), f);
        addAnnotationIfPresent("Note", r.getNote(), f);
        addAnnotationIfPresent("db_xref", r.getDbXrefs(), f);
        addAnnotationIfPresent("Ontology_term", r.getOntologyTerms(), f);
        addAnnotationIfPresent("Is_circular", r.getIsCircularValue(), f);
        for (Attribute a: r.getAttributes()) {
            addAnnotationIfPresent(a.getKey(), a.getValue(), f);
        }
        return f;
    }

    /**
     * Name precedence for a single record: its Name, then the override of the first parent that
     * has one, then its ID, then its first parent, and last its canonical type. For example, an
     * exon with no Name or ID and Parent=t1, where t1 carries Name=abc, is named abc.
     */
    private static String featureName(GffRecord r, Map<String, String> nameOverrides) {
        if (r.getName() != null) {
            return r.getName();
        }
        for (String parent: r.getParents()) {
            String override = nameOverrides.get(parent);
            if (override != null) {
                return override;
            }
        }
        if (r.getId() != null) {
            return r.getId();
        }
        if (r.hasParents()) {
            return r.getParents().get(0);
        }
        return canonicalType(r.getType()); // Default to type
    }

    /**
     * GFF coordinates are one-based, so the start is shifted down by one and the end is kept. An
     * end beyond the sequence length yields a circular range that wraps through the origin; for
     * example, start 990 and end 1010 on a sequence of length 1000 go to
     * CircularRange.fromInterval(989, 1010, 1000).
     */
    private Region regionOf(GffRecord r) {
        final int chromosomeLength = sequenceInfo.lengthOf(r.getSeqId());
        return (r.getEnd() <= chromosomeLength) ? 
                new Region(zeroBasedStart(r), regionEnd(r), r.getStrand()) :
                    new Region(CircularRange.fromInterval(zeroBasedStart(r), regionEnd(r), chromosomeLength), r.getStrand());
    }

    /**
     * Start of the region, <b>zero based</b>.
     */
    private static int zeroBasedStart(GffRecord r) {
        return r.getStart() - 1;
    }

    private static int regionEnd(GffRecord r) {
        return r.getEnd();
    }
    /**
     * An exact match is returned as it is, and a case-insensitive match returns the spelling from
     * the set. If the set holds "gene", then "Gene" maps to "gene". Any other type is returned
     * unchanged.
     */
    static String canonicalType(String type) {
        if (FeatureTypes.ALL_FEATURE_TYPES.contains(type)) {
            return type;
        }
        for (String canonical: FeatureTypes.ALL_FEATURE_TYPES) {
            if (type.equalsIgnoreCase(canonical)) {
                return canonical;
            }
        }
        return type;
    }

    private static void addAnnotationIfPresent(String key, Object value, Feature f) {
        if (Null.notNull(value)) {
            f.addAnnotation(key, value);
        }
    }

    private static void addAnnotations(String key, Collection<String> values, Feature f) {
        for (String value: values) {
            f.addAnnotation(key, value);
        }
    }

    /**
     * Copies a's mergeable annotations into b. The LinkedHashSet drops entries that are equal, b's
     * own annotations are all kept, and the sorted union replaces everything b had.
     */
    private static void mergeAnnotations(Feature a, Feature b) {
        Set<ClcKeyValue> annotationsToAdd = new LinkedHashSet<ClcKeyValue>();
        for (Iterator<ClcKeyValue> it = a.getAnnotationIterator(); it.hasNext(); ) {
            ClcKeyValue kv = it.next();
            final String key = (String)kv.getKey();
            if (isMergeableKey(key)) {
                annotationsToAdd.add(kv);
            }
        }
        for (Iterator<ClcKeyValue> it = b.getAnnotationIterator(); it.hasNext(); ) {
            ClcKeyValue kv = it.next();
            annotationsToAdd.add(kv);
        }
        List<ClcKeyValue> finalList = new ArrayList<ClcKeyValue>(annotationsToAdd);
        FeatureTools.sortAnnotations(finalList);
        clearAnnotations(b);
        b.addAnnotations(finalList);
    }

    /**
     * Keys that describe one record's identity, source, scoring or linkage stay with the target
     * feature. Every other key, such as Note, is carried up from the children.
     */
    private static boolean isMergeableKey(final String key) {
        if ("type".equals(key)) {
            return false;
        } else if ("source".equals(key)) {
            return false;
        } else if ("score".equals(key)) {
            return false;
        } else if ("frame".equals(key)) {
            return false;
        } else if ("ID".equals(key)) {
            return false;
        } else if ("Parent".equals(key)) {
            return false;
        } else if ("Alias".equals(key)) {
            return false;
        } else if ("Is_circular".equals(key)) {
            return false;
        }
        return true;
    }

    private static void clearAnnotations(Feature f) {
        for (Object key: f.getAnnotationKeys()) {
            f.removeAnnotation(key);
        }
    }

    /**
     * Any type that is neither exon nor CDS nor a parent type counts as gene-like here.
     */
    private static boolean isGeneLikeType(String type) {
        return !FeatureTypes.EXON.equalsIgnoreCase(type) && !FeatureTypes.CDS.equalsIgnoreCase(type) && !isParentType(type);
    }
    /**
     * The type is lower-cased before the lookup.
     */
    public static boolean isParentType(String type) {
        return FeatureTypeSets.PARENT_TYPES.contains(type.toLowerCase());
    }
    public static boolean isChildType(String type) {
        return FeatureTypeSets.CHILD_TYPES.contains(type.toLowerCase());
    }

    /**
     * lengthOf supplies the sequence length that regionOf uses to detect a wrapping region.
     */
    public static interface SequenceInfo {
        int lengthOf(String chrom);
        boolean hasSequence(String chrom);
    }

    /**
     * The class is non-static so it can call regionOf with its sequence lengths, and it orders
     * records by region start.
     */
    private class RegionComparator implements Comparator<GffRecord> {
        @Override
        public int compare(GffRecord a, GffRecord b) {
            final Region aRegion = regionOf(a);
            final Region bRegion = regionOf(b);
            return Region.ASCENDING_START_COMPARATOR.compare(aRegion, bRegion);
        }
    }


    /**
     * The constructor sorts one sequence's records into groups and emits at once the records that
     * need no grouping. The remaining groups are kept for processGroup and buildSharedFeatures
     * until cleanup.
     */
    private final class FeatureBatch implements Cleanupable {
        /**
         * Gene-like records that were the first to carry their ID.
         */
        private final IoListBuffer<GffRecord> exons = new IoListBuffer<>(new DefaultIoList(), 100);
        /**
         * Exon-type records keyed by the ID of a gene-like parent found in this batch.
         */
        private final BufferedListMap<String, GffRecord> parentsById = new BufferedListMap<>(10);
        /**
         * CDS records keyed by each of their parents.
         */
        private final BufferedListMap<String, GffRecord> cdsByParent = new BufferedListMap<>(10);
        /**
         * Maps ID to Name, kept only while the records seen with that ID agree on the Name.
         */
        private final Map<String, String> nameOverrides = new HashMap<>();
        /**
         * Records whose ID was already taken by an earlier record, keyed by that ID.
         */
        private final BufferedListMap<String, GffRecord> exonsById = new BufferedListMap<>(10);

        public FeatureBatch(List<GffRecord> list) throws AlgoException {
            loadBatch(list);
        }

        private void loadBatch(List<GffRecord> list) throws AlgoException {
            // unlinkedParents holds the exon-type records, unlinkedParentIds the IDs of gene-like
            // records they may point to, and ids every ID registered in the final branch below.
            Collection<GffRecord> unlinkedParents = new ArrayList<GffRecord>();
            Set<String> unlinkedParentIds = new HashSet<String>();
            IoListBuffer<GffRecord> unknownType = new IoListBuffer<>(new DefaultIoList(), 100);
            Set<String> ids = new TreeSet<String>();
            Set<String> cdsCds = new TreeSet<String>();
            boolean containsDuplicateCdsIds = false;

            for (GffRecord r: list) {
                String type = r.getType();
                // ids gains IDs only in the final branch below. When a later record with a
                // registered ID has a different Name or none, the override is dropped; for
                // example, g1 Name=A followed by g1 Name=B leaves no override for g1.
                if (r.hasId() && r.hasName() && !ids.contains(r.getId())) {
                    nameOverrides.put(r.getId(), r.getName());
                } else if (r.hasId() && ids.contains(r.getId()) && nameOverrides.containsKey(r.getId())) {
                    if (!Null.equals(r.getName(), nameOverrides.get(r.getId()))) {
                        nameOverrides.remove(r.getId());
                    }
                }
                // Duplicate CDS IDs are only noted here, and they change how CDS records are
                // grouped after the loop.
                if (FeatureTypes.CDS.equalsIgnoreCase(type) && r.hasId()) {
                    if (cdsCds.contains(r.getId())) {
                        containsDuplicateCdsIds= true;
                    } else {
                        cdsCds.add(r.getId());
                    }
                }
                // Branch order matters: exon-type records and CDS records with parents are routed
                // before the repeated-ID check, so their IDs never enter ids.
                if (FeatureTypes.EXON.equalsIgnoreCase(type)) {
                    unlinkedParents.add(r);
                } else if (FeatureTypes.CDS.equalsIgnoreCase(type)  && r.hasParents()) {
                    for (String parent: r.getParents()) {
                        cdsByParent.add(parent, r);
                    }
                } else if (r.hasId() && ids.contains(r.getId())) {
                    exonsById.add(r.getId(), r);
                } else {
                    if (r.hasId()) {
                        ids.add(r.getId());
                    }
                    // A gene-like record needs an ID so children can find it. Any other record is
                    // emitted later as ungrouped.
                    if (isGeneLikeType(type) && r.hasId()) {
                        exons.add(r);
                        unlinkedParentIds.add(r.getId());
                    } else {
                        unknownType.add(r);
                    }
                }
            }
            cdsCds.clear();

            // These buffers are flushed before they are read back.
            exons.flush();
            cdsByParent.flushCurrent();

            // When any CDS ID repeats, the CDS records are regrouped by ID instead of by parent.
            // The first holder of an ID goes to unknownType, later holders go to exonsById, and
            // the parent grouping is discarded.
            if (containsDuplicateCdsIds) {
                for (String parent: cdsByParent.getKeys()) {
                    List<GffRecord> cdsWithDuplicateIds = cdsByParent.getList(parent);
                    for (GffRecord r: cdsWithDuplicateIds) {
                        if (r.hasId() && ids.contains(r.getId())) {
                            exonsById.add(r.getId(), r);
                        } else {
                            if (r.hasId()) {
                                ids.add(r.getId());
                            }
                            unknownType.add(r);
                        }
                    }
                }
                cdsByParent.cleanup();
            }
            ids.clear();


            exonsById.flushCurrent();

            unknownType.flush();
            // Exon-type records without a Parent become standalone features now, and those with
            // parents are linked.
            for (GffRecord exon: unlinkedParents) {
                if (!exon.getParents().isEmpty()) {
                    addParentLinks(exon, unlinkedParentIds);
                } else {
                    addFeature(exon, nameOverrides);
                }
            }
            unlinkedParents.clear();
            unlinkedParentIds.clear();
            // Ungrouped records are emitted after the exon links, each joined with its same-ID
            // siblings.
            addUngroupedFeatures(unknownType.getList(), nameOverrides, exonsById);
            unknownType.cleanup();
        }

        /**
         * Handles each parent of an exon-type record separately. The record is linked as a child
         * when the parent is a gene-like record of this batch; otherwise a copy restricted to that
         * one parent becomes its own feature. For example, Parent=t1,t2 with only t1 gene-like
         * yields a child of t1 plus a standalone copy for t2.
         */
        private void addParentLinks(GffRecord r, Set<String> unlinkedParentIds) {
            for (String parent: r.getParents()) {
                if (unlinkedParentIds.contains(parent)) {
                    parentsById.add(parent, r);
                } else {
                    GffRecordSplitter copy = GffRecordSplitter.from(r);
                    copy.setParent(parent);
                    addFeature(copy.build(), nameOverrides);
                }
            }
            parentsById.flushCurrent();
        }

        public List<GffRecord> getExons() {
            return exons.getList();
        }

        public BufferedListMap<String, GffRecord> getParentsById() {
            return parentsById;
        }

        public BufferedListMap<String, GffRecord> getCdsByParent() {
            return cdsByParent;
        }

        public Map<String, String> getNameOverrides() {
            return nameOverrides;
        }

        public BufferedListMap<String, GffRecord> getExonsById() {
            return exonsById;
        }

        /**
         * Releases the grouping buffers once interpret has built this batch's features.
         */
        @Override
        public void cleanup() {
            exons.cleanup();
            parentsById.cleanup();
            cdsByParent.cleanup();
            exonsById.cleanup();

        }
    }
}
