/*
 * Shows one info provider, picked by id from a SubSequenceInfoModel, as a titled panel with check
 * boxes for the roles that provider supports. The constructor creates only the boxes matching the
 * provider's interfaces and wires each box to write its choice into the model. It also registers a
 * main-model listener that calls setUI, which copies the model's selections into the boxes. update
 * then rebuilds the whole panel from the current box states.
 */
package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.ColorInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoAdapter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GraphInfoComponent extends JPanel {

	private static final long serialVersionUID = -4041426987637582157L;

	private SubSequenceInfoModel model;
	private String id;

	/**
	 * A box stays null when the provider lacks the matching interface, and every later use checks
	 * for null first.
	 */
	private JCheckBox isFgBox = null;
	private JCheckBox isBgBox = null;
	private JCheckBox isLineBox = null;
	private JCheckBox isGraphBox = null;

	private JLabel title;

	private boolean isSimple;

	/**
	   @param isSimple if true then the component is simpler, i.e, no flipping happens, and only the current area is visible.
	*/

	public GraphInfoComponent( final SubSequenceInfoModel model, final String id, final boolean isSimple ) {
		// The panel must be focusable so that update can park keyboard focus on it while its
		// children are removed.
		this.setFocusable( true );
		this.model = model;
		this.id = id;
		this.isSimple = isSimple;
		final InfoProvider dataProvider = model.getDataProvider( id );
		title = new JLabel( dataProvider.getName() );
		title.setToolTipText( dataProvider.getToolTipText() );

		// The expanded flag lives in the model under this id, and the component only reads it back
		// in update. The title is added only when isSimple is false, so only then can it be
		// clicked.
		MouseAdapter ma = new MouseAdapter() {
			public void mousePressed( MouseEvent e ) {
				model.setExpanded( id, !model.isExpanded( id ) );// flip current value
				update();
				revalidate();
			}
		};
		title.addMouseListener( ma );

		// Selecting the box passes this id to the model, and deselecting it passes null.
		if( dataProvider instanceof ColorInfoProvider ) {
			isFgBox = new JCheckBox( "Foreground color" );
			isFgBox.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent event ) {
					if( isFgBox.isSelected() ) model.setFgColorProvider( id );
					else model.setFgColorProvider( null );
				}
			} );
		}

		if( dataProvider instanceof ColorInfoProvider ) {
			isBgBox = new JCheckBox( "Background color" );
			isBgBox.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent event ) {
					if( isBgBox.isSelected() ) model.setBgColorProvider( id );
					else model.setBgColorProvider( null );
				}
			} );
		}

		if( dataProvider instanceof LineColorInfoProvider ) {
			isLineBox = new JCheckBox( "Sequence color" );
			isLineBox.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent event ) {
					if( isLineBox.isSelected() ) model.setLineColorProvider( id );
					else model.setLineColorProvider( null );
				}
			} );
		}

		if( dataProvider instanceof GraphInfoProvider ) {
			isGraphBox = new JCheckBox( ((GraphInfoProvider) dataProvider).getGraphLabel() );
			isGraphBox.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent event ) {
					model.setShowGraph( id, isGraphBox.isSelected() );
				}
			} );
		}

		// This listens on the main model, so a change made for any provider triggers setUI here.
		// Because setUI compares against this provider, this box is unticked when another provider
		// takes the role.
		model.getMainModel().addListener( new SequenceInfoAdapter() {

			public void fgColorProviderChanged( int oldIndex, int newIndex ) {
				setUI();
			}

			public void bgColorProviderChanged( int oldIndex, int newIndex ) {
				setUI();
			}

			public void lineColorProviderChanged( int oldIndex, int newIndex ) {
				setUI();
			}

			public void showGraphChanged( int index, boolean show ) {
				setUI();
			}

		});

		this.setLayout( new GridBagLayout() );

		// The constructor calls update but not setUI, so the boxes stay unselected until the first
		// setUI call.
		update();

	}

	/**
	 * The providers are compared by identity with this provider's InfoProviderModel, not with
	 * equals.
	 */
	public void setUI() {
		final InfoProviderModel dataProviderModel = model.getDataProvider( id ).getInfoProviderModel();
		SequenceInfoModel mainModel = model.getMainModel();
		if( isFgBox != null ) {
			isFgBox.setSelected( mainModel.getFgColorProvider() == dataProviderModel );
		}
		if( isBgBox != null ) {
			isBgBox.setSelected( mainModel.getBgColorProvider() == dataProviderModel );
		}
		if( isLineBox != null ) {
			isLineBox.setSelected( mainModel.getLineColorProvider() == dataProviderModel );
		}
		if( isGraphBox != null ) {
			isGraphBox.setSelected( mainModel.showGraph( id ) );
		}
		update();
	}

	/**
	 * update removes and re-adds every child on each call. It is used by the title click, by
	 * setUI, and once at construction.
	 */
	private void update() {
		// Get the current focus component in this hierarchy
		Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		// Only a focus owner that is a direct child is saved and restored, so focus on deeper
		// descendants is not preserved.
		if( focusOwner != null
				&& focusOwner.getParent() == this ) {
			// The focused child is about to be removed, so keep the focus within this panel meanwhile
			requestFocusInWindow();
		} else {
			focusOwner = null;
		}
		this.removeAll();
		// The left insets of 0, 9 and 15 give three indent levels: the title, the box rows, and
		// the component under a selected box.
		final Insets nameInsets = new Insets( 0, 0, 0, 2 );
		final Insets headingInsets = new Insets( 0, 9, 0, 2 );
		final Insets subInsets = new Insets( 0, 15, 0, 2 );
		GridBagConstraints gbc = new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, nameInsets, 0, 0 );
		// When not simple and collapsed, only the title row is added before returning.
		if( !isSimple ) {
			if( model.isExpanded( id ) ) {
				title.setIcon( FlippingTitleComponent.OPENED_ICON );
			} else {
				title.setIcon( FlippingTitleComponent.CLOSED_ICON );
			}
			add( title, gbc );
			if( !model.isExpanded( id ) ) return;
		}
		gbc.insets = headingInsets;
		// The provider's main component is enabled only if at least one box exists and is
		// selected. For example, a graph-only provider with its box unticked shows its component
		// greyed out.
		Component comp = model.getDataProvider( id ).getComponent();
		if( comp != null ) {
			gbc.insets = subInsets;
			gbc.gridy ++;
			comp.setEnabled( (isFgBox != null && isFgBox.isSelected() ) ||
							 (isBgBox != null && isBgBox.isSelected() ) ||
							 (isLineBox != null && isLineBox.isSelected() ) ||
							 (isGraphBox != null && isGraphBox.isSelected() ) );
			add( comp, gbc );
			gbc.insets = headingInsets;
		}
		// Each box takes the next row, and its own component follows only while the box is
		// selected, indented by subInsets before the insets return to headingInsets. For example,
		// with a title, a main component and the foreground box ticked, the rows are 0 title, 1
		// component, 2 box, 3 foreground component, 4 background box.
		if( isFgBox != null ) {
			gbc.gridy ++;
			add( isFgBox, gbc );
			if( isFgBox.isSelected() ) {
				comp = ((ColorInfoProvider) model.getDataProvider( id )).getFgColorComponent();
				if( comp != null ) {
					gbc.insets = subInsets;
					gbc.gridy ++;
					add( comp, gbc );
					gbc.insets = headingInsets;
				}
			}
		}
		if( isBgBox != null ) {
			gbc.gridy ++;
			add( isBgBox, gbc );
			if( isBgBox.isSelected() ) {
				comp = ((ColorInfoProvider) model.getDataProvider( id )).getBgColorComponent();
				if( comp != null ) {
					gbc.insets = subInsets;
					gbc.gridy ++;
					add( comp, gbc );
					gbc.insets = headingInsets;
				}
			}
		}
		if( isLineBox != null ) {
			gbc.gridy ++;
			add( isLineBox, gbc );
			if( isLineBox.isSelected() ) {
				comp = ((LineColorInfoProvider) model.getDataProvider( id )).getLineColorComponent();
				if( comp != null ) {
					gbc.insets = subInsets;
					gbc.gridy ++;
					add( comp, gbc );
					gbc.insets = headingInsets;
				}
			}
		}
		if( isGraphBox != null ) {
			gbc.gridy ++;
			add( isGraphBox, gbc );
			if( isGraphBox.isSelected() ) {
				comp = ((GraphInfoProvider) model.getDataProvider( id )).getGraphComponent();
				if( comp != null ) {
					gbc.insets = subInsets;
					gbc.gridy ++;
					add( comp, gbc );
					gbc.insets = headingInsets;
				}
			}
		}
		// Focus is handed back only if the saved owner is again a direct child after the rebuild.
		if( focusOwner != null
				&& focusOwner.getParent() == this ) {
			// Give the focus back to the child that had it before
			focusOwner.requestFocusInWindow();
		}
		// After removeAll and the add calls, revalidate makes the layout recompute the rows.
		revalidate();
	}

}
