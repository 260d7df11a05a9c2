/*
 * Stores chosen column values as a string parameter under uniqueKey and lists the values available
 * for the column named by the linked selection key. The candidates come either from a
 * caller-supplied lookup or from the metadata table reached through the selection key's table key.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKey;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public final class MetadataColumnValueKeyImpl extends AbstractKey<String> implements MetadataColumnValueKey {

    /**
     * Source of the column name; getPossibleValues dereferences it, so it must not be null when
     * that method is called.
     */
    private final MetadataColumnSelectionKey metadataColumnSelectionKey;

    protected MetadataColumnValueKeyImpl(MetadataColumnValueKeyBuilder builder) {
        super(String.class, builder);
        this.metadataColumnSelectionKey = builder.metadataDerivationKey;
    }

    public String get() {
        return parameters.getStringParameter(uniqueKey).getValue();
    }

    public List<String> getAll() {
        return parameters.getStringParameter(uniqueKey).getValues();
    }

    public MetadataColumnSelectionKey getMetadataSelectionDerivationKey() {
        return metadataColumnSelectionKey;
    }

    @Override
    protected void write(String value) {
        // Each write replaces the whole stored parameter; writeAll stores a list where write
        // stores one value.
        parameters.putStringParameter(uniqueKey, pf.createStringParameter(option,
            shortDescription,
            longDescription,
            pf.createStringParameterValueDefinition(),
            isMandatory, value));
    }

    protected void writeAll(List<String> value) {
        parameters.putStringParameter(uniqueKey, pf.createStringParameter(option,
            shortDescription,
            longDescription,
            pf.createStringParameterValueDefinition(),
            isMandatory, value));
    }


    @Override
    public Set<String> getPossibleValues(Function<String, Collection<String>> stringFactsLookup, ApplicationContext context) {
        // Only the single value from the selection key's get is used; when no column is selected,
        // the result is an empty set.
        String columnName = metadataColumnSelectionKey.get();
        if (columnName == null)
            return Collections.emptySet();
        if (stringFactsLookup != null) {
            // A lookup, when given, fully decides the result; copying it into an insertion-ordered
            // set collapses duplicates while keeping first-seen order.
            return new LinkedHashSet<>(stringFactsLookup.apply(columnName));
        } else {
            MetadataTableObjectKey metaKey = metadataColumnSelectionKey.getMetadataDerivationKey();

            Set<String> ret = CreateSet.of();

            if (metaKey != null) {
                MetadataTableObject metadataTableObject = metaKey.getMetadataTableObject(context);
                if (metadataTableObject != null) {
                    MetadataTableModel model = MetadataBridge.instance().asTableModel(metadataTableObject);

                    // Only the first column whose name matches is read, because the labeled break
                    // ends the search; null cells are skipped and other cells are stored by
                    // toString.
                    search:
                    for (int c = 0; c < model.getColumnCount(); ++c) {
                        if (model.getColumnName(c).equals(columnName)) {
                            for (int r = 0; r < model.getRowCount(); ++r) {
                                Object value = model.getValueAt(r, c);
                                if (value != null) {
                                    ret.add(value.toString());
                                }
                            }
                            break search;
                        }
                    }
                }
            }

            // Empty when there is no table key, no table or no matching column.
            return ret;
        }
    }
}
