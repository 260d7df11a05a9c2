/*
 * Holds the result of matching objects against metadata tables: one row association per matched
 * table key and the objects that no table matched.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.List;

public class AutoAssociateMetadataOutcome {
	private final List<? extends RowAssociations> rows;
	/**
	 * Objects that no table matched, held as persistence structures so they can be reported by
	 * name.
	 */
	private final Collection<? extends PersistenceStructure> unmatched;
	
	public AutoAssociateMetadataOutcome(List<? extends RowAssociations> rows,
			Collection<? extends PersistenceStructure> unmatched) {
		this.rows = rows;
		this.unmatched = unmatched;
	}
	
	public List<? extends RowAssociations> getRows() {
		return rows;
	}
	
	public Collection<? extends PersistenceStructure> getUnmatched() {
		return unmatched;
	}
	
	/**
	 * One table row, identified by its key value, with every object whose name matched that key;
	 * AutoAssociator looks up the row id by this key in the same table.
	 */
	public static class RowAssociations {
		private final MetadataTableObject table;
		private final String key;
		private final Collection<? extends ClcObject> objects;

		public RowAssociations(MetadataTableObject table, String key, Collection<? extends ClcObject> objects) {
			this.table = table;
			this.key = key;
			this.objects = objects;
		}

		public MetadataTableObject getTable() {
			return table;
		}
		
		public String getKey() {
			return key;
		}

		public Collection<? extends ClcObject> getObjects() {
			return objects;
		}
		
	}

}
