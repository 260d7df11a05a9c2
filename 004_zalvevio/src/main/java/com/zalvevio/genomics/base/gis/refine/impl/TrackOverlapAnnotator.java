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
import com.zalvevio.api.genomics.base.gis.TrackOverlapTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods for finding and annotating overlaps between tracks.
 */
public class TrackOverlapAnnotator {
    // The annotation key used when annotating with the fold change when working with Statistical Comparison Tracks
    public static final List<String> foldChangeNames = new LinkedList<String>(Arrays.asList(EffectSizeTagPropertyEnum.FOLD_CHANGE.getName()));

    /**
     * Get an annotation name of the format "name (annotationName)"
     *
     * @param name the name to put outside of the parenthesis.
     * @param annotationName the name of the track (to put in the parenthesis).
     * @return see description.
     */
    public static String withSourceName(Object name, String annotationName) {
        return name.toString() + " (" + annotationName + ")";
    }

    /**
     * Checks whether the annotation key denotes a gene identifier.
     *
     * @param kvp   the annotation to check.
     * @return true if the key is "gene_id" or "ensembl gene id".
     */
    public static boolean isGeneIdentifier(ClcKeyValue kvp) {
        String key = kvp.getKey().toString();
        return (key.equals("gene_id") || key.equals("ensembl gene id"));
    }

    /**
     * From a list of iterators adds annotations for items in those iterators
     * that overlap the given anchor. The annotation is added to 'item'. If onlyNew is true
     * the annotation is only added if there is no annotation with the same key and value on 'item'.
     *
     * @param item              the item receiving the annotations.
     * @param anchor            the track item that overlapping items are compared with.
     * @param overlappingJobs   iterators over the candidate overlapping items.
     * @param onlyNew           whether to skip annotations already present on 'item'.
     */
    public static void addOverlappingAnnotations(Annotatable item, TrackItem<?> anchor, List<Iterator<TrackItem<?>>> overlappingJobs, boolean onlyNew) {
        // Collect tag/value pairs in annotations list
        for (Iterator<TrackItem<?>> trackIt : overlappingJobs) {
            while (trackIt.hasNext()) {
                TrackItem<?> overlappingItem = trackIt.next();
                // The iterators may yield items that do not overlap the anchor; these are skipped.
                // Every iterator is consumed completely.
                if (!TrackOverlapTools.isOverlapping(anchor, overlappingItem))
                    continue;
                Object overlapItem = overlappingItem.get();
                String trackName = overlappingItem.getTracklet().getTrack().getName();
                // Without a name the keys would read like "note ()", so a fixed label is used
                // instead.
                if (trackName.equals(""))
                    trackName = "Overlapping annotation";
                List<ClcKeyValue> annotations = new ArrayList<ClcKeyValue>();
            	if (overlapItem instanceof Feature) {
            	    Feature f = (Feature) overlapItem;
                    // The first entry is keyed by the bare track name, matching the column
                    // collectAnnotationKeys lists first for each track.
                    annotations.add(new ClcKeyValue(trackName, f.getName()));
            		NoRemovalIterator<ClcKeyValue> it = f.getAnnotationIterator();
            		while (it.hasNext()) {
                        ClcKeyValue kvp = it.next();
                        // Special case to handle gene_id
                        if (isGeneIdentifier(kvp)) {
                            // Gene ids become unprefixed db_xref values rather than "key (track)"
                            // entries. This lets collectAnnotationKeys leave them out when
                            // skipGeneid is set.
                            List<ClcKeyValue> geneIds = expandGeneIdXrefs(kvp, f.getName());
                            annotations.addAll(geneIds);
                        } else {
                            addPrefixedAnnotation(annotations, kvp, trackName);
                        }
            		}
    			} else if (overlapItem instanceof Variant){
                    Variant variant = (Variant) overlapItem;
                    annotations.add(new ClcKeyValue(trackName, formatVariantLocation(variant)));
                    NoRemovalIterator<ClcKeyValue> variantAnnotationIt = variant.getAnnotationIterator();
                    while (variantAnnotationIt.hasNext()) {
                        ClcKeyValue ann = variantAnnotationIt.next();
                        addPrefixedAnnotation(annotations, ann, trackName);
                    }
                    // A variant may have no db_xrefs at all (null).
                    if (variant.getDbXrefs() != null) {
                        for (String xref : variant.getDbXrefs()) {
                            annotations.add(new ClcKeyValue("db_xref", xref));
                        }
                    }
                } else if (overlapItem instanceof StatisticalComparisonTrackItem) {
                    StatisticalComparisonTrackItem scItem = (StatisticalComparisonTrackItem) overlapItem;
                    annotations.add(new ClcKeyValue(trackName, scItem.getName()));
                    // Produces the key "<fold change name> (trackName)", the same one
                    // collectAnnotationKeys lists for statistical comparison tracks. Only the
                    // first name in foldChangeNames is used here.
                    addPrefixedAnnotation(annotations, new ClcKeyValue(foldChangeNames.get(0), scItem.getFoldChange()), trackName);
                    NoRemovalIterator<ClcKeyValue> scAnnotationIt = scItem.getAnnotationIterator();
                    while (scAnnotationIt.hasNext()) {
                        ClcKeyValue ann = scAnnotationIt.next();
                        addPrefixedAnnotation(annotations, ann, trackName);
                    }
                    // Now we need the database identifiers
                    Map<?, String> xrefMap = DatabaseIdentifierTagPropertyTools.getDatabaseIdentifiers(scItem.getAnnotationIterator());
                    for (String qualifier : xrefMap.values()) {
                        annotations.add(new ClcKeyValue("db_xref", qualifier));
                    }
                } else {
            	    // Any other item type aborts the whole call. Annotations already added to
            	    // 'item' from earlier overlapping items stay in place.
            	    throw new RuntimeException("Expected Feature or Variant, type was " + overlapItem.getClass().getCanonicalName());
                }
                // Each pair is checked against 'item' as it stands at that moment. Pairs added
                // earlier in this call therefore count as existing too.
                if (onlyNew) {
                    for (ClcKeyValue kvp : annotations) {
                        if (isNewAnnotation(kvp, item)) {
                            item.addAnnotation(kvp.getKey(), kvp.getValue());
                        }
                    }
                } else {
                    for (ClcKeyValue kvp : annotations) {
                        item.addAnnotation(kvp.getKey(), kvp.getValue());
                    }
                }
            }
        }
    }

    /**
     * The new annotation is only new if there is no existing annotation with that key and value
     *
     * @param kvp           the new annotation
     * @param existingTags  the existing annotation
     * @return  true if new, false otherwise
     */
    private static boolean isNewAnnotation(ClcKeyValue kvp, Annotatable existingTags) {
        // A pair is a duplicate only if both key and value match. An absent key always counts as
        // new.
        if (existingTags.getAnnotationKeys().contains(kvp.getKey()))
            for (Object value : existingTags.getAnnotation(kvp.getKey())) {
                ClcKeyValue existingKvp = new ClcKeyValue(kvp.getKey(), value);
                if (existingKvp.equals(kvp))
                    return false;
            }
        return true;
    }

    /**
     * Collects the names of the annotation keys for the annotations on the tracks.
     * If any of the inputs are statistical comparison tracks the named fold change when used
     * as overlap will be added as well (foldChangePrefix + trackName).
     * Annotation keys are added in the format "key (trackName)".
     *
     * @param overlapTracks     list of tracks.
     * @param skipGeneid        set to true if gene id's and db xrefs should be skipped.
     * @return see description
     *
     * @throws AlgoException if a track contains items that are not annotatable.
     */
    public static List<String> collectAnnotationKeys(List<ClcObject> overlapTracks, boolean skipGeneid) throws AlgoException {
        List<String> annotationNames = new ArrayList<String>();
        Set<String> existingAnnotations = new HashSet<String>();
        for (ClcObject track : overlapTracks) {
            // An element that is not a Track fails here with ClassCastException.
            Track overlapTrack = (Track) track;
            // Track names go first, in input order. They are not deduplicated against each other,
            // so two tracks with the same name list it twice.
            annotationNames.add(overlapTrack.getName());
            existingAnnotations.add(overlapTrack.getName());
        }
        for (ClcObject track : overlapTracks) {
            Track overlapTrack = (Track) track;
            if (track instanceof StatisticalComparisonTrack) {
                for (String foldChangeName : foldChangeNames) {
                    String name = withSourceName(foldChangeName, overlapTrack.getName());
                    if (!existingAnnotations.contains(name)) {
                        annotationNames.add(name);
                        existingAnnotations.add(name);
                    }
                }
            }
            Genome genome = overlapTrack.getGenome();
            // Every item on every chromosome is scanned, so cost grows with track size. Keys
            // appear in the order first seen.
            for (Chromosome chromosome : genome.getChromosomes()) {
                TrackCursor cursor = overlapTrack.getTracklet(chromosome).getCursor();
                while (cursor.hasNext()) {
                    TrackItem<?> trackItem = cursor.next();
                    Object it = trackItem.get();
                    // The first non-annotatable item aborts key collection for all tracks.
                    if (!(it instanceof Annotatable))
                        throw new AlgoException("Overlapping track contained non-annotateable items.");
                    Annotatable annotatable = (Annotatable) it;
                    NoRemovalIterator<ClcKeyValue> nrIt = annotatable.getAnnotationIterator();
                    while (nrIt.hasNext()) {
                        ClcKeyValue kvp = nrIt.next();
                        if (skipGeneid && isGeneIdentifier(kvp))
                            continue;   // Skip gene_id since it may be a very frequent term
                        if (skipGeneid && QualifierRecognizer.isDbXref(kvp))
                            continue;
                        String name = withSourceName(QualifierRecognizer.getDbXrefKey(kvp), overlapTrack.getName());
                        if (!existingAnnotations.contains(name)) {
                            annotationNames.add(name);
                            existingAnnotations.add(name);
                        }
                    }
                }
            }
        }

        return annotationNames;
    }

    /**
     * Formats the location and alteration of a variant as "start:alteration",
     * or "start_end:alteration" when it spans more than one position (1-based).
     *
     * @param v the variant.
     * @return the formatted location.
     */
    private static String formatVariantLocation(Variant v) {
        SequenceAlteration sav = v.getSequenceAlteration();
        // A span of two or more positions between start and end prints as a range, otherwise only
        // the start. Both are shifted to 1-based. Example: start 99, end 101 gives "100_102:alt",
        // and start 99, end 100 gives "100:alt".
        if (sav.getEnd() - sav.getStart() >= 2) {
            return String.format("%d_%d:%s", (sav.getStart() + 1), (sav.getEnd() + 1), sav.getAlterationString());
        } else {
            return String.format("%d:%s", (sav.getStart() + 1), sav.getAlterationString());
        }
    }

    /**
     * Adds an annotation with a prefixed name. For db_xref qualifiers the name is added
     * as both a db_xref (as is) and with the name as a prefix.
     *
     * @param annotations   where to add annotations. For db_xref qualifiers the base annotation
     *                      is added prior to the prefixed annotation.
     * @param kvp           the annotation to add.
     * @param trackName     the name to prepend to the annotation name.
     */
    private static void addPrefixedAnnotation(List<ClcKeyValue> annotations, ClcKeyValue kvp, String trackName) {
        if (QualifierRecognizer.isDbXref(kvp)) {
            // Add super class db_xref key
            annotations.add(kvp);
            QualifierRecognizer dbXref = QualifierRecognizer.checkForDbXref(kvp);
            annotations.add(new ClcKeyValue(withSourceName(dbXref.getShortName(), trackName), kvp.getValue()));
        } else {
            annotations.add(new ClcKeyValue(withSourceName(kvp.getKey(), trackName), kvp.getValue()));
        }
    }

    /**
     * Expand a gene_id xref annotation.
     *
     * @param kvp   the gene id annotation.
     * @param name  the feature name used for the GeneCards reference, if not empty.
     * @return the db_xref annotations created from the gene id.
     */
    private static List<ClcKeyValue> expandGeneIdXrefs(ClcKeyValue kvp, String name) {
        List<ClcKeyValue> annotations = new ArrayList<ClcKeyValue>();
        // Only the keys "gene_id" and "ensembl gene_id" produce entries. Any other key, including
        // one that isGeneIdentifier accepted, returns an empty list.
        if (kvp.getKey().toString().equals("gene_id") || kvp.getKey().toString().equals("ensembl gene_id")) {
            String geneName = kvp.getValue().toString();
            // Ensembl style identifiers also get a GeneCards reference
            if (geneName.length()==15 && geneName.startsWith("ENS")) {
                String xref = geneName;
                if (!name.equals(""))
                    xref = name;
                annotations.add(new ClcKeyValue("db_xref", "GeneCards:" + xref));
            }
            annotations.add(new ClcKeyValue("db_xref", geneName));
        }
        return annotations;
    }

    /**
     * Checks opens on 'reference' and 'query' and checks that all
     * elements are tracks of a certain type.
     *
     * @param messages          target used to store messages if validation fails.
     * @param reference         open for reference tracks.
     * @param query             query tracks.
     * @param checkAssertions   if true also checks that all tracks have compatible genomes
     * @return true if the input is valid
     */
    public static boolean validateTrackInputs(Target<String> messages, KnownEndIterator<? extends ClcObject> reference, List<ClcObject> query, boolean checkAssertions) {
        // Reference and query accept the same types. The query gets its own copy of the list.
        List<Class<?>> allowedTypes = CreateList.of(FeatureTrack.class, VariantTrack.class, ExpressionTrack.class, StatisticalComparisonTrack.class);
        return validateTracks(messages, reference, allowedTypes, "Input track must be either of type annotation, variant, expression or statistical comparison.",
                    query, new ArrayList<Class<?>>(allowedTypes), "Overlap track must be either of type annotation, variant, expression or statistical comparison.", checkAssertions);
    }

    /**
     * Checks opens on 'reference' and 'query' and checks that all
     * elements are of the allowed types.
     *
     * Only tracks are supported for overlap and the two lists should contain the same
     * genome.
     *
     * @param messages          target used to store messages if validation fails.
     * @param reference         open for reference tracks.
     * @param refAllowedTypes   allowed types for reference tracks.
     * @param refMessage        the error message to display when a reference track has the wrong type.
     * @param query             open for query tracks
     * @param queryAllowedTypes allowed types for query tracks.
     * @param queryMessage      the error message to display when a query track has the wrong type.
     * @param checkAssertions   if true also checks that all tracks have compatible genomes
     * @return true if the input is valid
     */
    static boolean validateTracks(Target<String> messages, KnownEndIterator<? extends ClcObject> reference, List<Class<?>> refAllowedTypes, String refMessage,
                                  List<ClcObject> query, List<Class<?>> queryAllowedTypes, String queryMessage, boolean checkAssertions) {
        String refTypeName = null;
        // Query tracks are checked once per reference object. With no reference objects this
        // returns true without looking at the query list at all, even when it is empty.
        while (reference.hasNext()) {
            ClcObject refObj = reference.next();
            if (!isOfAllowedType(refObj, refAllowedTypes, refMessage, messages))
                return false;
            // The first reference object fixes the expected type name, and every later one must
            // match it exactly.
            if (refTypeName == null) {
                refTypeName = refObj.getTypeName();
            } else if (!refTypeName.equals(refObj.getTypeName())) {
                messages.put("Input tracks must all be the same type.");
                return false;
            }
            // An empty query is only reported when at least one reference object exists.
            if (query.size() == 0) {
                messages.put("No overlap track specified");
                return false;
            }
            for (ClcObject qObj : query) {
                if (!isOfAllowedType(qObj, queryAllowedTypes, queryMessage, messages))
                    return false;

                if (checkAssertions) {
                    // Asserts run only with -ea. Without them, a non-Track object makes the casts
                    // below throw ClassCastException.
                    assert (qObj instanceof Track && refObj instanceof Track) : "The 'overlap' tools are stricktly track tools";

                    Genome genome = ((Track)qObj).getGenome();
                    // An incompatible genome only records a message. Validation still continues
                    // and can return true.
                    if (!((Track)refObj).getGenome().isCompatible(genome))
                        messages.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
                }
            }
        }
        return true;
    }

    /**
     * Checks whether the object belongs to one of the specified tracks.
     *
     * @param inputObject           object to check
     * @param allowedSubclasses     list of allowed classes
     * @param errNotAllowed         error message to display in case of error
     * @param messages              target where messages are stored.
     * @return  true if valid else false
     */
    private static final boolean isOfAllowedType(ClcObject inputObject, List<Class<?>> allowedSubclasses, String errNotAllowed, Target<String> messages) {
        String error = errNotAllowed;
        for (Class<?> allowedSubclass : allowedSubclasses) {
            // isAssignableFrom also accepts subclasses of the allowed types.
            if (allowedSubclass.isAssignableFrom(inputObject.getClass())) {
                error = null;
                break;
            }
        }
        if (error != null) {
            messages.put(error);
            return false;
        }
        return true;
    }
}
