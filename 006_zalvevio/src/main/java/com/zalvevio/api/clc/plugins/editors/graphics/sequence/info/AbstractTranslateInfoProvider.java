package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * An AbstractInfoProvider extension that displays the translation of a
 * Sequence. Its graph panel lets the user choose the frame, the translation
 * table, whether only AUG start codons are used and whether single letter
 * codes are shown.
 * 
 * To work with this class it is necessary to extend an
 * AbstractTranslateInfoProviderModel stating the details of the translation.
 * 
 * @param <T>
 */
public abstract class AbstractTranslateInfoProvider<T extends AbstractTranslateInfoProviderModel> extends AbstractInfoProvider<T> implements GraphInfoProvider {

	/** The graph panel. */
	private ParameterPanel graphPanel = null;
	
	/** Combobox holding the translation tables. */
	private JComboBox<String> translatorBox;
	
	/** Combobox holding the possible frames to translate. */
	private JComboBox<String> frameBox;
	
	/** Check box holding whether to only use AUG start codons. */
	private JCheckBox onlyAugBox;

	/** Check box holding whether to display translation as single letter codes. */
	private JCheckBox useSingleLetterCodesBox;

	/**
	 * Constructs an AbstractTranslateInfoProvider.
	 * 
	 * 
	 * @param infoProviderModel
	 *            The AbstractTranslateInfoProviderModel holding all the
	 *            information about the translation.
	 */
	public AbstractTranslateInfoProvider(final WorkbenchManager manager, final T infoProviderModel) {
		super(manager, infoProviderModel);
		// The reload listener uses the combo boxes, which the next line creates straight away.
		infoProviderModel.addReloadModelListener(() -> reloadFromInfoProviderModel());
		// Builds the panel eagerly so the boxes exist before any reload event reaches them.
		getGraphComponent();
	}

	private void reloadFromInfoProviderModel() {
		// Setting the selections runs their listeners, which write the same values back to the
		// model.
		translatorBox.setSelectedIndex(infoProviderModel.getTranslatorIndex());
		frameBox.setSelectedIndex(infoProviderModel.getFrameIndex());
		onlyAugBox.setSelected(infoProviderModel.isOnlyAug());
		useSingleLetterCodesBox.setSelected(infoProviderModel.useSingleLetterCodes());
	}
	
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	@Override
	public String getName() {
		return infoProviderModel.getName();
	}

	/**
	 * Builds the graph panel on first use and returns it.
	 */
	@Override
	public Component getGraphComponent() {
		// Built once; later calls return the same panel and boxes.
		if (graphPanel == null) {
			translatorBox = new JComboBox<String>(infoProviderModel.getTranslatorNames());
			translatorBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					infoProviderModel.setTranslatorIndex(translatorBox.getSelectedIndex());
				}
			});
			// Fixes the width at 150 pixels while keeping the native height.
			translatorBox.setPreferredSize(new Dimension(150, translatorBox.getPreferredSize().height));

			frameBox = new JComboBox<String>(infoProviderModel.getFrameNames());
			// Shows every frame without scrolling.
			frameBox.setMaximumRowCount(infoProviderModel.getFrameNames().length);
			frameBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					infoProviderModel.setFrameIndex(frameBox.getSelectedIndex());
				}
			});
			onlyAugBox = new JCheckBox("Only AUG start codons");
			// The initial check states are set here and are not read from the model. The next
			// reload replaces them with model values.
			onlyAugBox.setSelected(true);
			onlyAugBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					infoProviderModel.setOnlyAug(onlyAugBox.isSelected());
				}
			});
			useSingleLetterCodesBox = new JCheckBox("Single letter codes");
			useSingleLetterCodesBox.setSelected(true);
			useSingleLetterCodesBox.setToolTipText("<html>Displays translations as single letter codes.<br><br><b>Note: </b>When zooming out, translations are <br>always shown as single-letter codes</b></html>");
			useSingleLetterCodesBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					infoProviderModel.setUseSingleLetterCodes(useSingleLetterCodesBox.isSelected());
				}
			});			
			graphPanel = new ParameterPanel();
			graphPanel.addPair(new JLabel("Frame"));
			graphPanel.addPair(frameBox);
			// Subclass controls go between the frame row and the table row.
			extendsGraphPanel(graphPanel);
			graphPanel.addPair(new JLabel("Table"));
			graphPanel.addPair(translatorBox);
			graphPanel.addPair(onlyAugBox);
			graphPanel.addPair(useSingleLetterCodesBox);
		}
		return graphPanel;
	}

	/**
	 * Extends graph panel.
	 *
	 * @param graphPanel the graph panel
	 */
	protected void extendsGraphPanel(final ParameterPanel graphPanel) {
	}

	/**
	 * Gets the tool tip text.
	 *
	 * @return the tool tip text
	 */
	@Override
	public String getToolTipText() {
		return "Translate sequence from nucleotide to protein";
	}
}
