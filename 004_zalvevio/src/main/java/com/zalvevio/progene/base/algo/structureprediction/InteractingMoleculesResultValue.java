/*
 * Byte-packed form of an InteractingMoleculesResult: its list of per-gene matches, written as one
 * object array by SerializationTools and read back by unpack.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.data.AbstractValue;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;
import com.zalvevio.data.streams.SerializationTools;

import java.io.IOException;

public class InteractingMoleculesResultValue extends AbstractValue implements BytePackable {

  private static final long serialVersionUID = 1L;

  /**
   * Elements are GeneInteractingMoleculesPdbMatch objects typed as Object; the owner casts the
   * list back on restore.
   */
  public Object[] genePdbMatchesList;

  @Override
  public void pack(BytePackingOutputStream os) throws IOException {
	SerializationTools.packObjects(os, genePdbMatchesList, false);
  }

  @Override
  public void unpack(BytePackingInputStream is) throws IOException, ClassNotFoundException {
	genePdbMatchesList = SerializationTools.unpackObjects(is);
  }

}
