/*
 * Builds a wizard step that lists the algorithm's ordered sequences in a table that the user can
 * reorder, and gives the chosen order back to the algorithm. The constructor creates the table,
 * wraps it in a scroll pane and an ObjectMoveableComponent, and places these in the step layout.
 * It then calls updateUI, which fills the table from getOrderedSequences through setSequences and
 * sizes the viewport. commit reads the rows top to bottom with getNewOrder and passes the list to
 * setNewOrder. cleanup runs the superclass cleanup and then the movable component's cleanup.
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
import com.zalvevio.plugins.algorithms.FreeJoinSequencesAlgorithm;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class JoinSequencesView extends ClcWizardStepView 
{
	/**
	 * Null until the constructor creates it; updateUI does nothing while it is null.
	 */
	private ClcWizardStepLayout panel = null;
	private StandardLayout boxPanel = null;
	/**
	 * Viewport height in pixels. setSequences recomputes it from the row count with a cap of 220,
	 * so 100 applies only before any sequences are set.
	 */
	private int ysize = 100;
	
	private ClcFocusMoveableScrollPane scroll;
    private PersistenceStructureTable table;
    private ObjectMoveableComponent omComp;
    
    private FreeJoinSequencesAlgorithm getAlgorithm() {
		// Requires the step model to be an AlgorithmWizardStepModel holding a
		// FreeJoinSequencesAlgorithm; otherwise the casts throw ClassCastException.
		return (FreeJoinSequencesAlgorithm)((AlgorithmWizardStepModel)getModel()).getAlgorithm();
	}
    public void setSequences(List<Sequence> list) {
        // The table is cleared first, so each updateUI replaces the rows instead of appending
        // duplicates.
        table.removeAll();
        table.removeAllRows();
        
        for(Sequence seq:list) {
            table.addObject(seq);
        }
        // The height is (margin + row height) times the number of sequences. For example, with
        // margin 1 and height 16, 5 sequences give 85 and 20 give 340, which is capped to 220.
        ysize = (table.getRowMargin()+table.getRowHeight())*list.size();
        if(ysize > 220) {
        	ysize = 220;
        }
    }

    public List<Sequence> getNewOrder() {
    	List<Sequence> result = new ArrayList<Sequence>();
        for(int i = 0; i < table.getRowCount(); i++) {
        	// Column 1 holds the Sequence, and rows are read in table order, so moving a row
        	// changes the returned list.
        	result.add((Sequence)table.getValueAt(i, 1));
        }
        return result;
    }
	public JoinSequencesView(ClcWizardStepModel model) {
		super(model);
		panel = new ClcWizardStepLayout();
		boxPanel = new StandardLayout();
        // The subclass overrides rowDoubleClicked with an empty body, so double-clicking a row has
        // no effect.
        table = new PersistenceStructureTable(getAlgorithm().getManager(), "test") {

            private static final long serialVersionUID = 1L;

            protected void rowDoubleClicked(int row) {
            }

        };

		scroll = new ClcFocusMoveableScrollPane(table) {

            private static final long serialVersionUID = 1L;

            // Reporting the preferred size as the minimum stops layouts from shrinking the scroll
            // pane below the viewport size set in updateUI.
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
        omComp = new ObjectMoveableComponent(getAlgorithm().getManager(), scroll);

        boxPanel.addRubberComp(omComp, false);
        panel.addComponentGroup("Set order of concatenation - top first", boxPanel, 2);
		// This runs after panel is assigned, so the table is filled as soon as the step is built.
		updateUI();
	}
	@Override
	public void cleanup() {
		super.cleanup();
		omComp.cleanup();
	}
	/**
	 * This always returns true after passing the current table order to the algorithm.
	 */
	public boolean commit() {
		List<Sequence> newOrder = getNewOrder();
		getAlgorithm().setNewOrder(newOrder);
		return true;
	}
	public void updateUI() {
		if(panel != null) {
			List<Sequence> orderedSequences = getAlgorithm().getOrderedSequences();
			// A null list from the algorithm leaves the table and its size untouched.
			if(orderedSequences != null) {
				setSequences(orderedSequences);
		        // The width is the panel width minus 90, but at least 500. For example, 700 gives
		        // 610, and an unlaid-out panel of width 0 gives 500.
		        table.setPreferredScrollableViewportSize(new Dimension(Math.max(500,panel.getWidth()-90),ysize));
		        getUI().repaint();
			}
		}
	}
	public JComponent getUI() {
		return panel;
	}
}
