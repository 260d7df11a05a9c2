/*
 * Builds one custom reference data set from downloaded objects. It adds the reference track as the
 * SEQUENCE element, then walks every non-ignored source with objects. Objects are routed to an
 * element type by exact source name, except for the "Genome Annotations" source, whose feature
 * tracks are typed by the feature types they contain. A context object keeps one element builder
 * per type, so sources that share a type end up in one element. The steps must run in order: begin
 * the data set, add items, finish all elements, then finish the data set.
 */
package com.zalvevio.genomics.base.gis.download.refdata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.download.FileSource;
import com.zalvevio.api.clc.download.Source;
import com.zalvevio.api.clc.referencedata.ReferenceDataElementType;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.genomics.base.referencedata.custom.CustomReferenceDataElementBuilder;
import com.zalvevio.api.genomics.base.referencedata.custom.CustomReferenceDataException;
import com.zalvevio.api.genomics.base.referencedata.custom.CustomReferenceDataFacade;
import com.zalvevio.api.genomics.base.referencedata.custom.CustomReferenceDataFacadeManager;
import com.zalvevio.api.genomics.base.referencedata.custom.CustomReferenceDataItemBuilder;
import com.zalvevio.api.genomics.base.referencedata.custom.CustomReferenceDataSetBuilder;
import com.zalvevio.genomics.base.gis.download.DownloadedObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/*
 * There is coupling between type of sources and the reference data type.
 */
class GenomicsReferenceDataSetCreator {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, GenomicsReferenceDataSetCreator.class);
    /**
     * Keys are matched with exact, case-sensitive string equality. Several names share a type:
     * both clinical names map to CLINVAR, and twelve population codes map to HAPMAP. Because the
     * context reuses builders per type, all their objects merge into a single element.
     */
    private static final Map<String, ReferenceDataElementType> SOURCE_NAME_TO_TYPE = new HashMap<>();
    /**
     * Sources with these names are skipped by createReferenceDataSet before their objects are even
     * fetched.
     */
    private static final Collection<String> DELIBERATELY_IGNORE_SOURCE_NAMES;
    /**
     * The one source whose objects are split by feature type instead of being looked up in
     * SOURCE_NAME_TO_TYPE.
     */
    private static final String GENOME_ANNOTATIONS_SOURCE_NAME = "Genome Annotations";
    private static final Collection<String> SPECIAL_HANDLE_SOURCE_NAMES;
    private final CustomReferenceDataFacade customReferenceDataFacade;

    static {
        // Objects from a source named "sequence" join the same SEQUENCE element that already holds
        // the reference track.
        SOURCE_NAME_TO_TYPE.put("sequence", ReferenceDataElementType.SEQUENCE);
        SOURCE_NAME_TO_TYPE.put("dbsnp variants", ReferenceDataElementType.DBSNP);
        SOURCE_NAME_TO_TYPE.put("dbsnp (common) variants", ReferenceDataElementType.DBSNP_COMMON);
        SOURCE_NAME_TO_TYPE.put("chromosome bands (ideogram)", ReferenceDataElementType.CYTOGENETIC_IDEOGRAM);
        SOURCE_NAME_TO_TYPE.put("1000GENOMES-phase_3", ReferenceDataElementType.THOUSAND_GENOMES);
        SOURCE_NAME_TO_TYPE.put("clinical associated variants", ReferenceDataElementType.CLINVAR);
        SOURCE_NAME_TO_TYPE.put("clinical variants in dbSNP", ReferenceDataElementType.CLINVAR);
        SOURCE_NAME_TO_TYPE.put("ASW", ReferenceDataElementType.HAPMAP);
        SOURCE_NAME_TO_TYPE.put("CHB", ReferenceDataElementType.HAPMAP);
        SOURCE_NAME_TO_TYPE.put("CHD", ReferenceDataElementType.HAPMAP);
        SOURCE_NAME_TO_TYPE.put("GIH", ReferenceDataElementType.HAPMAP);
        SOURCE_NAME_TO_TYPE.put("LWK", ReferenceDataElementType.HAPMAP);
        SOURCE_NAME_TO_TYPE.put("MEX", ReferenceDataElementType.HAPMAP);
        SOURCE_NAME_TO_TYPE.put("MKK", ReferenceDataElementType.HAPMAP);
        SOURCE_NAME_TO_TYPE.put("TSI", ReferenceDataElementType.HAPMAP);
        SOURCE_NAME_TO_TYPE.put("CEU", ReferenceDataElementType.HAPMAP);
        SOURCE_NAME_TO_TYPE.put("HCB", ReferenceDataElementType.HAPMAP);
        SOURCE_NAME_TO_TYPE.put("JPT", ReferenceDataElementType.HAPMAP);
        SOURCE_NAME_TO_TYPE.put("YRI", ReferenceDataElementType.HAPMAP);
        SOURCE_NAME_TO_TYPE.put("AFR", ReferenceDataElementType.THOUSAND_GENOMES);
        SOURCE_NAME_TO_TYPE.put("AMR", ReferenceDataElementType.THOUSAND_GENOMES);
        SOURCE_NAME_TO_TYPE.put("ASN", ReferenceDataElementType.THOUSAND_GENOMES);
        SOURCE_NAME_TO_TYPE.put("EUR", ReferenceDataElementType.THOUSAND_GENOMES);

        // Intentionally ignored
        DELIBERATELY_IGNORE_SOURCE_NAMES = Arrays.asList(
                "variants"
        );

        SPECIAL_HANDLE_SOURCE_NAMES = Collections.singleton(GENOME_ANNOTATIONS_SOURCE_NAME);
    }

    /**
     * Lets the caller supply the facade that starts data set builders.
     */
    public GenomicsReferenceDataSetCreator(CustomReferenceDataFacade customReferenceDataFacade) {
        this.customReferenceDataFacade = customReferenceDataFacade;
    }

    /**
     * Uses the facade held by CustomReferenceDataFacadeManager.
     */
    public GenomicsReferenceDataSetCreator() {
        this(CustomReferenceDataFacadeManager.getCustomReferenceDataFacade());
    }

    public void createReferenceDataSet(String name, DownloadedObjects downloadedObjects) throws CustomReferenceDataException {
        CustomReferenceDataSetBuilder dataSetBuilder = customReferenceDataFacade.beginCreateCustomDataSet();
        dataSetBuilder.setName(name);
        GenomicsReferenceDataSetContext context = new GenomicsReferenceDataSetContext(dataSetBuilder);

        // The sequence element is begun first, before any source is looked at.
        addReferenceItemForSequence(context, downloadedObjects);
        // Then, fill in the items of each non-ignored source
        Collection<FileSource> sources = downloadedObjects.getSources();
        for (FileSource source : sources) {
            if (isIgnore(source)) {
                continue;
            }
            Collection<? extends ClcObject> objectsForSource = downloadedObjects.getObjectsFrom(source);
            // Sources with no objects never call getBuilderForType, so no empty element is begun
            // for their type.
            if (objectsForSource.size() > 0) {
                addReferenceItemsForSource(context, source, objectsForSource);
            }
        }
        // Every element builder is finished before the data set builder that began them is
        // finished.
        context.finishElements();
        dataSetBuilder.finish();
    }

    /**
     * The single reference track goes through the varargs overload and becomes one item.
     */
    private void addReferenceItemForSequence(GenomicsReferenceDataSetContext context, DownloadedObjects downloadedObjects) {
        CustomReferenceDataElementBuilder elementBuilder = context.getBuilderForType(ReferenceDataElementType.SEQUENCE);
        SymbolTrack referenceTrack = downloadedObjects.getReferenceTrack();
        addObjects(elementBuilder, referenceTrack);
    }

    private void addReferenceItemsForSource(GenomicsReferenceDataSetContext context, FileSource source, Collection<? extends ClcObject> objectsForSource) {
        if (GENOME_ANNOTATIONS_SOURCE_NAME.equals(source.getName())) {
            addReferenceItemsForAnnotations(context, objectsForSource);
        } else {

            // Null when the source name is not a key in SOURCE_NAME_TO_TYPE.
            ReferenceDataElementType type = determineType(source);
            if (type != null) {
                CustomReferenceDataElementBuilder elementBuilder = context.getBuilderForType(type);
                addObjects(elementBuilder, objectsForSource);
            } else {
                // Objects of unmapped sources are dropped with a warning and no exception is
                // thrown.
                LOGGER.warn("Unrecognized type for " + source + ", will not add " + objectsForSource + " to any dataset");
            }
        }
    }

    /**
     * Groups the feature tracks by derived type, then adds at most one track per type. A lone
     * track of a type is used as is; several of a type go through selectTrackToUse.
     */
    private void addReferenceItemsForAnnotations(GenomicsReferenceDataSetContext context, Collection<? extends ClcObject> annotatedObjects) {
        // First determine what objects of what kind we have.
        Map<ReferenceDataElementType, Collection<FeatureTrack>> typeToTracks = new HashMap<>();

        for (ClcObject each : annotatedObjects) {
            if (each instanceof FeatureTrack) {
                FeatureTrack track = (FeatureTrack) each;
                Collection<String> featureTypes = track.getFeatureTypes();
                ReferenceDataElementType type = determineTypeFromFeatureTypes(featureTypes);
                // Tracks whose feature types include none of CDS, gene or mRNA are skipped without
                // a warning.
                if (type == null) {
                    // This can be because e.g. no features in Track
                    continue;
                }
                Collection<FeatureTrack> tracks = typeToTracks.get(type);
                if (tracks == null) {
                    tracks = new ArrayList<>();
                    typeToTracks.put(type, tracks);
                }
                tracks.add(track);
            } else {
                // Any object that is not a FeatureTrack is logged and skipped.
                LOGGER.warn("Expected feature tracks for genome annotations, got " + each);
            }
        }

        for (Map.Entry<ReferenceDataElementType, Collection<FeatureTrack>> entry : typeToTracks.entrySet()) {
            ReferenceDataElementType type = entry.getKey();
            Collection<FeatureTrack> tracks = entry.getValue();
            if (tracks.size() == 1) {
                CustomReferenceDataElementBuilder elementBuilder = context.getBuilderForType(type);
                addObjects(elementBuilder, tracks);
            } else {
                // Several tracks of the same type: pick one by its name
                FeatureTrack track = selectTrackToUse(type, tracks);
                if (track != null) {
                    CustomReferenceDataElementBuilder elementBuilder = context.getBuilderForType(type);
                    addObjects(elementBuilder, track);
                } else {
                    LOGGER.warn("Don't know how to select track to use among multiple tracks of type " + type + " (" + tracks + ")");
                }
            }
        }
    }

    /**
     * Returns the first track in iteration order whose name ends with the suffix for MRNA or
     * GENES. The ArrayList keeps insertion order, so this is the earliest matching track. Returns
     * null for any other type or when no name matches.
     */
    private FeatureTrack selectTrackToUse(ReferenceDataElementType type, Collection<FeatureTrack> tracks) {
        switch (type) {
            case MRNA:
                for (FeatureTrack track : tracks) {
                    if (track.getName().endsWith(" (RNA)")) {
                        return track;
                    }
                }
                return null;
            
            case GENES:
                for (FeatureTrack track : tracks) {
                    if (track.getName().endsWith(" (Gene)")) {
                        return track;
                    }
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Checks in the order CDS, then gene, then mRNA. For example, a track holding both gene and
     * mRNA features is typed GENES, and one holding CDS and gene features is typed CDS.
     */
    private static ReferenceDataElementType determineTypeFromFeatureTypes(Collection<String> featureTypes) {
        if (featureTypes.contains(FeatureTypes.CDS)) {
            return ReferenceDataElementType.CDS;
        }
        if (featureTypes.contains(FeatureTypes.GENE)) {
            return ReferenceDataElementType.GENES;
        }
        if (featureTypes.contains(FeatureTypes.MRNA)) {
            return ReferenceDataElementType.MRNA;
        }
        return null;
    }

    /**
     * Looks the name up in SOURCE_NAME_TO_TYPE and gives null when it is absent.
     */
    static ReferenceDataElementType determineType(FileSource source) {
        String sourceName = source.getName();
        ReferenceDataElementType bySourceName = SOURCE_NAME_TO_TYPE.get(sourceName);
        if (bySourceName != null) {
            return bySourceName;
        }

        return null;
    }

    /**
     * True only for "Genome Annotations".
     */
    static boolean isSpecialHandle(Source source) {
        String sourceName = source.getName();
        return SPECIAL_HANDLE_SOURCE_NAMES.contains(sourceName);
    }

    /**
     * True only for the exact name "variants".
     */
    static boolean isIgnore(FileSource source) {
        String sourceName = source.getName();
        return DELIBERATELY_IGNORE_SOURCE_NAMES.contains(sourceName);
    }

    private void addObjects(CustomReferenceDataElementBuilder elementBuilder,
            ClcObject... objects) {
        // Wraps the varargs array as a list, so both overloads share the item-building loop.
        addObjects(elementBuilder, Arrays.asList(objects));
    }

    private void addObjects(CustomReferenceDataElementBuilder elementBuilder,
            Collection<? extends ClcObject> objects) {
        // Adds one item per object, and each item is begun, filled and finished before the next
        // one starts.
        for (ClcObject each : objects) {
            CustomReferenceDataItemBuilder itemBuilder = elementBuilder.beginItem();
            itemBuilder.setObject(each);
            itemBuilder.finish();
        }
    }

    /**
     * Holds per-type element builders for a single createReferenceDataSet call.
     */
    private class GenomicsReferenceDataSetContext {

        private final CustomReferenceDataSetBuilder dataSetBuilder;
        /**
         * HashMap, so the order in which elements are finished is not specified.
         */
        private final Map<ReferenceDataElementType, CustomReferenceDataElementBuilder> typeToElementBuilder = new HashMap<>();

        public GenomicsReferenceDataSetContext(CustomReferenceDataSetBuilder dataSetBuilder) {
            this.dataSetBuilder = dataSetBuilder;
        }

        /**
         * Begins an element and sets its type only on the first request for that type; later
         * requests return the same builder.
         */
        public CustomReferenceDataElementBuilder getBuilderForType(ReferenceDataElementType type) {
            CustomReferenceDataElementBuilder builder = typeToElementBuilder.get(type);
            if (builder == null) {
                builder = dataSetBuilder.beginElement();
                builder.setType(type);
                typeToElementBuilder.put(type, builder);
            }

            return builder;
        }

        /**
         * Finishes each element begun through getBuilderForType exactly once.
         */
        public void finishElements() {
            for (CustomReferenceDataElementBuilder elementBuilder : typeToElementBuilder.values()) {
                elementBuilder.finish();
            }
        }
    }
}
