/*
 * Holds one array of symbol bytes and, when serialized, swaps it for a LazySymbolBlockValue
 * carrying a NucleotideCodec-compressed copy; the compressed form read in restoreState is kept so
 * that an unchanged block can be written again without compressing it a second time.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.symbol.LazySymbolBlockValue;

import java.io.ObjectStreamException;

public class LazySymbolBlock implements Replaceable, SizeEstimateable {
  
  private byte[] bytes;
  
  private transient byte[] packedBytes;
  
  public byte[] getBytes() {
    // The caller gets the live array and may change it, so the kept compressed form is dropped and
    // the next writeReplace compresses the current bytes afresh.
    packedBytes = null;
    return bytes;
  }
  
  @Override
  public int getEstimatedSizeInBytes() {
    return 24+SizeUnit.REFERENCES.toBytes(1)+bytes.length;
  }  

  public LazySymbolBlock(byte[] eager) {
    this.bytes = eager;
  }
  
  public LazySymbolBlock(){}

  @Override
  public void restoreState(Object object) throws ObjectStreamException {
    LazySymbolBlockValue data = (LazySymbolBlockValue) object;
    packedBytes = data.bytes;
    bytes = NucleotideCodec.decompress(data.bytes);
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    LazySymbolBlockValue data = new LazySymbolBlockValue();
    data.bytes = packedBytes==null ? NucleotideCodec.compress(bytes) : packedBytes;
    return data;
  }

  public int getLength() {
    return bytes.length;
  }
  
}
