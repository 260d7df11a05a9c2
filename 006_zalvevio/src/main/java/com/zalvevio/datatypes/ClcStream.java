/*
 * Holds a byte stream with a MIME subtype and a charset annotation, its bytes split across
 * sub-arrays that are each kept in their own lazy reference, in stream order. Reading, cloning and
 * content comparison all go through getArray, which checks every reference out and joins the
 * sub-arrays into one LongIoByteArray. ClcStreamBuilder fills a new instance through
 * provisionSubArray and then calls checkInSubArrays. For serialization, only the reference
 * identifiers are written and read back, as [uniqueId, id] pairs in list order.
 */
package com.zalvevio.datatypes;

import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.StreamableObject;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.ClcStreamValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectStreamException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A data type for storing streamable objects.
 * The data is stored in sub-arrays held by {@link LazyReference}s.
 */
public final class ClcStream extends AbstractClcObject implements StreamableObject, Replaceable, LazyReferenceUser {

  /**
   * Annotation key under which the charset name is stored; getCharsetName reads it and openReader
   * decodes with it.
   */
  static final Object CHARSET_KEY = "com.zalvevio.datatypes.ClcStream.charset";
  static final String UTF_8 = "UTF-8";
  /**
   * Lets restoring code turn a ClcStreamValue back into a ClcStream: it creates a fresh empty
   * instance, which restoreState then fills.
   */
  public static final Resolvable RESOLVABLE = new Resolvable() {

    public Class<?> getValueObjectClass() { return ClcStreamValue.class; }

    public Replaceable getReplaceable() { return new ClcStream(); }
  };


  /**
   * One reference per sub-array, in stream order. Every sub-array except the last must have the
   * first one's length, because getArray derives offsets from that length.
   */
  private final List<PayloadReference> payloadReferences = new ArrayList<PayloadReference>();

  ClcStream() { }

  public long length() { return getArray().length(); }

  public String getTypeName() { return getMimeType(); }

  public String getMimeType() { return getObjectHolder().getSubType(); }

  public String getCharsetName() {
    return (String) getAnnotation(CHARSET_KEY);
  }

  public String getSizeDescription() {
    return StringTools.getCountString(length(), "byte", "%,d");
  }

  public String getClassKey() { return "com.zalvevio.datatypes.ClcStream"; }

  protected ClcObject createObjectInner() {
    // Each sub-array gets a same-length counterpart in the clone. Because provisionSubArray
    // appends, the clone's reference i lines up with this object's reference i.
    ClcStream clone = new ClcStream();
    super.copyFields(clone);
    clone.getObjectHolder().setSubType(getMimeType());
    int n = payloadReferences.size();
    for(int i=0; i<n; ++i) {
      PayloadReference ref = payloadReferences.get(i);
      IoArray.Byte subArray = ref.checkOut();
      IoArray.Byte cloneSubArray = clone.provisionSubArray(subArray.length());
      copyContents(subArray, cloneSubArray);
      clone.payloadReferences.get(i).checkIn(cloneSubArray);
    }
    return clone;
  }

  public InputStream openInputStream() {
    // The length is fixed when the stream opens, so reads see the sub-arrays checked out at this
    // moment.
    final LongIoByteArray.Session session = getArray().createSession();
    return new InputStream() {

      private final long length = session.length();
      private long index = 0;
      private long markedIndex = -1;

      public int read() throws IOException {
        if( index == length ) return -1;
        // Masking maps the signed byte to 0..255, which keeps -1 free to mean end of stream.
        return session.get(index++) & 0xFF;
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        if( index == length ) return -1;
        // With 10 bytes left and len 4096 this copies 10 bytes; the next call then returns -1.
        int count = (int) Math.min(length - index, len);
        session.arrayCopy(index, b, off, count);
        index += count;
        return count;
      }

      @Override
      public int available() throws IOException {
        // Capped because the stream can be longer than the int range of this return value.
        return (int) Math.min(Integer.MAX_VALUE, length - index);
      }

      @Override
      public void mark(int readlimit) { markedIndex = index; }

      @Override
      public boolean markSupported() { return true; }

      @Override
      public void reset() throws IOException {
        if( markedIndex < 0 ) throw new IOException("Stream not marked");
        index = markedIndex;
      }

      @Override
      public long skip(long n) throws IOException {
        long skipped = Math.min(n, length - index);
        index += skipped;
        return skipped;
      }

      @Override
      public void close() throws IOException { session.close(); }
    };
  }

  public Reader openReader() {
    String charset = getCharsetName();
    // The charset comes from the annotation; ClcStreamBuilder always sets one, and it defaults to
    // UTF-8.
    return new InputStreamReader(openInputStream(), Charset.forName(charset));
  }

  protected boolean sameContentsAsInner(AbstractClcObject object) {
    ClcStream other = (ClcStream) object;
    if( !this.getMimeType().equals(other.getMimeType()) ) return false;
    // MIME type, charset and length must all match before any bytes are compared.
    if( !Null.equals(this.getCharsetName(), other.getCharsetName()) ) return false;

    LongIoByteArray thisArray = this.getArray();
    LongIoByteArray otherArray = other.getArray();
    long length = thisArray.length();
    if( length != otherArray.length() ) return false;
    LongIoByteArray.Session thisSession = thisArray.createSession();
    LongIoByteArray.Session otherSession = otherArray.createSession();

    // Bytes are compared in chunks of at most 1 MiB, so a 2.5 MiB stream is read as 1, 1 and 0.5
    // MiB. An empty stream allocates empty buffers and returns true without looping.
    byte[] thisBuffer = new byte[(int) Math.min(length, 1024*1024)];
    byte[] otherBuffer = new byte[thisBuffer.length];
    for(long done = 0; done < length; ) {
      int doHere = (int) Math.min(length - done, thisBuffer.length);
      thisSession.arrayCopy(done, thisBuffer, 0, doHere);
      otherSession.arrayCopy(done, otherBuffer, 0, doHere);
      if( !sameBytes(thisBuffer, otherBuffer, 0, doHere) ) return false;
      done += doHere;
    }
    return true;
  }

  private final void copyContents(IoArray.Byte src, IoArray.Byte dst) {
    // Copies dst.length() bytes from the start of src, so a shorter dst receives only a prefix;
    // checkInSubArrays relies on this to trim the last sub-array.
    int todo = dst.length();
    byte[] buffer = new byte[Math.min(1024*1024, todo)];
    IoArray.Session.Byte srcSession = src.createSession();
    IoArray.Session.Byte dstSession = dst.createSession();
    for(int done = 0; done < todo; ) {
      int doHere = Math.min(buffer.length, todo - done);
      srcSession.arrayCopy(done, buffer, 0, doHere);
      dstSession.arrayCopy(buffer, 0, done, doHere);
      done += doHere;
    }
    dstSession.close();
  }

  /**
   * end is exclusive; callers pass the chunk length.
   */
  private boolean sameBytes(byte[] b1, byte[] b2, int start, int end) {
    for(int i=start; i<end; ++i) if( b1[i] != b2[i] ) return false;
    return true;
  }

  public List<LazyReference<?>> getLazyChildren() {
    return CollectionTools.upcastUnmodifiableList(payloadReferences);
  }

  /**
   * Creates a sub-array that is already checked into a new reference appended to the list. The
   * builder's array calls this each time it grows, which keeps reference order equal to sub-array
   * order.
   */
  IoArray.Byte provisionSubArray(int length) {
    PayloadReference ref = new PayloadReference();
    IoArray.Byte subArray = IoArrayFactory.createByteArray(length);
    ref.checkIn(subArray);
    payloadReferences.add(ref);
    return subArray;
  }

  /**
   * Checks-in into LazyReferences all sub-arrays from <code>array</code>. If the last one
   * is not full, it is replaced by a copy trimmed to the used length.
   */
  void checkInSubArrays(LongIoByteArray array) {
    // Example with 1.5 GiB written into two 1 GiB sub-arrays: the first is checked in as is and
    // the sum becomes 1 GiB. The last holds 1 GiB but only 0.5 GiB is used, so a 0.5 GiB sub-array
    // is provisioned, filled, and takes the last place.
    long subArrayLengthSum = 0;
    List<IoArray.Byte> subArrays = array.subArrays();
    int subArrayCount = subArrays.size();
    for(int i=0; i<subArrayCount-1; ++i) {
      IoArray.Byte subArray = subArrays.get(i);
      payloadReferences.get(i).checkIn(subArray);
      subArrayLengthSum += subArray.length();
    }

    IoArray.Byte lastSubArray = subArrays.get(subArrayCount-1);
    if( array.length() < subArrayLengthSum + lastSubArray.length() ) {
      // provisionSubArray appends a reference at index subArrayCount, after the one for the
      // untrimmed last sub-array.
      IoArray.Byte newLastSubArray = provisionSubArray((int)(array.length() - subArrayLengthSum));
      copyContents(lastSubArray, newLastSubArray);
      payloadReferences.get(subArrayCount).checkIn(newLastSubArray);
      // Discarding and removing the untrimmed reference moves the trimmed one into index
      // subArrayCount-1.
      payloadReferences.get(subArrayCount-1).discardWithChildren();
      payloadReferences.remove(subArrayCount-1);
    } else {
      payloadReferences.get(subArrayCount-1).checkIn(lastSubArray);
    }
  }

  private LongIoByteArray getArray() {
    // The LongIoByteArray constructor derives the length as (n-1) times the first sub-array's
    // length plus the last one's; for example, sub-arrays of 1 GiB and 0.5 GiB give 1.5 GiB.
    List<IoArray.Byte> subArrays = new ArrayList<IoArray.Byte>(payloadReferences.size());
    for(PayloadReference ref : payloadReferences) subArrays.add(ref.checkOut());
    return new LongIoByteArray(subArrays);
  }

  public void restoreState(Object object) throws ObjectStreamException {
    ClcStreamValue value = (ClcStreamValue) object;
    super.restoreStateClcObject(value);
    // Each entry is an Object[] of {uniqueId, Integer id}, as written by writeReplace. Entries are
    // read back in order, so reference positions match the stream order again.
    for(Object o : value.lazyReferences) {
      String uniqueId = (String)((Object[])o)[0];
      int id = ((Integer)((Object[])o)[1]).intValue();
      this.payloadReferences.add(new PayloadReference(uniqueId, id));
    }
  }

  public Object writeReplace() throws ObjectStreamException {
    ClcStreamValue value = new ClcStreamValue();
    super.writeReplaceClcObject(value);
    // Only reference identifiers are written here, not the bytes themselves.
    List<Object[]> lazyRefs = new ArrayList<Object[]>(payloadReferences.size());
    for(PayloadReference ref : payloadReferences)
      lazyRefs.add(new Object[]{ ref.getUniqueId(), Integer.valueOf(ref.getId())});
    value.lazyReferences = lazyRefs;
    return value;
  }


  /**
   * A reference holding one sub-array of this ClcStream. A new reference gets a fresh unique id; a
   * restored one reuses the stored id pair.
   */
  private final class PayloadReference extends LazyReference<IoArray.Byte> {

    private static final long serialVersionUID = 1L;

    public PayloadReference() {
      super(ClcStream.this, LazyReference.getNewUniqueId());
    }

    public PayloadReference(String uniqueId, int id) {
      super(ClcStream.this, uniqueId);
      setId(id);
    }

    protected IoArray.Byte createObject() {
      // The reference cannot build its sub-array itself, so its content has to be checked in.
      throw new UnsupportedOperationException();
    }
  }

}
