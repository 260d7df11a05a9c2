/*
 * Base for the drawn box of one amino acid symbol. Subclasses build the outline shape and the
 * frameshift marker. Hit testing rebuilds the outline and checks whether it contains the point.
 * Equality and hashing use only layout fields, not the symbol or the frameshift skew.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

import java.awt.Shape;

public abstract class AminoAcidSymbolBox
{
	/**
	 * The two insertion positions are not assigned in this class; they stay 0 unless a subclass or
	 * package code sets them.
	 */
	protected int endInsertionPosition;
	protected int startInsertionPosition;
	/**
	 * Not set by the constructor; it stays 0.0 unless set elsewhere.
	 */
	protected double height;
	protected double yPosition;
	protected boolean first;
	protected boolean last;
	protected boolean oversize;
	protected AminoAcidSymbolData symbol;
	/**
	 * Returned by getFrameshiftCoordinateSkew; not assigned in this class, so it is 0 by default.
	 */
	protected int frameshiftSkew;

	/**
	 * The height, insertion positions and skew are left at their defaults.
	 */
	public AminoAcidSymbolBox(double yPosition, boolean first, boolean last, boolean oversize, AminoAcidSymbolData symbol)
	{
		this.yPosition = yPosition;
		this.first = first;
		this.last = last;
		this.oversize = oversize;
		this.symbol = symbol;
	}

	public int getEndInsertionPosition()
	{
		return endInsertionPosition;
	}

	public int getStartInsertionPosition()
	{
		return startInsertionPosition;
	}

	public abstract Shape createAminoAcidBox();
	public abstract Shape getFrameshiftShape(double coordinate);


	/**
	 * Builds a new shape on each call, so the cost depends on the subclass.
	 */
	public boolean isInside(double x, double y)
	{
		return createAminoAcidBox().contains(x,y);
	}

	/**
	 * Booleans add 1231 or 1237, and doubles are folded from their bit patterns. The symbol and
	 * skew are left out, matching equals.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + endInsertionPosition;
		result = prime * result + (first ? 1231 : 1237);
		long temp;
		temp = Double.doubleToLongBits(height);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + (last ? 1231 : 1237);
		result = prime * result + (oversize ? 1231 : 1237);
		result = prime * result + startInsertionPosition;
		temp = Double.doubleToLongBits(yPosition);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/**
	 * Doubles are compared by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ. Boxes for
	 * different symbols with the same layout fields are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AminoAcidSymbolBox other = (AminoAcidSymbolBox) obj;
		if (endInsertionPosition != other.endInsertionPosition)
			return false;
		if (first != other.first)
			return false;
		if (Double.doubleToLongBits(height) != Double.doubleToLongBits(other.height))
			return false;
		if (last != other.last)
			return false;
		if (oversize != other.oversize)
			return false;
		if (startInsertionPosition != other.startInsertionPosition)
			return false;
		if (Double.doubleToLongBits(yPosition) != Double.doubleToLongBits(other.yPosition))
			return false;
		return true;
	}

	public AminoAcidSymbolData getSymbol()
	{
		return symbol;
	}

	public int getFrameshiftCoordinateSkew()
	{
		return frameshiftSkew;
	}


}
