/*
 * Declares how start and end positions are read from an alignment: from a compound alignment as a
 * whole, or from one part of a basic alignment picked by index i. A flag can force zero-based
 * values.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;

interface AlignmentPositionProvider {
    int getStartPosition(CompoundLocalAlignment alignment, boolean forceZeroBaseRepresentation);
    int getEndPosition(CompoundLocalAlignment alignment, boolean forceZeroBaseRepresentation);
    int getStartPosition(BasicLocalAlignment alignment, int i, boolean forceZeroBaseRepresentation);
    int getEndPosition(BasicLocalAlignment alignment, int i, boolean forceZeroBaseRepresentation);
}
