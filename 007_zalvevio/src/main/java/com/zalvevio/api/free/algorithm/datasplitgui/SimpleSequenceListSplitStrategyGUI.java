/*
 * Supplies a split-strategy panel whose only input is a spinner for how many execution nodes
 * sequences are split across. createGui builds a SimpleSplitGUI and keeps it in parameterGUI. The
 * panel owns a SimpleSequencesSplitParameters with splitting switched on, and each spinner change
 * writes the count into it. getSplitParameters reads the AlgoParameters back through that
 * interpreter.
 */
package com.zalvevio.api.free.algorithm.datasplitgui;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.SimpleSequencesSplitParameters;
import com.zalvevio.api.free.algorithm.SplitJoinStrategyGui;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;

import java.awt.FlowLayout;
import java.io.Serializable;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * GUI for simple split strategy for sequences allowing simple splitting into
 * n parts
 *
 */
public class SimpleSequenceListSplitStrategyGUI extends SplitJoinStrategyGui {

	/**
	 * Holds the panel from the latest createGui call; each call replaces it.
	 */
	public GuiInstance parameterGUI;

	@Override
	public AlgoParameters getSplitParameters(GuiInstance instance) {
		// Reads from the instance passed in, not from parameterGUI.
		return instance.getAlgoParametersInterpreter().getAlgoParameters();
	}

	@Override
	protected GuiInstance createGui() {
		parameterGUI = new SimpleSplitGUI();
		return parameterGUI;
	}

	private static class SimpleSplitGUI extends GuiInstance implements
			UserSettingsStateable {

		private static final long serialVersionUID = -4478500316211719084L;

		private JLabel splitCntLabel;
		private JSpinner splitCntSpinner;

		private SimpleSequencesSplitParameters algoParametersInterpreter;

		public SimpleSplitGUI() {
			super();
			// Starts from empty parameters and applies defaults before forcing splitting on.
			algoParametersInterpreter = new SimpleSequencesSplitParameters(
					new AlgoParameters());
			algoParametersInterpreter.setToDefault();
			algoParametersInterpreter.setDoSplit(true);
			setLayout(new FlowLayout());
			splitCntLabel = new JLabel("Number of execution nodes:");
			// Initial value 2, lower bound 2, step 1.
			splitCntSpinner = new JSpinner(new SpinnerNumberModel(2, 2,
					Integer.MAX_VALUE, 1));
			splitCntSpinner.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					// Keeps the interpreter's split count in step with each spinner change.
					algoParametersInterpreter
							.setSplitCount((Integer) (splitCntSpinner
									.getValue()));
				}
			});
			add(splitCntLabel);
			add(splitCntSpinner);
		}

		@Override
		public AlgoParametersInterpreter getAlgoParametersInterpreter() {
			return algoParametersInterpreter;
		}

		@Override
		public void setEnabled(boolean enabled) {
			// Toggles only the two child components.
			splitCntLabel.setEnabled(enabled);
			splitCntSpinner.setEnabled(enabled);
		}

		@Override
		public Serializable getUserState() {
			SimpleSequencesSplitParameters parameters = (SimpleSequencesSplitParameters) getAlgoParametersInterpreter();
			// Saved state is the split count as an Integer.
			return parameters.getSplitCount();
		}

		@Override
		public void setUserState(Serializable state) {
			if (state != null && state instanceof Integer) {
				// Setting the model fires the change listener, which writes the count; the next
				// line then sets it directly as well.
				splitCntSpinner.getModel().setValue((Integer) state);
				((SimpleSequencesSplitParameters)getAlgoParametersInterpreter()).setSplitCount((Integer) state);
			}
		}

	}

}
