/*
 * Converts sequence positions to x coordinates and back, giving each position pWidth times scaleX
 * of width, measured from the start position. When spacingMode is not NO_SPACING, getCoordinate
 * inserts one empty slot every getSpaceDistance positions, offset by getFirstSpace. A coordinate
 * on a gap boundary is shifted by the render direction. getPosition inverts this mapping and
 * clamps to the range, while getResiduePosition returns -1 for gaps and out-of-range x.
 */
package com.zalvevio.api.clc.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

/**
 * Position provider to be used for drawing sequence data in the normal manners.
 */
public class DefaultPositionProvider implements PositionProvider {
	
	private RenderPosition startPosition;
	private RenderPosition endPosition;
	private SpacingMode spacingMode;
	private double pWidth;
	
	public DefaultPositionProvider(RenderPosition startPosition, RenderPosition endPosition, SpacingMode spacingMode, double pWidth) {
		this.startPosition = startPosition; 
		this.endPosition = endPosition;
		this.spacingMode = spacingMode;
		this.pWidth = pWidth;
	}
	
	@Override
	public double getCenterCoordinate(int position, double scaleX) {
		RenderPosition.RenderPositionDirection direction = RenderPosition.DIRECTION_FORWARD;
		// FORWARD adds no shift at a gap boundary, so the result is the residue's left edge plus
		// half a position width.
		return getCoordinate(position, direction, scaleX) + getPWidth() * scaleX * 0.5;
	}
	
	@Override
	public double getCoordinate(int position, double scaleX) {
		// DIRECTION_NO places a coordinate that falls on a gap boundary in the middle of the gap.
		RenderPosition.RenderPositionDirection direction = RenderPosition.DIRECTION_NO;
		return getCoordinate(position, direction, scaleX);
	}
	
	@Override
	public double getPositionWidth(double scaleX) {
		return scaleX * getPWidth();
	}

	private double getCoordinate(RenderPosition renderPosition, double scaleX) {
		int position = renderPosition.position;
		RenderPosition.RenderPositionDirection direction = renderPosition.direction;
		return getCoordinate(position, direction, scaleX);
	}
	
	@Override
	public double getCoordinate(int position, RenderPosition.RenderPositionDirection direction, double scaleX) {
		int newPos = position - getStartPosition().position;
		// align to the left
		double shift = 0;
		if(isSpaced()) {
			// the naive way
			if((newPos-spacingMode.getFirstSpace()) % spacingMode.getSpaceDistance() == 0) {
				if(position == getStartPosition().position) {
					shift = 0;
				} else if(position == getEndPosition().position) {
					shift = -1;
				} else if(direction == RenderPosition.DIRECTION_BACKWARD) {
					shift = -1;
				} else if(direction == RenderPosition.DIRECTION_NO) {
					// centered
					shift = -0.5;
				}
			}
			
			// Maps the offset to a slot that counts the gaps. With distance 10 and first space 10,
			// offsets 0..9 stay 0..9, offset 10 becomes 11 and 20 becomes 22, leaving slots 10 and
			// 21 empty.
			newPos += (newPos + spacingMode.getSpaceDistance() - spacingMode.getFirstSpace()) / spacingMode.getSpaceDistance();
		}
		// For example, slot 10.5 with pWidth 8 and scaleX 1 gives x = 84.
		return (shift + newPos) * getPWidth() * scaleX;
	}
	
	@Override
	public double getStartCoordinate(double scaleX) {
		return getCoordinate(getStartPosition(), scaleX);
	}
	
	@Override
	public double getEndCoordinate(double scaleX) {
		return getCoordinate(getEndPosition(), scaleX);
	}
	
	@Override
	public int getPosition(double x, double scaleX) {
		
		// round to the nearest position
		int roundedDiv = (int)(x / scaleX / getPWidth() + 0.5);
		
		// The slot is rounded to the nearest whole slot by adding 0.5 before the int cast. Here
		// the gap slot count uses distance+1, which reverses the mapping above: slot 11 gives
		// (11+0)/11 = 1 and offset 10, and slot 22 gives 20.
		if(isSpaced()) {
			// the naive way
			roundedDiv -= (roundedDiv + spacingMode.getSpaceDistance() 
					- spacingMode.getFirstSpace()) 
					/ (spacingMode.getSpaceDistance()+1);
		}
		
		// Any x beyond either edge is clamped to the start or end position, so a position is
		// always returned.
		int pos = roundedDiv + getStartPosition().position;

		// validate position
		if (pos < getStartPosition().position) {
			pos = getStartPosition().position;
		} else if (pos > getEndPosition().position) {
			pos = getEndPosition().position;
		}
		
		return pos;
	}
	
	@Override
	public int getResiduePosition(double x, double scaleX) {

		int pos;

		// Negative x lies left of the first residue and is reported as no residue.
		if (x < 0) {
			return -1;
		} else {
			x = x / scaleX;
			int pos0 = (int) (x / getPWidth());

			if(isSpaced()) {
				// A slot whose index modulo distance+1 equals the first space is a gap. With
				// distance 10 and first space 10, slots 10 and 21 both return -1.
				if(pos0 % (spacingMode.getSpaceDistance()+1) == spacingMode.getFirstSpace()) {
					return -1;
				}
				pos0 -= (pos0 + spacingMode.getSpaceDistance() - spacingMode
						.getFirstSpace())
						/ (spacingMode.getSpaceDistance() + 1);
			}

			pos = pos0 + getStartPosition().position;
		}

		// The end position counts as exclusive here, unlike the clamping in getPosition.
		if (pos < getStartPosition().position) {
			return -1;
		} else if (pos > getEndPosition().position - 1) {
			return -1;
		}

		return pos;
	}
	
	/**
	 * @return true if this position provider returns coordinates With room
	 *         between the nucleotides
	 */
	private boolean isSpaced(){
		return spacingMode != SpacingMode.NO_SPACING;
	}
	
	/**
	 * @return the startPosition
	 */
	@Override
	public RenderPosition getStartPosition() {
		return startPosition;
	}

	/**
	 * @return the endPosition
	 */
	@Override
	public RenderPosition getEndPosition() {
		return endPosition;
	}

	/**
	 * @return the spacingMode
	 */
	@Override
	public SpacingMode getSpacingMode() {
		return spacingMode;
	}

	/**
	 * @return the pWidth
	 */
	protected double getPWidth() {
		return pWidth;
	}
	
}
