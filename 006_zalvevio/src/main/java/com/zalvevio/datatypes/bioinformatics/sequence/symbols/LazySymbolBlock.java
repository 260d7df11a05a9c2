/*
 * Wraps a symbol byte array in an object so a lazy reference can hold it, and converts it to and
 * from a LazySymbolBlockValue for serialization. SymbolPacker packs the array on write and unpacks
 * it on restore. The packed form read during restore is kept so that a later writeReplace can
 * reuse it instead of packing again.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.symbol.LazySymbolBlockValue;

import java.io.ObjectStreamException;

/**
 * The sole purpose of this class is to ensure laziness.<br>
 * Lazy references cannot contain byte arrays. <br><br>
 */
public class LazySymbolBlock implements Replaceable, SizeEstimateable {
  private byte[] bytes;

  private transient byte[] packedBytes;

  /**
   * The caller gets the live array and may change it, so the cached packed form is dropped and the
   * next writeReplace packs the current bytes again.
   */
  public byte[] getBytes() {
    //Invalidate packed bytes
    packedBytes = null;
    return bytes;
  }

  public LazySymbolBlock(byte[] bytes) {
    this.bytes = bytes;
  }


  @Override
  public int getEstimatedSizeInBytes() {
    // Grows by one byte per symbol: a block of 100 symbols is estimated at 24 plus one reference
    // plus 100.
    return 24 + SizeEstimateable.SizeUnit.REFERENCES.toBytes(1) + bytes.length;
  }


  //Empty constructor for deserialization
  public LazySymbolBlock() {
  }

  @Override
  public void restoreState(Object o) throws ObjectStreamException {
    LazySymbolBlockValue v = (LazySymbolBlockValue)o;
    packedBytes = v.bytes;
    bytes = SymbolPacker.unpack(v.bytes);
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    LazySymbolBlockValue v = new LazySymbolBlockValue();
    // packedBytes is set only by restoreState and is cleared by any later getBytes call.
    if (packedBytes == null) {
      v.bytes = SymbolPacker.pack(bytes);
    } else {
      v.bytes = packedBytes;
    }
    return v;
  }

  public int getLength() {
    return bytes.length;
  }

}
