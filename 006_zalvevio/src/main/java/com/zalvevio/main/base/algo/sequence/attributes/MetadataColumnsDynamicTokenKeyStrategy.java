/*
 * Offers column names as values for a dynamic token key. When exactly one object is bound to the
 * metadata table parameter, the names come from that table's model. Otherwise they come from a
 * lookup over the metadata associated with the algorithm inputs. That lookup is kept across calls
 * and rebuilt only when the input list no longer equals the one it was made for.
 */
package com.zalvevio.main.base.algo.sequence.attributes;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataTableObjectKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyInput;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyStrategy;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyStrategyException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.ObjectAssociationsAsMetadataLookup;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * Supplies the column names of the metadata table as token values.
 */
class MetadataColumnsDynamicTokenKeyStrategy implements DynamicTokenKeyStrategy {

	private final MetadataTableObjectKey metadataTable;

	// lookup is reused as long as the inputs are unchanged
	private MetadataLookup cachedLookup;
	private List<ClcObject> cachedForInputs;

	public MetadataColumnsDynamicTokenKeyStrategy(MetadataTableObjectKey metadataTable) {
		this.metadataTable = metadataTable;
	}

	/**
	 * Values are known at once when exactly one table object is bound; with zero or several, the
	 * answer depends on whether the inputs are known.
	 */
	@Override
	public boolean areValuesKnown(DynamicTokenKeyInput input) {
		List<ClcObject> objects = input.getParameterInputs(metadataTable);
		if (objects.size() == 1) {
			return true;
		}
		return input.isInputKnown();
	}

	@Override
	public List<String> getValues(DynamicTokenKeyInput input) throws DynamicTokenKeyStrategyException {
		List<ClcObject> objects = input.getParameterInputs(metadataTable);
		if (objects.size() == 1) {
			// The single bound object is cast to a metadata table, so an object of another type
			// makes this cast throw ClassCastException.
			MetadataTableObject metadataTable =
					(MetadataTableObject) objects.iterator().next();
			MetadataTableModel tableModel = MetadataBridge.instance().asTableModel(metadataTable);
			
			return tableModel.getColumnNames();
		}
		
		// fall back to the metadata associated with the inputs
		List<ClcObject> inputs = input.getInputs();
		MetadataLookup metadataLookup;
		// Uses list equality, so the same objects in a different order build a new lookup and
		// replace the cached one.
		if (cachedForInputs != null && cachedForInputs.equals(inputs)) {
			metadataLookup = cachedLookup;
		} else {
			ApplicationContext applicationContext = input.getApplicationContext();
			metadataLookup =
					new ObjectAssociationsAsMetadataLookup(applicationContext, inputs);
			cachedLookup = metadataLookup;
			cachedForInputs = inputs;
		}
		
		return metadataLookup.getColumnNames();
	}
}
