/*
 * Stores the selected column names as a string parameter under uniqueKey and checks those columns
 * in the table resolved through the derivation key. hasMissingValues collects row ids that have
 * null cells in any chosen column. When the algorithm input is known, it reports true only if an
 * input object is associated with one of those rows of the same table. hasConstants reports true
 * when the table has at most one row, or when some chosen column holds equal values in every row.
 * Both checks return false when there is no derivation key, no selected column or no table.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKey;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles columns
 */
public final class MetadataColumnSelectionKeyImpl extends AbstractKey<String> implements MetadataColumnSelectionKey {

    /**
     * May be null, in which case both checks return false.
     */
    private MetadataTableObjectKey metadataDerivationKey;

    protected MetadataColumnSelectionKeyImpl(MetadataColumnSelectionKeyBuilder builder) {
        super(String.class, builder);
        this.metadataDerivationKey = builder.metadataDerivationKey;
    }

    @Override
    public String get() {
        return parameters.getStringParameter(uniqueKey).getValue();
    }

    @Override
    public List<String> getAll() {
        return parameters.getStringParameter(uniqueKey).getValues();
    }

    @Override
    public MetadataTableObjectKey getMetadataDerivationKey() {
        return metadataDerivationKey;
    }

    @Override
    public void write(String value) {
        // Each write replaces the whole stored parameter; writeAll stores a list of names where
        // write stores one.
        parameters.putStringParameter(uniqueKey, pf.createStringParameter(option,
            shortDescription,
            longDescription,
            pf.createStringParameterValueDefinition(),
            isMandatory, value));
    }

    public void writeAll(List<String> value) {
        parameters.putStringParameter(uniqueKey, pf.createStringParameter(option,
            shortDescription,
            longDescription,
            pf.createStringParameterValueDefinition(),
            isMandatory, value));
    }


    @Override
    public boolean hasMissingValues(ApplicationContext context, AlgoInputSelection algoInput) {
        MetadataTableObjectKey metaKey = metadataDerivationKey;
        // Column names in this list are matched exactly against the table model's column names.
        List<String> columns = getAll();
        if (metaKey == null)
            return false;
        if (columns == null || columns.isEmpty())
            return false;

        MetadataTableObject metadataTableObject = metaKey.getMetadataTableObject(context);
        if (metadataTableObject == null)
            return false;

        MetadataBridge bridge = MetadataBridge.instance();
        MetadataTableModel model = bridge.asTableModel(metadataTableObject);

        Set<Object> missingValues = new HashSet<>();
        // Row ids, rather than row indices, are collected so they can be compared with association
        // row ids below.
        for (int c = 0; c < model.getColumnCount(); ++c)
            if (columns.contains(model.getColumnName(c)))
                for (int r = 0; r < model.getRowCount(); ++r)
                    if (model.getValueAt(r, c) == null)
                        missingValues.add(model.toRowId(r));

        if (missingValues.isEmpty())
            return false;
        if (!algoInput.isInputKnown())
            return true; // If we do not know input, then we can not know for sure.


        MetadataTableReference tableReference = bridge.tableReferenceFrom(metadataTableObject);
        // If row id r7 has a null in a chosen column, the result is true only when some input
        // object has an association with this table's reference and row id r7.
        for (ClcObject o : algoInput.getAllInput())
            for (MetadataAssociation association : bridge.associationsFor(o))
                if (association.tableReference().equals(tableReference) && missingValues.contains(association.rowId()))
                    return true;

        return false;
    }

    @Override
    public boolean hasConstants(ApplicationContext context, AlgoInputSelection algoInput) {
        MetadataTableObjectKey metaKey = metadataDerivationKey;
        List<String> columns = getAll();
        if (metaKey == null)
            return false;
        if (columns == null || columns.isEmpty())
            return false;

        MetadataTableObject metadataTableObject = metaKey.getMetadataTableObject(context);
        if (metadataTableObject == null)
            return false;

        MetadataBridge bridge = MetadataBridge.instance();
        MetadataTableModel model = bridge.asTableModel(metadataTableObject);

        // A table with zero or one row counts as constant even if none of the chosen columns
        // appears in it.
        if (model.getRowCount() <= 1)
            return true;

        for (int c = 0; c < model.getColumnCount(); ++c) {
            if (!columns.contains(model.getColumnName(c)))
                continue;
            Object last = null;
            boolean isConstant = true;
            for (int r = 0; r < model.getRowCount(); ++r) {
                Object o = model.getValueAt(r, c);
                // The comparison is made from both sides, so null next to a non-null counts as a
                // change while two nulls count as equal; for example, A, A, null stops at row 2.
                if (r > 0 && ((o != null && !o.equals(last)) || (last != null && !last.equals(o)))) {
                    isConstant = false;
                    break;
                }
                last = o;
            }
            // A single constant chosen column is enough for a true result.
            if (isConstant)
                return true;
        }

        // Reached when every chosen column varies, or when none of them is present in a table of
        // two or more rows.
        return false;
    }
}
