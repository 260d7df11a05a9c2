/*
 * One shared receiver that inherits only no-op callbacks and so discards everything sent to it.
 */
package com.zalvevio.api.genomics.base.algo.tagcount;

public final class NullTagCountsReceiver extends AbstractTagCountsReceiver {
    public static final NullTagCountsReceiver INSTANCE = new NullTagCountsReceiver();

    private NullTagCountsReceiver() {
    }
}
