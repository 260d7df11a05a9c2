/*
 * Supplies the per-position values and the range used to color positions by one structure
 * annotation. The structure argument is never read; all values come from the annotation set by
 * setAnnotation, and with none set the range is 0 to 1 and every value is NaN.
 */
package com.zalvevio.rna.infoproviders;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.annotation.RnaStructureAnnotation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractPositionalEvaluator;

final class RnaStructureAnnotationPositionalEvaluator extends
        AbstractPositionalEvaluator<RnaStructure> {

    private RnaStructureAnnotation annotation;

    public void setAnnotation(RnaStructureAnnotation annotation) {
        this.annotation = annotation;
    }

    /**
     * The fixed minimum wins when present, else the smallest annotation value is used; either is
     * narrowed to float.
     */
    public float getMinimumLimit(RnaStructure s) {
        if (annotation == null) {
            return 0;
        }
        Double min = annotation.getFixedMin();
        return (float) (min == null ? ArrayTools.min(annotation.getValues()) : min);
    }

    public float getMaximumLimit(RnaStructure s) {
        if (annotation == null) {
            return 1;
        }
        Double max = annotation.getFixedMax();
        return (float) (max == null ? ArrayTools.max(annotation.getValues()) : max);
    }

    @Override
    public float getValue(RnaStructure s, int position, int representedInterval) {
        if (annotation == null) {
            return Float.NaN;
        }
        return (float) annotation.getValue(position);
    }

    @Override
    public float getValueNoNan(RnaStructure s, int position, int representedPositions) {
        float v = getValue(s, position, representedPositions);
        if (Float.isNaN(v)) {
            return 0;
        } else {
            return v;
        }
    }

}
