/*
 * Fills a new ClcStream through one output stream or writer at a time, then seals it. Bytes go
 * into a LongIoByteArray whose sub-arrays are provisioned directly inside the result, so finish
 * only has to set the MIME subtype and charset and check the sub-arrays in. After finish or
 * cleanup the builder is spent, and the open and finish methods then throw IllegalStateException.
 */
package com.zalvevio.datatypes;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.StreamableObjectBuilder;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public final class ClcStreamBuilder implements StreamableObjectBuilder {

  private final String mimetype;
  private final String charset;
  private final LongIoByteArray array;
  private ClcStream result;
  private Writer writer;
  private OutputStream outputStream;

  public ClcStreamBuilder(String mimetype) {
    this(mimetype, ClcStream.UTF_8);
  }

  public ClcStreamBuilder(String mimetype, String charset) {
    Null.check(mimetype);
    Null.check(charset);
    this.mimetype = mimetype;
    this.charset = charset;
    // result must be assigned before the array is built, because the LongIoByteArray constructor
    // immediately asks the provider for its first sub-array.
    result = new ClcStream();
    array = new LongIoByteArray(new LongIoByteArray.SubArrayProvider() {
      public IoArray.Byte createSubArray(int length) {
        return result.provisionSubArray(length);
      }
    });
  }

  public void cleanup() {
    if( result != null ) {
      // Calls increaseUsage and then decreaseUsage on the unfinished result, then drops it so that
      // later calls fail in checkActive.
      result.increaseUsage();
      result.decreaseUsage();
      result = null;
    }
  }

  public Writer openWriter() throws IOException {
    writer = new OutputStreamWriter(openOutputStream(), Charset.forName(charset));
    return writer;
  }

  public OutputStream openOutputStream() throws IOException {
    closePending();
    // Every new stream starts writing at index 0, so a second stream overwrites the first one's
    // bytes from the beginning while the array keeps the greater length.
    outputStream = new LongIoByteArrayOutputStream(array.createSession());
    return outputStream;
  }

  private final class LongIoByteArrayOutputStream extends OutputStream {

    private final LongIoByteArray.Session session;
    private long index;

    public LongIoByteArrayOutputStream(LongIoByteArray.Session session) {
      this.session = session;
    }

    @Override
    public void close() throws IOException { session.close(); }

    @Override
    public void write(int b) throws IOException {
      this.session.set(index++, (byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      this.session.arrayCopy(b, off, index, len);
      index += len;
    }
  }

  private void checkActive() {
    if( result == null ) throw new IllegalStateException();
  }

  private void closePending() throws IOException {
    checkActive();
    // The writer is closed in preference because it wraps the output stream and closes it after
    // writing out any buffered characters.
    if( writer != null ) writer.close();
    else if( outputStream != null ) outputStream.close();
    writer = null;
    outputStream = null;
  }

  public ClcStream finish() throws IOException {
    closePending();
    result.startNoUndoBlock();
    result.getObjectHolder().setSubType(mimetype);
    result.addAnnotation(ClcStream.CHARSET_KEY, charset);
    // Trims the last sub-array to the written length and checks all sub-arrays into their
    // references.
    result.checkInSubArrays(array);
    result.endNoUndoBlock();
    ClcStream r = result;
    // Clearing result makes a second finish, or any later open call, throw IllegalStateException.
    result = null;
    return r;
  }
}
