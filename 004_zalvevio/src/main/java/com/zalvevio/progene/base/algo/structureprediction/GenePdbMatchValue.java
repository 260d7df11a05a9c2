/*
 * Byte-packed form of a GenePdbMatch: pack writes the match, summary, gene name, sequence and
 * variant, and unpack reads them back in the same order into the same fields.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.data.AbstractValue;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.IOException;

public class GenePdbMatchValue extends AbstractValue implements BytePackable {

  private static final long serialVersionUID = 1L;

  public Object pdbMatch;
  public String summary;
  public String geneName;
  public String sequence;
  public Object aminoAcidVariant;

  @Override
  public void pack(BytePackingOutputStream os) throws IOException {
	// Both Object fields go through packObject; moving any line here without the same move in
	// unpack misreads the stream.
	os.packObject(pdbMatch, false);
	os.packUnsharedString(summary);
	os.packUnsharedString(geneName);
	os.packUnsharedString(sequence);
	os.packObject(aminoAcidVariant, false);
  }

  @Override
  public void unpack(BytePackingInputStream is) throws IOException, ClassNotFoundException {
	pdbMatch = is.unpackObject();
	summary = is.unpackUnsharedString();
	geneName = is.unpackUnsharedString();
	sequence = is.unpackUnsharedString();
	aminoAcidVariant = is.unpackObject();
  }

}
