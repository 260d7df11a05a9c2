/*
 * Hook invoked with a posted object and the copy made of it; EMPTY_CALLBACK is a shared no-op
 * instance and is the default in the OutputPostingInfo builder.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.free.datatypes.ClcObject;

public interface OutputPostingCallback {

  public void onOutputObjectCopied(ClcObject postedObject, ClcObject copyOfObject);

  public static class EmptyOutputPostingCallback implements OutputPostingCallback {

    public static final EmptyOutputPostingCallback EMPTY_CALLBACK = new EmptyOutputPostingCallback();

    @Override
    public void onOutputObjectCopied(ClcObject postedObject, ClcObject copyOfObject) {
      //do nothing
    }

  }

}
