/*
 * Adds two controls to the assembly side panel: a percentage field for the insertions threshold
 * and a "Show all reads" check box, both writing into a ClonotypeAlignmentAssemblySidePanelModel.
 * addComponents builds the widgets and their listeners after the inherited components, and
 * updateUI copies the model's values back into them.
 */
package com.zalvevio.api.genomics.immune.alignment;

import com.zalvevio.api.clc.gui.binding.DoubleTextFieldWidget;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelView;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.genomics.base.immune.alignment.editor.ClonotypeAlignmentAssemblySidePanelModel;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class ClonotypeAlignmentAssemblySidePanelView extends AssemblySidePanelView
{

	private static final WidgetId INSERTION_THRESHOLD_WID = WidgetId.of("insertionsThreshold", "Hide insertions below (%)", "Hides insertions where the percentage of reads containing insertions is below this value");
	private static final long serialVersionUID = 1L;

	/**
	 * Kept in a field because updateUI writes the model's threshold back through it.
	 */
	private Property<Double> insertionsThresholdProperty;
	private JCheckBox showAllReadsCheckBox;

	public ClonotypeAlignmentAssemblySidePanelView(ClonotypeAlignmentAssemblySidePanelModel model)
	{
		super(model);
	}

	private ClonotypeAlignmentAssemblySidePanelModel getAssemblyModel()
	{
		return (ClonotypeAlignmentAssemblySidePanelModel)getModel();
	}

	@Override
	protected void addComponents()
	{
		super.addComponents();
		DoubleTextFieldWidget insertionThresholdsWidget = DoubleTextFieldWidget.create(INSERTION_THRESHOLD_WID,  null);
		JComponent insertionsThresholdField = insertionThresholdsWidget.getComponent();
		insertionsThresholdProperty = insertionThresholdsWidget.getDoubleProperty();
		JComponent insertionsThresholdComponent = wrapWithLabel(insertionsThresholdField, "Hide insertions below (%)");
		panel.addComp(insertionsThresholdComponent);
		// Null values are not passed on, so the model keeps its previous threshold.
		insertionsThresholdProperty.addChangeListener(e ->  {
			Double value = insertionsThresholdProperty.getValue();
			if (value != null)
			{
				ClonotypeAlignmentAssemblySidePanelModel asm = getAssemblyModel();
				asm.setInsertionsThreshold(value);
			}
		});
		showAllReadsCheckBox = new JCheckBox("Show all reads");
		panel.addComp(showAllReadsCheckBox);
		// Each toggle writes the box's current selected state to the model.
		showAllReadsCheckBox.addItemListener(e -> getAssemblyModel().setShowAllReads(showAllReadsCheckBox.isSelected()));
	}

	@Override
	public void updateUI(SidePanelModel model)
	{
		// The counter is raised before the refresh and lowered in finally, so it returns to its
		// earlier value even if a setter throws.
		suppressEventsCount.increment();
		try
		{
			super.updateUI(model);
			ClonotypeAlignmentAssemblySidePanelModel asm = (ClonotypeAlignmentAssemblySidePanelModel)model;
			insertionsThresholdProperty.setValue(asm.getInsertionsThreshold());
			showAllReadsCheckBox.setSelected(asm.isShowAllReads());
		}
		finally
		{
			suppressEventsCount.decrement();
		}
	}

}
