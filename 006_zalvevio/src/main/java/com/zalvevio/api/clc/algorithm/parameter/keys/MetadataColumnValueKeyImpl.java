/*
 * Implements a string key whose possible values are drawn from the column currently chosen in its
 * column-selection key. The values come either from a supplied column-to-values function or by
 * reading that column from the table the selection key's table key resolves to.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.keys.AbstractStringKey;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

public final class MetadataColumnValueKeyImpl
	extends AbstractStringKey
	implements MetadataColumnValueKey {

	private final MetadataColumnSelectionKey metadataColumnSelectionKey;



	protected MetadataColumnValueKeyImpl(MetadataColumnValueKeyBuilder builder) {

		super(builder);
		this.metadataColumnSelectionKey = builder.metadataDerivationKey;
	}



	@Override
	public MetadataColumnSelectionKey getMetadataSelectionDerivationKey() {

		return metadataColumnSelectionKey;
	}



	@Override
	public Set<String> getPossibleValues(
		Function<String, Collection<String>> providedColumnToValuesFunction,
		ApplicationContext context) {

		// The single chosen column is used; when no column is chosen, the result is an empty set.
		String column = metadataColumnSelectionKey.get();

		if (column == null) return Collections.emptySet();

		if (providedColumnToValuesFunction != null) {
			// A supplied function takes precedence over the table. Its result is copied into a
			// LinkedHashSet, which keeps the function's order and drops duplicates.
			return new LinkedHashSet<>(providedColumnToValuesFunction.apply(column));
		}

		// The set stays empty if the table key or the resolved table is missing.
		MetadataTableObjectKey metadataDerivationKey = metadataColumnSelectionKey.getMetadataDerivationKey();
		Set<String> valueSet = CreateSet.of();

		if (metadataDerivationKey != null) {
			MetadataTableObject metadataTableObject = metadataDerivationKey.getMetadataTableObject(context);

			if (metadataTableObject != null) {
				MetadataTableModel tm = MetadataBridge.instance().asTableModel(metadataTableObject);

				for (int c = 0; c < tm.getColumnCount(); c++) {

					// Only the first column with a matching name is read, and the break stops the
					// scan there.
					if (tm.getColumnName(c).equals(column)) {

						for (int r = 0; r < tm.getRowCount(); r++) {
							Object valueAt = tm.getValueAt(r, c);

							if (valueAt != null) {
								// Values are stored as their toString text, and nulls are skipped.
								// For example, a column holding 1, null and 1 yields {"1"}.
								valueSet.add(valueAt.toString());
							}
						}

						break;
					}
				}
			}
		}

		return valueSet;
	}


}
