package com.zalvevio.api.clc.base.workflow.passthrough;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Marker interface for algorithms that pass objects through from an input to an output channel.
 */
public interface PassThroughAlgoMarker {

    Class<ClcObject> CHANNEL_CLASS = ClcObject.class;

    /**
     * Every output channel counts as pass-through by default; override this to limit which channel
     * class keys qualify.
     */
    default boolean isPassThroughOutputChannel( final String outputChannelClassKey ) {
        return true;  // by default any output channel could be pass-through
    }

    /**
     * False by default, so an algorithm is not tandem unless it overrides this.
     */
    default boolean isTandem() {
        return false;
    }
}
