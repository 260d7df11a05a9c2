/*
 * Declares the start and end rows for a whole compound local alignment, depending on whether it is
 * being drawn, and for one block of a basic local alignment, given its direction.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;

interface LocalAlignmentRowOrder
{
    int getStartRow(CompoundLocalAlignment compoundLocalAlignment, boolean isDrawing);

    int getEndRow(CompoundLocalAlignment compoundLocalAlignment, boolean isDrawing);

    int getStartRow(BasicLocalAlignment basicLocalAlignment, int blockId, boolean hasDirection);

    int getEndRow(BasicLocalAlignment basicLocalAlignment, int blockId, boolean hasDirection);
}
