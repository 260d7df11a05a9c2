package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSourceWithToChannel;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalBeginControlConnectionTarget;

/**
 * A connection from an input or an upstream algo element to an
 * iterate begin controller.
 *
 * @param <S> The source type
 */
abstract class ConnectionToBeginIterate<S extends ConnectionSourceWithToChannel> {

    private final S source;

    private final OriginalBeginControlConnectionTarget target;

    public ConnectionToBeginIterate(S source, OriginalBeginControlConnectionTarget target) {
        this.source = source;
        this.target = target;
    }

    public S getSource() {
        return source;
    }

    public OriginalBeginControlConnectionTarget getTarget() {
        return target;
    }

    /**
     * Inputs use their own name. Algo sources use the name of the element that produced them.
     */
    public abstract String getSourceName();

}
