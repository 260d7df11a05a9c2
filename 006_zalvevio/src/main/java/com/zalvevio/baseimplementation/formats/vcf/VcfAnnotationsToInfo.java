package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.formats.vcf.VcfLongIndelFeature;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Maps each original annotation key to the INFO header that describes it. getInfoString uses the
 * same map to format the INFO column of each data line.
 */
public class VcfAnnotationsToInfo {
    private final Map<String, VcfInfoMetaInformation> map;

    /**
     * Will export Annotations as INFO Keys for the VCF entries.
     * @param doExportAnnotations if false, will not export any values from the tracks
     * @param variantTrack the track from where variant features should be exported.
     *                     If null, no variant features will be exported
     * @param inversionTrack the track from where inversion features should be exported.
     *                       If null, no inversion features will be exported
     * @param longIndelsTrack the track from where long indel features should be exported.
     *                        If null, no long indel features will be exported
     */
    public VcfAnnotationsToInfo(boolean doExportAnnotations, VariantTrack variantTrack, FeatureTrack inversionTrack, FeatureTrack longIndelsTrack) {
        // With export off the map stays empty, so get returns null for every key and getInfoString
        // skips every annotation.
        if (!doExportAnnotations) {
            this.map = Map.of();
        } else {
            // Tracks are scanned variant, then inversion, then long indel. When two keys collide,
            // the one seen first keeps the plain INFO ID, so reordering these changes which key
            // gets a "_(n)" suffix.
            List<ExportAnnotations<?>> exportAnnotations = new ArrayList<>();
            if (variantTrack != null) {
                exportAnnotations.add(new ExportAnnotations<>(variantTrack));
            }
            if (inversionTrack != null) {
                // The listed keys of this track are dropped before any header is built from them.
                exportAnnotations.add(new ExportAnnotations<>(inversionTrack, VcfTools.IGNORED_EXPORT_ANNOTATION_KEYS_FROM_INVERSIONTRACK));
            }
            if (longIndelsTrack != null) {
                exportAnnotations.add(new ExportAnnotations<>(longIndelsTrack, VcfLongIndelFeature.IGNORED_EXPORT_ANNOTATION_KEYS_FROM_LONGINDELSTRACK));
            }
            this.map = createAnnotationToInfoMap(exportAnnotations);
        }
    }

    public Map<String, VcfInfoMetaInformation> asMap() {
        return this.map;
    }

    /**
     * Builds one header per distinct annotation key across all items of all tracks. Distinct keys
     * that clean up to the same INFO ID get numbered IDs. A key's type starts from its first
     * values and falls back to STRING on any later disagreement.
     */
    private static Map<String, VcfInfoMetaInformation> createAnnotationToInfoMap(List<ExportAnnotations<?>> exportAnnotations) {
        String openCollisionBracket = "_(";
        String closeCollisionBracket = ")";

        Map<String, VcfInfoMetaInformation> annotationToInfo = new HashMap<>();

        // Two-way lookup between INFO ID and original key. It answers both "is this ID taken" and
        // "has this key already been given an ID".
        BidiMap<String, String> infoKeyToAnnoKey = new DualHashBidiMap<>();
        for (ExportAnnotations<?> exportAnnotation : exportAnnotations) {
            for (Map<String, List<Object>> entries : IteratorTools.foreach(exportAnnotation)) {
                for (Map.Entry<String, List<Object>> entry : entries.entrySet()) {
                    String annotationKeyString = entry.getKey();
                    Object[] annotationValues = entry.getValue().toArray();
                    // The type is judged from all values this one item holds under the key.
                    VcfInfoMetaInformation.VcfInfoType valueVcfType = VcfInfoMetaInformation.findCommonInfoType(annotationValues);

                    String infoKey = VcfTools.cleanUpInfoKey(annotationKeyString);

                    // Check for key collisions
                    if (!infoKeyToAnnoKey.containsKey(infoKey)) {
                        infoKeyToAnnoKey.put(infoKey, annotationKeyString);
                    }
                    // Reached only when the cleaned ID already belongs to a different original
                    // key.
                    if (!infoKeyToAnnoKey.get(infoKey).equals(annotationKeyString)) {
                        // If annotation is unknown, use new info key to allow for this info
                        // for annotations from the same track with the same name (but different
                        // keys), the following key will look like 'Replicate_(1)'
                        if (!infoKeyToAnnoKey.inverseBidiMap().containsKey(annotationKeyString)) {
                            // The pre-increment makes the first candidate suffix 1. For a taken ID
                            // "X" this tries "X_(1)", then "X_(2)", and so on until a free one is
                            // found.
                            int collisionNumber = 0;
                            String candidateId = infoKey;
                            do {
                                candidateId = infoKey + openCollisionBracket + ++collisionNumber + closeCollisionBracket;
                            } while (infoKeyToAnnoKey.containsKey(candidateId));

                            infoKey = candidateId;
                            infoKeyToAnnoKey.put(infoKey, annotationKeyString);
                        }
                        // if infoKey already exist from a previous annotation, use that info key
                        else {
                            // A key that already won a numbered ID reuses it, so its ID stays the
                            // same for every later item.
                            infoKey = infoKeyToAnnoKey.inverseBidiMap().get(annotationKeyString);
                        }
                    }

                    // The first item seen with this key fixes the header's ID and initial type.
                    if (!annotationToInfo.containsKey(annotationKeyString)) {
                        VcfInfoMetaInformation infoHeader =
                                new VcfInfoMetaInformation(infoKey, VcfTools.VcfMetaInformationNumber.REF_ALT,
                                        null, valueVcfType, annotationKeyString);
                        annotationToInfo.put(annotationKeyString, infoHeader);
                    }
                    // Check corresponding VCF type of the annotation value
                    else {
                        VcfInfoMetaInformation.VcfInfoType currentlyAssumedType =
                                annotationToInfo.get(annotationKeyString).getType();
                        // The type only ever changes to STRING, and a STRING header is never
                        // replaced. For example, INTEGER values followed by FLOAT values give
                        // STRING, not FLOAT.
                        if (currentlyAssumedType != valueVcfType
                                && currentlyAssumedType != VcfInfoMetaInformation.VcfInfoType.STRING) {
                            VcfInfoMetaInformation infoHeader =
                                    new VcfInfoMetaInformation(infoKey, VcfTools.VcfMetaInformationNumber.REF_ALT,
                                            null, VcfInfoMetaInformation.VcfInfoType.STRING,
                                            VcfTools.cleanUpInfoDescription(annotationKeyString));
                            annotationToInfo.put(annotationKeyString, infoHeader);
                        }
                    }
                }
            }
        }
        return annotationToInfo;
    }

    /**
     * Formats one INFO column, joining entries with ";", alleles with "," and values of one allele
     * with "|". For [[a, b], [c]] under ID "K" this gives "K=a|b,c", each value passed through
     * getValueAsType. Keys with no header are skipped.
     */
    public String getInfoString(Map<String, List<List<Object>>> keyToAllelesToValues) {
        // An empty input gives the VCF missing marker.
        if (keyToAllelesToValues.isEmpty()) {
            return ".";
        }

        List<String> infoStrings = new ArrayList<>();
        for (Map.Entry<String, List<List<Object>>> entry : keyToAllelesToValues.entrySet()) {
            String key = entry.getKey();
            VcfInfoMetaInformation keyInfo = get(key);
            if (keyInfo == null) continue;
            List<List<Object>> allelesToValues = entry.getValue();
            List<String> allelesStrings = new ArrayList<>();
            for (List<Object> values : allelesToValues) {
                List<String> valuesStrings = new ArrayList<>();
                // An allele with no values is written as missing.
                if(values.isEmpty()){
                    valuesStrings.add(".");
                } else {
                    for (Object value : values) {
                        valuesStrings.add(getValueAsType(value, keyInfo.getType()));
                    }
                }
                String valuesString = String.join("|", valuesStrings);
                allelesStrings.add(valuesString);
            }
            String allelesString = String.join(",", allelesStrings);
            String infoString = keyInfo.getId() + "=" + allelesString;
            infoStrings.add(infoString);
        }

        return String.join(";", infoStrings);
    }

    /**
     * All values of a key go into one allele slot, so the result has no "," separators and
     * repeated keys are joined with "|". LinkedHashMap keeps keys in first-seen order. Every key
     * must be a String, or the cast throws ClassCastException.
     */
    public String getInfoString(List<ClcKeyValue> annotations) {
        Map<String, List<List<Object>>> keyToAllelesToValues = new LinkedHashMap<>();
        for (ClcKeyValue annotation : annotations) {
            String key = (String) annotation.getKey();

            // The outer list is fixed-size; only its single inner list is added to.
            List<List<Object>> allelesToValues = keyToAllelesToValues.computeIfAbsent(key, k -> List.of(new ArrayList<>()));
            allelesToValues.get(0).add(annotation.getValue());
        }
        return getInfoString(keyToAllelesToValues);
    }

    public VcfInfoMetaInformation get(String key) {
        return this.map.get(key);
    }

    /**
     * Array values are joined with "|", and a null element leaves an empty slot, so {1, null, 3}
     * gives "1||3". For FLOAT, each value's toString must parse as a double, or
     * NumberFormatException is thrown.
     */
    private static String getValueAsType(Object object, VcfInfoMetaInformation.VcfInfoType type) {
        // Handle null values or absence of values
        if (object == null) {
            return ".";
        }
        // Handle multiple values
        Object[] arrObject = (object instanceof Object[]) ? (Object[]) object : new Object[] { object };
        if (arrObject.length == 0) {
            return ".";
        }
        StringBuilder builder = new StringBuilder();
        for (int annotationIndex = 0; annotationIndex < arrObject.length; annotationIndex++) {
            if (arrObject[annotationIndex] != null) {
                String valueToWrite = arrObject[annotationIndex].toString();
                // NaN and infinite values of float type are written as empty values.
                boolean isFloat = type == VcfInfoMetaInformation.VcfInfoType.FLOAT;
                // NaN and infinity are detected on the parsed text, so the check also works when
                // the value is held as a String.
                boolean isNan = isFloat ? Double.isNaN(Double.parseDouble(valueToWrite)) : false;
                boolean isInfinite = isFloat ? Double.isInfinite(Double.parseDouble(valueToWrite)) : false;
                if (isFloat && (isNan || isInfinite)) {
                    valueToWrite = "";
                }
                builder.append(valueToWrite);
            }
            if (annotationIndex + 1 < arrObject.length) {
                builder.append("|");
            }
        }
        // Only a fully empty result becomes "."; a single NaN float gives "" here, which is then
        // written as ".".
        return infoDataPostFilter(builder.toString());
    }

    /**
     * infoValueEncode is applied only to non-empty values.
     */
    private static String infoDataPostFilter(String info) {
        // Data type identified, but value is somehow empty. Set value to missing.
        return info.equals("") ? "." : VcfTools.infoValueEncode(info);
    }

    /**
     * Yields, for each item across all tracklets in order, an ordered map from annotation key to
     * every value of that key. A key repeated on one item keeps all its values in order.
     */
    private static class ExportAnnotations<T extends Annotatable> implements Iterator<Map<String, List<Object>>> {

        private final Iterator<T> annotatables;
        private final Set<String> ignoreKeys;

        /**
         * Will iterate over the annotatables in the given track. Consecutive.
         *
         * @param track can also be a track for subclasses of Annotatable, such as Variant or Feature
         */
        public ExportAnnotations(final Track<T> track) {
            // An empty set means no key is ignored.
            this(track, Set.of());
        }

        /**
         * Will iterate over the annotatables for the given track. Consecutive.
         *
         * @param track The track to iterate
         * @param ignoreKeys can be used to specify key-value pairs that should be ignored
         *                   when obtaining the annotations
         */
        public ExportAnnotations(final Track<T> track, final Set<String> ignoreKeys) {
            List<Iterator<T>> iterators = new ArrayList<>();
            for (Tracklet<T> tracklet : track.getTracklets()) {
                iterators.add(tracklet.iterator());
            }        
            this.annotatables = IteratorTools.concat(iterators);
            this.ignoreKeys = ignoreKeys;
        }

        @Override
        public boolean hasNext() {
            return this.annotatables.hasNext();
        }

        @Override
        public Map<String, List<Object>> next() {
            var annotatable = this.annotatables.next();
            var keyToValues = new LinkedHashMap<String, List<Object>>();
            for (var kv : IteratorTools.foreach(annotatable.getAnnotationIterator())) {
                // Non-String keys and ignored keys are dropped.
                if (!(kv.getKey() instanceof String key) || this.ignoreKeys.contains(key)) continue;
                keyToValues.computeIfAbsent(key, k -> new ArrayList<>()).add(kv.getValue());
            }
            return keyToValues;
        }
    }
}
