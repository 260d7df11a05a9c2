/*
 * Holds a row index into an IoListWrapper and keeps it in step with row deletions through
 * updateIndex, unless frozen. A negative row means the item was deleted, and get then returns
 * null.
 */
package com.zalvevio.api.structure.base.datatypes;

class ExternalReference<T> { // Package private

	private int row;
	private IoListWrapper<T> wrapper;
	private boolean isFrozen;

	public ExternalReference(IoListWrapper<T> wrapper, int row) {
		this.wrapper = wrapper;
		this.row = row;
	}
	
	public void updateIndex(int[] deletedSortedRowIndices) {
		if(isFrozen) {
			return;
		}
		// Example: row 5 with deletions {1,3} becomes 3, and a deletion of {5} gives -1.
		row = IoListWrapper.getNewIndex(row, deletedSortedRowIndices);
	}
	
	public boolean isDead() {
		return row < 0;
	}

	// Package private
	T get() {
		assert wrapper != null;
		return row < 0 ? null : wrapper.get(row);
	}

	@Override
	public String toString() {
		return String.format("ExternalReference [row=%s, wrapper=%s]", row, wrapper);
	}

	public int getRow() {
		return row;
	}

	public boolean references(T ref) {
		int refRow = wrapper.getRow(ref);
		return refRow == row;
	}

	public void setIndexFrozen(boolean value) {
		isFrozen = value;
	}
}
