/*
 * Stores metadata column references in the algorithm parameters as string parameters under the
 * key's unique key, and reads them back. write and writeAll turn each reference into its asString
 * text, and get and getAll parse the stored text with MetadataColumnReference.fromString. A null
 * reference is kept as a null string and comes back as null. The parameters, key name,
 * descriptions and mandatory flag are inherited fields filled from the builder.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key;

import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKey;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnReference;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public final class MetadataColumnKeyImpl extends AbstractKey<MetadataColumnReference> implements MetadataColumnKey {

    /**
     * Formats a reference for display with the same asString text that is stored, so shown and
     * saved values agree.
     */
    static final Mapper<MetadataColumnReference, String> NAME_MAPPER = new Mapper<MetadataColumnReference, String>() {
        @Override
        public String getMappingOf(MetadataColumnReference source) {
            return source.asString();
        }
    };

    MetadataColumnKeyImpl(MetadataColumnKeyBuilder builder) {
        super(MetadataColumnReference.class, builder);
    }

    @Override
    public MetadataColumnReference get() {
        // Reads the single stored value; a null value yields a null reference instead of being
        // parsed.
        String columnReferenceStr = (String) parameters.getStringParameter(uniqueKey).getValue();
        return toReference(columnReferenceStr);
    }

    @Override
    public List<MetadataColumnReference> getAll() {
        // Rebuilds one reference per stored string and keeps their order; the result list is sized
        // up front to the stored count.
        List<String> columnReferenceStrs = parameters.getStringParameter(uniqueKey).getValues();
        List<MetadataColumnReference> result = new ArrayList<MetadataColumnReference>(columnReferenceStrs.size());
        for (String columnReferenceStr : columnReferenceStrs) {
            result.add(toReference(columnReferenceStr));
        }
        return result;
    }

    @Override
    protected void write(MetadataColumnReference value) {
        // The value definition labels the string as a column reference. The stored value is the
        // reference's asString text, or null.
        parameters.putStringParameter(uniqueKey, pf.createStringParameter(
                option,
                shortDescription,
                longDescription,
                pf.createStringParameterValueDefinition("Metadata column reference"),
                isMandatory,
                toColumnReferenceStr(value)));
    }

    /**
     * Writes the whole list as one multi-valued string parameter under the same unique key that
     * write uses.
     */
    protected void writeAll(List<MetadataColumnReference> values) {
        List<String> columnReferenceStrs = new ArrayList<String>(values.size());
        for (MetadataColumnReference value : values) {
            columnReferenceStrs.add(toColumnReferenceStr(value));
        }
        parameters.putStringParameter(uniqueKey, pf.createStringParameter(
                option,
                shortDescription,
                longDescription,
                pf.createStringParameterValueDefinition("Metadata column reference"),
                isMandatory,
                columnReferenceStrs));
    }

    private MetadataColumnReference toReference(String columnReferenceStr) {
        return columnReferenceStr == null ? null : MetadataColumnReference.fromString(columnReferenceStr);
    }

    private String toColumnReferenceStr(MetadataColumnReference reference) {
        return reference == null ? null : reference.asString();
    }
}
