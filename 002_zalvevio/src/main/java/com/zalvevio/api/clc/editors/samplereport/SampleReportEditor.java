/*
 * Default editor for a single SampleReport. Its view is a white, scrollable, vertically stacked
 * panel that holds an empty text area. Building the view also registers a side panel whose model
 * stores no state and whose view shows a fixed label.
 */
package com.zalvevio.api.clc.editors.samplereport;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.editors.framework.AbstractEditor;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SampleReportEditor extends AbstractEditor
{

	@Override
	public boolean isDefaultEditor(Class<?>[] classes)
	{
		// True only for exactly one class that is SampleReport or a subtype of it, which is the
		// same test canEdit applies.
		return classes != null && classes.length == 1 && SampleReport.class.isAssignableFrom(classes[0]);
	}

	@Override
	public boolean canEdit(Class<?>[] editedObjects)
	{
		if (editedObjects != null && editedObjects.length == 1)
		{
			return SampleReport.class.isAssignableFrom(editedObjects[0]);
		}
		return false;
	}

	@Override
	public boolean isDefaultEditor()
	{
		return true;
	}

	@Override
	public String getSideTitle()
	{
		// The side panel title is the same as the editor name.
		return getName();
	}

	@Override
	public String getName()
	{
		return "Sample Report";
	}

	@Override
	public ClcIcon getMenuIcon()
	{
		return new DefaultClcIcon("editors/proteinreport");
	}

	public double getVersion()
	{
		return 1.0;
	}

	@Override
	public String getClassKey()
	{
		return "com.zalvevio.editors.samplereport.SampleReportEditor";
	}

	@Override
	public String getClcHelpId()
	{
		return null;
	}

	@Override
	public int getPreferredLocation()
	{
		// Fixed position value passed to the framework for ordering this editor.
		return 18;
	}

	protected JComponent createModelView()
	{
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));

		SampleReport report = (SampleReport) getObject();
		// The side panel is registered each time this view is built.
		addSidePanels(report);

		// An empty text area is the only content in the stacked panel.
		p.add(new JTextArea(""));

		p.setAlignmentX(Component.LEFT_ALIGNMENT);
		JScrollPane pane = new JScrollPane(p);
		// A unit increment of 16 pixels per scroll step.
		pane.getVerticalScrollBar().setUnitIncrement(16); //Don't scroll extremely slow :)
		// The background is set on the inner panel, not on the scroll pane.
		p.setBackground(SwingStyling.BACKGROUND_COLOR);


		return pane;
	}

	private void addSidePanels(SampleReport report)
	{
		addSidePanelView(new MySidePanelView(new MySidePanelModel()));
	}

	private static final class MySidePanelModel extends SidePanelModel
	{

		public MySidePanelModel()
		{
			super("MySidePanelModel");
		}

		/**
		 * Nothing is restored, because saveModel stores nothing.
		 */
		protected void loadModel(State state)
		{

		}

		protected State saveModel()
		{
			// Returns a new, empty State on every save.
			return new State();
		}

		@Override
		public String getId()
		{
			// Returns the same string that was passed to the superclass constructor.
			return "MySidePanelModel";
		}

	}

	private static final class MySidePanelView extends SidePanelView
	{

		public MySidePanelView(SidePanelModel sidePanelModel)
		{
			super(sidePanelModel);
		}

		@Override
		public JComponent getComponent()
		{
			// A new label is created on each call, so the side panel has no state of its own.
			return new JLabel("Hej");
		}

		public void updateUI(SidePanelModel model)
		{

		}

	}
}
