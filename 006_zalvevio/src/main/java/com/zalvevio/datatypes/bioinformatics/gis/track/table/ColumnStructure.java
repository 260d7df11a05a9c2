package com.zalvevio.datatypes.bioinformatics.gis.track.table;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Data class for holding the structure of a table column: its name, its class
 * and the names of the columns it must follow.
 */
public class ColumnStructure {
	private final String name;
	private final Set<String> follows = new HashSet<String>();

	private Class<?> columnClass;

	public ColumnStructure(String name, Class<?> columnClass) {
		this.name = name;
		this.columnClass = columnClass;
	}

	/**
	 * Merges the given names into the predecessor set. The column's own name is then dropped, so a
	 * column never has to follow itself.
	 */
	public void mustFollow(Set<String> columns) {
		for (String s : columns) {
			if (!follows.contains(s)) {
				follows.add(s);
			}
		}
		follows.remove(name);
	}

	public void updateColumnClass(Class<?> columnClass) {
		this.columnClass = columnClass;
	}

	/**
	 * Returns true only if the column was a predecessor and has now been removed.
	 */
	public boolean remove(String column) {
		return follows.remove(column);
	}

	public int size() {
		return follows.size();
	}

	public String getName() {
		return name;
	}

	public Class<?> getColumnClass() {
		return columnClass;
	}

	public Iterator<String> getPredecessors() {
		return follows.iterator();
	}
}
