package com.zalvevio.api.base.algorithm.blast;

import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalBlastParameters;

/**
 * A blast search run by a remote blast service.
 */
public interface ExternalBlast extends Blast {

    void setParameters(ExternalBlastParameters parameters);

}
