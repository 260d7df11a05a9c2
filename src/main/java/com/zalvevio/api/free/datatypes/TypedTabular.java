package com.zalvevio.api.free.datatypes;

/**
 * A Tabular whose table model knows the classes of its columns.
 */
public interface TypedTabular extends Tabular {

	@Override
	public TypedClcTableModel getTableModel();
}
