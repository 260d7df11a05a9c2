/*
 * Builds the tree layout side panel on first use: a layout combo box with an explanatory overlay,
 * ordering and reset buttons, a fixed-width checkbox, an unrooted checkbox and a row for unhiding
 * nodes. Component listeners push user choices into TreeLayoutModel, and updateUI pulls the model
 * state back into the components, greying out length-based layouts when the tree has no positive
 * branch length. Each ordering, reset or unhide click builds a fresh action, initialises it with
 * the workbench manager and runs it at once.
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
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * View for the TreeLayoutModel.
 */
public class TreeLayoutView extends SidePanelView
{
    private static final long serialVersionUID = 5194123491929800318L;

    public static final String NO_META_DATA = "<no metadata>";

    private final WorkbenchManager manager;
    private final TreeEditorIF editor;

    private final TreeLayoutModel treeLayoutModel;

    /**
     * Stays null until createUI runs and so marks whether the components exist.
     */
    private ParameterPanel panel = null;
    private JComboBoxWithGreyOut layoutBox;
    private JCheckBox lockWidthBox;
    private SidePanelModelViewSynchronizer.CheckBox showAsUnrooted;

    private NodeSettingsView.MetadataShadower layoutBoxInfoBox;

    private UnhideAll unhideAll;

    /**
     * Initializes the view.
     *
     * @param model The view model.
     * @param manager The workbench manager used to initialize actions.
     * @param editor The tree editor.
     */
    public TreeLayoutView(TreeLayoutModel model, WorkbenchManager manager, TreeEditorIF editor)
    {
        super(model);
        this.manager = manager;
        this.editor = editor;
        treeLayoutModel = model;
    }

    private void createUI()
    {
        // getComponent and updateUI both call createUI, so this guard builds the components only
        // once.
        if(panel == null)
        {
            lockWidthBox = new JCheckBox("Fixed width on zoom");
            lockWidthBox.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent event)
                {
                    // Any state change other than DESELECTED is treated as selected.
                    boolean sel = event.getStateChange() != ItemEvent.DESELECTED;
                    treeLayoutModel.setLockWidth(sel);
                }
            });
            // The listener is attached first, so this initial sync calls setLockWidth, which
            // returns early because the value already equals the model's.
            lockWidthBox.setSelected(treeLayoutModel.getLockWidth());

            panel = new ParameterPanel();

            layoutBox = new JComboBoxWithGreyOut(treeLayoutModel.getLayoutNames());
            // Item listeners fire on both deselection and selection; the model ignores the
            // repeated index because setLayoutMode returns early for an unchanged mode.
            layoutBox.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent event)
                {
                    treeLayoutModel.setLayoutMode(layoutBox.getSelectedIndex());
                }
            });

            // Wraps the combo box and shows the message below while metadataIsShadowing is true,
            // that is, while the model reports no positive branch length.
            layoutBoxInfoBox = new NodeSettingsView.MetadataShadower(layoutBox, false,
                    "<html><p width=400>Tree layouts based on branch lengths are disabled because all branch lengths are zero.</p></html>")
            {

                private static final long serialVersionUID = 1L;

                @Override
                public boolean metadataIsShadowing()
                {
                    return !treeLayoutModel.canDisplayPhylograms();
                }
            };

            panel.addPair(new ParameterPair("Layout", layoutBoxInfoBox));
            // Rows appear in the order they are added; addOrderingComponent adds to panel, so it
            // must run after panel is created.
            addOrderingComponent();
            panel.addPair(lockWidthBox);
            showAsUnrooted = new SidePanelModelViewSynchronizer.CheckBox("Show as unrooted tree")
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void modelChanged()
                {
                    setSelected(treeLayoutModel.getShowAsUnrooted());
                }

                @Override
                public void componentChanged()
                {
                    treeLayoutModel.setShowAsUnrooted(isSelected());
                }
            };

            panel.addPair(showAsUnrooted);

            unhideAll = new UnhideAll();
            panel.addPair(unhideAll);
        }
    }

    private void addOrderingComponent()
    {
        // Three grid rows: "Ordering " label, an empty label and Increase; two empty labels and
        // Decrease; then Reset across the whole row. REMAINDER ends each row.
        JPanel orderCmp = new JPanel();
        orderCmp.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;

        // increase
        orderCmp.add(new JLabel("Ordering "), c);
        orderCmp.add(new JLabel(""), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        JButton orderInc = new JButton("Increase");
        orderCmp.add(orderInc, c);

        // decrease
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        orderCmp.add(new JLabel(""), c);
        orderCmp.add(new JLabel(""), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        JButton orderDec = new JButton("Decrease");
        orderCmp.add(orderDec, c);

        // reset tree
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        JButton resetTree = new JButton("Reset Tree Topology");
        orderCmp.add(resetTree, c);

        orderInc.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Ordering starts at the root, so the whole tree is reordered; each click builds a
                // new action and initialises it before running it with a null event.
                ArrayList<PhyloNode> nodes = new ArrayList<PhyloNode>();
                nodes.add(editor.getTree().getRoot());
                OrderIncreasingAction action = new OrderIncreasingAction(nodes);
                action.init(manager);
                action.actionPerformed(null);
            }
        });
        orderDec.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ArrayList<PhyloNode> nodes = new ArrayList<PhyloNode>();
                nodes.add(editor.getTree().getRoot());
                OrderDecreasingAction action = new OrderDecreasingAction(nodes);
                action.init(manager);
                action.actionPerformed(null);
            }
        });
        resetTree.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ResetTreeAction resetTreeAction = new ResetTreeAction(editor);
                resetTreeAction.init(manager);
                resetTreeAction.actionPerformed(null);
            }
        });

        // The ordering block goes directly below the layout row.
        panel.addPair(orderCmp);
    }

    @Override
    public JComponent getComponent()
    {
        createUI();
        return panel;
    }

    /**
     * Builds the components first, so updateUI works even before getComponent was ever called.
     */
    public void updateUI(SidePanelModel model)
    {
        createUI();
        String[] layoutNames = treeLayoutModel.getLayoutNames();
        // Enables every layout name or greys out indices 0, 2 and 4 (the length-based ones); this
        // depends on the order of the model's layout names.
        if (treeLayoutModel.canDisplayPhylograms())
        {
            for (int i = 0; i < layoutNames.length; i++)
            {
                layoutBox.setEnabled(layoutNames[i], true);
            }
        }
        else
        {
            layoutBox.setEnabled(layoutNames[0], false);
            layoutBox.setEnabled(layoutNames[2], false);
            layoutBox.setEnabled(layoutNames[4], false);
        }
        // Setting the current mode again triggers the remapping; for example, mode 0 on an
        // all-zero tree becomes 1 and fires a change.
        treeLayoutModel.setLayoutMode(treeLayoutModel.getLayoutMode()); // falls back to a layout the tree can display
        // Selecting the index may fire the combo listener, which sends the same mode back and is
        // ignored by the model.
        layoutBox.setSelectedIndex(treeLayoutModel.getLayoutMode());
        lockWidthBox.setSelected(treeLayoutModel.getLockWidth());
        // The checkbox keeps showing the model value but is enabled only when the current strategy
        // allows a fixed width.
        lockWidthBox.setEnabled(treeLayoutModel.getLayoutStrategy().canLockWidth());
        layoutBoxInfoBox.modelChanged();
        showAsUnrooted.modelChanged();
        unhideAll.modelChanged();
    }

    /**
     * A right-aligned button row that stays hidden until modelChanged finds at least one hidden
     * node.
     */
    private class UnhideAll extends JPanel
    {
        private static final long serialVersionUID = 1L;

        private JButton unhideAllButton = new JButton();

        private UnhideAll()
        {
            unhideAllButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Wraps the unhide of the root's subtree in one undo and event block, so the
                    // whole unhide is a single undo step with batched events.
                    DefaultClcAction unhideAllSubtreesAction = new DefaultClcAction()
                    {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public String getName()
                        {
                            return "Show all hidden subtrees";
                        }

                        protected void execute(ActionEvent e) throws Exception
                        {
                            editor.getTree().startUndoAndEventBlock("Show all hidden subtrees");
                            UnhideSubtreeAction unhideAllAction = new UnhideSubtreeAction(editor, CreateList.of(editor.getTree()
                                    .getRoot()));
                            unhideAllAction.execute(e);
                            editor.getTree().endUndoAndEventBlock();
                        }
                    };
                    unhideAllSubtreesAction.init(manager);
                    unhideAllSubtreesAction.actionPerformed(e);
                }
            });

            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(Box.createHorizontalGlue());
            add(unhideAllButton);
            setVisible(false);
        }

        public void modelChanged()
        {
            // Counts only hidden nodes that are still in the editor's current tree. Example: three
            // hidden nodes give "Show 3 hidden nodes", and zero hides the row.
            Set<PhyloNode> hiddenNodes = new HashSet<PhyloNode>();
            for(int i = 0; i < editor.getTree().getNodeCount(); ++i)
            {
                PhyloNode node = editor.getTree().getNode(i);
                if(treeLayoutModel.getNodeHidden(node))
                {
                    hiddenNodes.add(node);
                }
            }
            unhideAllButton.setText(String.format("Show %d hidden nodes", hiddenNodes.size()));
            setVisible(hiddenNodes.size() > 0);
        }
    }
}
