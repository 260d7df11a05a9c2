/*
 * Wizard step that lets the user choose which report element algorithms go into a combined report.
 * It shows one checkbox per algorithm, in the model's list order, followed by Select All and
 * Deselect All buttons. Checkbox index i always corresponds to element index i in the model. A
 * single click writes to the model immediately with true as the third argument. The bulk buttons
 * pass false for each element and then fire one model change after the loop. updateUI copies the
 * model's inclusion flags back into the boxes.
 */
package com.zalvevio.plugins.algorithms.report;

import com.zalvevio.api.free.algorithms.framework.MultiReportAlgorithmWizardStepModel;
import com.zalvevio.api.free.algorithms.framework.ReportElementAlgorithm;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

public final class MultiReportAlgorithmInclusionStepView extends ClcWizardStepView {

	private final ClcWizardStepLayout ui;
	private final JCheckBox[] checkBoxes;

	public MultiReportAlgorithmInclusionStepView( final MultiReportAlgorithmWizardStepModel model ) {
		super( model );
		StandardLayout comp = new StandardLayout();
		this.ui = new ClcWizardStepLayout();
		final List<ReportElementAlgorithm> elementAlgorithms = model.getReportElementAlgorithms();
		this.checkBoxes = new JCheckBox[elementAlgorithms.size()];
		for ( int i = 0; i < checkBoxes.length; i++ ) {
			final ReportElementAlgorithm elementAlgorithm = elementAlgorithms.get( i );
			// Final copy of the loop index so the anonymous listener can capture it; each listener
			// is bound to its own element index.
			final int number = i;
			this.checkBoxes[i] = new JCheckBox( elementAlgorithm.getName() );
			checkBoxes[i].addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent e ) {
					model.setElementIncluded( number, checkBoxes[number].isSelected(), true );
				}
			} );
			comp.addComp( checkBoxes[i] );
		}
		JButton selectAll = new JButton( "Select All" );
		selectAll.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				// setSelected on a checkbox does not fire its ActionListener, so the loop must
				// update the model explicitly for each element.
				for ( int i = 0; i < checkBoxes.length; i++ ) {
					checkBoxes[i].setSelected( true );
					model.setElementIncluded( i, true, false );
				}
				model.fireModelChanged();
			}
		} );
		JButton deselectAll = new JButton( "Deselect All" );
		deselectAll.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				for ( int i = 0; i < checkBoxes.length; i++ ) {
					checkBoxes[i].setSelected( false );
					model.setElementIncluded( i, false, false );
				}
				model.fireModelChanged();
			}
		} );
		comp.addComps( selectAll, deselectAll );
		ui.addComponentGroup( "Include analyses", comp );
		// Initial sync so each box starts with the inclusion state the model already holds.
		updateUI();
	}

	@Override
	public boolean commit() {
		// Nothing is left to write here, because every checkbox change already reached the model
		// when it happened.
		return true;
	}

	@Override
	public void updateUI() {
		MultiReportAlgorithmWizardStepModel model = ( MultiReportAlgorithmWizardStepModel ) getModel();
		for ( int i = 0; i < checkBoxes.length; i++ ) {
			checkBoxes[i].setSelected( model.isElementIncluded( i ) );
		}
	}

	@Override
	public JComponent getUI() {
		return ui;
	}

}
