/*
 * Pairs one value of any type with the CDS feature and the transcript feature it was computed for,
 * so callers can keep results per CDS/transcript pair and later drop the features with getValues.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.ArrayList;
import java.util.List;

public class ValueForCdsAndTranscript<V> {

    private final Feature cds;
    private final Feature transcript;
    private final V value;

    public ValueForCdsAndTranscript(Feature cds, Feature transcript, V value) {
        this.cds = cds;
        this.transcript = transcript;
        this.value = value;
    }

    public Feature getCds() {
        return cds;
    }

    public Feature getTranscript() {
        return transcript;
    }

    public V getValue() {
        return value;
    }

    /**
     * Copies the values in list order into a new list, keeping null values and duplicates, so
     * position i in the result matches entry i of the input.
     */
    public static <T> List<T> getValues(List<ValueForCdsAndTranscript<T>> values) {
        List<T> result = new ArrayList<T>(values.size());
        for (ValueForCdsAndTranscript<T> value : values) {
            result.add(value.getValue());
        }
        return result;
    }
}
