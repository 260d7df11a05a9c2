/*
 * Holds the gene match array that StructureBlastResult.writeReplace copies out of its list, and
 * writes or reads that array through SerializationTools when the value is packed to or unpacked
 * from a byte stream.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.data.AbstractValue;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;
import com.zalvevio.data.streams.SerializationTools;

import java.io.IOException;

public class StructureBlastResultValue extends AbstractValue implements BytePackable {

	private static final long serialVersionUID = 1L;

	/** List of GenePdbMatch objects */
	public Object[] genePdbMatchesList;

	/*
	 * BytePackable methods
	 */

	@Override
	public void pack(final BytePackingOutputStream out) throws IOException {
		SerializationTools.packObjects(out, genePdbMatchesList, false);
	}

	@Override
	public void unpack(final BytePackingInputStream in) throws IOException, ClassNotFoundException {
		// Unpacking replaces the field with the array read from the stream;
		// StructureBlastResult.restoreState turns a null array into an empty list.
		genePdbMatchesList = SerializationTools.unpackObjects(in);
	}
}
