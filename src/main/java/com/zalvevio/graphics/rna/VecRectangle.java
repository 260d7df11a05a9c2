package com.zalvevio.graphics.rna;

/**
 * An integer bounding box in the drawing coordinates of an RNA structure, where y grows upwards:
 * (x, y) is the top left corner, and the box reaches width to the right and height downwards, to
 * y - height.
 */
public class VecRectangle
{
	private final int x, y, width, height;

	public VecRectangle(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() { return x; }

	public int getY() { return y; }

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	/**
	 * @return the smallest box that holds both this box and the other one
	 */
	public VecRectangle createUnion(VecRectangle other)
	{
		int left = Math.min(x, other.x);
		int right = Math.max(x + width, other.x + other.width);
		int top = Math.max(y, other.y);
		int bottom = Math.min(y - height, other.y - other.height);
		return new VecRectangle(left, top, right - left, top - bottom);
	}

	@Override
	public String toString()
	{
		return "VecRectangle[x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + "]";
	}
}
