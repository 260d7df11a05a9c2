package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.components.ClcIntegerArraySpinnerModel;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * Extends AbstractSequencePlotInfoProvider by a window length. This parameter is useful for several plot-like info providers
 */

public abstract class AbstractSequenceWindowInfoProvider extends AbstractSequencePlotInfoProvider
{
	/** The lengths allowed for the window length */
	protected int windowLengths[];

	/** The box with the current window lengths  */
	private javax.swing.JSpinner windowLengthBox;
	
	private static final String KEY_WINDOW_LENGTH = "windowLength";
	private static final String KEY_WINDOW_LENGTH_NEW = "windowLengthNew";
	
	/**
	 * 
	 * @param wbManager the workbench manager
	 * @param graphColorModel the gradients to use for graphing based on this
	 * @param windowLengths possible values for the window length
	 * @param id the id of this info provider
	 * @param name the name of this info provider.
	 */
	public AbstractSequenceWindowInfoProvider(WorkbenchManager wbManager, ColorGradient[] graphColorModel, int[] windowLengths, String id, String name)
	{
		super(wbManager, graphColorModel, id, name);
		this.windowLengths = windowLengths;
		// Every value set on the spinner passes through the override below, so only odd lengths
		// are stored.
		windowLengthBox = new javax.swing.JSpinner(
				new ClcIntegerArraySpinnerModel(windowLengths, 2)
				{

					private static final long serialVersionUID = 1L;

					@Override
					public void setValue(Object value)
					{
						// only odd window lengths are allowed
						int x = ((Number)value).intValue();
						// An even value is bumped to the next odd one: for example 4 becomes 5.
						if ((x & 1) == 0)
							x++;
						super.setValue(new Integer(x));
					}
				}
		);

		// The window length affects both the coloring and the graph, so both change events fire.
		windowLengthBox.addChangeListener(new javax.swing.event.ChangeListener()
		{

			public void stateChanged(javax.swing.event.ChangeEvent e)
			{
				fireColorChange();
				fireGraphChange();
			}
		});

		
		infoPanel = new ParameterPanel()
		{
			private static final long serialVersionUID = 4061426681601850839L;

			// Enabling or disabling the panel applies to every child, including the window length
			// spinner.
			public void setEnabled(boolean b){
				for (java.awt.Component component : getComponents())
				{
					component.setEnabled(b);
				}
			}
		};
		
		ParameterPair parameterPair = new ParameterPair("Window length: ", windowLengthBox);
		infoPanel.add(parameterPair);
		parameterPair.setToolTipText("Number of residues to average over. Must be an odd number.");
	}


	/** 
	 * Get the minimum limit represented by the current color model.
	 * @return the lower limit of the current color model
	 */
	protected abstract float getMinimumLimit();
	/** 
	 * Get the maximum limit represented by the current color model.
	 * @return the upper limit of the current color model
	 */
	protected abstract float getMaximumLimit();

	protected final int[] getWindowLengths()
	{
		return windowLengths;
	}
	
	protected final int getCurrentWindowLength()
	{
		return ((Integer) windowLengthBox.getValue()).intValue();
	}
	
	
	/**
	 * Get the minimum limit, independent of the indexer.
	 */
	public final float getMinimumLimit(BasicIndexer index)
	{
		return getMinimumLimit();
	}
	
	/**
	 * Get the maximum limit, independent of the indexer.
	 */
	public final float getMaximumLimit(BasicIndexer index)
	{
		return getMaximumLimit();
	}

	/**
	 * Load the gradient and window length settings from a state. The old window length key is still read.
	 *
	 * @param state
	 */
	public final void loadModel(State state)
	{
		super.loadModel(state);

		// The old key held an index with an offset. It is shifted by 2 for the nucleotide lengths
		// array and by 1 for the protein one; the check compares array identity, not contents.
		// Example: a stored 1 with the nucleotide array selects index 3. Values past the end are
		// clamped to the last entry.
		Integer selectedLength = (Integer) state.get(KEY_WINDOW_LENGTH, Integer.class);
		if (selectedLength != null)
		{
			int windowLength = selectedLength.intValue();

			// backwards compatibility
			if (windowLengths == InfoProviderConstants.NUCLEOTIDE_WINDOW_LENGTHS)
			{
				windowLength += 2;
			}
			else if (windowLengths == InfoProviderConstants.PROTEIN_WINDOW_LENGTHS)
			{
				windowLength++;
			}

			if (windowLength >=  windowLengths.length)
			{
				windowLength = windowLengths.length -1;
			}
			windowLengthBox.setValue(windowLengths[windowLength]);
		}
		
		// The new key is read second, so it wins when both keys are present.
		selectedLength = (Integer) state.get(KEY_WINDOW_LENGTH_NEW, Integer.class);
		if (selectedLength != null)
		{
			if (selectedLength.intValue() < windowLengths.length)
			{
				windowLengthBox.setValue(selectedLength);
			}
		}
	}

	public final State saveModel()
	{
		State retVal = super.saveModel();
		// Only the new key is written, and it holds the length itself rather than an index.
		retVal.put(KEY_WINDOW_LENGTH_NEW, getCurrentWindowLength());
		return retVal;
	}

	/**
	 * Set the window length to the one at index 2 in the windowLengths array.
	 *
	 * @see com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractColorInfoProvider
	 */

	protected final void setToFactoryInternal()
	{
		super.setToFactoryInternal();
		// The factory default is the third entry, so windowLengths needs at least three values.
		windowLengthBox.setValue(new Integer(windowLengths[2]));
	}
}
