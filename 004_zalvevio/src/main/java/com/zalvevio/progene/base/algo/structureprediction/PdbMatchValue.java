/*
 * Byte-packed form of a PdbMatch that keeps only its alignment identity: accession, chain, the two
 * aligned segments and their start offsets. There are no fields for scores or a description, so
 * those values do not survive packing. pack writes the four strings and then the two ints, and
 * unpack reads them in that order.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.data.AbstractValue;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.IOException;

public class PdbMatchValue extends AbstractValue implements BytePackable {

  private static final long serialVersionUID = 1L;

  public String accession;
  public String chain;
  public String querySegment;
  public String hitSegment;
  public int querySegmentStart;
  public int hitSegmentStart;

  @Override
  public void pack(BytePackingOutputStream os) throws IOException {
    os.packUnsharedString(accession);
    os.packUnsharedString(chain);
    os.packUnsharedString(querySegment);
    os.packUnsharedString(hitSegment);
    // The two starts are written after all the strings, so unpack must read them last as well.
    os.packInt(querySegmentStart);
    os.packInt(hitSegmentStart);
  }

  @Override
  public void unpack(BytePackingInputStream is) throws IOException, ClassNotFoundException {
    accession = is.unpackUnsharedString();
    chain = is.unpackUnsharedString();
    querySegment = is.unpackUnsharedString();
    hitSegment = is.unpackUnsharedString();
    querySegmentStart = is.unpackInt();
    hitSegmentStart = is.unpackInt();
  }

}
