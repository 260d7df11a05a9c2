/*
 * Marker type that puts gel-specific events under the framework's ObjectEvent contract.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gel;

import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

public interface GelEvent extends ObjectEvent{

}
