/*
 * Byte-packed form of one gene's interacting-molecule matches. The match list goes out as an
 * object array through SerializationTools, then come the gene name, the variant and the summary.
 * unpack reads the four back in that exact order, which is the stream layout.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.data.AbstractValue;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;
import com.zalvevio.data.streams.SerializationTools;

import java.io.IOException;

public class GeneInteractingMoleculesPdbMatchValue extends AbstractValue implements BytePackable {

  private static final long serialVersionUID = 1L;

  public Object[] interactingMoleculesPdbMatchesList;
  public String geneName;
  public Object aminoAcidVariant;
  public String summary;

  @Override
  public void pack(BytePackingOutputStream os) throws IOException {
	SerializationTools.packObjects(os, interactingMoleculesPdbMatchesList, false);
	// The gene name is packed as a shared string and the summary as unshared, so unpack must use
	// the matching shared and unshared readers at the same positions.
	os.packSharedString(geneName);
	os.packObject(aminoAcidVariant, false);
	os.packUnsharedString(summary);
  }

  @Override
  public void unpack(BytePackingInputStream is) throws IOException, ClassNotFoundException {
	interactingMoleculesPdbMatchesList = SerializationTools.unpackObjects(is);
	geneName = is.unpackSharedString();
	aminoAcidVariant = is.unpackObject();
	summary = is.unpackUnsharedString();
  }
}
