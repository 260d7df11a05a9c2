/*
 * Builds the tree-layout side panel: a layout selector, ordering and reset buttons, a fixed-width
 * checkbox, a show-as-unrooted checkbox and a button that reveals hidden subtrees. Listeners send
 * user edits straight to the layout model, and updateUI pulls the model state back into every
 * control. getComponent and updateUI both call createUI, which builds the controls only while
 * panel is null, so either may run first. Tree operations run as workbench actions, each
 * initialised with the manager before it is performed.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.OrderDecreasingAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.OrderIncreasingAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.ResetTreeAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.UnhideSubtreeAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.util.JComboBoxWithGreyOut;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TreeLayoutView extends SidePanelView {

	private static final long serialVersionUID = 5194123491929800318L;
	public static final String NO_META_DATA = "<no metadata>";
	private final WorkbenchManager manager;
	private final TreeEditorIF editor;
	private final TreeLayoutModel treeLayoutModel;
	/**
	 * Null until the first createUI call; it doubles as the "already built" flag.
	 */
	private ParameterPanel panel = null;
	private JComboBoxWithGreyOut layoutBox;
	private JCheckBox lockWidthBox;

	private SidePanelModelViewSynchronizer.CheckBox showAsUnrooted;
	private UnhideAll unhideAll;
	private NodeSettingsView.MetadataShadower layoutBoxInfoBox;

	public TreeLayoutView( TreeLayoutModel treeLayoutModel, WorkbenchManager manager, TreeEditorIF editor ) {
		super(treeLayoutModel);
		this.manager = manager;
		this.editor = editor;
		this.treeLayoutModel = treeLayoutModel;
	}

	private void createUI() {
		if( panel == null ){
			lockWidthBox = new JCheckBox( "Fixed width on zoom" );
			lockWidthBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged( ItemEvent e ) {
					// Any state change other than DESELECTED counts as locked.
					boolean lockWidth = (e.getStateChange() != ItemEvent.DESELECTED);
					treeLayoutModel.setLockWidth(lockWidth);
				}
			});
			// The listener is already attached, so when the model holds true this call also echoes
			// true back into the model.
			lockWidthBox.setSelected(treeLayoutModel.getLockWidth());
			panel = new ParameterPanel();
			layoutBox = new JComboBoxWithGreyOut(treeLayoutModel.getLayoutNames());
			// Listen to changes
			layoutBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// The selector is built from getLayoutNames, so a selected index is the layout
					// mode number.
					treeLayoutModel.setLayoutMode(layoutBox.getSelectedIndex());
				}
			});
			String text = "<html><p width=400>Tree layouts based on branch lengths are disabled because all branch lengths are zero.</p></html>";
			// Wraps the layout selector and shows the explanation text while metadataIsShadowing
			// returns true. updateUI refreshes it through modelChanged.
			layoutBoxInfoBox = new NodeSettingsView.MetadataShadower( layoutBox, false, text ) {
				private static final long serialVersionUID = 1L;

				/**
				 * Shadows the layout selection when the tree cannot be displayed as a phylogram
				 */
				@Override
				public boolean metadataIsShadowing(){
					return !treeLayoutModel.canDisplayPhylograms();
				}
			};
			panel.addPair( new ParameterPair( "Layout", layoutBoxInfoBox) );

			// This must come after panel is created, because addOrderingComponent adds its row to
			// panel. The call order of addPair fixes the row order: layout, ordering, fixed width,
			// unrooted, unhide.
			addOrderingComponent();

			panel.addPair( lockWidthBox );

			// componentChanged runs from the checkbox's item listener. modelChanged, called from
			// updateUI, sets the selection, and that in turn fires componentChanged with the value
			// just read.
			showAsUnrooted = new SidePanelModelViewSynchronizer.CheckBox("Show as unrooted tree"){
				private static final long serialVersionUID = 1L;

				@Override
				public void modelChanged() {
					setSelected( treeLayoutModel.getShowAsUnrooted() );
				}

				@Override
				public void componentChanged() {
					treeLayoutModel.setShowAsUnrooted(isSelected());
				}
			};
			panel.addPair(showAsUnrooted);

			unhideAll = new UnhideAll();
			panel.addPair(unhideAll);
		}
	}

	/**
	 * Starts invisible and only becomes visible when modelChanged finds at least one hidden node.
	 */
	private class UnhideAll extends JPanel {

		private static final long serialVersionUID = 1L;
		/** Button which shows all hidden subtrees */
		private JButton unhideAllButton;

		private UnhideAll() {
			unhideAllButton = new JButton();
			unhideAllButton.addActionListener( new ActionListener() {

				@Override
				public void actionPerformed( final ActionEvent actionEvent ) {
					final DefaultClcAction action = new DefaultClcAction() {

						private static final long serialVersionUID = 1L;

						@Override
						public String getClassKey() {
							return "";
						}

						@Override
						public String getName() {
							return "Show all hidden subtrees";
						}

						protected void execute( ActionEvent actionEvent ) throws Exception {

							// The start and end calls bracket the unhide of everything below the
							// root, so it counts as one event and one undo step.
							editor.getTree().startUndoAndEventBlock("Show all hidden subtrees"); // guarantee a single update & undoable step
							// Unhide the subtrees below the root
							new UnhideSubtreeAction( editor, CreateList.of(
									editor.getTree().getRoot() ) )
									.execute( actionEvent );

							editor.getTree().endUndoAndEventBlock();
						}
					};
					// Initialised with the workbench manager before being performed, like the
					// ordering and reset actions.
					action.init( manager);
					action.actionPerformed( actionEvent );
				}

			});
			setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
			add( Box.createHorizontalGlue() );
			add( unhideAllButton );
			setVisible( false );
		}


		public void modelChanged() {
			Set<PhyloNode> hiddenNodes = new HashSet<PhyloNode>();

			// Checks each node index from 0 to getNodeCount() - 1. With three hidden nodes the
			// button reads "Show 3 hidden nodes" and the row shows; with none the row is hidden.
			for( int i = 0; i < editor.getTree().getNodeCount(); i++ ){
				PhyloNode node = editor.getTree().getNode(i);
				if( treeLayoutModel.getNodeHidden(node) ) {
					hiddenNodes.add( node );
				}
			}
			unhideAllButton.setText(String.format("Show %d hidden nodes",hiddenNodes.size()) );
			this.setVisible( hiddenNodes.size() > 0 );
		}


	}

	/**
	 * Lays out three grid rows. The first holds the "Ordering" label, an empty spacer and
	 * Increase. The second holds two spacers and Decrease. The third holds Reset alone across the
	 * full width. REMAINDER ends each row at its button.
	 */
	private void addOrderingComponent() {
		JPanel orderingPanel = new JPanel();
		orderingPanel.setLayout( new GridBagLayout() );
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;

		orderingPanel.add( new JLabel( "Ordering " ), c );
		orderingPanel.add( new JLabel( "" ), c );
		c.gridwidth = GridBagConstraints.REMAINDER;
		JButton orderIncreasingButton = new JButton( "Increase" );
		orderingPanel.add( orderIncreasingButton, c );

		c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;

		orderingPanel.add( new JLabel( "" ), c );
		orderingPanel.add( new JLabel( "" ), c );
		c.gridwidth = GridBagConstraints.REMAINDER;
		JButton orderDecreasingButton = new JButton( "Decrease" );
		orderingPanel.add( orderDecreasingButton, c );

		c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		JButton resetTreeButton = new JButton( "Reset Tree Topology" );
		orderingPanel.add( resetTreeButton, c );

		orderIncreasingButton.addActionListener( new ActionListener() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				// Each ordering action gets a list holding only the root and is performed with a
				// null event.
				List<PhyloNode> l = new ArrayList<PhyloNode>();
				l.add( editor.getTree().getRoot() );
				OrderIncreasingAction oia = new OrderIncreasingAction(l);
				oia.init( manager);
				oia.actionPerformed(null);
			}
		} );

		orderDecreasingButton.addActionListener( new ActionListener() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				List<PhyloNode> l = new ArrayList<PhyloNode>();
				l.add( editor.getTree().getRoot() );
				OrderDecreasingAction oia = new OrderDecreasingAction(l);
				oia.init( manager);
				oia.actionPerformed(null);
			}

		} );

		resetTreeButton.addActionListener( new ActionListener() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				// Resetting uses the editor itself rather than a node list.
				ResetTreeAction rta = new ResetTreeAction(editor);
				rta.init( manager);
				rta.actionPerformed(null);
			}
		} );

		panel.addPair( orderingPanel );
	}

	@Override
	public JComponent getComponent() {
		// Builds the controls on first use; later calls return the same panel.
		createUI();
		return panel;
	}

	/**
	 * Pushes the current state of treeLayoutModel into each control. Every refresh call here needs
	 * createUI to have run first.
	 */
	public void updateUI( SidePanelModel model ) {
		createUI();
		String[] layoutNames = treeLayoutModel.getLayoutNames();

		// Disable the three tree layouts that are nonsensical when the tree has no branch length at all
		if( !treeLayoutModel.canDisplayPhylograms() ) {
			// Assumes at least five layout names. Only positions 0, 2 and 4 are disabled; the
			// others keep their current state.
			layoutBox.setEnabled(layoutNames[0], false);
			layoutBox.setEnabled(layoutNames[2], false);
			layoutBox.setEnabled(layoutNames[4], false);
		}else{
			// Resets any disabled layouts
			for( int i = 0; i < layoutNames.length; i++ ) {
				layoutBox.setEnabled(layoutNames[i], true);
			}
		}
		treeLayoutModel.setLayoutMode(treeLayoutModel.getLayoutMode()); // Sanitize tree layout
		// Runs after the sanitising call so the selector shows the corrected mode. The selector's
		// listener may then set the same mode again.
		layoutBox.setSelectedIndex( treeLayoutModel.getLayoutMode() );
		lockWidthBox.setSelected( treeLayoutModel.getLockWidth() );
		// The checkbox stays usable only when the current layout strategy supports a locked width.
		lockWidthBox.setEnabled( treeLayoutModel.getLayoutStrategy().canLockWidth() );

		layoutBoxInfoBox.modelChanged();
		showAsUnrooted.modelChanged();
		unhideAll.modelChanged();
	}
}
