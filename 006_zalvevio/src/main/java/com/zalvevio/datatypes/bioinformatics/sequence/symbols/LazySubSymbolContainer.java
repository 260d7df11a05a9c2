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
import com.zalvevio.datatypes.bioinformatics.sequence.LazyThresholds;

import java.io.ObjectStreamException;

/**
 * Sub container whose symbols are held by a lazy reference, so large blocks can be stored apart
 * from the container and loaded on demand.
 */
public class LazySubSymbolContainer extends AbstractSubSymbolContainer implements Replaceable, SizeEstimateable {

  /**
   * By inheriting from ConditionalLazyReference we add laziness. <br>
   * Note that the ByteArrayLazyReference retrieves the underlying symbols
   * using checkout/checkin. This implies that it just passes through the
   * method calls and are thereby able to reuse the looking/caching done by
   * the ConditionalLazyReference
   */
  private static final class ByteArrayLazyReference extends ConditionalLazyReference<Object> {
    private static final long serialVersionUID = 1L;

    /**
     * Constructs an empty lazy reference
     */
    ByteArrayLazyReference(LazyReferenceUser parent, String uniqueId) {
      super(parent, uniqueId);
    }


    public ByteArrayLazyReference(LazyReferenceUser parent, String uniqueId, int id, boolean isEager, byte[] eagerBytes) {
      // Lazy references cannot hold byte arrays, so eager bytes are wrapped in a LazySymbolBlock;
      // null eager bytes give a null object.
      super(parent, uniqueId, id, isEager, eagerBytes == null ? null : new LazySymbolBlock(eagerBytes));

    }


    /**
     * Creates an empty object if this is needed for lazy loaded object
     * @return the symbols
     */
    @Override
    protected Object createObject() {
      // An unloaded reference starts as a block of length 0.
      return new LazySymbolBlock(new byte[0]);
    }


    /**
     * Checks the symbol array in to the underlying reference.
     */
    @Override
    public synchronized void checkIn(Object object) throws PersistenceExceptionUnchecked {
      // Plain arrays are wrapped without copying, so callers may check in a byte[] directly.
      if (object instanceof byte[]) {
        super.checkIn(new LazySymbolBlock((byte[]) object));
      } else {
        super.checkIn(object);
      }
    }


    /**
     * Decides whether the symbols are large enough to be stored lazily.
     */
    protected boolean handleLazily(Object object) {

      // Only blocks of at least LazyThresholds.SYMBOLS symbols are stored lazily; a null object
      // counts as length 0.
      return LazyThresholds.SYMBOLS <= (object == null ? 0 : LazySubSymbolContainer.getLength(object));
    }
  }



  /**
   * Gets the estimated memory size. <br>
   * Returns a memory usage of just our initial memory.
   */
  @Override
  public int getEstimatedSizeInBytes() {
    // An id of 0 or a lazy reference counts as no eager bytes. Otherwise the whole array is
    // checked out to be measured.
    int eagerSymbolSize = (symbolArray.getId() == 0 || symbolArray.isLazy()) ? 0 : getSymbols().length;

    return SizeEstimateable.SizeUnit.OBJECTS.toBytes(1)
        + eagerSymbolSize;
  }







  // Converts an object into a byte array

  private static byte[] getSymbols(Object o) {
    // Accepts a raw array or a LazySymbolBlock; any other type throws ClassCastException.
    return o instanceof byte[] ? (byte[]) o : ((LazySymbolBlock) o).getBytes();
  }

  private static int getLength(Object o) {
    return o instanceof byte[] ? ((byte[]) o).length : ((LazySymbolBlock) o).getLength();
  }


  //everything up to here is just related to lazy
  private static final long serialVersionUID = -6596415592852246576L;

  protected ConditionalLazyReference<Object> symbolArray;
  private int length;

  // Reference to the parent symbol containeer
  private transient LazySymbolContainer parent;

  /**
   * The parent field is transient, so this must run after deserialization to rebind both the
   * parent and the reference's user.
   */
  void setLazySymbolContainer(LazySymbolContainer parent) {
    this.parent = parent;
    symbolArray.setUser(parent);
  }


  /**
   * Creates a new sub symbol container with a lazily loaded symbol array.
   * @param parent the symbol container providing the lazy loader.
   */
  public LazySubSymbolContainer(LazySymbolContainer parent) {
    length = 0;
    this.parent = parent;
    symbolArray = new ByteArrayLazyReference(parent, LazyReference.getNewUniqueId());
  }

  /**
   * Creates a new sub symbol container with a given array of symbols
   * @param parent the symbol container providing the lazy loader.
   * @param symbols the symbols in this sub container.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public LazySubSymbolContainer(LazySymbolContainer parent, byte[] symbols) {
    this.parent = parent;
    symbolArray = new ByteArrayLazyReference(parent, LazyReference.getNewUniqueId());
    ConditionalLazyReference ref = symbolArray;
    // symbols must not be null. The override above wraps the caller's array without copying it.
    ref.checkIn(symbols);
    length = symbols.length;
  }


  /**
   * Creates a new SubSymbolContainer with the same contents. <br>
   * Note that the symbols are loaded lazily.
   * @param parent the symbol container providing the lazy loader.
   * @param container the object to copy data from.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public LazySubSymbolContainer(LazySymbolContainer parent, LazySubSymbolContainer container) {
    this.parent = parent;
    symbolArray = new ByteArrayLazyReference(parent, LazyReference.getNewUniqueId());
    ConditionalLazyReference ref = symbolArray;
    // The checked-out object is passed through to the new reference; it is not copied here.
    ref.checkIn(container.symbolArray.checkOut());
    length = container.length;
  }


  @Override
  public void delete() {
    // Discards the stored block and its children; length then reads 0.
    symbolArray.discardWithChildren();
    length = 0;
  }

  @Override
  public int getLength() {
    return length;
  }

  @Override
  public BulkByteIterator getSymbolIterator() {
    // The iterator works over the array checked out at this moment, not over later replacements.
    return new ByteArrayIterator(getSymbols(symbolArray.checkOut()));
  }


  @Override
  public BulkByteIterator getResidueIterator(final Alphabet alphabet) {
    return new AbstractMappedByteArrayIterator(getSymbols(symbolArray.checkOut())) {
      protected byte map(byte original) {
        return alphabet.getResidueIndex(original);
      }
    };
  }

  @Override
  public void replaceSymbols(int start, int end, byte[] symbols, int symbolsStart, int symbolsEnd) {
    // Requires 0 <= start <= end <= length. Example: length 10, start 2, end 5, inserting symbols
    // 0..4 gives diff 1 and a new length of 11.
    int diff = -(end - start) + (symbolsEnd - symbolsStart);
    int newLength = getLength() + diff;
    byte[] newSymbols = new byte[newLength]; //Resize array
    byte[] oldSymbols = getSymbols();
    System.arraycopy(oldSymbols, 0, newSymbols, 0, start);
    // The tail old[5..10) lands at new[6..11). Copying into a fresh array keeps source and target
    // from overlapping.
    System.arraycopy(oldSymbols, end, newSymbols, end + diff, getLength() - end);
    System.arraycopy(symbols, symbolsStart, newSymbols, start, symbolsEnd - symbolsStart);
    // The new array is checked in before length is updated, so getLength matches the stored block.
    symbolArray.checkIn(newSymbols);
    length = newSymbols.length;
  }


  @Override
  public BulkByteIterator getReverseSymbolIterator() {
    return new ReverseByteArrayIterator(getSymbols());
  }

  @Override
  public byte[] getSymbols() {
    return getSymbols(symbolArray.checkOut());
  }

  @Override
  public void fillSymbols(int startPos, int endPos, byte[] destination, int offset) {
    // This always throws; callers must use getSymbols or an iterator.
    throw new UnsupportedOperationException();
  }





  @Override
  public void restoreState(Object value) throws ObjectStreamException {
    LazySubSymbolContainerValue val = (LazySubSymbolContainerValue)value;

    super.restoreState(val);

    // parent may still be null here because it is transient. setLazySymbolContainer rebinds it.
    symbolArray = new ByteArrayLazyReference(parent,
        val.symbolArray_uniqueId,
        val.symbolArray_objId,
        val.symbolArray_isEager,
        SymbolPacker.unpack(val.symbolArray_eager)
        );
    length = val.length;
  }


  @Override
  public Object writeReplace() throws ObjectStreamException {
    LazySubSymbolContainerValue val = new LazySubSymbolContainerValue();

    val.length = length;
    // Eager data is packed into the value. For lazy data only the ids are written, and the block
    // is reloaded through them.
    if (!symbolArray.isLazy()) { //If the data is not lazy we just access it locally
      val.symbolArray_isEager = true;

      val.symbolArray_eager = SymbolPacker.pack(getSymbols());
    }
    val.symbolArray_objId = symbolArray.getId();
    val.symbolArray_uniqueId = symbolArray.getUniqueId();

    super.writeReplace(val);

    return val;
  }

}
