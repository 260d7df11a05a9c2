/*
 * Bundles several sequential data objects behind one SequentialDataObject; the array is kept as
 * given, and the length is read from the first object only.
 */
package com.zalvevio.api.clc.algorithms.newhmm.dataobject;

public class CompoundSequentialDataObject implements SequentialDataObject {

	private SequentialDataObject[] objects;

	public CompoundSequentialDataObject( SequentialDataObject[] objects ) {
		this.objects = objects;
	}

	public SequentialDataObject getDataObject( int index ) {
		return objects[ index ];
	}

	public int getDataObjectCount() {
		return objects.length;
	}

	/**
	 * An empty array makes this throw ArrayIndexOutOfBoundsException, and the lengths of the other
	 * objects are never compared.
	 */
	public int getLength() {
		return objects[ 0 ].getLength();
	}
}
