/*
 * Places every visible component in one row at its preferred height, centered vertically, with
 * hGap pixels between neighbors. layoutContainer gets four parallel arrays of x, y, width and
 * height from calcLayout, indexed by component position. calcLayout starts from preferred widths
 * summed by calcPrefLayout. When the inner width is smaller, it hands the shortfall to
 * cutDownToSize, which trims the widest entries step by step. The row's start then comes from the
 * Align constant.
 */
package com.zalvevio.api.clc.gui;

import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * A layout similar to the FlowLayout that keeps all components in one line and,
 * when space is short, truncates the widest components evenly.
 */
public class TruncatingFlowLayoutManager implements LayoutManager
{

	private final Align align;
	private final int hGap;

	/**
	 * Each constant gives the row's offset within the available width; calcLayout passes occupied
	 * no larger than avail, so for avail 200 and occupied 150 CENTER gives 25 and RIGHT gives 50.
	 */
	public enum Align
	{
		LEFT
		{
			@Override
			int getStart(int avail, int occupied)
			{
				return 0;
			}
		},
		CENTER
		{
			@Override
			int getStart(int avail, int occupied)
			{
				return (avail - occupied) / 2;
			}
		},
		RIGHT
		{
			@Override
			int getStart(int avail, int occupied)
			{
				return avail - occupied;
			}
		};

		abstract int getStart(int avail, int occupied);
	}

	public TruncatingFlowLayoutManager()
	{
		this(Align.CENTER, 5);
	}

	public TruncatingFlowLayoutManager(int hGap)
	{
		this(Align.CENTER, hGap);
	}

	public TruncatingFlowLayoutManager(Align align, int hGap)
	{
		this.align = align;
		this.hGap = hGap;
	}

	@Override
	public void addLayoutComponent(String name, Component comp)
	{
	}

	@Override
	public void removeLayoutComponent(Component comp)
	{
	}

	@Override
	public void layoutContainer(Container parent)
	{
		int[][] layout = calcLayout(parent);
		int n = parent.getComponentCount();
		for (int i = 0; i < n; i++)
		{
			Component comp = parent.getComponent(i);
			if (comp.isVisible())
			{
				comp.setBounds(layout[0][i], layout[1][i], layout[2][i], layout[3][i]);
			}
		}
	}

	private Dimension calcPrefLayout(Container parent)
	{
		int sumPrefWidth = 0;
		int maxPrefHeight = 0;
		final int count = parent.getComponentCount();
		// The gap is added only before later visible components, so three visible components add
		// two gaps.
		boolean first = true;
		for (int i = 0, n = count; i < n; i++)
		{
			Component cmp = parent.getComponent(i);
			if (cmp.isVisible())
			{
				Dimension pref = cmp.getPreferredSize();
				sumPrefWidth += pref.width;
				maxPrefHeight = Math.max(maxPrefHeight, pref.height);
				if (!first)
				{
					sumPrefWidth += hGap;
				}
				first = false;
			}
		}
		Insets insets = parent.getInsets();
		Dimension result = new Dimension(sumPrefWidth + insets.left + insets.right, maxPrefHeight + insets.top + insets.bottom);
		return result;
	}

	private int[][] calcLayout(Container parent)
	{
		final int count = parent.getComponentCount();
		// Invisible components keep zero entries in all four arrays.
		int[] xs = new int[count];
		int[] ys = new int[count];
		int[] ws = new int[count];
		int[] hs = new int[count];
		if (count == 0)
		{
			return new int[][] { xs, ys, ws, hs };
		}
		final Dimension pref = calcPrefLayout(parent);

		for (int i = 0, n = count; i < n; i++)
		{
			Component cmp = parent.getComponent(i);
			if (cmp.isVisible())
			{
				Dimension cmpPref = cmp.getPreferredSize();
				ws[i] = cmpPref.width;
			}
		}
		final Insets insets = parent.getInsets();
		final int w = parent.getWidth() - insets.left - insets.right;
		final int h = parent.getHeight() - insets.bottom - insets.top;
		final int prefInnerWidth = pref.width - insets.left - insets.right;

		if (w < prefInnerWidth)
		{
			// Widths are trimmed by the shortfall, but none is cut below hGap.
			cutDownToSize(ws, prefInnerWidth - w, hGap);
		}
		// The row start is held in xs[0] and copied to the first visible component, even when
		// component 0 is invisible.
		xs[0] = insets.left + align.getStart(w, Math.min(prefInnerWidth, w));
		int prev = -1;
		for (int i = 0, n = count; i < n; i++)
		{
			Component cmp = parent.getComponent(i);
			if (cmp.isVisible())
			{
				Dimension cmpPref = cmp.getPreferredSize();
				// With integer division, a 21 pixel component in a 40 pixel inner height starts at
				// insets.top + 9.
				ys[i] = insets.top + (h - cmpPref.height) / 2;
				hs[i] = cmpPref.height;
				if (prev != -1)
				{
					xs[i] = xs[prev] + ws[prev] + hGap;
				}
				else
				{
					// the first visible component starts where the line starts
					xs[i] = xs[0];
				}
				prev = i;
			}
		}
		int[][] result = { xs, ys, ws, hs };
		return result;
	}

	/**
	 * Reused across calls for the indices of the current widest entries and cleared at each
	 * trimming pass.
	 */
	private final IntegerList maxIndices = IntegerCollections.mutableListOf();

	/**
	 * Cuts down the width of the components in array widths with the given excess
	 * pixels
	 */
	@SuppressWarnings("null")
	private void cutDownToSize(int[] widths, int excess, int min)
	{
		/*
		 * Strategy: Find max value in widths and next max value. Repeatedly cut
		 * all max values down towards the next max value (or towards min if all
		 * values are equal), never below min, until the excess is gone
		 */
		while (0 < excess)
		{
			maxIndices.clear();
			int nextIndex = addMaxIndicesAndReturnIndexOfNext(widths, maxIndices);
			// Once the widest entry is at most min, nothing more is trimmed and the loop ends.
			final int maxIndex = maxIndices.get(0), max = widths[maxIndex];
			if (max <= min)
			{
				break;
			}
			int next = widths[nextIndex];
			int delta;
			if (next == max)
			{
				delta = Math.max(1, Math.min(max - min, excess / maxIndices.size()));
			}
			else
			{
				// Example: widths {100, 60, 100}, excess 30, min 5 give delta = min(40, 95, 30 /
				// 2) = 15, so both become 85. The floor of 1 keeps the loop moving when excess is
				// smaller than the number of max entries.
				delta = Math.max(1, Math.min(max - next, Math.min(max - min, excess / maxIndices.size())));
			}
			for (IntegerIterator it = maxIndices.iterator(); it.hasNext();)
			{
				widths[it.next()] -= delta;
				excess -= delta;
				// delta is at most excess divided by the number of max entries, or 1, so excess
				// reaches exactly zero here.
				if (excess == 0)
				{
					break;
				}
			}
		}
	}

	private static int addMaxIndicesAndReturnIndexOfNext(int[] values, IntegerList maxIndices)
	{
		// While next still equals max, any smaller value becomes next, and a new larger value
		// demotes the old max. For {100, 60, 100} this returns 1 with max indices {0, 2}; if all
		// values are equal it returns 0.
		int maxV = values[0], nextV = values[0], next = 0;
		maxIndices.add(0);
		for (int i = 1; i < values.length; i++)
		{
			if (maxV == values[i])
			{
				maxIndices.add(i);
			}
			else if (maxV < values[i])
			{
				next = maxIndices.get(0);
				nextV = maxV;
				maxIndices.clear();
				maxIndices.add(i);
				maxV = values[i];
			}
			else if (nextV < values[i] || ((values[i] < nextV) && nextV == maxV))
			{
				next = i;
				nextV = values[i];
			}
		}
		return next;
	}

	@Override
	public Dimension minimumLayoutSize(Container parent)
	{
		final int count = parent.getComponentCount();
		final Dimension pref = calcPrefLayout(parent);
		final Insets insets = parent.getInsets();

		// With 3 components and hGap 5, the width is insets plus 25 pixels, or the preferred width
		// if smaller; invisible components are counted too.
		final int minWidth = Math.min(pref.width, insets.left + insets.right + (count == 0 ? 0 : (2 * count - 1) * hGap));
		return new Dimension(minWidth, pref.height);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent)
	{
		return calcPrefLayout(parent);
	}
}
