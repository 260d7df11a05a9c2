/*
 * Shows a sample report's metadata as a table with an "Import Metadata" button below it, and
 * enables that button only while the report has items. initEditorInstance keeps the first edited
 * object as the report and attaches a listener to it. It queues the listener's removal in
 * cleanupables, and each table model it creates is queued there too. cleanupInner runs all queued
 * cleanups. Report events are passed to updateComponents on the Swing event thread, and that
 * method refreshes the button. The button exists only after createModelView has built the button
 * panel, so updateComponents depends on that call having happened.
 */
package com.zalvevio.api.clc.editors.samplereport;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.editors.samplereport.metadataimport.ImportSampleReportMetadataAction;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ReportMetadataTableEditor extends GeneralTableEditor
{
	private SampleReport sampleReport;
	private JButton importMetadataButton;
	/**
	 * Everything that must be detached when the editor closes: the report listener's remover and
	 * each table model built by createTableModel.
	 */
	private List<Cleanupable> cleanupables = CreateList.of();

	public ReportMetadataTableEditor()
	{
	}

	@Override
	public void initEditorInstance(final WorkbenchManager manager, ClcObject[] objects, Workspace workspace)
	{

		// Only the first edited object is used, and it must be a SampleReport or the cast throws
		// ClassCastException.
		sampleReport = (SampleReport) objects[0];
		final ObjectListener objectListener	= new ObjectListenerImplementation();
		// The removal is queued at the moment the listener is attached, so cleanupInner can detach
		// it later without keeping a separate reference.
		cleanupables.add(new Cleanupable() {
			@Override
			public void cleanup() {
				sampleReport.removeListener(objectListener);
			}
		});
		sampleReport.addListener(objectListener);
		super.initEditorInstance(manager, objects, workspace);
		// Each call builds a fresh model over the report and queues it in cleanupables, so that
		// model's own report listener is removed on cleanup.
		createTableModel();
	}

	/**
	 * Updates the editor's components when the sample report changes.
	 */
	private final class ObjectListenerImplementation implements ObjectListener
	{
		/**
		 * Only SampleReportEvent triggers a refresh, and the refresh is posted to the event
		 * dispatch thread because it changes Swing components.
		 */
		@Override
		public void eventOccurred(ObjectEvent event)
		{
			if (event instanceof SampleReportEvent)
			{
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						updateComponents();
					}
				});
			}
		}
	}


	@Override
	public String getClassKey()
	{
		return "com.zalvevio.ReportMetadataTableEditor";
	}

	@Override
	public boolean canEdit(Class<?>[] classes)
	{
		// Accepts exactly one class; a null array or a selection of several objects is rejected.
		if (classes == null || classes.length != 1) return false;
		return SampleReport.class.isAssignableFrom(classes[0]);
	}

	@Override
	public boolean isDefaultEditor()
	{
		return false;
	}

	@Override
	protected RepaintableTableModel createTableModel()
	{
		ReportMetadataTableModel model = new ReportMetadataTableModel(sampleReport);
		cleanupables.add(model);
		return model;
	}

	@Override
	protected JComponent createModelView()
	{
		// GUI
		final JComponent comp = super.createModelView();


		// createButtonPanel creates importMetadataButton, so it must run before updateComponents,
		// which dereferences the button.
		addBelowTable(createButtonPanel());
		updateComponents();
		return comp;
	}

	@Override
	protected void cleanupInner()
	{
		// Runs the cleanups in the order they were registered: first the listener removal from
		// initEditorInstance, then each model's cleanup.
		for (Cleanupable c : cleanupables)
		{
			c.cleanup();
		}
	}

	private void updateComponents()
	{
		// An empty item list disables the button, and any non-empty list enables it.
		updateImportButton(sampleReport.getItems().isEmpty());
	}

	/**
	 * Sets the tooltip to explain the current state and enables the button only when disable is
	 * false.
	 */
	private void updateImportButton(boolean disable)
	{
		if (disable)
		{
			importMetadataButton.setToolTipText("Cannot import metadata as the report is empty");
		}
		else
		{
			importMetadataButton.setToolTipText("Imports metadata from a file in table format");
		}
		importMetadataButton.setEnabled(!disable);
	}

	private JPanel createButtonPanel()
	{
		JPanel shiftPanel = new JPanel(new GridBagLayout());
		importMetadataButton = createButton(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A new action is built for each click, bound to the current report and
				// initialized with the manager before it runs.
				ImportSampleReportMetadataAction action = new ImportSampleReportMetadataAction(sampleReport);
				action.init(getManager());
				action.actionPerformed(e);
			}
		}, "Import Metadata");
		// Gives the button a fixed component name taken from the enum, so it can be found by name
		// in the component tree.
		importMetadataButton.setName(SwingComponentName.IMPORT_BUTTON.name());
		// Places the button alone in cell 0,0 with no extra weight and 15 pixels of padding above
		// and below and 5 at the sides.
		shiftPanel.add(importMetadataButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.WEST, new Insets(15, 5, 15, 5), 0, 0));
		return shiftPanel;
	}

	private JButton createButton(ActionListener action, String caption)
	{
		JButton button = new JButton(caption);
		button.setEnabled(true);
		button.addActionListener(action);
		return button;
	}

	enum SwingComponentName {
		IMPORT_BUTTON
	}

}
