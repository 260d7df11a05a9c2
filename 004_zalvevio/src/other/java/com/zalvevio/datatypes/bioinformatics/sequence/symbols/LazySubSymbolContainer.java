package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.util.iterator.AbstractMappedByteArrayIterator;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.ByteArrayIterator;
import com.zalvevio.api.base.util.iterator.ReverseByteArrayIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.lazyreference.ConditionalLazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.symbol.LazySubSymbolContainerValue;
import com.zalvevio.datatypes.bioinformatics.sequence.SequenceLimits;

import java.io.ObjectStreamException;

/**
 * Symbol block whose bytes sit behind a ConditionalLazyReference. The length is kept as a field so
 * that size and ordering queries never have to load the symbols.
 */
public class LazySubSymbolContainer
    extends SubSymbolContainer
    implements Replaceable, SizeEstimateable {
  private static final long serialVersionUID = -6596415592852246576L;
  protected ConditionalLazyReference<Object> symbolArray;

  /**
   * Sets the lazy parent of this object to a{@link LazySymbolContainer}
   * 
   * @param lazyParent
   *          the a{@link LazySymbolContainer}
   */
  void setLazySymbolContainer(LazySymbolContainer lazyParent) {
    this.lazyParent = lazyParent;
    // The reference user is kept equal to lazyParent, so that a change of parent also moves the
    // reference over to it.
    this.symbolArray.setUser(lazyParent);
  }

  /**
   * The lazy parent is also used when rebuilding the reference during
   * deserialization.
   */
  private transient LazySymbolContainer lazyParent;

  /**
   * The length of the SubSymbolContainer, since we cannot obtain this from the
   * symbolArray id it is stored here.
   */
  private int length = 0;

  /**
   * This conditional lazy reference makes sure that checked in byte[] data is
   * stored wrapped in a {@link LazySymbolBlock}.
   */
  private static final class ByteArrayLazyReference
      extends ConditionalLazyReference<Object> {
    private static final long serialVersionUID = 1L;

    ByteArrayLazyReference(LazyReferenceUser user, String uniqueId) {
      super(user, uniqueId);
    }

    /**
     * This constructor ensures that the internal data is wrapped correctly
     */
    public ByteArrayLazyReference(LazyReferenceUser user, String uniqueId,
        int id, boolean isLeaf, byte[] eager) {
      super(user, uniqueId, id, isLeaf,
          (eager == null ? null : new LazySymbolBlock(eager)));
    }

    @Override
    protected Object createObject() {
      // A reference that has to create its own object starts with an empty block of zero symbols.
      return new LazySymbolBlock(new byte[0]);
    }

    @Override
    public synchronized void checkIn(Object object)
        throws PersistenceExceptionUnchecked {
      // A raw byte[] is wrapped before it is stored, so that data checked in through this method
      // is held as a LazySymbolBlock.
      if (object instanceof byte[]) {
        super.checkIn(new LazySymbolBlock((byte[]) object));
      } else {
        super.checkIn(object);
      }
    }

    protected boolean handleLazily(Object object) {    
      // Data of at least SequenceLimits.maxLength symbols is handled lazily. A null object counts
      // as length zero.
      return SequenceLimits.maxLength <= (object == null ? 0
          : getLength(object));
    }
  }

  /**
   * Make sure that the Estimated size in bytes contains room for the symbols
   * 
   */
  @Override
  public int getEstimatedSizeInBytes() {
    // An id of zero or a lazy reference adds no symbol bytes, so the estimate does not check the
    // data out. Eager data with 100 symbols gives one object's size plus 100.
    int length = ((symbolArray.getId() == 0 || symbolArray.isLazy()) ? 0
        : getSymbols().length);
    return SizeUnit.OBJECTS.toBytes(1) + length;
  }

  /**
   * Extract the symbols from a checkout of this
   * {@link ConditionalLazyReference}, which is either a byte array or a
   * LazySymbolBlock.
   * 
   * @param checkout
   *          the not null checkout from the {@link ConditionalLazyReference}
   * @return the symbols as a byte array
   */
  private static byte[] getSymbols(Object checkout) {
    // The checkout must not be null. Anything that is not a byte[] is cast to LazySymbolBlock and
    // throws ClassCastException otherwise.
    return checkout instanceof byte[] ? (byte[]) checkout
        : ((LazySymbolBlock) checkout).getBytes();
  }

  /**
   * Get the length of the given checked out block of data.
   * 
   * @return an integer value greater than or equal to zero
   */
  private static int getLength(Object checkout) {
    return checkout instanceof byte[] ? ((byte[]) checkout).length
        : ((LazySymbolBlock) checkout).getLength();
  }

  public LazySubSymbolContainer(LazySymbolContainer lazyParent) {
    this.lazyParent = lazyParent;
    symbolArray = new ByteArrayLazyReference(lazyParent,
        LazyReference.getNewUniqueId());
  }

  /**
   * Creates a container holding the given symbols.
   */
  public LazySubSymbolContainer(LazySymbolContainer lazyParent, byte[] symbols) {
    this.lazyParent = lazyParent;
    symbolArray = new ByteArrayLazyReference(lazyParent,
        LazyReference.getNewUniqueId());
    // length must always equal the stored symbol count, because getLength never reads the symbols.
    symbolArray.checkIn(symbols);
    length = symbols.length;
  }

  public LazySubSymbolContainer(LazySymbolContainer newParent,
      LazySubSymbolContainer other) {
    lazyParent = newParent;
    symbolArray = new ByteArrayLazyReference(newParent,
        LazyReference.getNewUniqueId());
    // The other container's data is checked out, which may load it, and is then stored under a new
    // unique id.
    symbolArray.checkIn(other.symbolArray.checkOut());
    length = other.length;
  }

  public void delete() {
    // length is reset below, because getLength and compareTo read the field rather than the
    // discarded data.
    symbolArray.discardWithChildren();
    /*
     * Set the length to zero to ensure that the SubSymbolContainer has a zero
     * length after deletion.
     */
    length = 0;
  }

  /**
   * We store the length in the this{@link LazySubSymbolContainer} instance to
   * avoid loading the symbols even if the underlying reference is an identifier
   * for lazy loading (reducing loading interception frequency).
   */
  @Override
  public int getLength() {
    return length;
  }

  public BulkByteIterator getSymbolIterator() {
    return new ByteArrayIterator(getSymbols(symbolArray.checkOut()));
  }

  @Override
  public BulkByteIterator getResidueIterator(final Alphabet alphabet) {
    return new AbstractMappedByteArrayIterator(
        getSymbols(symbolArray.checkOut())) {

      protected byte map(byte b) {
        return alphabet.getResidueIndex(b);
      }
    };
  }

  /**
   * Replaces the symbols numbered srcBeginIndex to srcEndIndex-1 in this
   * LazySubSymbolContainer with the symbols numbered dstBeginIndex to
   * dstEndIndex-1 from array. The replacement requires that the underlying data
   * is loaded so that the code can replace the symbols.
   */
  public void replaceSymbols(final int srcBeginIndex, final int srcEndIndex,
      byte[] srcArray, final int dstBeginIndex, final int dstEndIndex) {
    // srcBeginIndex and srcEndIndex index this container, while the dst indices index srcArray.
    // The new size is length - (srcEnd - srcBegin) + (dstEnd - dstBegin). With length 10,
    // replacing [2,5) by 4 bytes gives 11.
    byte[] newSymbols = new byte[getLength()
        + (dstEndIndex - dstBeginIndex - srcEndIndex + srcBeginIndex)];
    byte[] original = getSymbols();
    System.arraycopy(original, 0, newSymbols, 0, srcBeginIndex);
    // The tail starting at srcEndIndex moves by the size change. In the example, original[5..10)
    // lands at 6..11, which is the same as srcBeginIndex plus the inserted count.
    System.arraycopy(original, srcEndIndex, newSymbols,
        srcEndIndex
            + (dstEndIndex - dstBeginIndex - srcEndIndex + srcBeginIndex),
        getLength() - srcEndIndex);
    // Indices outside 0..length or outside srcArray make System.arraycopy throw
    // IndexOutOfBoundsException before anything is checked in.
    System.arraycopy(srcArray, dstBeginIndex, newSymbols, srcBeginIndex,
        dstEndIndex - dstBeginIndex);

    symbolArray.checkIn(newSymbols);
    // length is updated only after the check-in, so a failed check-in leaves the old length in
    // place.
    length = newSymbols.length;
  }

  public BulkByteIterator getReverseSymbolIterator() {
    return new ReverseByteArrayIterator(getSymbols());
  }

  public byte[] getSymbols() {
    return getSymbols(symbolArray.checkOut());
  }

  public void fillSymbols(int srcBeginIndex, int srcEndIndex, byte[] dstArray,
      int dstBeginIndex) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void restoreState(Object object) throws ObjectStreamException {
    LazySubSymbolContainerValue dto = (LazySubSymbolContainerValue) object;
    restoreValue(dto);
    // Eager bytes are decompressed and wrapped by the reference constructor. Lazy data is rebuilt
    // from the ids alone.
    symbolArray = new ByteArrayLazyReference(this.lazyParent,
        dto.symbolArray_uniqueId, dto.symbolArray_objId, dto.symbolArray_isEager,
        NucleotideCodec.decompress(dto.symbolArray_eager));
    // The length comes from the stored value, because lazy symbols are not read here.
    length = dto.length;
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    LazySubSymbolContainerValue dto = new LazySubSymbolContainerValue();
    dto.length = length;
    // Only eager data is written out, compressed. Lazy data is saved as its id and unique id, so
    // writing it does not force a load.
    if (!symbolArray.isLazy()) {
      dto.symbolArray_isEager = true;
      dto.symbolArray_eager = NucleotideCodec.compress(getSymbols());
    }
    dto.symbolArray_objId = symbolArray.getId();
    dto.symbolArray_uniqueId = symbolArray.getUniqueId();
    writeValue(dto);
    return dto;
  }

}
