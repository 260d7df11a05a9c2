/*
 * Combines an outer WorkflowBatching with an inner table so that every outer group is paired with
 * every inner group. Channels, columns, the metadata table, the label and the row count all come
 * from the inner table, so the product looks like the inner table but holds more groups. Each
 * ProductBatch answers with the inner group's key, title, rows and objects, and exposes the outer
 * group through getNext, which links the inner group to its outer group. The group list is built
 * on first request and then cached.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.progene.base.workflow.WorkflowSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The product of two batching units; first by external batching, then by internal batching
 */
class BatchProduct extends WorkflowElementTable {
	private final WorkflowBatching outer;
	private final WorkflowElementTable inner;
	/**
	 * Filled on the first getGroups call and returned unchanged afterwards; there is no lock
	 * around it.
	 */
	private List<ProductBatch> batches;

	public BatchProduct(WorkflowBatching outer, WorkflowElementTable inner) {
		super(inner.getElement());
		this.outer = outer;
		this.inner = inner;
	}

	@Override
	NamedReference channelFor(int channel) {
		return inner.channelFor(channel);
	}

	@Override
	protected List<MetadataColumn<?>> columnsFor(int channel) {
		return inner.columnsFor(channel);
	}

	@Override
	protected List<WorkflowSource> objectsFor(int channel, List<MetadataRow> rows) {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public int channelCount() {
		return inner.channelCount();
	}

	@Override
	public MetadataTable getTable() {
		return inner.getTable();
	}

	@Override
	public String getLabel() {
		return inner.getLabel();
	}

	@Override
	public List<String> getColumnNames() {
		return inner.getColumnNames();
	}

	@Override
	public List<ProductBatch> getGroups() {
		// Outer-major cross product: with 2 outer groups and 3 inner groups the list holds 6
		// batches, the 3 inner groups for the first outer group followed by the 3 for the second.
		if(this.batches == null) {
			List<? extends ElementGroup> outerGroups = outer.getGroups();
			List<? extends ElementGroup> innerGroups = inner.getGroups();
			List<ProductBatch> batchList = new ArrayList<>(outerGroups.size() * innerGroups.size());
			for(ElementGroup outerGroup : outerGroups) {
				for(ElementGroup innerGroup : innerGroups) {
					batchList.add(new ProductBatch(outerGroup, innerGroup));
				}
			}
			this.batches = batchList;
		}
		return this.batches;
	}

	@Override
	public int rowCount() {
		return inner.rowCount();
	}

	@Override
	public int hashCode() {
		// Hash and equality use both parts, so two products over equal outer and inner tables
		// compare equal regardless of their cached batches.
		return Objects.hash(outer, inner);
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof BatchProduct) {
			BatchProduct other = (BatchProduct) o;
			if (!this.outer.equals(other.outer)) {
				return false;
			}
			if (!this.inner.equals(other.inner)) {
				return false;
			}
			return true;
		}
		return false;
	}

	private class ProductBatch extends ElementGroup {
		private final ElementGroup outer;
		private final ElementGroup inner;

		public ProductBatch(ElementGroup outer, ElementGroup inner) {
			this.outer = outer;
			this.inner = inner;
		}

		@Override
		public String getGroupingKey() {
			return this.inner.getGroupingKey();
		}

		@Override
		public String getTitle() {
			return this.inner.getTitle();
		}

		@Override
		public String getNameAt(int channel) {
			return this.inner.getNameAt(channel);
		}

		@Override
		public String getValueAt(int channel) {
			return this.inner.getValueAt(channel);
		}

		@Override
		public ElementGroup getNext() {
			// Links the pair to its outer group; every other answer comes from the inner group.
			return this.outer;
		}

		@Override
		public MetadataRow getRow() {
			return this.inner.getRow();
		}

		@Override
		protected List<MetadataRow> rowsFor(int channel) {
			return this.inner.rowsFor(channel);
		}

		@Override
		public List<WorkflowSource> objectsFor(int channel) {
			return this.inner.objectsFor(channel);
		}
	}
}
