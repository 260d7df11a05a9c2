/*
 * Evaluates unpaired probability for a structure on a fixed 0 to 1 range. An unpaired position
 * yields its probability, while a paired position or a missing structure yields NaN from getValue
 * and 0 from getValueNoNan.
 */
package com.zalvevio.rna.infoproviders;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractPositionalEvaluator;

final class UnpairedProbabilityPositionalEvaluator extends AbstractPositionalEvaluator<RnaStructure> {
    public float getMinimumLimit(RnaStructure ignored) {
        return 0;
    }

    public float getMaximumLimit(RnaStructure object) {
        return 1;
    }

    @Override
    public float getValue(RnaStructure structure, int position, int representedInterval) {
        if (structure==null || structure.isPaired(position)) {
            return Float.NaN;
        }
        return (float) structure.getProbability(position);
    }

    @Override
    public float getValueNoNan(RnaStructure structure, int position, int representedPositions) {
        if (structure == null || structure.isPaired(position)) {
            return 0;
        }
        return (float) structure.getProbability(position);
    }
}
