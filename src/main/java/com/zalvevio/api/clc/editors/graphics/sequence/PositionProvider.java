package com.zalvevio.api.clc.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

/**
 * Converts sequence positions into pixel coordinates (from the start position) and back, for a
 * given scale.
 */
public interface PositionProvider {

    double getCenterCoordinate(int position, double scale);

    double getCoordinate(int position, double scale);

    double getCoordinate(int position, RenderPosition.RenderPositionDirection direction, double scale);

    /**
     * Width of one position in pixels; spacing gaps are not included.
     */
    double getPositionWidth(double scale);

    double getStartCoordinate(double scale);

    double getEndCoordinate(double scale);

    int getPosition(double x, double scale);

    /**
     * Returns -1 for a coordinate outside the residues or on a spacing gap.
     */
    int getResiduePosition(double x, double scale);

    RenderPosition getStartPosition();

    RenderPosition getEndPosition();

    SpacingMode getSpacingMode();
}
