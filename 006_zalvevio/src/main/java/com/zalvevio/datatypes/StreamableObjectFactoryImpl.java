/*
 * Hands out streamable objects: plain text becomes a ClcString directly, while other content is
 * written through a ClcStreamBuilder for a given MIME type and, optionally, a charset.
 */
package com.zalvevio.datatypes;

import com.zalvevio.api.free.datatypes.ClcString;
import com.zalvevio.api.free.datatypes.StreamableObject;
import com.zalvevio.api.free.datatypes.StreamableObjectBuilder;
import com.zalvevio.api.free.datatypes.StreamableObjectFactory;

public final class StreamableObjectFactoryImpl implements StreamableObjectFactory {

  public StreamableObject createPlainTextStreamableObject(String text) {
    return new ClcString(text);
  }

  public StreamableObjectBuilder createStreamableObjectBuilder(String mimetype, String charset) {
    return new ClcStreamBuilder(mimetype, charset);
  }

  public StreamableObjectBuilder createStreamableObjectBuilder(String mimetype) {
    // Without a charset, the builder uses UTF-8.
    return new ClcStreamBuilder(mimetype);
  }
}
