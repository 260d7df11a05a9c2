/*
 * Static helpers shared by the overlap annotate and filter algorithms. annotateFeatureOrVariant
 * reads items that may overlap a main item. It turns each overlapping feature, variant or
 * statistical comparison item into key-value pairs tagged with its track name, groups them by key
 * and writes them to a target, with a chosen key list written first. calculateAnnotationKeys
 * builds such a key list by scanning every item of the overlap tracks, and it relies on the same
 * columnName format for its column names. checkParametersAndInputForFilterAndAnnotateAlgos checks
 * input and overlap track types and genome compatibility, and reports problems to a Target.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;

public class OverlapAlgoUtil {

    /**
     * Holds one name in a mutable list; annotateFeatureOrVariant uses only element 0 as the
     * fold-change key, while calculateAnnotationKeys iterates every element.
     */
    public static final List<String> STAT_TRACK_EXTRA_ANNOTATIONS = new LinkedList<>(Arrays.asList(EffectSizeTagPropertyEnum.FOLD_CHANGE.getName()));

    /**
     * Builds the per-track column key, for example column "score" and track "T1" give "score
     * (T1)"; both the key list and the written annotations depend on this exact format.
     */
    public static String columnName(Object column, String originTrack) {
        return column.toString() + " (" + originTrack + ")";
    }

    /**
     * Matches only the exact, case-sensitive keys "gene_id" and "ensembl gene id"; such pairs
     * become db_xref links below and are dropped by calculateAnnotationKeys when db_xrefs are
     * excluded.
     */
    public static boolean isGeneLink(ClcKeyValue kv) {
        String key = kv.getKey().toString();
        return key.equals("gene_id") || key.equals("ensembl gene id");
    }

    /**
     * @param newAnnotatable          The annotatable which receives the overlap annotations.
     * @param mainItem                The TrackItem to annotate.
     * @param overlappingList         The iterators over all TrackItems which we must check for being overlapping.
     * @param isOverlapping           The predicate telling whether two TrackItems are overlapping.
     * @param noDuplicateAnnotations  Whether the resulting annotation set for the given annotatable should filtered for duplicates.
     * @param alwaysAddAnnotationKeys The keys in this list are always added first; a key without overlapping annotations
     *                                is added with a null value.
     */
    public static void annotateFeatureOrVariant(Annotatable newAnnotatable,
                                                TrackItem<?> mainItem,
                                                List<Iterator<TrackItem<?>>> overlappingList,
                                                BiPredicate<TrackItem<?>, TrackItem<?>> isOverlapping,
                                                boolean noDuplicateAnnotations,
                                                List<String> alwaysAddAnnotationKeys) {
        // Every pair from all iterators is collected before anything is written, so the grouping
        // below sees values from all overlap tracks together.
        List<ClcKeyValue> annotationsAndDbXrefs = new ArrayList<>();

        // Each iterator is consumed to its end here, including items that fail the overlap
        // predicate.
        for (Iterator<TrackItem<?>> overlapping : overlappingList) {
            while (overlapping.hasNext()) {
                TrackItem<?> next = overlapping.next();
                if(!isOverlapping.test(mainItem, next)) {
                    continue;
                }

                Object item = next.get();
                String overlappingTrackName = next.getTracklet().getTrack().getName();
                // An empty track name is replaced by a fixed label, which then serves as this
                // item's own key and as the suffix of its column names.
                if (overlappingTrackName.equals(""))
                    overlappingTrackName = "Overlapping annotation";
                if (item instanceof Feature) {
                    Feature f = (Feature) item;
                    // The first pair for each item has the track name as its key and the item name
                    // as its value, matching the per-track name column that
                    // calculateAnnotationKeys lists first.
                    annotationsAndDbXrefs.add(new ClcKeyValue(overlappingTrackName, f.getName()));
                    NoRemovalIterator<ClcKeyValue> annotationIterator = f.getAnnotationIterator();
                    while (annotationIterator.hasNext()) {
                        ClcKeyValue kv = annotationIterator.next();
                        // Gene-link pairs are expanded by getGeneLinks into db_xref pairs instead
                        // of getting a track-suffixed column.
                        if (isGeneLink(kv)) {
                            annotationsAndDbXrefs.addAll(getGeneLinks(kv, f.getName()));
                        } else {
                            prepareAnnotation(annotationsAndDbXrefs, kv, overlappingTrackName);
                        }
                    }
                } else if (item instanceof Variant) {
                    Variant v = (Variant) item;
                    // The value is the position string from variantUserString, for example "10:"
                    // followed by the alteration text.
                    annotationsAndDbXrefs.add(new ClcKeyValue(overlappingTrackName, variantUserString(v)));
                    NoRemovalIterator<ClcKeyValue> annotationIterator = v.getAnnotationIterator();
                    while (annotationIterator.hasNext()) {
                        ClcKeyValue kv = annotationIterator.next();
                        prepareAnnotation(annotationsAndDbXrefs, kv, overlappingTrackName);
                    }
                    // db_xrefs are added under the plain key "db_xref" with no track suffix, so
                    // values from different tracks share one key.
                    if (v.getDbXrefs() != null) {
                        for (String dbXref : v.getDbXrefs()) {
                            annotationsAndDbXrefs.add(new ClcKeyValue("db_xref", dbXref));
                        }
                    }
                } else if (item instanceof StatisticalComparisonTrackItem) {
                    StatisticalComparisonTrackItem statItem = (StatisticalComparisonTrackItem) item;
                    annotationsAndDbXrefs.add(new ClcKeyValue(overlappingTrackName, statItem.getName()));
                    // Fold change is turned into an ordinary annotation under the first
                    // STAT_TRACK_EXTRA_ANNOTATIONS name, giving it the same "name (track)" column
                    // that calculateAnnotationKeys adds for statistical comparison tracks.
                    prepareAnnotation(annotationsAndDbXrefs, new ClcKeyValue(STAT_TRACK_EXTRA_ANNOTATIONS.get(0), statItem.getFoldChange()), overlappingTrackName);
                    NoRemovalIterator<ClcKeyValue> annotationIterator = statItem.getAnnotationIterator();
                    while (annotationIterator.hasNext()) {
                        ClcKeyValue kv = annotationIterator.next();
                        prepareAnnotation(annotationsAndDbXrefs, kv, overlappingTrackName);
                    }
                    // Requests a fresh annotation iterator, because the loop above has already
                    // consumed the earlier one; each extracted database identifier becomes a
                    // db_xref pair.
                    EnumMap<DatabaseIdentifierTagPropertyEnum, String> map = DatabaseIdentifierTagPropertyTools.getDatabaseIdentifiers(statItem.getAnnotationIterator());
                    for (String dbXref : map.values()) {
                        annotationsAndDbXrefs.add(new ClcKeyValue("db_xref", dbXref));
                    }
                } else {
                    // Any other item type aborts the whole call with an unchecked exception, after
                    // some pairs may already have been collected but before any are written.
                    throw new RuntimeException("Expected Feature or Variant, type was " + item.getClass().getCanonicalName());
                }
            }
        }

        // group the annotations by key so they can easily be put forward
        Map<String, List<ClcKeyValue>> keyToAnnotations = new LinkedHashMap<>();
        for (ClcKeyValue kv : annotationsAndDbXrefs) {
            // LinkedHashMap keeps keys in first-seen order; Objects.toString turns a null key into
            // the string "null".
            keyToAnnotations.computeIfAbsent(Objects.toString(kv.getKey()), k -> new ArrayList<>()).add(kv);
        }

        // add keys that must always be added
        for (String alwaysAddKey : alwaysAddAnnotationKeys) {
            // Removing the key stops the loop below from writing its values a second time; the
            // order of alwaysAddAnnotationKeys sets the order in which these keys are written.
            List<ClcKeyValue> kvs = keyToAnnotations.remove(alwaysAddKey);
            List<ClcKeyValue> addKvs;
            if (kvs != null) {
                addKvs = kvs;
            } else {
                // A key with no overlapping values still gets one null-valued pair, so the target
                // receives an entry for every key in the list.
                addKvs = List.of(new ClcKeyValue(alwaysAddKey, null));
            }

            // When noDuplicateAnnotations is false, every pair is written even if an equal pair is
            // already on the target.
            for (ClcKeyValue addKv : addKvs) {
                if (!noDuplicateAnnotations || isNewAnnotation(addKv, newAnnotatable)) { // lazy or here means we're calculating less
                    newAnnotatable.addAnnotation(addKv.getKey(), addKv.getValue());
                }
            }
        }

        // add the rest of the annotations except for those which have been previously added
        for (List<ClcKeyValue> kvs : keyToAnnotations.values()) {
            for (ClcKeyValue kv : kvs) {
                if (!noDuplicateAnnotations || isNewAnnotation(kv, newAnnotatable)) { // lazy or here means we're calculating less
                    newAnnotatable.addAnnotation(kv.getKey(), kv.getValue());
                }
            }
        }
    }

    /**
     * Returns false only if the target already holds this key with a value whose pair equals kv
     * under ClcKeyValue.equals. Pairs written earlier in the same call are already on the target,
     * so repeats across overlapping items of one main item are removed as well.
     */
    private static boolean isNewAnnotation(ClcKeyValue kv, Annotatable newAnnotatable) {
        if (newAnnotatable.getAnnotationKeys().contains(kv.getKey())) {
            Object[] annotation = newAnnotatable.getAnnotation(kv.getKey());
            for (Object value : annotation) {
                ClcKeyValue oldKV = new ClcKeyValue(kv.getKey(), value);
                if (oldKV.equals(kv)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds an ordered, duplicate-free column list. It first lists every track name, then goes
     * track by track, adding the fold-change column for statistical comparison tracks and then
     * "key (track)" for each annotation key found on any item of any chromosome. For example,
     * tracks A and B, where A has items with keys x and y, give [A, B, x (A), y (A), ...]. The
     * list is built by reading every item, so its cost grows with track size.
     */
    public static List<String> calculateAnnotationKeys(List<ClcObject> tracks, boolean excludeDbXref) throws AlgoException {
        ArrayList<String> result = new ArrayList<>();
        // The seen-set guards every add, so two tracks with the same name produce a single entry.
        Set<String> annotationKeysSeen = new HashSet<>();

        for (ClcObject overlapTrackObj : tracks) {
            Track<?> overlapTrack = (Track<?>) overlapTrackObj;
            result.add(overlapTrack.getName());
            annotationKeysSeen.add(overlapTrack.getName());
        }

        for (ClcObject overlapTrackObj : tracks) {
            Track<?> overlapTrack = (Track<?>) overlapTrackObj;

            // The fold-change column is placed before the keys that the scan finds for the same
            // track.
            if (overlapTrackObj instanceof StatisticalComparisonTrack) {
                for (String annotationName : OverlapAlgoUtil.STAT_TRACK_EXTRA_ANNOTATIONS) {
                    String annotationKey = columnName(annotationName, overlapTrack.getName());
                    if (!annotationKeysSeen.contains(annotationKey)) {
                        result.add(annotationKey);
                        annotationKeysSeen.add(annotationKey);
                    }
                }
            }

            for (Chromosome chromosome : overlapTrack.getGenome().getChromosomes()) {
                TrackCursor<?> cursor = overlapTrack.getTracklet(chromosome).getCursor();
                while (cursor.hasNext()) {
                    TrackItem<?> next = cursor.next();
                    Object entry = next.get();
                    NoRemovalIterator<ClcKeyValue> annotationIterator = null;
                    if (entry instanceof Annotatable) {
                        Annotatable a = (Annotatable) entry;
                        annotationIterator = a.getAnnotationIterator();
                    } else {
                        // A single item that is not Annotatable aborts the whole calculation.
                        throw new AlgoException("Overlapping track contained non-annotateable items.");
                    }

                    while (annotationIterator.hasNext()) {
                        ClcKeyValue kv = annotationIterator.next();
                        // With excludeDbXref set, both gene links and db_xref pairs are skipped
                        // and get no column.
                        if (excludeDbXref && (isGeneLink(kv) || QualifierRecognizer.isDbXref(kv))) {
                            continue;
                        }

                        // The key is passed through QualifierRecognizer.getDbXrefKey before the
                        // track suffix is added.
                        String annotationKey = columnName(QualifierRecognizer.getDbXrefKey(kv), overlapTrack.getName());
                        if (!annotationKeysSeen.contains(annotationKey)) {
                            result.add(annotationKey);
                            annotationKeysSeen.add(annotationKey);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Adds one to stored positions; start 9 and end 12 give "10_13:" plus the alteration, while a
     * span under two, such as start 9 and end 10, gives "10:" plus the alteration.
     */
    private static String variantUserString(Variant v) {
        SequenceAlteration seqAlt = v.getSequenceAlteration();
        if (seqAlt.getEnd() - seqAlt.getStart() >= 2) {
            return String.format("%d_%d:%s", seqAlt.getStart() + 1, seqAlt.getEnd() + 1,
                    seqAlt.getAlterationString());
        } else {
            return String.format("%d:%s", seqAlt.getStart() + 1, seqAlt.getAlterationString());
        }
    }

    /**
     * A db_xref pair is added twice: once unchanged under its own key, and once under a column
     * built from the qualifier's short name and the track. Any other pair is added only once,
     * under its track-suffixed key.
     */
    private static void prepareAnnotation(List<ClcKeyValue> annotationsAndDbXrefs, ClcKeyValue kv, String overlappingTrackName) {
        if (QualifierRecognizer.isDbXref(kv)) {
            annotationsAndDbXrefs.add(kv);
            QualifierRecognizer qr = QualifierRecognizer.checkForDbXref(kv);
            annotationsAndDbXrefs.add(new ClcKeyValue(columnName(qr.getShortName(), overlappingTrackName), kv.getValue()));
        } else {
            annotationsAndDbXrefs.add(new ClcKeyValue(columnName(kv.getKey(), overlappingTrackName), kv.getValue()));
        }
    }

    /**
     * A value of exactly 15 characters starting with "ENS" also yields a "GeneCards:" db_xref,
     * using the feature name, or the value itself when the name is empty. The raw value is then
     * always added as a db_xref. If the key is not a gene link, the result is an empty list.
     */
    private static List<ClcKeyValue> getGeneLinks(ClcKeyValue kv, String featureName) {
        List<ClcKeyValue> res = new ArrayList<>();
        if (isGeneLink(kv)) {
            String ensemblValue = kv.getValue().toString();
            if (ensemblValue.length() == 15 && ensemblValue.startsWith("ENS")) {
                String geneCardId = featureName.equals("") ? ensemblValue : featureName;
                res.add(new ClcKeyValue("db_xref", "GeneCards:" + geneCardId));
            }
            res.add(new ClcKeyValue("db_xref", ensemblValue));
        }
        return res;
    }

    /**
     * The same four track types are allowed for both input and overlap tracks; the list is copied
     * so the helper receives two separate list objects.
     */
    public static boolean checkParametersAndInputForFilterAndAnnotateAlgos(Target<String> problems,
                                                                           KnownEndIterator<? extends ClcObject> inputObjectsIterator,
                                                                           List<ClcObject> params,
                                                                           boolean checkGenomeCompatibility) {

        List<Class<?>> allowedInputTypes = CreateList.of(FeatureTrack.class, VariantTrack.class, ExpressionTrack.class, StatisticalComparisonTrack.class);
        String incompatibleInputMessage = "Input track must be either of type annotation, variant, expression or statistical comparison.";
        List<Class<?>> allowedParameterKeyTypes = new ArrayList<>(allowedInputTypes);
        String incompatibleParamMessage = "Overlap track must be either of type annotation, variant, expression or statistical comparison.";
        return checkParametersAndInputHelper(problems, inputObjectsIterator, allowedInputTypes, incompatibleInputMessage, params,
                allowedParameterKeyTypes, incompatibleParamMessage, checkGenomeCompatibility);
    }

    /**
     * Returns false at the first wrong type, mixed input types or empty overlap list, after
     * reporting it to problems. An empty input iterator returns true without checking params.
     * Overlap tracks are rechecked for each input. An incompatible genome adds a message but still
     * lets the method return true.
     */
    static boolean checkParametersAndInputHelper(Target<String> problems,
                                                 KnownEndIterator<? extends ClcObject> inputObjectsIterator,
                                                 List<Class<?>> allowedInputTypes,
                                                 String incompatibleInputTypeMessage,
                                                 List<ClcObject> params,
                                                 List<Class<?>> allowedParameterTypes,
                                                 String incompatibleParameterTypeMessage,
                                                 boolean checkGenomeCompatibility) {

        String inputTrackType = null;

        while (inputObjectsIterator.hasNext()) {
            ClcObject input = inputObjectsIterator.next();

            // Check input
            if (!checkType(input, allowedInputTypes, incompatibleInputTypeMessage, problems)) {
                return false;
            }

            // All input tracks must have the same type
            if (inputTrackType == null) {
                inputTrackType = input.getTypeName();
            } else if (!inputTrackType.equals(input.getTypeName())) {
                problems.put("Input tracks must all be the same type.");
                return false;
            }

            // Check params
            if (params.size() == 0) {
                problems.put("No overlap track specified");
                return false;
            }

            for (ClcObject param : params) {
                if (!checkType(param, allowedParameterTypes, incompatibleParameterTypeMessage, problems)) {
                    return false;
                }

                if (checkGenomeCompatibility) {
                    // The assert runs only with assertions enabled; without it, a non-Track object
                    // would fail at the casts below with ClassCastException.
                    assert (param instanceof Track) && (input instanceof Track) : "The 'overlap' tools are stricktly track tools";
                    Genome paramGenome = ((Track<?>) param).getGenome();
                    if (!((Track<?>) input).getGenome().isCompatible(paramGenome)) {
                        problems.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Accepts the object if its class is any allowed type or a subclass of one; the error message
     * is cleared on the first match, otherwise it is reported once and false is returned.
     */
    private static final boolean checkType(ClcObject input, List<Class<?>> allowedTypes, String errorMessage, Target<String> problems) {
        String msg = errorMessage;
        for (Class<?> type : allowedTypes) {
            if (type.isAssignableFrom(input.getClass())) {
                msg = null;
                break;
            }
        }

        if (msg != null) {
            problems.put(msg);
            return false;
        }
        return true;
    }
}
