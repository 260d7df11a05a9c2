package com.zalvevio.genomics.base.algo.rnaseq.biotype;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;

/**
 * Find biotype information for the feature from _all_ available keys.
 */
public class Biotypes {

    /**
     * An EnumMap iterates in BiotypeKey declaration order, whatever order the annotations came in.
     */
    private final EnumMap<BiotypeKey, String> biotypeKeyToValue = new EnumMap<BiotypeKey, String>(BiotypeKey.class);

    /**
     * @param feature Optional feature to get biotypes for
     * @param featureType Whether feature should be viewed as a gene or transcript
     */
    public Biotypes(final Feature feature, final FeatureTypeForBiotype featureType) {
        // A null feature gives an object with no values, so hasAnyValue() is false.
        final Iterator<ClcKeyValue> annotationIterator = feature != null ? feature.getAnnotationIterator() : Collections.<ClcKeyValue>emptyIterator();
        while (annotationIterator.hasNext()){
            final ClcKeyValue annotation = annotationIterator.next();
            for (BiotypeKey biotypeKey : BiotypeKey.values()) {
                if(biotypeKey.matchesKey(annotation.getKey().toString(), featureType)){
                    if(biotypeKeyToValue.containsKey(biotypeKey)){   // keep the first value found for a key
                        continue;
                    }
                    // Null values are not stored, so a later annotation with the same tag can
                    // still fill the key.
                    if(annotation.getValue() != null){
                        biotypeKeyToValue.put(biotypeKey, annotation.getValue().toString());
                    }
                }
            }
        }
    }

    public boolean hasAnyValue(){
        return !biotypeKeyToValue.isEmpty();
    }
    /**
     * Returns the key declared first in BiotypeKey among those with a value, e.g. SPECIFIC_BIOTYPE
     * before GBKEY.
     */
    public BiotypeKey getLowestPriorityKeyWithValue(){
        return Null.firstFromCollection(biotypeKeyToValue.keySet());
    }
    /**
     * Same as a containsKey check, since null values are never stored.
     */
    public boolean hasValueForKey(final BiotypeKey key){
        return getValueForKey(key) != null;
    }
    public String getValueForKey(final BiotypeKey key){
        return biotypeKeyToValue.get(key);
    }
}
