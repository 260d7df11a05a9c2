/*
 * Keeps metadata row references in algorithm parameters as text. write and writeAll store each
 * reference's asString form as a string parameter under the unique key, and get and getAll turn
 * the stored text back into references with MetadataRowReference.fromString. Nulls pass through
 * unchanged in both directions, so an unset value reads back as null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key;

import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKey;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public final class MetadataRowKeyImpl extends AbstractKey<MetadataRowReference> implements MetadataRowKey {

    /**
     * Gives the display text for a row reference, the same asString text that write stores.
     */
    static final Mapper<MetadataRowReference, String> NAME_MAPPER = new Mapper<MetadataRowReference, String>() {
        @Override
        public String getMappingOf(MetadataRowReference source) {
            return source.asString();
        }
    };

    MetadataRowKeyImpl(MetadataRowKeyBuilder builder) {
        super(MetadataRowReference.class, builder);
    }

    @Override
    public MetadataRowReference get() {
        // The stored parameter value is cast to String before parsing; null gives a null
        // reference.
        String rowReferenceStr = (String) parameters.getStringParameter(uniqueKey).getValue();
        return toReference(rowReferenceStr);
    }

    @Override
    public List<MetadataRowReference> getAll() {
        // Parses each stored string in order; an empty stored list gives an empty result.
        List<String> rowReferenceStrs = parameters.getStringParameter(uniqueKey).getValues();
        List<MetadataRowReference> result = new ArrayList<MetadataRowReference>(rowReferenceStrs.size());
        for (String rowReferenceStr : rowReferenceStrs) {
            result.add(toReference(rowReferenceStr));
        }
        return result;
    }

    @Override
    protected void write(MetadataRowReference value) {
        parameters.putStringParameter(uniqueKey, pf.createStringParameter(
                option,
                shortDescription,
                longDescription,
                pf.createStringParameterValueDefinition("Metadata row reference"),
                isMandatory,
                toRowReferenceStr(value)));
    }

    /**
     * Collects each reference's text, with null for a null reference, and writes them as one
     * multi-valued parameter.
     */
    protected void writeAll(List<MetadataRowReference> values) {
        List<String> rowReferenceStrs = new ArrayList<String>(values.size());
        for (MetadataRowReference value : values) {
            rowReferenceStrs.add(toRowReferenceStr(value));
        }
        parameters.putStringParameter(uniqueKey, pf.createStringParameter(
                option,
                shortDescription,
                longDescription,
                pf.createStringParameterValueDefinition("Metadata row reference"),
                isMandatory,
                rowReferenceStrs));
    }

    private MetadataRowReference toReference(String rowReferenceStr) {
        return rowReferenceStr == null ? null : MetadataRowReference.fromString(rowReferenceStr);
    }

    private String toRowReferenceStr(MetadataRowReference reference) {
        return reference == null ? null : reference.asString();
    }
}
