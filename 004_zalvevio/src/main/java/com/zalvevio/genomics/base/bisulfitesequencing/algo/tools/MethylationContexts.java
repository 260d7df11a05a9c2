/*
 * Stores and reads a MethylationContext on a ClcObject as an annotation under METHYLATION_CONTEXT,
 * using the constant's name(). getContext returns null when the annotation is absent; valueOf
 * throws for unknown names.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.free.datatypes.ClcObject;

public final class MethylationContexts {

    private MethylationContexts() {
        throw new AssertionError();
    }

    public static final void setContext(ClcObject target, MethylationContext context) {
        target.addAnnotation("METHYLATION_CONTEXT", context.name());
    }

    public static final boolean hasContext(ClcObject target) {
        return target.hasAnnotation("METHYLATION_CONTEXT");
    }

    public static final MethylationContext getContext(ClcObject target) {
        if (!hasContext(target)) {
            return null;
        } else {
            return MethylationContext.valueOf((String)(target.getAnnotation("METHYLATION_CONTEXT")));
        }
    }

}
