/*
 * Implements a string key that lists metadata column names and checks those columns in the table
 * reached through its table key. hasMissingValues asks whether any selected column has an empty
 * cell that matters for the input. hasConstants asks whether any selected column holds a single
 * value. Both return false when the table key, the column list or the resolved table is absent.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractStringKey;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MetadataColumnSelectionKeyImpl
	extends AbstractStringKey
	implements MetadataColumnSelectionKey {

	private MetadataTableObjectKey metadataDerivationKey;



	protected MetadataColumnSelectionKeyImpl(MetadataColumnSelectionKeyBuilder builder) {

		super(builder);
		this.metadataDerivationKey = builder.metadataDerivationKey;
	}



	@Override
	public MetadataTableObjectKey getMetadataDerivationKey() {

		return metadataDerivationKey;
	}



	@Override
	public boolean hasMissingValues(ApplicationContext context, AlgoInputSelection input) {

		// The field is read once into a local, and every later step uses that copy.
		MetadataTableObjectKey metadataDerivationKey = this.metadataDerivationKey;
		List<String> columns = getAll();

		if (metadataDerivationKey == null) return false;
		if (columns == null || columns.isEmpty()) return false;

		MetadataTableObject metadataTableObject = metadataDerivationKey.getMetadataTableObject(context);

		if (metadataTableObject == null) return false;

		MetadataBridge metadataBridge = MetadataBridge.instance();
		MetadataTableModel tm = metadataBridge.asTableModel(metadataTableObject);

		Set<Long> rowIdsWithMissingValues = new HashSet<>();

		// Only columns whose names appear in the selection are scanned; selected names that match
		// no table column are ignored.
		for (int c = 0; c < tm.getColumnCount(); c++) {
			if (columns.contains(tm.getColumnName(c))) {
				for (int r = 0; r < tm.getRowCount(); r++) {

					Object valueAt = tm.getValueAt(r, c);

					if (valueAt == null) {
						// The row index is converted to a row id because associations identify
						// rows by id, and the later matching depends on that.
						long rowId = tm.toRowId(r);
						rowIdsWithMissingValues.add(rowId);
					}
				}
			}
		}

		// With no empty cells, the answer is false whether or not the input is known.
		if (rowIdsWithMissingValues.isEmpty()) return false;

		// When the input is known, an empty cell counts only if some input object has an
		// association to this same table with that row id. For example, an empty cell at row id 7
		// with input tied only to rows 3 and 5 gives false.
		if (input.isInputKnown()) {

			MetadataTableReference tableReference = metadataBridge.tableReferenceFrom(metadataTableObject);
			ClcObject[] allInput = input.getAllInput();

			for (ClcObject object : allInput) {
				MetadataAssociations associations = metadataBridge.associationsFor(object);

				for (MetadataAssociation association : associations) {

					MetadataTableReference curTableReference = association.tableReference();

					if (curTableReference.equals(tableReference)) {
						long rowId = association.rowId();

						if (rowIdsWithMissingValues.contains(rowId)) {
							return true;
						}
					}
				}
			}

			return false;
		}

		// When the input is not known, any empty cell in a selected column gives true.
		return true;
	}



	@Override
	public boolean hasConstants(ApplicationContext context, AlgoInputSelection input) {

		MetadataTableObjectKey metadataDerivationKey = this.metadataDerivationKey;
		List<String> columns = getAll();

		if (metadataDerivationKey == null || columns == null || columns.isEmpty()) {
			return false;
		}

		MetadataTableObject metadataTableObject = metadataDerivationKey.getMetadataTableObject(context);

		if (metadataTableObject == null) return false;

		MetadataBridge metadataBridge = MetadataBridge.instance();
		MetadataTableModel tm = metadataBridge.asTableModel(metadataTableObject);

		// A table with zero or one row makes every column constant, so the result is true without
		// checking the column names.
		if (tm.getRowCount() <= 1) return true;

		for (int c = 0; c < tm.getColumnCount(); c++) {
			String columnName = tm.getColumnName(c);

			if (columns.contains(columnName)) {

				Object valueSeen = null;
				boolean isConstant = true;

				for (int r = 0; r < tm.getRowCount(); r++) {
					Object v = tm.getValueAt(r, c);

					// The comparison runs in both directions so that null against non-null counts
					// as a change, while two nulls count as equal. For example, the values null,
					// null, "a" stop at r = 2 as not constant.
					if (r > 0 && ((v != null && !v.equals(valueSeen)) || (valueSeen != null && !valueSeen.equals(v)))) {
						isConstant = false;
						break;
					}

					valueSeen = v;
				}

				// The first constant selected column ends the search with true; later columns are
				// not checked.
				if (isConstant) {
					return true;
				}
			}

		}

		return false;
	}


}
