/*
 * Stores a methylation context on an object as the enum constant's name under a fixed annotation
 * key, and reads it back with valueOf.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcontext.MethylationContext;

/**
 * Utility methods for annotation of {@link ClcObject}s with methylation context information.
 */
public final class MethylationAnnotationTools {
    private static final String ANNOTATION_KEY = "METHYLATION_CONTEXT";

    private MethylationAnnotationTools() {
        // Throwing here stops instantiation even through reflection.
        throw new AssertionError();
    }

    public static final void annotateWithContext(ClcObject object, MethylationContext context) {
        object.addAnnotation(ANNOTATION_KEY, context.name());
    }

    public static final boolean hasMethylationContextAnnotation(ClcObject object) {
        return object.hasAnnotation(ANNOTATION_KEY);
    }

    public static final MethylationContext getMethylationContext(ClcObject object) {
        if (!hasMethylationContextAnnotation(object)) {
            return null;
        }
        // Returns null when the annotation is absent; a stored value that is not a constant name
        // makes valueOf throw IllegalArgumentException.
        return MethylationContext.valueOf((String) object.getAnnotation(ANNOTATION_KEY));
    }
}
