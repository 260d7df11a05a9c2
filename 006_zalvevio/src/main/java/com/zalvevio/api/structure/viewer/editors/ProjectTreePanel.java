/*
 * Shows the 3D objects of the current world and project in a tree, with a row of quick-style
 * buttons below it that switch display styles on whatever the action handler reports as selected.
 * Tree selection changes and viewer events both end in updateQuickStyleButtons, which merges every
 * selected object's per-style state into one state per button. A left press on a style button
 * starts a 600 ms timer. If the timer fires before release, a colouring popup opens and the
 * release is swallowed; otherwise the release applies the style. The create-atom-group button
 * builds menus of candidate atom groups from spatial grids of visible atoms or from the project's
 * binding-site caches.
 */
package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.AtomGroup;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.Nucleotide;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.SelectableAtom;
import com.zalvevio.api.structure.base.datatypes.events.EventListener;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.InteractionGridUtils;
import com.zalvevio.api.structure.base.utils.MiscUtils;
import com.zalvevio.api.structure.base.utils.UniformGrid;
import com.zalvevio.api.structure.viewer.editors.tree.Object3DNode;
import com.zalvevio.api.structure.viewer.events.NewProjectChange;
import com.zalvevio.api.structure.viewer.events.ObjectChangedEvent;
import com.zalvevio.api.structure.viewer.events.SelectionChangedEvent;
import com.zalvevio.api.structure.viewer.events.ViewChangedEvent;
import com.zalvevio.api.structure.viewer.objects.AtomContainer;
import com.zalvevio.api.structure.viewer.objects.AtomContainer.Visibility;
import com.zalvevio.api.structure.viewer.objects.BackboneColorSchemeSupport;
import com.zalvevio.api.structure.viewer.objects.BindingPocket3D;
import com.zalvevio.api.structure.viewer.objects.ColorSchemeSupport;
import com.zalvevio.api.structure.viewer.objects.HydrogenBondColorSupport;
import com.zalvevio.api.structure.viewer.objects.LabelColorSupport;
import com.zalvevio.api.structure.viewer.objects.Molecule3D;
import com.zalvevio.api.structure.viewer.objects.Object3D;
import com.zalvevio.api.structure.viewer.objects.Object3D.QuickStyle;
import com.zalvevio.api.structure.viewer.objects.Object3D.QuickStyleState;
import com.zalvevio.api.structure.viewer.objects.ProjectItem3D;
import com.zalvevio.api.structure.viewer.objects.Selection3D;
import com.zalvevio.api.structure.viewer.objects.SurfaceColorSchemeSupport;
import com.zalvevio.api.structure.viewer.objects.World;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * Listens to three sources: tree selection (valueChanged), viewer events (eventReceived), and
 * mouse events from the tree and from each registered quick-style button (mousePressed and
 * mouseReleased), which share the popupTriggered, ignoreMouseClicks and buttonDownTimer state.
 */
public class ProjectTreePanel extends JPanel implements TreeSelectionListener, EventListener<ViewChangedEvent>, MouseListener
{
    private static final long serialVersionUID = 1L;
    /**
     * Not final because cleanup sets it to null; after cleanup any method that dereferences the
     * tree throws a NullPointerException.
     */
    private ProjectTree tree;
    /**
     * Despite its name, this button is created with QuickStyle.BACKBONE, and the backbone
     * colouring popup is attached to it.
     */
    private final ProjectTreeButton cartoonButton;

    private final ProjectTreeButton surfaceButton;
    private final ProjectTreeButton cpkButton;
    private final ProjectTreeButton stickButton;
    private final ProjectTreeButton ballAndStickButton;
    private final ProjectTreeButton labelButton;
    private final ProjectTreeButton hbondsButton;
    private final ProjectTreeButton wireframeButton;
    /**
     * Created with no quick style. Its state is only OFF or DISABLED, depending on
     * createSelectionPossible, and a left press opens the atom-group menu instead of toggling a
     * style.
     */
    private final ProjectTreeButton createSelectionButton;

    /**
     * Supplies the selected 3D objects that almost every method here reads, so the selection list
     * is never cached in this panel.
     */
    private ProjectTreeActionHandler actionHandler;

    private StructureViewer structureViewer;

    /**
     * Records whether the press was the platform popup trigger. Some platforms report the trigger
     * on press and others on release, so mouseReleased checks both this flag and the release
     * event.
     */
    private boolean popupTriggered;

    /**
     * One-shot long-press timer. At most one is pending: mousePressed stops any earlier timer
     * before creating a new one, and mouseReleased stops and clears it.
     */
    private Timer buttonDownTimer;

    /**
     * Set when the long-press timer has opened a popup, so that the following release neither
     * toggles the style nor opens a second menu. It is reset on every press.
     */
    private boolean ignoreMouseClicks;

    /**
     * The construction order matters. The tree and the action handler are created before the
     * buttons, and every final button field is assigned before the closing updateQuickStyleButtons
     * call, which reads all of them and the handler's selection.
     */
    public ProjectTreePanel(final StructureViewer sv)
    {
        structureViewer = sv;
        setBounds(100, 100, 450, 300);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // The root starts with an empty World. It is replaced through setWorld when a
        // NewProjectChange event arrives.
        Object3DNode top = new Object3DNode(new World());
        DefaultTreeModel treeModel = new DefaultTreeModel(top);
        tree = new ProjectTree(treeModel, top);

        tree.setEditable(false);
        // Discontiguous selection lets the user pick several unrelated nodes, so quick styles and
        // colourings apply to many objects at once.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.addTreeSelectionListener(this);
        // Tree presses and releases also reach mousePressed and mouseReleased. Their source
        // matches no button there, so a tree popup trigger reaches showButtonPopupMenu and does
        // nothing. The tree's context menu comes from the separate adapter added below.
        tree.addMouseListener(this);

        actionHandler = new ProjectTreeActionHandler(tree, sv, this);
        tree.setActionHandler(actionHandler);

        JScrollPane treeViewScrollPane = new DispatchWheelEventScrollPane(tree);
        // The large preferred height lets the scroll pane take the spare height in the vertical
        // BoxLayout, while the button strip below is capped at 20 pixels.
        treeViewScrollPane.setPreferredSize(new Dimension(2, 1222));
        add(treeViewScrollPane);

        JPanel buttonPanel = new JPanel();
        // A maximum of 32767 by 20 lets the strip stretch horizontally but never grow taller than
        // one row of 16-pixel icons plus its 2-pixel borders.
        buttonPanel.setMaximumSize(new Dimension(32767, 20));
        add(buttonPanel);
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        // Add Shape Styling buttons
        int dx = 3;
        // dx is the gap between buttons within a group. spacing, together with extra dx gaps,
        // separates the groups: atom models, then backbone and surface, then label, hydrogen bonds
        // and create, then zoom.
        int spacing = 10;
        // Each style button gets this panel and its QuickStyle. Registering the panel as its mouse
        // listener is what connects it to the click-versus-long-press logic in mousePressed and
        // mouseReleased.
        wireframeButton = ProjectTreeButton.create("/editors/structure/projecttree_wireframe_16_h_p.png", QuickStyle.WIREFRAME, this, "Wireframe (right click for color choices)");
        buttonPanel.add(wireframeButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(dx, 0)));
        wireframeButton.addMouseListener(this);

        stickButton = ProjectTreeButton.create("/editors/structure/projecttree_stick_16_h_p.png", QuickStyle.STICK, this, "Stick (right click for color choices)");
        buttonPanel.add(stickButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(dx, 0)));
        stickButton.addMouseListener(this);

        ballAndStickButton = ProjectTreeButton.create("/editors/structure/projecttree_ballstick_16_h_p.png", QuickStyle.BALL_AND_STICK, this, "Ball and Stick (right click for color choices)");
        buttonPanel.add(ballAndStickButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(dx, 0)));
        ballAndStickButton.addMouseListener(this);

        cpkButton = ProjectTreeButton.create("/editors/structure/projecttree_spacefilling_16_h_p.png", QuickStyle.SPACE_FILLING, this, "Space-filling/CPK (right click for color choices)");
        buttonPanel.add(cpkButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(dx, 0)));
        cpkButton.addMouseListener(this);

        // Add space between model and surface
        Component rigidArea = Box.createRigidArea(new Dimension(spacing, 2));
        buttonPanel.add(rigidArea);

        // Add Surface Styling buttons
        buttonPanel.add(Box.createRigidArea(new Dimension(dx, 0)));
        cartoonButton = ProjectTreeButton.create("/editors/structure/projecttree_backbone_16_h_p.png", QuickStyle.BACKBONE, this, "Backbone (right click for color choices)");
        buttonPanel.add(cartoonButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(dx, 0)));
        cartoonButton.addMouseListener(this);

        surfaceButton = ProjectTreeButton.create("/editors/structure/projecttree_surface_16_h_p.png", QuickStyle.SURFACE, this, "Surfaces (right click for color choices)");
        buttonPanel.add(surfaceButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(dx, 0)));
        surfaceButton.addMouseListener(this);

        buttonPanel.add(Box.createRigidArea(new Dimension(spacing, 2)));
        labelButton = ProjectTreeButton.create("/editors/structure/projecttree_labels_16_h_p.png", QuickStyle.LABEL, this, "Label (right click for changing color)");
        buttonPanel.add(labelButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(dx, 0)));
        labelButton.addMouseListener(this);

        hbondsButton = ProjectTreeButton.create("/editors/structure/projecttree_hbond_16_h_p.png", QuickStyle.HYDROGEN_BONDS, this, "Hydrogen bonds (right click for changing color)");
        buttonPanel.add(hbondsButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(dx, 0)));
        hbondsButton.addMouseListener(this);
        hbondsButton.setName("QuickstyleButton: Hydrogen Bonds");

        // With a null style and no entry in mouseReleased's button list, this button acts only
        // through the left-press branch in mousePressed, which opens the atom-group menu.
        createSelectionButton = ProjectTreeButton.create("/editors/structure/projecttree_add_16_h_p.png", null, this, "Create atom group");
        createSelectionButton.addMouseListener(this);
        createSelectionButton.setName("QuickstyleButton: Create Atom Group");
        buttonPanel.add(createSelectionButton);

        buttonPanel.add(Box.createRigidArea(new Dimension(dx, 0)));
        buttonPanel.add(Box.createRigidArea(new Dimension(spacing, 2)));

        buttonPanel.add(Box.createRigidArea(new Dimension(dx, 0)));
        // This button is not registered with the panel's mouse listener, so it acts only through
        // its action listener and has no long-press popup.
        ProjectTreeButton zoomToFitButton = ProjectTreeButton.create("/editors/structure/projecttree_zoomtofit_16_h_p.png", null, this, "Zoom to Fit");
        zoomToFitButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                fitSelectedToScreen();
            }

        });
        buttonPanel.add(zoomToFitButton);

        buttonPanel.add(Box.createHorizontalGlue());

        // Add right mouse  handler
        buttonPanel.add(Box.createRigidArea(new Dimension(spacing, 2)));
        buttonPanel.add(Box.createRigidArea(new Dimension(dx, 0)));
        // Opens the tree context menu only for a click reported as right-button without the left
        // button also held. This adapter is separate from the panel's own tree listener, which
        // ignores clicks.
        MouseListener ml = new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (SwingUtilities.isRightMouseButton(e) && !SwingUtilities.isLeftMouseButton(e))
                    actionHandler.showMenu(e);
            }

        };
        tree.addMouseListener(ml);
        this.setTransferHandler(this.getTransferHandler());
        // Brings the buttons in line with the initial selection, so they are all DISABLED if
        // nothing is selected yet.
        updateQuickStyleButtons();
    }

    public ProjectTreeActionHandler getActionHandler()
    {
        return actionHandler;
    }

    public ProjectTree getProjectTree()
    {
        return tree;
    }

    /**
     * Unions the bounding boxes of all selected objects. If the union is not valid (for example
     * with an empty selection), it falls back to the viewer's no-argument fitToScreen.
     */
    void fitSelectedToScreen()
    {
        List<Object3D> selected3dObjects = actionHandler.getSelected3DObjects();

        BoundingBox bb = new BoundingBox();
        for (Object3D o : selected3dObjects)
        {
            bb.expandBoundingBox(o.getBoundingBox(true));
        }
        if (bb.isValid())
        {
            structureViewer.fitToScreen(bb);
        }
        else
        {
            structureViewer.fitToScreen();
        }
    }

    /**
     * After the tree focuses the node, the buttons are refreshed, because focusing may change
     * which objects the handler reports as selected.
     */
    private void focus(DefaultMutableTreeNode node)
    {
        tree.focus(node);
        updateQuickStyleButtons();
    }

    /**
     * Resolves the name through the class's resource lookup, so a leading slash means the
     * classpath root. A missing resource or a read failure becomes a RuntimeException.
     * ImageIO.read returns null for an image format it has no reader for, and that null is passed
     * on.
     */
    static BufferedImage getIcon(String name)
    {
        InputStream resourceAsStream = ProjectTreePanel.class.getResourceAsStream(name);
        if (resourceAsStream == null)
            throw new RuntimeException("Could not find resource: " + name);
        BufferedImage image = null;
        try
        {
            image = ImageIO.read(resourceAsStream);
            return image;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Marks the viewer busy before each individual state change, so callers that loop over many
     * objects call setBusy once per object.
     */
    private void setStyleOnObject(Object3D object, Object3D.QuickStyle style, QuickStyleState state)
    {
        Object3D o = object;
        structureViewer.setBusy();
        o.setState(style, state);
    }

    /**
     * Toggle semantics: if any selected object has the style ON, it is turned OFF on every
     * non-disabled object; only when none is ON is it forced on. Example: A is ON and B is OFF, so
     * count is 1 and both become OFF; pressing again gives count 0 and both become ON.
     */
    void setStyleOnSelected(Object3D.QuickStyle style)
    {
        List<Object3D> selected3dObjects = actionHandler.getSelected3DObjects();
        int count = 0;
        for (Object3D m : selected3dObjects)
        {
            QuickStyleState bs = m.getState(style);
            if (bs == QuickStyleState.ON)
                count++;
        }
        boolean disable = count != 0;
        if (disable)
        {
            for (Object3D m : selected3dObjects)
            {
                QuickStyleState bs = m.getState(style);
                if (bs != QuickStyleState.DISABLED)
                    m.setState(style, QuickStyleState.OFF);
            }
            // Only this branch refreshes the buttons here, because forceStyleOnSelected refreshes
            // them itself at its end.
            updateQuickStyleButtons();
        }
        else
        {
            forceStyleOnSelected(style);
        }
    }

    /**
     * Turns the style ON for every selected object that is not DISABLED. For surfaces on more than
     * one object, it also computes the surfaces under a progress dialog that can be cancelled.
     */
    void forceStyleOnSelected(final Object3D.QuickStyle style)
    {
        // The list is copied so that the runnable below indexes a fixed list, independent of later
        // changes to the handler's list.
        final List<Object3D> selected3dObjects = new ArrayList<Object3D>(actionHandler.getSelected3DObjects());
        for (Object3D m : selected3dObjects)
        {
            // DISABLED objects are skipped, so a style that does not apply to an object stays
            // disabled instead of turning ON.
            if (m.getState(style) != QuickStyleState.DISABLED)
                setStyleOnObject(m, style, QuickStyleState.ON);
        }

        // Surfaces are realized eagerly only when more than one object is selected. With a single
        // object, no realizeSurfaces call is made here.
        if (style == QuickStyle.SURFACE && selected3dObjects.size() > 1)
        {
            final Activity progressMeasurer = new ProgressMeasurer();
            // Drawing is switched off before the dialog is shown and switched back on right after
            // showBusyMessageWithProgress returns.
            structureViewer.setDrawingEnabled(false);
            BusyDialog.showBusyMessageWithProgress("Updating...", WorkbenchManager.getSharedInstance().getCurrentMainFrame(),
                    progressMeasurer, new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            int count = selected3dObjects.size();
                            for (int i = 0; i < count; i++)
                            {
                                try
                                {
                                    // checkStop throws when the process is stopped. Every object
                                    // from index i onward then has its surface turned OFF, so
                                    // surfaces that were not computed are not left ON. Example:
                                    // with five objects, stopping at i = 2 turns off the third
                                    // through fifth; the first two keep their surfaces.
                                    progressMeasurer.checkStop();
                                }
                                catch (InterruptedException e)
                                {
                                    for (int j = i; j < count; j++)
                                    {
                                        Object3D o = selected3dObjects.get(j);
                                        setStyleOnObject(o, style, QuickStyleState.OFF);
                                    }
                                    break;
                                }

                                Object3D m = selected3dObjects.get(i);
                                // Progress is set before each object is processed, as (i + 1) /
                                // count. For four objects this gives 0.25, 0.5, 0.75 and 1.0.
                                progressMeasurer.setProgress((float) (i + 1) / (float) count);
                                // Only Molecule3D objects have surfaces realized here; other
                                // selected objects just keep the ON state set above.
                                if (m instanceof Molecule3D)
                                {
                                    progressMeasurer.setCurrentActivity(String.format("Calculating surface %s of %s", i + 1, count));
                                    ((Molecule3D) m).realizeSurfaces();
                                }
                            }
                            // Reached both after the loop finishes and after the cancel branch
                            // breaks out, so the measurer is stopped in either case.
                            progressMeasurer.stopProcess();
                        }
                    });
            structureViewer.setDrawingEnabled(true);
            // The dirty flag is set through invokeLater, so it runs after the events already
            // queued on the Swing event thread.
            SwingUtilities.invokeLater(new Runnable()
            {

                @Override
                public void run()
                {
                    structureViewer.setDirty();
                }
            });
        }
        updateQuickStyleButtons();
    }

    /**
     * Unlike setStyleOnSelected, this never toggles: it turns the style OFF on every non-disabled
     * selected object.
     */
    void forceStyleOffSelected(Object3D.QuickStyle style)
    {
        List<Object3D> selected3dObjects = actionHandler.getSelected3DObjects();
        for (Object3D m : selected3dObjects)
        {
            if (m.getState(style) != QuickStyleState.DISABLED)
                setStyleOnObject(m, style, QuickStyleState.OFF);
        }
        updateQuickStyleButtons();
    }

    /**
     * Merges one object's state into the running button state. A null seed takes the first value,
     * equal states stay, and DISABLED gives way to any other state. Any other mismatch (ON with
     * OFF, or PARTIAL with a different state) gives PARTIAL. Example: ON, DISABLED, OFF folds to
     * ON, then ON, then PARTIAL.
     */
    private QuickStyleState combineStyle(QuickStyleState s1, QuickStyleState s2)
    {
        if (s1 == null)
            return s2;
        if (s1 == s2)
            return s1;
        if (s2 == QuickStyleState.DISABLED && s1 != QuickStyleState.DISABLED)
            return s1;
        if (s1 == QuickStyleState.DISABLED && s2 != QuickStyleState.DISABLED)
            return s2;
        return QuickStyleState.PARTIAL;
    }

    /**
     * Declared final because the constructor calls it. With an empty selection, all eight style
     * buttons and the create button become DISABLED. Otherwise each button shows the merged state
     * of its style. The viewer is marked dirty in both cases.
     */
    final void updateQuickStyleButtons()
    {
        List<Object3D> selected3dObjects = actionHandler.getSelected3DObjects();
        if (!selected3dObjects.isEmpty())
        {
            // Null seeds let combineStyle take the first object's state as it is.
            QuickStyleState wireframe = null;
            QuickStyleState stick = null;
            QuickStyleState ballAndStick = null;
            QuickStyleState spaceFilling = null;
            QuickStyleState backbone = null;
            QuickStyleState surface = null;
            QuickStyleState label = null;
            QuickStyleState hydrogenBonds = null;

            for (Object3D obj : selected3dObjects)
            {
                wireframe = combineStyle(wireframe, obj.getState(QuickStyle.WIREFRAME));
                stick = combineStyle(stick, obj.getState(QuickStyle.STICK));
                ballAndStick = combineStyle(ballAndStick, obj.getState(QuickStyle.BALL_AND_STICK));
                spaceFilling = combineStyle(spaceFilling, obj.getState(QuickStyle.SPACE_FILLING));
                backbone = combineStyle(backbone, obj.getState(QuickStyle.BACKBONE));
                surface = combineStyle(surface, obj.getState(QuickStyle.SURFACE));
                label = combineStyle(label, obj.getState(QuickStyle.LABEL));
                hydrogenBonds = combineStyle(hydrogenBonds, obj.getState(QuickStyle.HYDROGEN_BONDS));
            }
            setButtonState(wireframe, stick, ballAndStick, spaceFilling, backbone, surface, label, hydrogenBonds);
            // The create button never shows ON or PARTIAL; it only signals whether
            // createSelectionPossible allows an atom group from the current selection.
            createSelectionButton.setButtonState(createSelectionPossible() ? QuickStyleState.OFF : QuickStyleState.DISABLED);
        }
        else
        {
            setButtonState(QuickStyleState.DISABLED);
            createSelectionButton.setButtonState(QuickStyleState.DISABLED);
        }
        structureViewer.setDirty();
    }

    @Override
    public Dimension getMinimumSize()
    {
        // Fixed sizes for layout managers, which read getMinimumSize and getPreferredSize; the
        // setBounds call in the constructor only sets the initial bounds.
        return new Dimension(220, 50);
    }

    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension(220, 300);
    }

    @Override
    public void valueChanged(TreeSelectionEvent e)
    {
        // Each tree selection change refreshes the handler's clipboard actions and selection info
        // first, then the button states.
        actionHandler.updateClipBoardActionsAndShowSelectionInfo();
        updateQuickStyleButtons();
    }

    private void updateObject(Object3D object, boolean focus)
    {
        // nodeChanged tells the model to re-render only this node's row. Focusing is optional and
        // also refreshes the buttons.
        DefaultMutableTreeNode node = tree.findObject3D(object);
        ((DefaultTreeModel) (tree.getModel())).nodeChanged(node);
        if (focus)
            focus(node);
    }

    /**
     * The parameter order must match the call in updateQuickStyleButtons: wireframe, stick,
     * ball-and-stick, space-filling, backbone (cartoonButton), surface, label, hydrogen bonds.
     */
    private void setButtonState(QuickStyleState wf, QuickStyleState s, QuickStyleState bas, QuickStyleState cpk, QuickStyleState c, QuickStyleState su, QuickStyleState label,
                                QuickStyleState hydrogenBonds)
    {
        wireframeButton.setButtonState(wf);
        stickButton.setButtonState(s);
        ballAndStickButton.setButtonState(bas);
        cpkButton.setButtonState(cpk);
        cartoonButton.setButtonState(c);
        surfaceButton.setButtonState(su);
        labelButton.setButtonState(label);
        hbondsButton.setButtonState(hydrogenBonds);
    }

    /**
     * Sets all eight style buttons to one state. The create button is not included and is set
     * separately by callers.
     */
    private void setButtonState(final QuickStyleState d)
    {
        wireframeButton.setButtonState(d);
        stickButton.setButtonState(d);
        ballAndStickButton.setButtonState(d);
        cpkButton.setButtonState(d);
        cartoonButton.setButtonState(d);
        surfaceButton.setButtonState(d);
        labelButton.setButtonState(d);
        hbondsButton.setButtonState(d);
    }

    @Override
    public void eventReceived(ViewChangedEvent ev)
    {
        // For object events, the tree is updated according to the change type, then repainted, and
        // the clipboard actions and buttons are refreshed, since adding or removing objects can
        // change the selection.
        if (ev instanceof ObjectChangedEvent)
        {
            ObjectChangedEvent objectEvent = (ObjectChangedEvent) ev;
            switch (objectEvent.getChangeType())
            {
            case REMOVED:
                tree.removeObject(objectEvent.getObject3D());
                break;
            case ADDED:
                // The event's setFocus() result is passed as the flag that decides whether the new
                // node gets focus.
                tree.addNewObject(objectEvent.getObject3D(), objectEvent.setFocus());
                break;
            case CHANGED:
                updateObject(objectEvent.getObject3D(), objectEvent.setFocus());
                break;
            case NEW_SELECTION:
                // An object without a node in the tree is ignored here instead of being focused.
                DefaultMutableTreeNode node = tree.findObject3D(objectEvent.getObject3D());
                if (node != null)
                    tree.focusChildren(node);
                break;
            default:
                assert (false);
            }
            tree.repaint();
            actionHandler.updateClipBoardActionsAndShowSelectionInfo();
            updateQuickStyleButtons();
        }
        else if (ev instanceof NewProjectChange)
        {
            NewProjectChange projectEvent = (NewProjectChange) ev;
            // A new project replaces both the tree's world and its project. The buttons are not
            // refreshed in this branch.
            tree.setWorld(structureViewer.getWorld());
            tree.setProject(projectEvent.getProject());
        }
        else if (ev instanceof SelectionChangedEvent)
        {
            // Selection changes need no tree update
        }
        else
            assert (false);
    }

    /**
     * Left empty on purpose: click handling happens in mouseReleased, where a long press can
     * suppress it.
     */
    @Override
    public void mouseClicked(MouseEvent e)
    {
    }

    @Override
    public void mouseEntered(MouseEvent arg0)
    {
    }

    @Override
    public void mouseExited(MouseEvent arg0)
    {
    }

    /**
     * Records the popup trigger and clears the suppression flag on every press. The create button
     * opens its menu immediately on a left press. The registered style buttons start the
     * long-press timer.
     */
    @Override
    public void mousePressed(MouseEvent e)
    {
        if (e.isPopupTrigger())
            popupTriggered = true;
        else
            popupTriggered = false;
        ignoreMouseClicks = false;
        if (SwingUtilities.isLeftMouseButton(e) && e.getSource() == createSelectionButton)
        {
            showCreateSelectionMenu(e);
        }
        if (SwingUtilities.isLeftMouseButton(e) && (e.getSource() == wireframeButton || e.getSource() == ballAndStickButton || e.getSource() == stickButton || e.getSource() == cpkButton
                || e.getSource() == surfaceButton || e.getSource() == cartoonButton || e.getSource() == labelButton))
        {
            if (buttonDownTimer != null)
                buttonDownTimer.stop();
            // The 600 ms one-shot timer runs its action on the Swing event thread. It captures the
            // press event so the popup is placed over the pressed button, and it marks the coming
            // release to be ignored.
            buttonDownTimer = new Timer(600, new ActionListener()
            {

                @Override
                public void actionPerformed(ActionEvent arg0)
                {
                    ignoreMouseClicks = true;
                    showButtonPopupMenu(e);
                }
            });
            buttonDownTimer.setRepeats(false);
            buttonDownTimer.start();
        }
    }

    /**
     * Requires the project to have a binding-site setup and every selected object to be a ligand.
     * allMatch is true for an empty stream, so with nothing selected only hasBindingSiteSetup
     * decides.
     */
    boolean createBindingSiteSelectionPossible()
    {
        return tree.getProject().hasBindingSiteSetup() && actionHandler.getSelected3DObjects().stream().allMatch(ProjectTreePanel::isLigandOrDockingResult);
    }

    /**
     * Rules checked in order: an empty selection gives false; a single BindingPocket3D gives true.
     * Otherwise any guest object, any selection containing guest atoms, or any pocket gives false,
     * and the result is true only if at least one Selection3D or Molecule3D was seen. Example: a
     * molecule plus a selection gives true; a pocket plus a molecule gives false.
     */
    boolean createSelectionPossible()
    {
        List<Object3D> selected3dObjects = actionHandler.getSelected3DObjects();
        if (selected3dObjects.isEmpty())
            return false;
        if (selected3dObjects.size() == 1 && selected3dObjects.get(0) instanceof BindingPocket3D)
            return true;
        boolean foundSomeAtoms = false;
        for (Object3D obj : selected3dObjects)
        {
            if (obj.isGuestObject())
                return false;

            if (obj instanceof Selection3D)
            {
                Selection3D selection = (Selection3D) obj;
                if (selection.containsGuestAtoms())
                    return false;
                foundSomeAtoms = true;
            }
            else if (obj instanceof Molecule3D)
            {
                Molecule3D m3d = (Molecule3D) obj;
                if (m3d.isGuestObject())
                    return false;
                foundSomeAtoms = true;
            }
            // This check sits outside the instanceof chain, so a pocket in a selection of several
            // objects always rejects, even after atoms were found.
            if (obj instanceof BindingPocket3D)
                return false;
        }
        return foundSomeAtoms;
    }

    /**
     * The createSelectionPossible check is repeated because a left press reaches here even when
     * the button shows DISABLED.
     */
    private void showCreateSelectionMenu(MouseEvent e)
    {
        if (!createSelectionPossible())
            return;

        JPopupMenu jp = new JPopupMenu();
        createAtomGroupMenu(jp);

        doButtonPopup(e, jp);
    }

    /**
     * Fills the given menu with the general atom-group section and, when allowed, a second
     * binding-site section. It is package-private, so callers can reuse it with their own popup.
     */
    void createAtomGroupMenu(JPopupMenu jp)
    {
        jp.add(getAtomGroupMenuHeader());
        getAtomGroupMenuItems().forEach(jp::add);

        if (createBindingSiteSelectionPossible())
        {
            jp.add(getBindingSiteMenuHeader());
            getBindingSiteMenuItems().forEach(jp::add);
        }
    }

    static Component getBindingSiteMenuHeader()
    {
        // A top spacing of 7 separates this second header from the items above it; the first
        // header uses 0.
        return getMenuHeader("Create Atom Group (Binding Site)", 7);
    }

    static Component getAtomGroupMenuHeader()
    {
        return getMenuHeader("Create Atom Group", 0);
    }

    /**
     * Entries for the current selection come first, and only when exactly one selected object is
     * the current selection. A lone binding pocket gets one nearby-atoms entry. Any other
     * selection gets a nearby entry and a hydrogen-bond entry. Each name's %s is later filled with
     * an atom count.
     */
    List<JMenuItem> getAtomGroupMenuItems()
    {
        List<Object3D> selected3dObjects = actionHandler.getSelected3DObjects();

        List<JMenuItem> items = new ArrayList<JMenuItem>();
        if (selected3dObjects.size() == 1)
        {
            Object3D o = selected3dObjects.get(0);
            if (o instanceof Selection3D)
            {
                Selection3D selection = (Selection3D) o;
                if (selection.isCurrentSelection())
                    items.addAll(getCurrentSelectionMenuItems(selection));
            }
        }

        // Two grids are rebuilt from the world's atoms on every call: all polarities for steric
        // contact and polar atoms for hydrogen bonding, both limited to visible atoms. Their cost
        // grows with the world's atom count.
        List<MoleculeAtom> stericVisible = SelectionTools.findAtoms(structureViewer.getWorld(), Project.Polarity.ALL, AtomContainer.Visibility.ONLY_VISIBLE);
        List<MoleculeAtom> hbondVisible = SelectionTools.findAtoms(structureViewer.getWorld(), Project.Polarity.POLAR, AtomContainer.Visibility.ONLY_VISIBLE);
        UniformGrid<MoleculeAtom> stericVisibleGrid = InteractionGridUtils.calculateGrid(stericVisible);
        UniformGrid<MoleculeAtom> hbondVisibleGrid = InteractionGridUtils.calculateGrid(hbondVisible);

        // These atoms are used only in the non-pocket branch below.
        Set<Atom> atoms = getAtoms(selected3dObjects);
        boolean isSingleBindingSite = selected3dObjects.size() == 1 && selected3dObjects.get(0) instanceof BindingPocket3D;
        if (isSingleBindingSite)
        {
            BindingPocket3D c3d = (BindingPocket3D) selected3dObjects.get(0);
            items.add(getMenuEntry("Nearby Atoms %s", SelectionTools.getNearbyAtoms(c3d, stericVisibleGrid, SelectionTools.AtomContext.RESIDUES)));
        }
        else
        {
            items.add(getMenuEntry(getNearbyEntryName(), SelectionTools.getNearbyAtoms(atoms, stericVisibleGrid, SelectionTools.AtomContext.RESIDUES)));
            items.add(getMenuEntry(getHydrogenBondedToEntryName(), SelectionTools.getNearbyHydrogenBondingAtoms(getMoleculeAtoms(selected3dObjects), hbondVisibleGrid,
                    SelectionTools.AtomContext.RESIDUES)));
        }
        return items;
    }

    private String getHydrogenBondedToEntryName()
    {
        String unit = getUnitName();
        // With no unit name, the label stays generic. Otherwise the unit is inserted, as in
        // "Hydrogen Bonded to X %s", with %s filled later by the atom count.
        return unit == null ? "Hydrogen Bonded Atoms %s" : ("Hydrogen Bonded to " + unit + " %s");
    }

    private String getNearbyEntryName()
    {
        String unit = getUnitName();
        return unit == null ? "Nearby Atoms %s" : ("Nearby " + unit + " %s");
    }

    /**
     * Consumes the stream and counts only atoms whose isHeavy is true, so hydrogens never affect
     * the unit match.
     */
    private int heavyAtomCount(Stream<Atom> atomStream)
    {
        return (int) atomStream.filter(Atom::isHeavy).count();
    }

    /**
     * Names the selection only when it exactly covers a unit's heavy atoms: first the whole
     * molecule, then a single protein residue or nucleotide. Example: 8 heavy atoms that make up
     * one residue with 8 heavy atoms give that residue's name; 7 of the 8 give null.
     */
    private String getUnitName()
    {
        List<MoleculeAtom> atoms = getAtomsInSameMolecule(actionHandler.getSelected3DObjects());
        // Null means the atoms span more than one molecule; an empty list means no atom container
        // was selected.
        if (atoms == null || atoms.size() <= 0)
            return null;
        int heavyAtoms = heavyAtomCount(atoms.stream().map(MoleculeAtom::getAtom));

        Molecule m = atoms.get(0).getMolecule();
        // The whole-molecule check comes first, so a molecule that consists of a single residue is
        // named after the molecule.
        if (heavyAtoms == m.getHeavyAtomsCount())
            return m.getDisplayName();
        if (m instanceof Protein)
        {
            Protein p = (Protein) m;
            Residue r = p.getResidueForAtomCached(atoms.get(0).getAtom());
            int rAtoms = heavyAtomCount(r.getAtoms().stream());
            // The residue is taken from the first atom. Every atom must map to that same residue
            // object, and the heavy-atom counts must match exactly.
            if (atoms.stream().allMatch(ma -> p.getResidueForAtomCached(ma.getAtom()) == r) && heavyAtoms == rAtoms)
                return r.getDisplayName();
        }
        if (m instanceof NucleicAcid)
        {
            NucleicAcid na = (NucleicAcid) m;
            Nucleotide nt = na.getNucleotideForAtomCached(atoms.get(0).getAtom());
            int ntAtoms = heavyAtomCount(nt.getAtoms().stream());
            if (atoms.stream().allMatch(ma -> na.getNucleotideForAtomCached(ma.getAtom()) == nt) && heavyAtoms == ntAtoms)
                return nt.getDisplayName();
        }
        return null;
    }

    // Returns null if the atoms belong to more than one molecule
    private static List<MoleculeAtom> getAtomsInSameMolecule(List<Object3D> selected3dObjects)
    {
        Set<Atom> foundAtoms = new HashSet<Atom>();
        List<MoleculeAtom> moleculeAtoms = new ArrayList<MoleculeAtom>();
        Molecule firstMolecule = null;
        for (Object3D o : selected3dObjects)
        {
            if (o instanceof AtomContainer)
            {
                AtomContainer ac = (AtomContainer) o;
                List<MoleculeAtom> as = ac.getAtoms(Visibility.ALL);
                for (MoleculeAtom a : as)
                {
                    if (firstMolecule == null)
                        firstMolecule = a.getMolecule();
                    if (firstMolecule != a.getMolecule())
                        return null;
                    if (foundAtoms.contains(a.getAtom()))
                        continue;
                    foundAtoms.add(a.getAtom());
                    moleculeAtoms.add(a);
                }
            }
        }
        return moleculeAtoms;
    }

    /**
     * Collects atoms only from Selection3D and Molecule3D objects; other selected types add
     * nothing. The set removes atoms that several objects share.
     */
    private Set<Atom> getAtoms(List<Object3D> selected3dObjects)
    {
        Set<Atom> atoms = new HashSet<>();
        for (Object3D obj : selected3dObjects)
        {
            if (obj instanceof Selection3D)
            {
                Selection3D selection = (Selection3D) obj;
                atoms.addAll(selection.getAtoms());
            }
            else if (obj instanceof Molecule3D)
            {
                Molecule3D m3d = (Molecule3D) obj;
                atoms.addAll(m3d.getAtoms());
            }
        }

        return atoms;
    }

    /**
     * Unlike getAtoms, this accepts any AtomContainer and includes atoms of every visibility.
     * Duplicates are removed by MoleculeAtom equality, not by Atom.
     */
    private Set<MoleculeAtom> getMoleculeAtoms(List<Object3D> selected3dObjects)
    {
        Set<MoleculeAtom> atoms = new HashSet<>();
        for (Object3D obj : selected3dObjects)
        {
            if (obj instanceof AtomContainer)
            {
                AtomContainer ac = (AtomContainer) obj;
                atoms.addAll(ac.getAtoms(Visibility.ALL));
            }
        }
        return atoms;
    }

    /**
     * Uses only the selected ligands and the project's precomputed binding-site grids instead of
     * grids built from the world. It returns an empty list when the project has no binding-site
     * setup.
     */
    List<JMenuItem> getBindingSiteMenuItems()
    {
        List<Object3D> selected3dObjects = actionHandler.getSelected3DObjects().stream().filter(ProjectTreePanel::isLigandOrDockingResult).collect(Collectors.toList());
        Set<Atom> atoms = getAtoms(selected3dObjects);

        List<JMenuItem> bsItems = new ArrayList<>();
        if (tree.getProject().hasBindingSiteSetup())
        {
            UniformGrid<MoleculeAtom> stericCache = tree.getProject().getBindingSiteStericCache();
            bsItems.add(getMenuEntry(getNearbyEntryName(), SelectionTools.getNearbyAtoms(atoms, stericCache, SelectionTools.AtomContext.RESIDUES)));

            UniformGrid<MoleculeAtom> hydrogenBondCache = tree.getProject().getBindingSiteHydrogenBondCache();
            bsItems.add(getMenuEntry(getHydrogenBondedToEntryName(), SelectionTools.getNearbyHydrogenBondingAtoms(getMoleculeAtoms(selected3dObjects), hydrogenBondCache,
                    SelectionTools.AtomContext.RESIDUES)));
        }
        return bsItems;
    }

    /**
     * True only for a project-item wrapper whose item is a Ligand. Any other 3D object, including
     * a non-ligand project item, gives false.
     */
    private static boolean isLigandOrDockingResult(Object3D o)
    {
        if (!(o instanceof ProjectItem3D))
            return false;
        ProjectItem pi = ((ProjectItem3D) o).getProjectItem();
        return pi instanceof Ligand;
    }

    /**
     * Fills the name's %s with the atom count, so "Nearby Atoms %s" with 12 atoms becomes "Nearby
     * Atoms (12 Atoms)". The item is disabled when the set is empty, and the group it creates gets
     * the same label.
     */
    private JMenuItem getMenuEntry(String name, final Set<SelectableAtom> atoms)
    {
        String atomCountString = atomCountString(atoms.size());
        final String groupName = String.format(name, atomCountString);
        JMenuItem item = new JMenuItem(groupName);
        if (atoms.size() == 0)
        {
            item.setEnabled(false);
        }

        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The atom set is the one captured when the menu was built, so the group uses that
                // snapshot even if the scene has changed since.
                AtomGroup ag = SelectionTools.addAtomGroup(tree.getProject(), atoms, groupName);
                focusOnProjectItem(ag);
            }
        });
        return item;
    }

    /**
     * The viewer's selection is always cleared first. The new item is focused in the tree only
     * when exactly one 3D object represents it; a null item just leaves the selection cleared.
     */
    private void focusOnProjectItem(ProjectItem pi)
    {
        structureViewer.clearSelection(true);
        if (pi != null)
        {
            List<ProjectItem3D> list = structureViewer.getAssembler().getProjectItem3D(pi);
            if (list.size() == 1)
                updateObject(list.get(0), true);
        }
    }

    /**
     * The "Selected Atoms" entry appears only when expansion changes the count. The expanded entry
     * is always added. The last argument to addAtomGroupFromCurrentSelection is false for the
     * plain atoms and true for the expanded set. Example: 3 selected atoms expanding to 14 give
     * two entries.
     */
    private List<JMenuItem> getCurrentSelectionMenuItems(final Selection3D selection_)
    {
        List<JMenuItem> items = new ArrayList<>();
        final Selection3D selection = selection_;
        int atomCount = selection.getSelectionCount();
        int expandedAtomCount = selection.getExpandedSelectionCount();
        if (atomCount != expandedAtomCount)
        {
            final String title = String.format("Selected Atoms %s", atomCountString(atomCount));
            JMenuItem selectedAtomsItem = new JMenuItem(title);
            items.add(selectedAtomsItem);
            selectedAtomsItem.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    AtomGroup s = SelectionTools.addAtomGroupFromCurrentSelection(title, tree.getProject(), selection, false);
                    focusOnProjectItem(s);
                }
            });
        }

        final String title = getCurrentSelectionName(selection, expandedAtomCount);
        JMenuItem selectedResiduesItem = new JMenuItem(title);
        items.add(selectedResiduesItem);
        selectedResiduesItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                AtomGroup s = SelectionTools.addAtomGroupFromCurrentSelection(title, tree.getProject(), selection, true);
                focusOnProjectItem(s);
            }
        });
        return items;
    }

    private String getCurrentSelectionName(Selection3D selection, int expandedAtomCount)
    {
        // Order of precedence: a single protein residue, then a single nucleotide, then a residue
        // count label. Selections without any protein or nucleic-acid atom are labelled as
        // molecules.
        if (containsResidues(selection))
        {
            Residue r = containsSingleProteinResidue(selection);
            if (r != null)
            {
                return "Selected Residue (" + r.getDisplayName() + ")";
            }
            Nucleotide n = containsSingleNucleotide(selection);
            if (n != null)
            {
                return "Selected Nucleotide (" + n.getDisplayName() + ")";
            }
            return String.format("Selected Residues %s", atomCountString(expandedAtomCount));
        }
        return String.format("Selected Molecules %s", atomCountString(expandedAtomCount));
    }

    private static boolean containsResidues(Selection3D selection)
    {
        // True if any atom of the selection lies in a protein or a nucleic acid.
        return selection.getMoleculeAtoms(false).stream().anyMatch(ProjectTreePanel::inResidue);
    }

    /**
     * Returns null as soon as an atom lies outside a protein or in a different residue. An empty
     * selection also gives null.
     */
    private static Residue containsSingleProteinResidue(Selection3D selection)
    {
        Residue r = null;
        for (MoleculeAtom ma : selection.getMoleculeAtoms(false))
        {
            if (ma.getMolecule() instanceof Protein)
            {
                Protein p = (Protein) ma.getMolecule();
                Residue nr = p.getResidueForAtomCached(ma.getAtom());
                assert (nr != null);
                if (r == null)
                {
                    r = nr;
                }
                if (nr != r)
                    return null;
            }
            else
            {
                return null;
            }
        }
        return r;
    }

    /**
     * Mirrors containsSingleProteinResidue for nucleic acids: any atom of another molecule type,
     * or of a different nucleotide, gives null.
     */
    private static Nucleotide containsSingleNucleotide(Selection3D selection)
    {
        Nucleotide n = null;
        for (MoleculeAtom ma : selection.getMoleculeAtoms(false))
        {
            if (ma.getMolecule() instanceof NucleicAcid)
            {
                NucleicAcid na = (NucleicAcid) ma.getMolecule();
                Nucleotide nt = na.getNucleotideForAtomCached(ma.getAtom());
                if (n == null)
                {
                    n = nt;
                }
                if (nt != n)
                    return null;
            }
            else
            {
                return null;
            }
        }
        return n;
    }

    private static boolean inResidue(MoleculeAtom ma)
    {
        return (ma.getMolecule() instanceof Protein || ma.getMolecule() instanceof NucleicAcid);
    }

    /**
     * Builds a non-clickable bold section title in the look-and-feel's menu font and background.
     * It has a 1-pixel light grey rule below it and topSpacing pixels of empty space above it.
     */
    private static Component getMenuHeader(String sectionName, int topSpacing)
    {
        Color headerLineColor = new Color(200, 200, 200, 255);
        JPanel p = new JPanel();
        p.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
        JLabel l = new JLabel(sectionName);
        Font f = UIManager.getFont("MenuItem.font");

        l.setFont(f.deriveFont(Font.BOLD));
        p.add(l);
        l.setBorder(BorderFactory.createEmptyBorder());
        p.setBackground(UIManager.getColor("MenuItem.background"));
        Border border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, headerLineColor), BorderFactory.createEmptyBorder(topSpacing, 0, 0, 0));
        p.setBorder(border);
        return p;
    }

    private static String atomCountString(int count)
    {
        // Singular only for exactly 1, so 0 gives "(0 Atoms)" and 5 gives "(5 Atoms)".
        return (count == 1 ? "(1 Atom)" : String.format("(%s Atoms)", count));
    }

    /**
     * Chooses the popup by the event source, and only if that button's showMenu() allows it.
     * Non-static inner menus are created with this.new so that they can call the panel's item
     * builders. A source that matches no button, such as the tree, does nothing.
     */
    private void showButtonPopupMenu(MouseEvent e)
    {
        if (e.getSource() == wireframeButton && wireframeButton.showMenu())
        {
            doButtonPopup(e, this.new MoleculePopupMenu(QuickStyle.WIREFRAME));
        }
        else if (e.getSource() == ballAndStickButton && ballAndStickButton.showMenu())
        {
            doButtonPopup(e, this.new MoleculePopupMenu(QuickStyle.BALL_AND_STICK));
        }
        else if (e.getSource() == stickButton && stickButton.showMenu())
        {
            doButtonPopup(e, this.new MoleculePopupMenu(QuickStyle.STICK));
        }
        else if (e.getSource() == cpkButton && cpkButton.showMenu())
        {
            doButtonPopup(e, this.new MoleculePopupMenu(QuickStyle.SPACE_FILLING));
        }
        else if (e.getSource() == surfaceButton && surfaceButton.showMenu())
        {
            doButtonPopup(e, this.new SurfacePopupMenu());
        }
        else if (e.getSource() == cartoonButton && cartoonButton.showMenu())
        {
            doButtonPopup(e, this.new BackbonePopupMenu());
        }
        else if (e.getSource() == labelButton && labelButton.showMenu())
        {
            doButtonPopup(e, this.new LabelPopupMenu());
        }
        else if (e.getSource() == hbondsButton && hbondsButton.showMenu())
        {
            doButtonPopup(e, this.new HydrogenBondsPopupMenu());
        }
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        // Stopping the timer first means a release before 600 ms cancels the long press. Example:
        // releasing at 300 ms applies the style; releasing at 800 ms finds the popup already shown
        // at 600 ms and returns here.
        if (buttonDownTimer != null)
        {
            buttonDownTimer.stop();
            buttonDownTimer = null;
        }
        if (ignoreMouseClicks)
        {
            ignoreMouseClicks = false;
            return;
        }
        // A popup trigger reported on release, or recorded on press, opens the button's colour
        // menu instead of applying the style.
        if (e.isPopupTrigger() || popupTriggered)
        {
            showButtonPopupMenu(e);
        }
        else if (e.getSource() == wireframeButton || e.getSource() == ballAndStickButton || e.getSource() == stickButton || e.getSource() == cpkButton || e.getSource() == surfaceButton
                || e.getSource() == cartoonButton || e.getSource() == labelButton || e.getSource() == hbondsButton)
        {
            ((ProjectTreeButton) e.getSource()).applyStyle();
        }
    }

    /**
     * The event only supplies the component; MiscUtils decides where the menu appears over it.
     */
    private void doButtonPopup(MouseEvent e, javax.swing.JPopupMenu menu)
    {
        MiscUtils.showPopupMenuOver(menu, e.getComponent());
    }

    /**
     * Only objects that support colour schemes are recoloured; others are skipped without notice.
     * The viewer is marked dirty even if nothing changed.
     */
    private void setColoringScheme(ColorScheme scheme)
    {
        List<Object3D> selected3dObjects = actionHandler.getSelected3DObjects();
        for (Object3D o : selected3dObjects)
        {
            if (o instanceof ColorSchemeSupport)
            {
                ((ColorSchemeSupport) o).setColorScheme(scheme);
            }
        }
        structureViewer.setDirty();
    }

    private void setBackboneColoringScheme(ColorScheme scheme)
    {
        List<Object3D> selected3dObjects = actionHandler.getSelected3DObjects();
        for (Object3D o : selected3dObjects)
        {
            if (o instanceof BackboneColorSchemeSupport)
            {
                ((BackboneColorSchemeSupport) o).setBackboneColorScheme(scheme);
            }
        }
        structureViewer.setDirty();
    }

    private void setSurfaceColoringScheme(ColorScheme scheme)
    {
        List<Object3D> selected3dObjects = actionHandler.getSelected3DObjects();
        for (Object3D o : selected3dObjects)
        {
            if (o instanceof SurfaceColorSchemeSupport)
            {
                ((SurfaceColorSchemeSupport) o).setSurfaceColorScheme(scheme);
            }
        }
        structureViewer.setDirty();
    }

    /**
     * Starting colour for the colour chooser: the first non-null custom colour among the selected
     * objects, in selection order, or white if none has one.
     */
    private Color getRepresentativeColor()
    {
        List<Object3D> selected3dObjects = actionHandler.getSelected3DObjects();
        for (Object3D o : selected3dObjects)
        {
            if (o instanceof ColorSchemeSupport)
            {
                Color color = ((ColorSchemeSupport) o).getLastCustomColor();
                if (color != null)
                    return color;
            }
        }
        return Color.WHITE;
    }

    /**
     * With a non-null style, the recolouring is followed by forcing that style on, so the new
     * colouring is visible in that representation. A null style only recolours.
     */
    private JMenuItem getColorMoleculeByElementItem(final QuickStyle qs)
    {
        JMenuItem item = new JMenuItem("Color by Element");
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                setColoringScheme(ColorScheme.ELEMENT);
                if (qs != null)
                    forceStyleOnSelected(qs);
            }

        });
        return item;
    }

    private JMenuItem getColorMoleculeByTemperatureItem(final QuickStyle qs)
    {
        JMenuItem item = new JMenuItem("Color by Temperature");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                setColoringScheme(ColorScheme.TEMPERATURE);
                if (qs != null)
                    forceStyleOnSelected(qs);
            }

        });
        return item;
    }

    private JMenuItem getColorMoleculeByIDItem(final QuickStyle qs)
    {
        JMenuItem item = new JMenuItem("Color by Entry");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                setColoringScheme(ColorScheme.ID);
                if (qs != null)
                    forceStyleOnSelected(qs);
            }

        });
        return item;
    }

    private JMenuItem getColorMoleculeCarbonByIDItem(final QuickStyle qs)
    {
        JMenuItem item = new JMenuItem("Color Carbons by Entry");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                setColoringScheme(ColorScheme.CARBON_ID);
                if (qs != null)
                    forceStyleOnSelected(qs);
            }

        });
        return item;
    }

    private JMenuItem getColorMoleculeByCustomColorItem(final QuickStyle qs)
    {
        JMenuItem item = new JMenuItem("Custom Color");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // A cancelled chooser returns null, and then neither the colour nor the style
                // changes.
                Color c = JColorChooser.showDialog(ProjectTreePanel.this, "Choose Color", getRepresentativeColor());
                if (c == null)
                    return;
                setColoringScheme(ColorScheme.createCustom(c));
                if (qs != null)
                    forceStyleOnSelected(qs);
            }
        });
        return item;
    }

    private JMenuItem getColorMoleculeByCustomCarbonColorItem(final QuickStyle qs)
    {
        JMenuItem item = new JMenuItem("Custom Carbon Color");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                Color c = JColorChooser.showDialog(ProjectTreePanel.this, "Choose Color", getRepresentativeColor());
                if (c == null)
                    return;
                setColoringScheme(ColorScheme.createCustomCarbon(c));

                if (qs != null)
                    forceStyleOnSelected(qs);
            }
        });
        return item;
    }

    private JMenuItem getColorBackboneBySecondaryStructureItem()
    {
        JMenuItem item = new JMenuItem("Color by Type");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // Each backbone colouring item also forces BACKBONE on for the selection.
                setBackboneColoringScheme(ColorScheme.SECONDARY_STRUCTURE_OR_TYPE);
                forceStyleOnSelected(QuickStyle.BACKBONE);
            }
        });
        return item;
    }

    private JMenuItem getColorBackboneByResidueNumberItem()
    {
        JMenuItem item = new JMenuItem("Color by Residue Position");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                setBackboneColoringScheme(ColorScheme.RESIDUE_NUMBER);
                forceStyleOnSelected(QuickStyle.BACKBONE);
            }
        });
        return item;
    }

    private JMenuItem getColorBackboneByIDItem()
    {
        JMenuItem item = new JMenuItem("Color by Entry");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                setBackboneColoringScheme(ColorScheme.ID);
                forceStyleOnSelected(QuickStyle.BACKBONE);
            }
        });
        return item;
    }

    private JMenuItem getColorBackboneByTemperature()
    {
        JMenuItem item = new JMenuItem("Color by Backbone Temperature");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                setBackboneColoringScheme(ColorScheme.TEMPERATURE);
                forceStyleOnSelected(QuickStyle.BACKBONE);
            }
        });
        return item;
    }

    private JMenuItem getColorBackboneByCustomColorItem()
    {
        JMenuItem item = new JMenuItem("Custom Color");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                Color c = JColorChooser.showDialog(ProjectTreePanel.this, "Choose Color", getRepresentativeColor());
                if (c == null)
                    return;
                setBackboneColoringScheme(ColorScheme.createCustom(c));
                forceStyleOnSelected(QuickStyle.BACKBONE);
            }
        });
        return item;
    }

    /**
     * New items with new listeners are built on every call; the array order is the menu order.
     */
    JMenuItem[] getBackboneItems()
    {
        return new JMenuItem[] { getColorBackboneByResidueNumberItem(), getColorBackboneBySecondaryStructureItem(), getColorBackboneByTemperature(), getColorBackboneByIDItem(),
                getColorBackboneByCustomColorItem() };
    }

    JMenuItem[] getLabelItems()
    {
        return new JMenuItem[] { getColorLabelByCustomColorItem() };
    }

    JMenuItem[] getHydrogenBondItems()
    {
        return new JMenuItem[] { getColorHydrogenBondsByCustomColorItem() };
    }

    JMenuItem[] getSurfaceItems()
    {
        return new JMenuItem[] { getColorSurfaceByElectroStaticsItem(), getColorSurfaceByElement(), getColorSurfaceByTemperature(), getColorSurfaceByID(),
                getColorSurfaceByCustomColorItem() };
    }

    /**
     * The style is passed to every item, so picking a colouring from a style button's menu also
     * turns that style on.
     */
    JMenuItem[] getMoleculeItems(QuickStyle qs)
    {
        return new JMenuItem[] { getColorMoleculeByElementItem(qs), getColorMoleculeByTemperatureItem(qs), getColorMoleculeCarbonByIDItem(qs), getColorMoleculeByIDItem(qs),
                getColorMoleculeByCustomColorItem(qs), getColorMoleculeByCustomCarbonColorItem(qs) };
    }

    private JMenuItem getColorSurfaceByElectroStaticsItem()
    {
        JMenuItem item = new JMenuItem("Color by Charge");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // Each surface colouring item also forces SURFACE on, which for several selected
                // objects runs the progress dialog in forceStyleOnSelected.
                setSurfaceColoringScheme(ColorScheme.ELECTRO_STATIC);
                forceStyleOnSelected(QuickStyle.SURFACE);
            }
        });
        return item;
    }

    private JMenuItem getColorSurfaceByID()
    {
        JMenuItem item = new JMenuItem("Color by Entry");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                setSurfaceColoringScheme(ColorScheme.ID);
                forceStyleOnSelected(QuickStyle.SURFACE);
            }
        });
        return item;
    }

    private JMenuItem getColorSurfaceByElement()
    {
        JMenuItem item = new JMenuItem("Color by Element");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                setSurfaceColoringScheme(ColorScheme.ELEMENT);
                forceStyleOnSelected(QuickStyle.SURFACE);
            }
        });
        return item;
    }

    private JMenuItem getColorSurfaceByTemperature()
    {
        JMenuItem item = new JMenuItem("Color by Temperature");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                setSurfaceColoringScheme(ColorScheme.TEMPERATURE);
                forceStyleOnSelected(QuickStyle.SURFACE);
            }
        });
        return item;
    }

    private JMenuItem getColorLabelByCustomColorItem()
    {
        JMenuItem item = new JMenuItem("Custom Color");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                Color c = JColorChooser.showDialog(ProjectTreePanel.this, "Choose Color", getRepresentativeColor());
                if (c == null)
                    return;
                setLabelColor(c);
                forceStyleOnSelected(QuickStyle.LABEL);
            }
        });
        return item;
    }

    private JMenuItem getColorHydrogenBondsByCustomColorItem()
    {
        JMenuItem item = new JMenuItem("Custom Color");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // Unlike the other custom-colour items, the hydrogen-bond chooser always starts
                // from blue.
                Color c = JColorChooser.showDialog(ProjectTreePanel.this, "Choose Color", Color.BLUE);
                if (c == null)
                    return;
                setHydrogenBondColor(c);
                forceStyleOnSelected(QuickStyle.HYDROGEN_BONDS);
            }
        });
        return item;
    }

    /**
     * The AWT colour is converted to a Vector3 before it is applied to each object that supports
     * label colours.
     */
    private void setLabelColor(Color c)
    {
        List<Object3D> selected3dObjects = actionHandler.getSelected3DObjects();
        for (Object3D o : selected3dObjects)
        {
            if (o instanceof LabelColorSupport)
            {
                ((LabelColorSupport) o).setLabelColor(Vector3.fromColor(c));
            }
        }
        structureViewer.setDirty();
    }

    private void setHydrogenBondColor(Color c)
    {
        List<Object3D> selected3dObjects = actionHandler.getSelected3DObjects();
        for (Object3D o : selected3dObjects)
        {
            if (o instanceof HydrogenBondColorSupport)
            {
                ((HydrogenBondColorSupport) o).setHydrogenBondColor(Vector3.fromColor(c));
            }
        }
        structureViewer.setDirty();
    }

    private JMenuItem getColorSurfaceByCustomColorItem()
    {
        JMenuItem item = new JMenuItem("Custom Color");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                Color c = JColorChooser.showDialog(ProjectTreePanel.this, "Choose Color", getRepresentativeColor());
                if (c == null)
                    return;
                setSurfaceColoringScheme(ColorScheme.createCustom(c));
                forceStyleOnSelected(QuickStyle.SURFACE);
            }
        });
        return item;
    }

    /**
     * Unlike the toolbar toggle, this item always turns the style on.
     */
    JMenuItem getWireframeItem()
    {
        JMenuItem item = new JMenuItem("Wireframe");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                forceStyleOnSelected(QuickStyle.WIREFRAME);
            }
        });
        return item;
    }

    JMenuItem getBallAndStickItem()
    {
        JMenuItem item = new JMenuItem("Ball and Stick");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                forceStyleOnSelected(QuickStyle.BALL_AND_STICK);
            }
        });
        return item;
    }

    JMenuItem getStickItem()
    {
        JMenuItem item = new JMenuItem("Stick");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                forceStyleOnSelected(QuickStyle.STICK);
            }
        });
        return item;
    }

    JMenuItem getSpacefillingItem()
    {
        JMenuItem item = new JMenuItem("Space-filling (CPK)");
        add(item);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                forceStyleOnSelected(QuickStyle.SPACE_FILLING);
            }
        });
        return item;
    }

    public ProjectTree getTree()
    {
        return tree;
    }

    /**
     * A non-static inner class, so its constructor can call the panel's getMoleculeItems with the
     * style of the button that opened it.
     */
    private class MoleculePopupMenu extends javax.swing.JPopupMenu
    {
        private static final long serialVersionUID = 1L;

        private MoleculePopupMenu(QuickStyle qs)
        {
            for (JMenuItem i : getMoleculeItems(qs))
            {
                add(i);
            }
        }
    }

    private class BackbonePopupMenu extends javax.swing.JPopupMenu
    {
        private static final long serialVersionUID = 1L;

        public BackbonePopupMenu()
        {
            for (JMenuItem i : getBackboneItems())
            {
                add(i);
            }
        }
    }

    /**
     * The initial value is the alpha of the last selected object with a visible surface. If none
     * has one, the slider starts at 1.0 and is disabled. Each change applies the value to every
     * selected object that supports surfaces, including those with hidden surfaces.
     */
    TransparencySlider createTransparencySliderEntry()
    {
        float initialAlpha = Float.NaN;
        List<Object3D> selected3dObjects = actionHandler.getSelected3DObjects();
        for (Object3D o : selected3dObjects)
        {
            if (o instanceof SurfaceColorSchemeSupport)
            {
                SurfaceColorSchemeSupport scsc = (SurfaceColorSchemeSupport) o;
                if (scsc.isSurfaceVisible())
                    initialAlpha = scsc.getSurfaceAlpha();
            }
        }
        boolean enabled = true;
        if (Float.isNaN(initialAlpha))
        {
            initialAlpha = 1.0f;
            enabled = false;
        }
        final TransparencySlider ts = new TransparencySlider(initialAlpha);
        ts.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                setSurfaceAlpha(ts.getTransparency());
            }
        });
        ts.setEnabled(enabled);
        return ts;
    }

    /**
     * The colouring items are followed by the transparency slider, which is built from the
     * selection at the time the menu opens.
     */
    private class SurfacePopupMenu extends javax.swing.JPopupMenu
    {
        private static final long serialVersionUID = 1L;

        public SurfacePopupMenu()
        {
            for (JMenuItem i : getSurfaceItems())
            {
                add(i);
            }
            TransparencySlider ts = createTransparencySliderEntry();
            add(ts);
        }

    }

    /**
     * The alpha goes to every selected surface-capable object, whether or not its surface is
     * currently shown.
     */
    private void setSurfaceAlpha(float alpha)
    {
        List<Object3D> selected3dObjects = actionHandler.getSelected3DObjects();
        for (Object3D o : selected3dObjects)
        {
            if (o instanceof SurfaceColorSchemeSupport)
            {
                ((SurfaceColorSchemeSupport) o).setSurfaceAlpha(alpha);
            }
        }
        structureViewer.setDirty();
    }

    private class HydrogenBondsPopupMenu extends javax.swing.JPopupMenu
    {
        private static final long serialVersionUID = 1L;

        public HydrogenBondsPopupMenu()
        {
            for (JMenuItem i : getHydrogenBondItems())
            {
                add(i);
            }
        }
    }

    private class LabelPopupMenu extends javax.swing.JPopupMenu
    {
        private static final long serialVersionUID = 1L;

        public LabelPopupMenu()
        {
            for (JMenuItem i : getLabelItems())
            {
                add(i);
            }
        }
    }

    /**
     * Drops the references to the tree, viewer and handler. Any later event or button action that
     * reaches this panel dereferences null.
     */
    public void cleanup()
    {
        tree = null;
        structureViewer = null;
        actionHandler = null;
    }
}
