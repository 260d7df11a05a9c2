/*
 * Adds a window length spinner to the sequence plot provider's info panel and keeps it in step
 * with the model's window length. The spinner offers the model's window lengths, forces odd values
 * and writes each change to the model, while a model reload sets the spinner from the stored
 * length.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.graphics.components.ClcIntegerArraySpinnerModel;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The Class AbstractSequenceWindowInfoProvider.
 * 
 * 
 * @param <T>
 */
public abstract class AbstractSequenceWindowInfoProvider<T extends AbstractSequenceWindowInfoProviderModel> extends AbstractSequencePlotInfoProvider<T> {

	/** The window length box. */
	private JSpinner windowLengthBox;

	/**
	 * Instantiates a new abstract sequence window info provider.
	 *
	 * @param manager the workbench manager
	 * @param infoProviderModel the model holding the window length
	 */
	public AbstractSequenceWindowInfoProvider(final WorkbenchManager manager, final T infoProviderModel) {
		super(manager, infoProviderModel);
		infoProviderModel.addReloadModelListener(() -> reloadFromInfoProviderModel());
		windowLengthBox = new JSpinner(new ClcIntegerArraySpinnerModel(infoProviderModel.getWindowLengths(), 2) {
			private static final long serialVersionUID = 1L;

			// Even values are raised by one before being stored, so 4 becomes 5, which keeps the
			// spinner on odd lengths as the tooltip asks.
			@Override
			public void setValue(final Object value) {
				int i = ((Number) value).intValue();
				if ((i & 0x1) == 0) {
					i++;
				}
				super.setValue(i);
			}
		});
		// Each spinner change goes to setWindowLength, which fires both a color change and a graph
		// change on the model.
		windowLengthBox.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				infoProviderModel.setWindowLength((Integer) windowLengthBox.getValue());
			}
		});
		infoPanel = new ParameterPanel() {
			private static final long serialVersionUID = 4061426681601850839L;

			// The flag goes to each child component rather than the panel itself, so the window
			// length pair is greyed out as a whole.
			@Override
			public void setEnabled(final boolean enabled) {
				final Component[] comp = getComponents();
				for (int i = 0; i < comp.length; i++) {
					comp[i].setEnabled(enabled);
				}
			}
		};
		ParameterPair pair = new ParameterPair("Window length: ", windowLengthBox);
		infoPanel.add(pair);
		pair.setToolTipText("Number of residues to average over. Must be an odd number.");
	}
	
	private void reloadFromInfoProviderModel() {
		// The value passes through the odd-forcing setValue and then the change listener, so a
		// reload also writes the length back to the model.
		windowLengthBox.setValue(infoProviderModel.getWindowLength());
	}
	
}
