/*
 * Reads per-stage progress weights from ProgressPart annotations by reflection, falling back to
 * 0.1 when no weight is declared. It looks up the public performSplit(PipelineChannel,
 * PipelineChannel) method on the split's runtime class and the public join(PipelineIterator)
 * method on the join's.
 */
package com.zalvevio.api.clc.pipeline.internal;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.pipeline.Join;
import com.zalvevio.api.clc.pipeline.PipelineChannel;
import com.zalvevio.api.clc.pipeline.PipelineIterator;
import com.zalvevio.api.clc.pipeline.Split;

import java.lang.reflect.Method;

import org.slf4j.Logger;

public class ProgressAnnotationReader {

    public double getSplitAnnotationValue(Split<?, ?> split) {
        try {
            Class<?> splitClass = split.getClass();
            // getMethod searches public methods only, inherited ones included; no match lands in
            // the catch and yields 0.1.
            Method performMethod = splitClass.getMethod("performSplit", PipelineChannel.class, PipelineChannel.class);
            ProgressPart annotation = performMethod.getAnnotation(ProgressPart.class);

            if (null == annotation) {
                return 0.1;
            }

            return annotation.value();
        } catch (NoSuchMethodException e) {
            return 0.1;
        }
    }

    public double getJoinAnnotationValue(Join<?, ?> join) {
        try {
            Class<?> joinClass = join.getClass();
            Method method = joinClass.getMethod("join", PipelineIterator.class);
            ProgressPart annotation = method.getAnnotation(ProgressPart.class);

            if (null == annotation) {
                return 0.1;
            }
            return annotation.value();
        } catch (NoSuchMethodException e) {
            // Unlike the split lookup, a missing join method is logged before falling back.
            LOGGER.error("", e);
            return 0.1;
        }
    }

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Pipeline, "ProgressAnnotationReader");
}
