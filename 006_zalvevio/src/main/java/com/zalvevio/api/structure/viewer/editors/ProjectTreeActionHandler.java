/*
 * Builds the mouse handling and right-click menu of a 3D structure project tree, and turns the
 * tree's selection into lists of selected 3D objects and model items.
 * updateClipBoardActionsAndShowSelectionInfo rebuilds those lists from the tree's selection paths
 * by gathering the leaf descendants of every selected node. showMenu, deleteSelection,
 * getMoleculesForCopy and the rename action all read the lists, so a refresh must happen before
 * they run; showMenu does its own refresh first. The constructor adds a mouse listener that sends
 * double-clicks out as events and shows properties on single presses. Extension actions are
 * fetched once from a workbench action group, sorted by position and copied with the tree's
 * project as context.
 */
package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardSupport;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.structure.base.ProjectFacade;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Renameable;
import com.zalvevio.api.structure.base.datatypes.SelectableAtom;
import com.zalvevio.api.structure.base.datatypes.events.EventManager;
import com.zalvevio.api.structure.viewer.actions.ProjectTreeAction;
import com.zalvevio.api.structure.viewer.editors.tree.Object3DNode;
import com.zalvevio.api.structure.viewer.objects.AtomGroup3D;
import com.zalvevio.api.structure.viewer.objects.Molecule3D;
import com.zalvevio.api.structure.viewer.objects.NucleicAcidChain;
import com.zalvevio.api.structure.viewer.objects.Object3D;
import com.zalvevio.api.structure.viewer.objects.Object3D.QuickStyle;
import com.zalvevio.api.structure.viewer.objects.Object3D.QuickStyleState;
import com.zalvevio.api.structure.viewer.objects.ProjectItem3D;
import com.zalvevio.api.structure.viewer.objects.ProteinChain3D;
import com.zalvevio.api.structure.viewer.objects.Selection3D;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * This class handles the actions of a project tree.
 * 
 */
public final class ProjectTreeActionHandler
{
    // Sorts actions added as extensions of type
    // ProjectTreeAction by their position.
    private static final Comparator<ClcAction> PROJECT_TREE_ACTION_COMPARATOR = new Comparator<ClcAction>() {
        @Override
                public int compare(ClcAction o1, ClcAction o2)
        {
            // An action that is not a ProjectTreeAction ranks 0. For example, positions 5 and 2
            // give 3, a positive result, so the action with position 2 sorts first.
            int rank1 = 0;
            int rank2 = 0;

            if (o1 instanceof ProjectTreeAction) {
                rank1 = ((ProjectTreeAction)o1).getPosition();
            }
            
            if (o2 instanceof ProjectTreeAction) {
                rank2 = ((ProjectTreeAction)o2).getPosition();
            }
            return rank1-rank2;
        }
    };
    
    /**
     * The tree whose selection paths and mouse clicks drive this handler; it also supplies the
     * project passed to extension actions and to ProjectFacade.
     */
    private final ProjectTree tree;
    private final StructureViewer structureViewer;
    /**
     * Set on each selection refresh: true only when at least one leaf object is selected and none
     * of them is a guest object. canDoClipOperation and showMenu read it.
     */
    private boolean canDelete;
    /**
     * True after a refresh only when at least one leaf object was found and every one is a
     * Molecule3D. With no selection paths at all it stays true while every list is empty. It gates
     * the add and remove selection items in showMenu.
     */
    private boolean allMolecules;
    
    /**
     * Built lazily by getProjectTreeActions and reset to null by cleanup, so the next call
     * rebuilds it from the action group.
     */
    private volatile List<ClcAction> projectTreeActions;
    /**
     * Objects of the selected nodes themselves, not their descendants. Used for property display,
     * the menu-requested event and rename.
     */
    private final List<Object3D> selectedObjects = new ArrayList<Object3D>();
    /**
     * Object3D of every leaf node under any selected node, with each node taken once, in the order
     * it was first reached.
     */
    private final List<Object3D> selectedLeafObjects = new ArrayList<Object3D>();
    /**
     * Same objects as selectedLeafObjects, kept as a set for the style scan in showMenu.
     */
    private final Set<Object3D> selectedLeafObjectsSet = new HashSet<Object3D>();
    /**
     * Partition of selectedLeafObjects: molecules here, other project items in the next list, and
     * everything else in the list after that.
     */
    private final List<Molecule3D> selectedLeafMolecules = new ArrayList<Molecule3D>();
    private final List<ProjectItem> selectedLeafNonMoleculesProjectItems = new ArrayList<ProjectItem>();
    private final List<Object3D> selectedLeafNonProjectItems = new ArrayList<Object3D>();

    /**
     * Always added to the context menu. It is enabled only when canDelete holds.
     */
    private final DeleteSelectionAction deleteSelectionAction;
    /**
     * Shared rename action. appliesToSelection stores the target item in it for a later execute.
     */
    private RenameAction renameAction;
    private final ProjectTreePanel panel;

    /**
     * Listeners receive double-click and menu-requested events. Both are subclasses of ItemEvent.
     */
    private EventManager<ItemEvent> itemEventManager = new EventManager<ItemEvent>();

    /**
     * Events about a 3D object in the project tree.
     */
    public static class ItemEvent
    {
        private Object3D object3D;
        
        /**
         * The constructors of these events are private, so only code inside
         * ProjectTreeActionHandler can create them.
         */
        private ItemEvent(Object3D object3d)
        {
            object3D = object3d;
        }
        
        public Object3D getObject3D() {
            return object3D;
        }
    }
    
    /**
     * Indicates a 3D object was double-clicked
     */
    public static class Object3dDoubleClickedEvent extends ItemEvent
    {
        
        private Object3dDoubleClickedEvent(Object3D o)
        {
            super(o);
        }
    }
    
    /**
     * Indicates that the menu is about to be shown.
     * The listener can modify the menu at the point that this event is raised.
     */
    public static class Object3dMenuRequestedEvent extends ItemEvent
    {
        /**
         * The menu being built. A listener may add items to it while handling this event, before
         * the remaining built-in items are appended.
         */
        private JPopupMenu popup;

        private Object3dMenuRequestedEvent(Object3D o, JPopupMenu popup)
        {
            super(o);
            
            this.popup = popup;
        }
        
        public JPopupMenu getPopupMenu() {
            return popup;
        }
    }
    
    public EventManager<ItemEvent> getItemEventManager() {
        return itemEventManager;
    }
    
    /**
     * Creates the delete and rename actions against the shared workbench and attaches the mouse
     * listener. The listener works independently of the selection lists.
     */
    ProjectTreeActionHandler(final ProjectTree tree, final StructureViewer structureViewer, ProjectTreePanel panel)
    {
        this.panel = panel;
        this.tree = tree;
        this.structureViewer = structureViewer;
        this.deleteSelectionAction = new DeleteSelectionAction();
        this.deleteSelectionAction.init(WorkbenchManager.getSharedInstance());

        renameAction = new RenameAction();
        renameAction.init(WorkbenchManager.getSharedInstance());

        MouseListener ml = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e)
            {
                int selRow = tree.getRowForLocation(e.getX(), e.getY());
                TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
                // getRowForLocation returns -1 when the press is not on a row. In that case
                // selPath would be null, so this guard protects getLastPathComponent.
                if (selRow != -1) {
                    DefaultMutableTreeNode tn = (DefaultMutableTreeNode)selPath.getLastPathComponent();
                    if (tn instanceof Object3DNode) {
                        Object3D obj = ((Object3DNode)tn).getObject3D();
                        // A double-click also delivers an earlier press with click count 1, so the
                        // properties of the object have already been shown by then.
                        if (e.getClickCount() == 2) {
                            
                            // Presses left of the path's x plus the check box width land on the
                            // check box. For example, with bounds x 40 and hotspot 20, any x below
                            // 60 is ignored.
                            if (e.getX() < tree.getPathBounds(selPath).x+hotspot) {
                                return;
                            }
                            
                            // itemEventManager only emits if not the hotspot
                            ProjectTreeActionHandler.this.itemEventManager.emit(new Object3dDoubleClickedEvent(obj));
                        }
                        else {
                            // A single press shows the clicked object's properties, whatever the
                            // current tree selection holds.
                            ProjectTreeActionHandler.this.showProperty(Collections.singletonList(obj));
                        }
                    }
                }
            }

        };
        tree.addMouseListener(ml);
    }

    // Width of the check box area in front of a node; double-clicks there are ignored
    private final int hotspot = new JCheckBox().getPreferredSize().width;
    
    ProjectTreePanel getPanel()
    {
        return panel;
    }

    /**
     * Returns the model molecule of each selected leaf molecule from the last refresh, one entry
     * per leaf and without removing duplicates.
     */
    public List<Molecule> getMolecules() {
        List<Molecule> modelMolecules = new ArrayList<Molecule>();
        for (Molecule3D m : selectedLeafMolecules) {
            modelMolecules.add(m.getMolecule());
        }
        return modelMolecules;
    }

    /**
     * Groups leaf molecules whose model is a Protein or NucleicAcid under that model. When a
     * group's size reaches the model's chain count, the model moves to wholeMolecules and leaves
     * the map. Any other molecule goes straight to wholeMolecules. What remains in the map are
     * partly selected macromolecules together with the 3D objects chosen from them.
     */
    private void findPartials(Map<Molecule, List<Molecule3D>> partialMacroMolecules, List<Molecule> wholeMolecules)
    {
        for (Molecule3D m : selectedLeafMolecules) {
            if (m.getMolecule() instanceof Protein || m.getMolecule() instanceof NucleicAcid) {
                if (!partialMacroMolecules.containsKey(m.getMolecule())) {
                    partialMacroMolecules.put(m.getMolecule(), new ArrayList<Molecule3D>());
                }
                
                partialMacroMolecules.get(m.getMolecule()).add(m);
                
                if (m.getMolecule() instanceof Protein) {
                    Protein p = (Protein)m.getMolecule();
                    int totalChains = p.getChains().size();
                    // For example, a protein with 3 chains and all 3 chain leaves selected reaches
                    // size 3 on the third chain and is counted whole. With only 2 selected, it
                    // stays partial with 2 entries.
                    if (partialMacroMolecules.get(m.getMolecule()).size() == totalChains) {
                        wholeMolecules.add(m.getMolecule());
                        partialMacroMolecules.remove(m.getMolecule());
                    }
                }
                else if (m.getMolecule() instanceof NucleicAcid) {
                    NucleicAcid na = (NucleicAcid)m.getMolecule();
                    int totalChains = na.getChains().size();
                    if (partialMacroMolecules.get(m.getMolecule()).size() == totalChains) {
                        wholeMolecules.add(m.getMolecule());
                        partialMacroMolecules.remove(m.getMolecule());
                    }
                }
            }
            else {
                wholeMolecules.add(m.getMolecule());
            }
        }
    }
    
    /**
     * Reads the last refresh. Returns true as soon as one selected leaf molecule is a guest
     * object.
     */
    boolean selectionContainsGuestMolecules()
    {
        for (Molecule3D m : selectedLeafMolecules) {
            if (m.isGuestObject()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Whole molecules are returned as they are. Each partly selected macromolecule is rebuilt as a
     * new object from the original and only the chains that were picked.
     */
    public List<Molecule> getMoleculesForCopy() {
        List<Molecule> modelMolecules = new ArrayList<Molecule>();

        Map<Molecule, List<Molecule3D>> partialMacroMolecules = new HashMap<Molecule, List<Molecule3D>>();
        findPartials(partialMacroMolecules, modelMolecules);

        for (Map.Entry<Molecule, List<Molecule3D>> entry : partialMacroMolecules.entrySet()) {
            Molecule m = entry.getKey();
            List<Molecule3D> list = entry.getValue();
            if (m instanceof NucleicAcid) {
                List<NucleicChain> chains = new ArrayList<NucleicChain>();
                for (Molecule3D m3d : list) {
                    if (m3d instanceof NucleicAcidChain) {
                        chains.add(((NucleicAcidChain)m3d).getNucleicChain());
                    }
                    else {
                        // An entry that is not a chain object contributes every chain of its
                        // molecule.
                        chains.addAll(((NucleicAcid)m).getChains());
                    }
                }
                // The new nucleic acid is built from the original plus the collected chain list.
                NucleicAcid newNucleicAcid = new NucleicAcid((NucleicAcid)m, chains);
                modelMolecules.add(newNucleicAcid);
            }
            else if (m instanceof Protein) {
                List<Chain> chains = new ArrayList<Chain>();
                for (Molecule3D m3d : list) {
                    if (m3d instanceof ProteinChain3D) {
                        chains.add(((ProteinChain3D)m3d).getProteinChain());
                    }
                    else {
                        chains.addAll(((Protein)m).getChains());
                    }
                }
                Protein newProtein = new Protein((Protein)m, chains);
                modelMolecules.add(newProtein);
            }
        }

        return modelMolecules;
    }

    public List<Molecule3D> getSelectedLeafMolecules() {
        return selectedLeafMolecules;
    }

    public StructureViewer getStructureViewer() {
        return structureViewer;
    }

    /**
     * Returns true if the indicated operation can currently be done
     */
    boolean canDoClipOperation(String actionID)
    {
        // Only the deletion flag comes from this handler's state. The other three flags are always
        // passed as false.
        return ClipBoardSupport.getCanDoOperation(false, false, false, canDelete, actionID);
    }

    /**
     * Walks the subtree of n and collects its leaves. pop takes from the head and add appends at
     * the tail, so the walk is breadth-first. A node that is already a leaf returns just itself.
     */
    private List<DefaultMutableTreeNode> getLeafChildren(DefaultMutableTreeNode n)
    {
        List<DefaultMutableTreeNode> leafNodes = new ArrayList<DefaultMutableTreeNode>();
        Deque<DefaultMutableTreeNode> q = new ArrayDeque<DefaultMutableTreeNode>();
        q.add(n);
        while (!q.isEmpty()) {
            DefaultMutableTreeNode p = q.pop();
            if (p.isLeaf()) {
                leafNodes.add(p);
            }
            else {
                for (int i=0;i<p.getChildCount();i++) {
                    q.add((DefaultMutableTreeNode)p.getChildAt(i));
                }
            }
        }
        return leafNodes;
    }
    
    /**
     * Rebuilds every selection list from the tree's current selection paths, then recomputes
     * canDelete and allMolecules. After that it posts a status message, refreshes the clipboard
     * actions and shows properties. Other methods rely on this running first.
     */
    void updateClipBoardActionsAndShowSelectionInfo()
    {
        TreePath[] paths = tree.getSelectionPaths();
        // Every list is cleared up front so that stale entries from the previous selection never
        // survive.
        selectedLeafMolecules.clear();
        selectedLeafNonMoleculesProjectItems.clear();
        selectedLeafNonProjectItems.clear();
        selectedLeafObjects.clear();
        selectedLeafObjectsSet.clear();
        boolean containsGuestObjects = false;
        selectedObjects.clear();

        List<DefaultMutableTreeNode> leafNodes = new ArrayList<DefaultMutableTreeNode>();
        Set<DefaultMutableTreeNode> leafNodesSet = new HashSet<DefaultMutableTreeNode>();

        allMolecules = true;
        if (paths != null) {
            for (TreePath tp : paths) {
                DefaultMutableTreeNode tn = (DefaultMutableTreeNode)tp.getLastPathComponent();
                
                if (tn instanceof Object3DNode) {
                    Object3DNode o3n = (Object3DNode)tn;
                    selectedObjects.add(o3n.getObject3D());
                }
                
                List<DefaultMutableTreeNode> leafChildren = getLeafChildren(tn);
                for (DefaultMutableTreeNode d : leafChildren) {
                    // When a parent and its child are both selected, the same leaf shows up twice.
                    // The set keeps only the first.
                    if (!leafNodesSet.contains(d)) {
                        leafNodesSet.add(d);
                        leafNodes.add(d);
                    }
                }
            }

            for (DefaultMutableTreeNode node : leafNodes) {
                if (node instanceof Object3DNode) {
                    Object3D obj = ((Object3DNode)node).getObject3D();
                    selectedLeafObjects.add(obj);
                }
            }

            // An empty leaf list makes allMolecules false. Any object that is not a molecule
            // clears it in the loop below.
            allMolecules = selectedLeafObjects.size() > 0;
            for (Object3D obj : selectedLeafObjects) {
                if (obj.isGuestObject()) {
                    containsGuestObjects = true;
                }
                // Molecule3D is checked first, so an object matching both types is counted as a
                // molecule.
                if (obj instanceof Molecule3D) {
                    selectedLeafMolecules.add((Molecule3D)obj);
                }
                else if (obj instanceof ProjectItem3D) {
                    ProjectItem pi = ((ProjectItem3D)obj).getProjectItem();
                    selectedLeafNonMoleculesProjectItems.add(pi);
                    allMolecules = false;
                }
                else {
                    selectedLeafNonProjectItems.add(obj);
                    allMolecules = false;
                }
            }
        }

        selectedLeafObjectsSet.addAll(selectedLeafObjects);

        // Must be set before updateClipBoardActions below, which refreshes the clipboard actions
        // after the new selection.
        canDelete = selectedLeafObjects.size() > 0 && !containsGuestObjects;

        if (selectedLeafObjects.size() > 0) {
            // For example, five leaves of which three are molecules post "Selected 5 objects (3
            // molecules)".
            WorkbenchManager.getSharedInstance().getMainFrame()
            .postInformation(String.format("Selected %s objects (%s molecules)", 
                selectedLeafObjects.size(), selectedLeafMolecules.size()), 
                true, 10000
            );
        }
        
        WorkbenchManager.getSharedInstance().getActionManager().updateClipBoardActions();
        // Properties follow the directly selected nodes, not their leaves. Selecting one parent
        // node shows that parent's properties.
        showProperty(selectedObjects);
    }

    private void showProperty(List<Object3D> objs) 
    {
        // Exactly one object shows its properties. Zero or several objects clear the display.
        // setPropertyDisplayer must have been called before this runs.
        if (objs.size() == 1) {
            Object3D o = objs.get(0);
            o.displayProperty(propertyDisplayer);
        }
        else { // all others clear the property window 
            propertyDisplayer.clear();
        }
    }
    
    private transient PropertyDisplayer propertyDisplayer;
    /**
     * Set the property displayer
     */
    public void setPropertyDisplayer(PropertyDisplayer propertyDisplayer) 
    {
        this.propertyDisplayer = propertyDisplayer;
    }
    
    void showMenu(MouseEvent e)
    {
        // Refreshes the selection first, so the menu always reflects the tree's current selection.
        updateClipBoardActionsAndShowSelectionInfo();

        JPopupMenu popup = new ClcPopupMenu();

        boolean anySurfaces = false;
        boolean anyBackbones = false;
        boolean anyLabels = false;
        boolean anyHydrogenBonds = false;

        boolean surfacesCanBeEnabled = false;
        boolean backbonesCanBeEnabled = false;
        boolean labelsCanBeEnabled = false;
        boolean hydrogenBondsCanBeEnabled = false;
        boolean surfacesCanBeDisabled = false;
        boolean backbonesCanBeDisabled = false;
        boolean labelsCanBeDisabled = false;
        boolean hydrogenBondsCanBeDisabled = false;

        boolean showMoleculeMenu = false;
        boolean anyAtomRendering = false;

        // Across a mixed selection, one object with a style ON and another with it OFF sets both
        // the enable and the disable flag, so both Show and Hide items appear.
        for (Object3D o : selectedLeafObjectsSet) {
            if (o instanceof Molecule3D || o instanceof AtomGroup3D) {
                showMoleculeMenu = true;
            }
            // Any of the four atom styles being ON counts as atom rendering. That flag enables the
            // atom style items below.
            if (o.getState(QuickStyle.WIREFRAME) == QuickStyleState.ON || o.getState(QuickStyle.BALL_AND_STICK) == QuickStyleState.ON || o.getState(QuickStyle.STICK) == QuickStyleState.ON || o.getState(QuickStyle.SPACE_FILLING) == QuickStyleState.ON) {
                anyAtomRendering = true;
            }
            if (o.getState(QuickStyle.BACKBONE) == QuickStyleState.ON) {
                anyBackbones = true;
            }
            if (o.getState(QuickStyle.SURFACE) == QuickStyleState.ON) {
                anySurfaces = true;
            }
            if (o.getState(QuickStyle.LABEL) == QuickStyleState.ON) {
                anyLabels = true;
            }
            if (o.getState(QuickStyle.HYDROGEN_BONDS) == QuickStyleState.ON) {
                anyHydrogenBonds = true;
            }
            if (o.getState(QuickStyle.SURFACE) == QuickStyleState.OFF) {
                surfacesCanBeEnabled = true;
            }
            if (o.getState(QuickStyle.BACKBONE) == QuickStyleState.OFF) {
                backbonesCanBeEnabled = true;
            }
            if (o.getState(QuickStyle.LABEL) == QuickStyleState.OFF) {
                labelsCanBeEnabled = true;
            }
            if (o.getState(QuickStyle.HYDROGEN_BONDS) == QuickStyleState.OFF) {
                hydrogenBondsCanBeEnabled = true;
            }
            if (o.getState(QuickStyle.SURFACE) == QuickStyleState.ON) {
                surfacesCanBeDisabled = true;
            }
            if (o.getState(QuickStyle.BACKBONE) == QuickStyleState.ON) {
                backbonesCanBeDisabled = true;
            }
            if (o.getState(QuickStyle.LABEL) == QuickStyleState.ON) {
                labelsCanBeDisabled = true;
            }
            if (o.getState(QuickStyle.HYDROGEN_BONDS) == QuickStyleState.ON) {
                hydrogenBondsCanBeDisabled = true;
            }
        }

        boolean addedAction = false;
        // Every cached action is cast to ProjectTreeAction and added only when it applies to the
        // current leaf molecules and objects.
        for (ClcAction action : getProjectTreeActions()) {
            ProjectTreeAction pta = (ProjectTreeAction)action;
            if (pta.appliesToContext(selectedLeafMolecules, selectedLeafObjects, true)) {
                popup.add(action);
                addedAction = true;
            }
        }
        if (addedAction) {
            popup.addSeparator();
        }

        // The menu-requested event fires only when exactly one node is directly selected. Items
        // added by listeners appear after the extension actions and before Zoom to Fit.
        if (selectedObjects.size() == 1) {
            itemEventManager.emit(new Object3dMenuRequestedEvent(selectedObjects.get(0), popup));
        }
        
        JMenuItem zoomItem = new JMenuItem("Zoom to Fit");
        popup.add(zoomItem);
        zoomItem.addActionListener(new ActionListener() {
            @Override
                        public void actionPerformed(ActionEvent event)
            {
                panel.fitSelectedToScreen();
            }
        });

        // The any* flags are set under the same ON test as the CanBeDisabled flags, so a style
        // menu appears whenever some object has that style ON or OFF.
        boolean showBackboneMenu = backbonesCanBeEnabled || backbonesCanBeDisabled || anyBackbones;
        boolean showSurfaceMenu = surfacesCanBeEnabled || surfacesCanBeDisabled || anySurfaces;
        boolean showLabelsMenu = labelsCanBeEnabled || labelsCanBeDisabled || anyLabels;
        boolean showHydrogenBondMenu = hydrogenBondsCanBeDisabled || hydrogenBondsCanBeEnabled || anyHydrogenBonds;

        if (showMoleculeMenu || showLabelsMenu || showSurfaceMenu || showBackboneMenu) {
            popup.addSeparator();
        }
        if (showMoleculeMenu) {
            JMenu rs = new JMenu("Atoms & Bonds");

            rs.add(panel.getWireframeItem());
            rs.add(panel.getStickItem());

            rs.add(panel.getBallAndStickItem());
            rs.add(panel.getSpacefillingItem());

            JMenuItem offItem = new JMenuItem("None");
            rs.add(offItem);
            offItem.addActionListener(new ActionListener() {
                @Override
                        public void actionPerformed(ActionEvent event)
                {
                    // switch off all atom styles
                    panel.forceStyleOffSelected(QuickStyle.BALL_AND_STICK);
                    panel.forceStyleOffSelected(QuickStyle.WIREFRAME);
                    panel.forceStyleOffSelected(QuickStyle.STICK);
                    panel.forceStyleOffSelected(QuickStyle.SPACE_FILLING);
                }
            });
            
            rs.addSeparator();
            
            // Style option items from the panel are disabled unless some selected object renders
            // atoms.
            for (JMenuItem i : panel.getMoleculeItems(null)) {
                rs.add(i);
                i.setEnabled(anyAtomRendering);
            }
            popup.add(rs);
        }
        if (showBackboneMenu) {
            JMenu cc = new JMenu("Backbone");
            // Show appears when at least one object has the backbone OFF, and Hide when at least
            // one has it ON.
            if (backbonesCanBeEnabled) {
                JMenuItem item = new JMenuItem("Show Backbone");
                cc.add(item);
                item.addActionListener(new ActionListener() {
                    @Override
                                        public void actionPerformed(ActionEvent event) {
                        panel.forceStyleOnSelected(QuickStyle.BACKBONE);
                    }                   
                });
            }
            if (backbonesCanBeDisabled) {
                JMenuItem item = new JMenuItem("Hide Backbone");
                cc.add(item);
                item.addActionListener(new ActionListener() {
                    @Override
                                        public void actionPerformed(ActionEvent event) {
                        panel.forceStyleOffSelected(QuickStyle.BACKBONE);
                    }
                });
        }
            if (backbonesCanBeEnabled || backbonesCanBeDisabled) {
                cc.addSeparator();
            }
            // Backbone options are enabled only when some selected object shows a backbone.
            for (JMenuItem i : panel.getBackboneItems()) {
                cc.add(i);
                i.setEnabled(anyBackbones);
            }
            popup.add(cc);
        }
        if (showSurfaceMenu) {
            JMenu cs = new JMenu("Surface");
            if (surfacesCanBeEnabled) {
                JMenuItem item = new JMenuItem("Show Surface");
                cs.add(item);
                item.addActionListener(new ActionListener() {
                    @Override
                                        public void actionPerformed(ActionEvent event) {
                        panel.forceStyleOnSelected(QuickStyle.SURFACE);
                    }
                });
        }
            if (surfacesCanBeDisabled) {
                JMenuItem item = new JMenuItem("Hide Surface");
                cs.add(item);
                item.addActionListener(new ActionListener() {
                    @Override
                                        public void actionPerformed(ActionEvent event) {
                        panel.forceStyleOffSelected(QuickStyle.SURFACE);
                    }
                });
            }
            if (surfacesCanBeEnabled || surfacesCanBeDisabled) {
                cs.addSeparator();
            }
            for (JMenuItem i : panel.getSurfaceItems()) {
                cs.add(i);
                // Surface options are enabled only when some selected object shows a surface. The
                // transparency slider below is always added to this menu.
                i.setEnabled(anySurfaces);
            }

            TransparencySlider ts = panel.createTransparencySliderEntry();
            cs.add(ts);

            popup.add(cs);
        }
        if (showLabelsMenu) {
            JMenu cs = new JMenu("Label");
            if (labelsCanBeEnabled) {
                JMenuItem item = new JMenuItem("Show Labels");
                cs.add(item);
                item.addActionListener(new ActionListener() {
                    @Override
                                        public void actionPerformed(ActionEvent event) {
                        panel.forceStyleOnSelected(QuickStyle.LABEL);
                    }
                });
            }
            if (labelsCanBeDisabled) {
                JMenuItem item = new JMenuItem("Hide Labels");
                cs.add(item);
                item.addActionListener(new ActionListener() {
                    @Override
                                        public void actionPerformed(ActionEvent event) {
                        panel.forceStyleOffSelected(QuickStyle.LABEL);
                    }
                });
            }
            if (labelsCanBeEnabled || labelsCanBeDisabled) {
                cs.addSeparator();
            }
            for (JMenuItem i : panel.getLabelItems()) {
                cs.add(i);
                i.setEnabled(anyLabels);
            }
            popup.add(cs);
        }
        if (showHydrogenBondMenu) {
            JMenu cc = new JMenu("Hydrogen Bonds");
            if (hydrogenBondsCanBeEnabled) {
                JMenuItem item = new JMenuItem("Show Hydrogen Bonds");
                cc.add(item);
                item.addActionListener(new ActionListener() {
                    @Override
                                        public void actionPerformed(ActionEvent event) {
                        panel.forceStyleOnSelected(QuickStyle.HYDROGEN_BONDS);
                    }                   
                });
        }
            if (hydrogenBondsCanBeDisabled) {
                JMenuItem item = new JMenuItem("Hide Hydrogen Bonds");
                cc.add(item);
                item.addActionListener(new ActionListener() {
                    @Override
                                        public void actionPerformed(ActionEvent event) {
                        panel.forceStyleOffSelected(QuickStyle.HYDROGEN_BONDS);
                    }
                });
            }
            if (hydrogenBondsCanBeEnabled || hydrogenBondsCanBeDisabled) {
                cc.addSeparator();
            }
            for (JMenuItem i : panel.getHydrogenBondItems()) {
                cc.add(i);
                i.setEnabled(anyHydrogenBonds);
            }
            popup.add(cc);
        }
        if (panel.createSelectionPossible()) {
            JMenu menu = new JMenu("Create Atom Group");
            popup.add(menu);
            
            // When binding site creation is also possible, headers split the menu into two groups.
            // Otherwise only the atom group items appear, without a header.
            if (panel.createBindingSiteSelectionPossible()) { // Display sub levels
                menu.add(ProjectTreePanel.getAtomGroupMenuHeader());
                panel.getAtomGroupMenuItems().forEach(menu::add);
                menu.add(ProjectTreePanel.getBindingSiteMenuHeader());
                panel.getBindingSiteMenuItems().forEach(menu::add);
            } else { // Display Create Atom Group Menu directly
                panel.getAtomGroupMenuItems().forEach(menu::add);
            }
        }

        // Ensures that at most one separator comes before the group of selection items, whichever
        // of them appear.
        boolean hasAddedSeparator = false;
        if (structureViewer.hasSelection()) {
            if (!hasAddedSeparator) {
                popup.addSeparator();
                hasAddedSeparator = true;
            }
            JMenuItem item = new JMenuItem("Clear Current Selection");
            popup.add(item);
            item.addActionListener(new ActionListener() {
                @Override
                                public void actionPerformed(ActionEvent event)
                {
                    structureViewer.clearSelection(true);
                }
            });
        }

        // Adding to or removing from the selection is offered only when every selected leaf is a
        // molecule.
        if (allMolecules) {
            List<SelectableAtom> s = new ArrayList<SelectableAtom>();
            for (Molecule3D m3d : selectedLeafMolecules) {
                s.addAll(m3d.getSelectableAtoms(false));
            }
            
            // A final reference so that the listeners below act on the atoms collected when the
            // menu was built.
            final List<SelectableAtom> list = s;

            // For example, with 100 collected atoms of which 40 are already selected, both Add and
            // Remove appear. At 0 only Add appears, and at 100 only Remove.
            int count = structureViewer.getSelectionOverlap(list);

            if (count < list.size()) {
                if (!hasAddedSeparator) {
                    popup.addSeparator();
                    hasAddedSeparator = true;
                }
                JMenuItem item = new JMenuItem("Add to Current Selection");
                popup.add(item);
                item.addActionListener(new ActionListener() {
                    @Override
                                        public void actionPerformed(ActionEvent event)
                    {
                        structureViewer.addToSelection(list);
                    }
                });
            }

            if (count > 0) {
                if (!hasAddedSeparator) {
                    popup.addSeparator();
                    hasAddedSeparator = true;
                }
                JMenuItem item = new JMenuItem("Remove from Selection");
                popup.add(item);
                item.addActionListener(new ActionListener() {
                    @Override
                                        public void actionPerformed(ActionEvent event)
                    {
                        structureViewer.removeFromSelection(list);
                    }
                });
            }

        }

        // The separator precedes Delete only when deletion is allowed. Delete itself is always
        // added, but disabled otherwise.
        if (canDelete) {
            popup.addSeparator();
        }

        popup.add(deleteSelectionAction);
        deleteSelectionAction.setEnabled(canDelete);
        // appliesToSelection also stores the item to rename, which execute later reads.
        if (renameAction.appliesToSelection()) {
            popup.addSeparator();
            popup.add(renameAction);
        }
        // The menu opens at the mouse position within the component that received the event.
        popup.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Builds the list on first use and returns the cached list afterwards, until cleanup resets
     * it.
     */
    public List<ClcAction> getProjectTreeActions()
    {
        if (projectTreeActions == null) {
            projectTreeActions = createProjectTreeActions();
        }

        return projectTreeActions;
    }

    private List<ClcAction> createProjectTreeActions()
    {
        // If the group is missing, the empty list is returned and cached like any other result.
        ActionGroup editorActions = WorkbenchManager.getSharedInstance().getActionManager().findActionGroup("com.zalvevio.api.structure.viewer.actions.ProjectTreeActionGroup");
        List<ClcAction> actions = new ArrayList<ClcAction>();
        if (editorActions == null) {
            return actions;
        }
        List<ClcAction> containedActions = editorActions.getContainedActions();

        // Project Tree Actions in specified order
        Collections.sort(containedActions, PROJECT_TREE_ACTION_COMPARATOR);
        
        for (ClcAction action : containedActions) {
            // Each action is cast to ProjectTreeAction and copied with the workbench, project and
            // tree as context. The copies are what the menu shows.
            ProjectTreeAction pta = ((ProjectTreeAction)action).createCopyWithContext(WorkbenchManager.getSharedInstance(), tree.getProject(), tree);
            actions.add((ClcAction)pta);
        }

        return actions;
    }

    /**
     * Deletes the leaf objects from the last refresh. Whole molecules and other project items go
     * through ProjectFacade after confirmation. For partly selected macromolecules only the chosen
     * chains are deleted.
     */
    public void deleteSelection()
    {
        if (selectedLeafMolecules.size() > 0 || selectedLeafNonMoleculesProjectItems.size() > 0) {
            // Collect project items to be deleted
            List<Molecule> molecules = new ArrayList<>();
            Map<Molecule, List<Molecule3D>> partialMacroMolecules = new HashMap<>();
            findPartials(partialMacroMolecules, molecules);
            List<ProjectItem> items = new ArrayList<>();
            for (Molecule m : molecules) {
                items.add(m);
            }
            for (Map.Entry<Molecule, List<Molecule3D>> entry : partialMacroMolecules.entrySet()) {
                Molecule m = entry.getKey();
                List<Molecule3D> list = entry.getValue();
                if (m instanceof Protein) {
                    for (Molecule3D m3d : list) {
                        items.add(((ProteinChain3D)m3d).getProteinChain());
                    }
                } else if (m instanceof NucleicAcid) {
                    for (Molecule3D m3d : list) {
                        items.add(((NucleicAcidChain)m3d).getNucleicChain());
                    }
                }
            }
            for (ProjectItem pi : selectedLeafNonMoleculesProjectItems) {
                items.add(pi);
            }
            // Delete project items
            ProjectFacade pf = new ProjectFacade(tree.getProject(), WorkbenchManager.getSharedInstance());
            // Deletion goes ahead only when the user accepts deleting dependent objects. Declining
            // leaves every project item untouched.
            if (Warnings.okayToDeleteDependentObjects(pf, items)) {
                try {
                    pf.deleteItems(items);
                    // The viewer selection is cleared only after the items have been deleted. A
                    // permission failure shows a dialog instead and leaves the selection as it is.
                    structureViewer.clearSelection(true);
                } catch (ProjectFacade.PermissionException e) {
                    Warnings.showPermissionExceptionDialog(e);
                }
            }
        }

        // Deleting selections and other items
        for (Object3D m : selectedLeafNonProjectItems) {
            if (m instanceof Selection3D && ((Selection3D)m).isCurrentSelection()) {
                structureViewer.clearSelection(true);
                structureViewer.setDirty();
            }
            else {
                m.delete();
                structureViewer.setDirty();
            }
        }

    }

    /**
     * Returns the live list, which the next refresh clears and refills.
     */
    public List<Object3D> getSelected3DObjects()
    {
        return selectedLeafObjects;
    }

    /**
     * Drops the cached actions and the property displayer. The actions are rebuilt on the next
     * getProjectTreeActions call.
     */
    void cleanup()
    {
        projectTreeActions = null;
        propertyDisplayer = null;
    }

    /**
     * Shared defaults for the handler's own menu actions: always applicable, shown in menus but
     * not toolbars, at menu location 10. Subclasses override the name.
     */
    private abstract class AbstractProjectTreeInternalAction extends ClcAction
    {
        private static final long serialVersionUID = 1L;

        public double getVersion()
        {
            return 0;
        }

        @Override
        public String getClassKey()
        {
            return "";
        }

        @Override
        public boolean appliesTo(Class<?>[] typeList)
        {
            return true;
        }

        @Override
        public String getName()
        {
            return "Delete";
        }

        @Override
        public int getPreferredMenuLocation()
        {
            return 10;
        }

        public boolean isInToolBar()
        {
            return false;
        }

        @Override
        public boolean isInMenu()
        {
            return true;
        }

    }

    /**
     * Delete entry of the context menu. showMenu enables it according to canDelete.
     */
    private class DeleteSelectionAction extends AbstractProjectTreeInternalAction
    {
        private static final long serialVersionUID = 1L;

        public ClcIcon createIcon()
        {
            return new DefaultClcIcon("actions/delete_document_2");
        }

        @Override
        public String getName()
        {
            return "Delete";
        }

        /**
         * Acts on the selection lists from the last refresh, which showMenu performed just before
         * showing this action.
         */
        protected void execute(ActionEvent e) throws Exception
        {
            deleteSelection();
        }

    }

    /**
     * Rename entry, offered only when one non-guest project item that can be renamed is directly
     * selected.
     */
    private class RenameAction extends AbstractProjectTreeInternalAction
    {
        private static final long serialVersionUID = 1L;
        /**
         * Set by appliesToSelection and read by execute, so appliesToSelection must return true
         * before execute runs.
         */
        private Renameable renameable;

        public ClcIcon createIcon()
        {
            return new DefaultClcIcon("actions/rename");
        }

        @Override
        public String getName()
        {
            return "Rename";
        }

        /**
         * True only when exactly one node is directly selected and its object is not a guest. The
         * object must be a ProjectItem3D whose item is Renameable; that item is then stored.
         */
        boolean appliesToSelection()
        {
            if (selectedObjects.size() == 1) {
                Object3D obj = selectedObjects.get(0);
                if (obj.isGuestObject()) {
                    return false;
                }
                if (obj instanceof ProjectItem3D) {
                    ProjectItem3D pi = (ProjectItem3D)obj;
                    if (pi.getProjectItem() instanceof Renameable) {
                        renameable = (Renameable)pi.getProjectItem();
                        return true;
                    }
                }

            }
            return false;
        }

        /**
         * Renames through ProjectFacade. A permission failure shows a dialog and the name stays
         * unchanged.
         */
        private void rename(String newName)
        {
            ProjectFacade pf = new ProjectFacade(tree.getProject(), WorkbenchManager.getSharedInstance());
            try {
                pf.rename(renameable, newName);
            } catch (ProjectFacade.PermissionException e) {
                Warnings.showPermissionExceptionDialog(e);
            }
        }

        /**
         * Opens a modal dialog with a text field holding the current name. On confirm the dialog's
         * own handling runs first, and then the item is renamed to the entered text.
         */
        protected void execute(ActionEvent e) throws Exception
        {
            String oldName = renameable.getName();

            final JTextField tf = new JTextField(20);
            tf.setColumns(20);
            tf.setText(oldName);

            ClcDialog dialog = new ClcDialog(manager.getCurrentMainFrame(), "OK", "Cancel", null) {

                private static final long serialVersionUID = -273257048328405378L;

                @Override
                protected void confirmPressed()
                {
                    super.confirmPressed();
                    rename(tf.getText());
                }
            };
            dialog.setTitle("Rename");
            dialog.setComponent(tf);
            dialog.pack();
            // The dialog is centred on the tree's top-level window and becomes visible only after
            // it is set modal.
            dialog.setLocationRelativeTo(tree.getTopLevelAncestor());
            dialog.setModal(true);
            dialog.setVisible(true);
        }

    }
}
