/*
 * Wraps a feature of the long-indel feature type as a VCF structural variant of one of three kinds
 * (insertion, deletion, tandem duplication), with typed access to its Length, Count, Coverage and
 * Zygosity annotations. The factories and both constructors build or take a feature and pass it
 * through the same validator, which throws if the feature fails the checks in getLongIndelError;
 * isLongIndel and getLongIndelError expose those checks without throwing. The nested enum maps
 * feature names and VCF ALT symbols to kinds and sets the sign of SVLEN, which getSvLen and
 * getVcfEnd use to derive VCF coordinates from the region start and stored length.
 */
package com.zalvevio.api.clc.formats.vcf;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class VcfLongIndelFeature {

    public static final String KEY_LENGTH = "Length";
    public static final String KEY_COUNT = "Count";
    public static final String KEY_COVERAGE = "Coverage";
    public static final String KEY_ZYGOSITY = "Zygosity";

    /**
     * Holds three of the four keys in KEY_ORDER, leaving out Zygosity.
     */
    public static final Set<String> IGNORED_EXPORT_ANNOTATION_KEYS_FROM_LONGINDELSTRACK = Set.of(KEY_LENGTH, KEY_COUNT, KEY_COVERAGE);

    /**
     * Sets the order ensureAnnotationOrder puts these keys in, ahead of all other annotations.
     */
    private static final List<String> KEY_ORDER = List.of(KEY_LENGTH, KEY_ZYGOSITY, KEY_COUNT, KEY_COVERAGE);

    private final Feature feature;

    /**
     * Returns null when the ALT symbol matches no kind. The length argument is used only for
     * insertions; deletions and duplications take their length from endPosition - startPosition.
     */
    public static VcfLongIndelFeature newLongIndel(String vcfAlt, int startPosition, int endPosition, int length) {
        VcfLongIndelType type = VcfLongIndelType.valueOfVcfAlt(vcfAlt);
        if (type != null) {
            switch (type) {
                case DELETION:
                    return newDeletion(startPosition, endPosition);
                case INSERTION:
                    return newInsertion(startPosition, length);
                case TANDEM_DUPLICATION:
                    return newTandemDuplication(startPosition, endPosition);
            }
        }
        return null;
    }

    public static VcfLongIndelFeature newInsertion(int position, int length) {
        // A one-position region gives the zero-size region the validator demands for insertions,
        // so the length can only be stored as an annotation.
        return new VcfLongIndelFeature(VcfLongIndelType.INSERTION, new Region(position, position), length);
    }

    public static VcfLongIndelFeature newDeletion(int startPosition, int endPosition) {
        // For start 100 and end 150 the stored length is 50, which the validator then checks
        // against the region size.
        return new VcfLongIndelFeature(VcfLongIndelType.DELETION, new Region(startPosition, endPosition), endPosition - startPosition);
    }

    public static VcfLongIndelFeature newTandemDuplication(int startPosition, int endPosition) {
        return new VcfLongIndelFeature(VcfLongIndelType.TANDEM_DUPLICATION, new Region(startPosition, endPosition), endPosition - startPosition);
    }

    /**
     * Throws IllegalArgumentException if the given feature fails any check in getLongIndelError.
     */
    public VcfLongIndelFeature(Feature feature) {
        this.feature = feature;
        validateLongIndel(this.feature);
    }

    private VcfLongIndelFeature(VcfLongIndelType type, Region region, int length) {
        this.feature = new Feature(type.getName(), region, FeatureTypes.LONG_INDEL, List.of(new ClcKeyValue(KEY_LENGTH, length)));
        validateLongIndel(this.feature);
    }

    private static void validateLongIndel(Feature feature) {
        String error = getLongIndelError(feature);
        if (error != null) {
            // The feature's string form is added to the message to show which feature was
            // rejected.
            throw new IllegalArgumentException(error + ". " + feature);
        }
    }

    public static boolean isLongIndel(Feature feature) {
        return getLongIndelError(feature) == null;
    }

    /**
     * Returns a message for the first failed check, or null if all pass. The checks run in order:
     * feature type, single interval, integer Length, known name, then the region size for the
     * kind. Insertions need size 0; deletions and duplications need size equal to Length.
     */
    public static String getLongIndelError(Feature feature) {
        if (!feature.getType().equals(FeatureTypes.LONG_INDEL)) {
            return "Wrong type";
        }
        if (feature.getRegion().numIntervals() != 1) {
            return "Region must have a single interval";
        }
        Integer length = getIntAnnotation(feature, KEY_LENGTH);
        if (length == null) {
            return "Missing Length number";
        }
        VcfLongIndelType type = VcfLongIndelType.NAME_TO_TYPE.get(feature.getName());
        if (type == null) {
            return "Unrecognized name";
        }
        if (type == VcfLongIndelType.INSERTION && feature.getRegion().getSize() != 0) {
            return "Insertion with non-empty region";
        } else if (type == VcfLongIndelType.DELETION && feature.getRegion().getSize() != length) {
            return "Deletion where region length does not match given length";
        } else if (type == VcfLongIndelType.TANDEM_DUPLICATION && feature.getRegion().getSize() != length) {
            return "Tandem Duplication where region length does not match given length";
        }
        return null;
    }

    public Feature getFeature() {
        return feature;
    }

    /**
     * Adds only keys the feature lacks; existing values, including Length, are kept, so this
     * cannot make the feature invalid by overwriting its length.
     */
    public void setAnnotations(List<ClcKeyValue> annotations) {
        Set<Object> existingAnnotationKeys = feature.getAnnotationKeys();
        for (ClcKeyValue annotation : annotations) {
            if (!existingAnnotationKeys.contains(annotation.getKey())) {
                feature.setAnnotation(annotation.getKey(), annotation.getValue());
            }
        }
    }

    public void addAnnotations(List<ClcKeyValue> annotations) {
        for (ClcKeyValue annotation : annotations) {
            feature.addAnnotation(annotation.getKey(), annotation.getValue());
        }
    }

    public VcfLongIndelType getType() {
        return VcfLongIndelType.NAME_TO_TYPE.get(feature.getName());
    }

    public int getLength() {
        // The constructors check that Length is present, so the unboxing relies on it still being
        // a single integer-like value.
        return getIntAnnotation(feature, KEY_LENGTH);
    }

    public int getVcfStart() {
        // converted to 1-based and back, so the result equals the 0-based start
        int start0 = feature.getRegion().getFirstPos().getMin();
        int start1 = start0 + 1;
        return start1 - 1;
    }

    public int getVcfEnd() {
        // An insertion has a zero-size region, so its VCF end is the same as its start.
        if (getType() == VcfLongIndelType.INSERTION) {
            int end1 = getVcfStart() + 1;
            int end = end1 - 1;
            return end;
        } else {
            // For a deletion starting at 100 with length 50, getSvLen gives -50 and the end is 100
            // + 50 = 150.
            return getVcfStart() + Math.abs(getSvLen());
        }
    }

    public VcfLongIndelFeature setLength(int length) {
        feature.setAnnotation(KEY_LENGTH, length);
        return this;
    }

    public Integer getCount() {
        return getIntAnnotation(feature, KEY_COUNT);
    }

    public VcfLongIndelFeature setCount(Integer count) {
        feature.setAnnotation(KEY_COUNT, count);
        return this;
    }

    public Integer getCoverage() {
        return getIntAnnotation(feature, KEY_COVERAGE);
    }

    public VcfLongIndelFeature setCoverage(Integer coverage) {
        feature.setAnnotation(KEY_COVERAGE, coverage);
        return this;
    }

    public Zygosity getZygosity() {
        // Matches by string form against each constant, so a stored enum or its string form is
        // read back as the same value; anything else gives null.
        Object value = feature.getFirstAnnotation(KEY_ZYGOSITY);
        if (value != null) {
            for (Zygosity v : Zygosity.values()) {
                if (value.toString().equals(v.toString())) {
                    return v;
                }
            }
        }
        return null;
    }

    public VcfLongIndelFeature setZygosity(Zygosity zygosity) {
        feature.setAnnotation(KEY_ZYGOSITY, zygosity);
        return this;
    }

    /**
     * Rebuilds the annotation list only when the first entries differ from KEY_ORDER by position.
     * For example, a feature with just Length and Count is rebuilt each time, because position 1
     * holds Count, not Zygosity.
     */
    public VcfLongIndelFeature ensureAnnotationOrder() {
        List<ClcKeyValue> otherAnnotations = new ArrayList<>();
        Map<String, Object> orderedAnnotations = new HashMap<>();
        Set<String> orderedKeys = new HashSet<>(KEY_ORDER);
        int annotationIndex = 0;
        boolean doReorderAnnotations = false;
        // One pass both sorts entries into ordered and other, and compares each of the first
        // KEY_ORDER.size() keys with the KEY_ORDER key at the same index.
        for (ClcKeyValue annotation : IteratorTools.foreach(feature.getAnnotationIterator())) {
            if (orderedKeys.contains(annotation.getKey())) {
                orderedAnnotations.put((String) annotation.getKey(), annotation.getValue());
            } else {
                otherAnnotations.add(annotation);
            }
            if (annotationIndex < KEY_ORDER.size() && !annotation.getKey().equals(KEY_ORDER.get(annotationIndex))) {
                doReorderAnnotations = true;
            }
            annotationIndex++;
        }

        if (doReorderAnnotations) {
            // Iterates over a copy of the key set, since removing annotations while iterating the
            // feature's own set could break the iteration.
            for (Object key : new ArrayList<>(feature.getAnnotationKeys())) {
                feature.removeAnnotation(key);
            }

            List<ClcKeyValue> newAnnotations = new ArrayList<>();
            for (String orderKey : KEY_ORDER) {
                if (orderedAnnotations.containsKey(orderKey)) {
                    newAnnotations.add(new ClcKeyValue(orderKey, orderedAnnotations.get(orderKey)));
                }
            }
            // Other annotations keep their original relative order and come after all ordered
            // keys.
            newAnnotations.addAll(otherAnnotations);
            feature.addAnnotations(newAnnotations);
        }

        return this;
    }

    public int getSvLen() {
        // Needs a recognized feature name; for a name that maps to no kind getType returns null.
        return getType().getSvLen(getLength());
    }

    /**
     * Returns null unless the key holds exactly one non-null value. Numbers are narrowed with
     * intValue, so 3.7 becomes 3; other values are parsed from their string form only if
     * StringTools.isJavaInteger accepts them.
     */
    public static Integer getIntAnnotation(Annotatable annotatable, String key) {
        Object[] values = annotatable.getAnnotation(key);
        if (values != null && values.length == 1 && values[0] != null) {
            if (values[0] instanceof Number number) {
                return number.intValue();
            }
            String s = values[0].toString();
            if (StringTools.isJavaInteger(s)) {
                return Integer.valueOf(s);
            }
        }
        return null;
    }

    /**
     * Each kind links a feature name, a symbolic VCF ALT allele and an SVTYPE value; both lookup
     * maps depend on these names and ALT symbols being distinct, since Collectors.toMap throws on
     * duplicate keys.
     */
    public enum VcfLongIndelType implements Named {
        INSERTION("Insertion", "<INS>", "INS") {
            @Override
            public int getSvLen(int length) {
                return length;
            }
        },
        DELETION("Deletion", "<DEL>", "DEL") {
            @Override
            public int getSvLen(int length) {
                // VCF SVLEN is negative for deletions, so length 50 gives -50.
                return -length;
            }
        },
        TANDEM_DUPLICATION("Tandem Duplication", "<DUP:TANDEM>", "DUP") {
            @Override
            public int getSvLen(int length) {
                return length;
            }
        };

        private static final Map<String, VcfLongIndelType> NAME_TO_TYPE = Arrays.stream(VcfLongIndelType.values()).collect(Collectors.toMap(VcfLongIndelType::getName, Function.identity()));
        private static final Map<String, VcfLongIndelType> VCFALT_TO_TYPE = Arrays.stream(VcfLongIndelType.values()).collect(Collectors.toMap(VcfLongIndelType::getVcfAlt, Function.identity()));

        private final String featureName;
        private final String vcfAlt;
        private final String vcfSvtype;

        VcfLongIndelType(String featureName, String vcfAlt, String vcfSvtype) {
            this.featureName = featureName;
            this.vcfAlt = vcfAlt;
            this.vcfSvtype = vcfSvtype;
        }

        public static VcfLongIndelType valueOfVcfAlt(String vcfAlt) {
            // Returns null for an ALT string that is not exactly one of the three symbols.
            return VCFALT_TO_TYPE.get(vcfAlt);
        }

        @Override
        public String getName() {
            return featureName;
        }

        public String getVcfAlt() {
            return vcfAlt;
        }

        public String getSvType() {
            return vcfSvtype;
        }

        public abstract int getSvLen(int length);
    }

}
