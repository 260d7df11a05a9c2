/*
 * Gives a demultiplex run its activity, alongside the input and output handler.
 */
package com.zalvevio.api.genomics.base.multiplex;

import com.zalvevio.api.base.process.Activity;

public interface MultiplexContext {
    Activity getActivity();
}
