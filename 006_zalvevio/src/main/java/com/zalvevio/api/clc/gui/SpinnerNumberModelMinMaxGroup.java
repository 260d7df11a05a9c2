/*
 * Keeps two spinner number models ordered: raising min above max pulls max up to it, and lowering
 * max below min pulls min down, comparing values as doubles.
 */
package com.zalvevio.api.clc.gui;

import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SpinnerNumberModelMinMaxGroup
{

	public static void setupMinMaxGroup(final SpinnerNumberModel min, final SpinnerNumberModel max)
	{
		min.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				Number minNumber = min.getNumber();
				Number maxNumber = max.getNumber();
				if (minNumber.doubleValue() > maxNumber.doubleValue())
				{
					// After this set, max's listener finds the values equal and changes nothing,
					// so the two listeners do not keep calling each other.
					max.setValue(minNumber);
				}
			}
		});

		max.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				Number minNumber = min.getNumber();
				Number maxNumber = max.getNumber();
				if (minNumber.doubleValue() > maxNumber.doubleValue())
				{
					min.setValue(maxNumber);
				}
			}
		});

	}

}
