/*
 * Gives ReportOrderKey a concrete string-key implementation, which ReportOrderKeyBuilder.done
 * creates through the protected constructor.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.base.algorithm.parameter.keys.AbstractStringKey;

public class ReportOrderKeyImpl extends AbstractStringKey implements ReportOrderKey {

    protected ReportOrderKeyImpl(ReportOrderKeyBuilder builder) {
        super(builder);
    }
    
}
