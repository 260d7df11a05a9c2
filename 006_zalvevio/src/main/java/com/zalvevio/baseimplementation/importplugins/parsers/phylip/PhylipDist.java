/*
 * Holds sequence names with their distance matrix and renders them as PHYLIP-style text.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.phylip;

import com.zalvevio.api.base.math.matrix.Matrix;

//--| Class PhylipDist

final class PhylipDist
{
	private final String[] sequenceNames;
	private final Matrix distances;
	

	public PhylipDist(String[] sequenceNames, Matrix distances) {
		super();
		this.sequenceNames = sequenceNames;
		this.distances = distances;
	}

	//--| Get/Set methods

	public Matrix getDistances() {
		return distances;
	}

	public String[] getSequenceNames() {
		return sequenceNames;
	}

	//--| Other methods

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(sequenceNames.length + System.getProperty("line.separator"));

		// Rows follow the matrix, and each row's name is taken from the same index, so there must
		// be at least as many names as rows. Names are cut to 10 characters, and every entry is
		// followed by a space.
		for (int i = 0; i < distances.numRows(); i++) {
			sb.append(sequenceNames[i].substring(0,Math.min(10, sequenceNames[i].length())));
			sb.append("  ");
			for (int j = 0; j < distances.numColumns(); j++) {
				sb.append(distances.getEntry(i,j) + " ");
			}
			sb.append(System.getProperty("line.separator"));
		}
		return sb.toString();
	}

}
