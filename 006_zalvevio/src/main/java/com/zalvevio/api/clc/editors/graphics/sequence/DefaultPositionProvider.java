/*
 * Converts between sequence positions and horizontal pixel coordinates for a row of cells of equal
 * width. When a spacing mode is set, it also inserts one empty gap cell after each group of
 * positions. The three-argument getCoordinate does the forward mapping, and the other coordinate
 * getters delegate to it. getPosition and getResiduePosition invert that mapping by taking the gap
 * cells out again. Positions act as boundaries here, so residues run from the start position up to
 * the end position minus one.
 */
package com.zalvevio.api.clc.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

public class DefaultPositionProvider implements PositionProvider {

    private RenderPosition startPosition;
    private RenderPosition endPosition;
    private SpacingMode spacingMode;
    private double pWidth;

    public DefaultPositionProvider(
            RenderPosition startPosition, RenderPosition endPosition,
            SpacingMode spacingMode, 
            double pWidth) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.spacingMode = spacingMode;
        this.pWidth = pWidth;
    }

    /**
     * Uses the forward direction so that a position next to a gap is centred in its own cell
     * rather than in the gap, then adds half a cell width.
     */
    public double getCenterCoordinate(int position, double scale) {
        return getCoordinate(position, RenderPosition.DIRECTION_FORWARD, scale) + (getPWidth() * scale * 0.5);
    }

    public double getCoordinate(int position, double scale) {
        return getCoordinate(position, RenderPosition.DIRECTION_NO, scale);
    }
    
    public double getPositionWidth(double scale) {
        return scale * getPWidth();
    }
    
    private double getCoordinate(RenderPosition position, double scale) {
        return getCoordinate(position.position, position.direction, scale);
    }
    
    /**
     * Counts cells from the start position. When spaced, a position on a gap boundary is placed by
     * direction: no direction puts it in the middle of the gap, backward before the gap, and
     * forward after it. The start position always takes the forward side and the end position the
     * backward side.
     */
    public double getCoordinate(int position, RenderPosition.RenderPositionDirection direction, double scale) {
        int n = position - getStartPosition().position;
        
        double x = 0;
        if(isSpaced()) {
            if((n - spacingMode.getFirstSpace()) % spacingMode.getSpaceDistance() == 0) {
                if(position == getStartPosition().position) {
                    x = 0;
                } else if(position == getEndPosition().position) {
                    x = -1;
                } else if(direction == RenderPosition.DIRECTION_BACKWARD) {
                    x = -1;
                } else if(direction == RenderPosition.DIRECTION_NO) {
                    x = -0.5;
                }
            }
            
            // Adds the number of gap cells before n; with spaceDistance 10 and firstSpace 10,
            // position offset 10 becomes 11 cells, giving 10.5 with no direction, 11 forward and
            // 10 backward.
            n += (n + spacingMode.getSpaceDistance() - spacingMode.getFirstSpace()) / spacingMode.getSpaceDistance();
        }
        x += n;
        return  x * getPWidth() * scale;
    }
    
    public double getStartCoordinate(double scale) {
        return getCoordinate(getStartPosition(), scale);
    }
    
    public double getEndCoordinate(double scale) {
        return getCoordinate(getEndPosition(), scale);
    }
    
    public int getPosition(double x, double scale) {
        // Rounds to the nearest cell boundary, then removes the gap cells, counted per group of
        // spaceDistance plus one cells; for example 10.5 cells with the values above rounds to 11
        // and maps back to offset 10.
        int pos = (int) (x / scale / getPWidth() + 0.5);
        if(isSpaced()) {
            pos -= (pos + spacingMode.getSpaceDistance() - spacingMode.getFirstSpace()) / (spacingMode.getSpaceDistance() + 1);
        }
        pos += getStartPosition().position;
        
        // Clamps into start..end, so any x, even off-screen, yields a valid boundary.
        if(pos < getStartPosition().position) {
            pos = getStartPosition().position;
        } else if(pos > getEndPosition().position) {
            pos = getEndPosition().position;
        }
        return pos;
    }
    
    public int getResiduePosition(double x, double scale) {
        if(x < 0) {
            return -1;
        }
        // Truncates instead of rounding to find the cell under x; with the values above, cell 10
        // is a gap and returns -1, while cell 11 gives start plus 10.
        int pos = (int) (x / scale / getPWidth());
        
        if(isSpaced()) {
            if(pos % (spacingMode.getSpaceDistance() + 1) == spacingMode.getFirstSpace()) {
                return -1;
            }
            pos -= (pos + spacingMode.getSpaceDistance() - spacingMode.getFirstSpace()) / (spacingMode.getSpaceDistance() + 1);
        }
            
        pos += getStartPosition().position;
        
        // Out-of-range cells return -1 instead of clamping, and the end itself is excluded because
        // it is a boundary, not a residue.
        if(pos < getStartPosition().position) {
            return -1;
        } else if(pos > getEndPosition().position - 1) {
            return -1;
        }
        return pos;
    }
    
    private boolean isSpaced() {
        return spacingMode != SpacingMode.NO_SPACING;
    }

    public RenderPosition getStartPosition() {
        return startPosition;
    }

    public RenderPosition getEndPosition() {
        return endPosition;
    }

    public SpacingMode getSpacingMode() {
        return spacingMode;
    }

    protected double getPWidth() {
        return pWidth;
    }

 
}
