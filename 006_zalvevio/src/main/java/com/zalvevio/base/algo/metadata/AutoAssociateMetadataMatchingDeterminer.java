/*
 * Runs the generic name-to-key matcher over metadata tables by wrapping each table as a key source
 * whose keys are the values of the table's key column, then converts each resulting match group
 * into a row association naming the table and key. Unmatched objects are passed through unchanged.
 * A helper also builds, per table, a sorted map from key value to the row's surrogate id.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.base.algo.metadata.AutoAssociateMatchingDeterminer.AutoAssociateOutcome;
import com.zalvevio.base.algo.metadata.AutoAssociateMatchingDeterminer.KeyIdentifierAssociations;
import com.zalvevio.base.algo.metadata.AutoAssociateMatchingDeterminer.KeySource;
import com.zalvevio.base.algo.metadata.AutoAssociateMetadataOutcome.RowAssociations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

public class AutoAssociateMetadataMatchingDeterminer {
	public static AutoAssociateMetadataOutcome determineMatches(Collection<? extends MetadataTableObject> tables, Iterable<? extends ClcObject> inputObjects, MatchingScheme matchingScheme, Activity activity) throws InterruptedException {
		Collection<MetadataTableObjectAsKeySource> keySources = new ArrayList<>(tables.size());
		for (MetadataTableObject table : tables) {
			keySources.add(new MetadataTableObjectAsKeySource(table));
		}
		
		AutoAssociateOutcome aaOutcome = AutoAssociateMatchingDeterminer.determineMatches(keySources, inputObjects, matchingScheme, activity);
		
		List<? extends KeyIdentifierAssociations> allAssociations = aaOutcome.getAllAssociations();
		List<RowAssociations> rows = new ArrayList<>(allAssociations.size());
		
		for (KeyIdentifierAssociations associations : allAssociations) {
			// The cast holds because every key source handed to the matcher above is a
			// MetadataTableObjectAsKeySource.
			MetadataTableObject tableObject = ((MetadataTableObjectAsKeySource) associations.getKeySource()).getTableObject();
			
			rows.add(new RowAssociations(tableObject, associations.getKey(), associations.getObjects()));
		}
		
		Collection<? extends PersistenceStructure> unmatched = aaOutcome.getUnmatched();
	
		return new AutoAssociateMetadataOutcome(rows, unmatched);
	}
	
	/**
	 * Selects just the surrogate id and key columns; if two rows share a key string, the later
	 * row's id replaces the earlier one.
	 */
	static NavigableMap<String, Long> createKeyIdMap(MetadataTableObject table) {
		MetadataColumn<?> keyColumn = MetadataBridge.instance().keyColumnOf(table);
		
		MetadataColumn<Long> idColumn = MetadataColumn.surrogateId();
		
		MetadataTable selection = MetadataBridge.instance().select(table, CreateList.of(idColumn, keyColumn));
		
		TreeMap<String, Long> keyIdMap = new TreeMap<>();
		
		for (MetadataRow row : selection.rows()) {
			keyIdMap.put(row.stringAt(keyColumn), row.valueAt(idColumn));
		}
		
		return keyIdMap;
	}

	/**
	 * Adapter without its own equals or hashCode, so identity equality applies; that is enough
	 * because determineMatches creates one adapter per element of tables for each call.
	 */
	public static class MetadataTableObjectAsKeySource implements KeySource {
		private final MetadataTableObject tableObject;
		private Set<String> keys;
		
		public MetadataTableObjectAsKeySource(MetadataTableObject tableObject) {
			this.tableObject = tableObject;
		}

		@Override
		public String getName() {
			return tableObject.getName();
		}

		@Override
		public Set<String> getKeys() {
			// Keys are read from the table on the first call only and cached in this instance;
			// later changes to the table are not seen by this adapter.
			if (keys == null) {
				// A HashSet, so the matcher copies it into a sorted set and drops any null key
				// values there.
				Set<String> result = new HashSet<>();
				
				MetadataColumn<?> keyColumn = MetadataBridge.instance().keyColumnOf(tableObject);
				MetadataTable selection = MetadataBridge.instance().select(tableObject, CreateList.of(keyColumn));

				List<MetadataRow> rows = selection.rows();
				for (MetadataRow row : rows) {
					String keyValue = row.stringAt(keyColumn);
					result.add(keyValue);
				}
				
				keys = result;
			}

			return keys;
		}

		public MetadataTableObject getTableObject() {
			return tableObject;
		}
		
	}
	
}
