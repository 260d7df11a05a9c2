/*
 * Flat carrier for a structure-search result. pack writes the match object, the sequence name and
 * the sequence to a byte stream, and unpack reads them back in the same order, so the two methods
 * must change together.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.data.AbstractValue;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.IOException;

public class FindStructureResultValue extends AbstractValue implements BytePackable {

  private static final long serialVersionUID = 1L;

  /**
   * Held as Object so that packObject can write it; FindStructureResult casts it back to PdbMatch
   * on restore.
   */
  public Object pdbMatch;
  public String sequenceName;
  public String sequence;

  @Override
  public void pack(BytePackingOutputStream os) throws IOException {
	os.packObject(pdbMatch, false);
	os.packUnsharedString(sequenceName);
	os.packUnsharedString(sequence);
  }

  @Override
  public void unpack(BytePackingInputStream is) throws IOException, ClassNotFoundException {
	pdbMatch = is.unpackObject();
	sequenceName = is.unpackUnsharedString();
	sequence = is.unpackUnsharedString();
  }
}
