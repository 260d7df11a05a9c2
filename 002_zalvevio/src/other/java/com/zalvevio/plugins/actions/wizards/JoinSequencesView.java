/*
 * Provides a wizard step that shows the algorithm's sequences in a table inside a movable scroll
 * component, so the user can reorder them before they are joined. The step's model must be an
 * AlgorithmWizardStepModel whose algorithm is a JoinSequencesAlgo, because getAlgorithm casts to
 * both. The constructor builds the table, scroll pane and movable component, then calls updateUI,
 * which fills the table and sizes its viewport. On commit, the rows are read top to bottom and
 * passed to the algorithm as the new order.
 */
package com.zalvevio.plugins.actions.wizards;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.ClcFocusMoveableScrollPane;
import com.zalvevio.api.free.gui.components.ObjectMoveableComponent;
import com.zalvevio.api.free.gui.components.PersistenceStructureTable;
import com.zalvevio.api.free.gui.wizard.AlgorithmWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.plugins.algorithms.JoinSequencesAlgo;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class JoinSequencesView extends ClcWizardStepView
{
	private ClcWizardStepLayout panel = null;

	private StandardLayout boxPanel = null;

	/**
	 * Viewport height in pixels. It starts at 100, and setSequences recomputes it with an upper
	 * limit of 220.
	 */
	private int ysize = 100;

	private ClcFocusMoveableScrollPane scroll;

	private PersistenceStructureTable table;

	private ObjectMoveableComponent omComp;

	/**
	 * Throws ClassCastException if the model or its algorithm is of another type.
	 */
	private JoinSequencesAlgo getAlgorithm()
	{
		AlgorithmWizardStepModel aws = (AlgorithmWizardStepModel) getModel();
		return (JoinSequencesAlgo) aws.getAlgorithm();
	}

	/**
	 * Clears the table and adds one row per sequence. The height is (row margin + row height)
	 * times the count, capped at 220. For example, a margin of 1 and a height of 20 give 105 for 5
	 * sequences, and 315, capped to 220, for 15 sequences.
	 */
	public void setSequences(List<Sequence> sequences)
	{
		table.removeAll();
		table.removeAllRows();
		for (Sequence seq : sequences)
			table.addObject(seq);
		ysize = (table.getRowMargin() + table.getRowHeight())
				* sequences.size();
		if (ysize > 220)
			ysize = 220;
	}

	/**
	 * Reads column 1 of each row in display order, so the top row comes first. The cast expects
	 * that column to hold the Sequence object.
	 */
	public List<Sequence> getNewOrder()
	{
		List<Sequence> result = new ArrayList<Sequence>();

		for (int i = 0; i < table.getRowCount(); i++)
			result.add((Sequence) table.getValueAt(i, 1));

		return result;
	}

	public JoinSequencesView(ClcWizardStepModel model)
	{
		super(model);
		panel = new ClcWizardStepLayout();
		boxPanel = new StandardLayout();

		// The empty rowDoubleClicked override makes a double-click on a row do nothing.
		table = new PersistenceStructureTable(getAlgorithm()
				.getWorkbenchManager(), "test")
		{
			private static final long serialVersionUID = 1L;

			protected void rowDoubleClicked(int row)
			{
			}
		};

		// The minimum size is made equal to the preferred size, so the layout does not shrink the
		// scroll pane below the viewport set in updateUI.
		scroll = new ClcFocusMoveableScrollPane(table)
		{
			private static final long serialVersionUID = 1L;

			public Dimension getMinimumSize()
			{
				return getPreferredSize();
			}
		};

		omComp = new ObjectMoveableComponent(getAlgorithm()
				.getWorkbenchManager(), scroll);
		boxPanel.addRubberComp(omComp, false);
		panel.addComponentGroup("Set order of concatenation - top first",
				boxPanel, 2);
		// Runs after table, scroll and panel are all assigned, since it relies on each of them.
		updateUI();
	}

	@Override
	public void cleanup()
	{
		super.cleanup();
		omComp.cleanup();
	}

	/**
	 * Hands the current row order to the algorithm and always returns true.
	 */
	public boolean commit()
	{
		List<Sequence> newOrder = getNewOrder();
		getAlgorithm().setNewOrder(newOrder);
		return true;
	}

	@SuppressWarnings("unchecked")
	public void updateUI()
	{
		// Returns early while panel is still null.
		if (panel == null)
			return;
		List sequences = getAlgorithm().getSequences();

		// If the algorithm has no sequences, the table and its size are left as they were.
		if (sequences != null)
		{

			setSequences(sequences);

			// The viewport width is the larger of 500 and the panel width minus 90. For example, a
			// panel 800 wide gives 710, while a panel that is not laid out yet (width 0) gives
			// 500.
			table.setPreferredScrollableViewportSize(new Dimension(Math.max(
					500, panel.getWidth() - 90), ysize));

			getUI().repaint();
		}
	}

	public JComponent getUI()
	{
		return panel;
	}
}
