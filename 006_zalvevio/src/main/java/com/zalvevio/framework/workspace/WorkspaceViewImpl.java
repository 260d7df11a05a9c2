package com.zalvevio.framework.workspace;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxView;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcXml;
import com.zalvevio.api.free.editors.framework.DefaultGroupedEditorsContext;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.editors.framework.EditorInitInput;
import com.zalvevio.api.free.framework.datatransfer.ClcDataFlavors;
import com.zalvevio.api.free.framework.datatransfer.ClcObjectTransferHandler;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.workspace.EmptyPanelPlugin;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceView;
import com.zalvevio.api.free.framework.workspace.WorkspaceViewTabListener;
import com.zalvevio.api.free.gui.components.NavigatorPanel;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconLabel;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.theme.TitlePanel;
import com.zalvevio.api.free.util.MemoryUtil;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.editor.EditorAreaImpl;
import com.zalvevio.framework.workspace.toolbox.ToolboxViewImpl;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

 class WorkspaceViewImpl extends WorkspaceView {

    private static final long serialVersionUID = -3381191889963053535L;

    private static final ClcIcon NAVIGATION_AREA_COLLAPSE_ICON = new DefaultClcIcon("actions/sidepanel_left");
    private static final ClcIcon NAVIGATION_AREA_EXPAND_ICON = new DefaultClcIcon("actions/sidepanel_right");
    private static final ClcIcon TOOLBOX_EXPAND_ICON = new DefaultClcIcon("actions/sidepanel_up");
    private static final String EXPAND_WORKBENCH_PANEL_TOOLTIP = "Show workbench panel";
    private static final String COLLAPSE_WORKBENCH_PANEL_TOOLTIP = "Hide workbench panel";
    private static final String EXPAND_TOOL_BOX_TOOLTIP = "Show toolbox";

    /**
     * Used both as the initial flag value and as the fallback when restored state has no
     * workbench-visibility entry.
     */
    private static final boolean IS_WORKBENCH_PANEL_SHOWN_BY_DEFAULT = true;

    /**
     * Used only to log a failure to restore the selected navigator tab.
     */
    private static final Logger LOGGER = Logger.getLogger("com.zalvevio.framework.workspace.WorkspacePanel");

    private NavigatorPanel navigatorPanel;

    private JPanel editorMainPanel;
    private JComponent emptyPanel;
    private JSplitPane leftSideSplitter;
    private ToolboxViewImpl calculationPanel;
    private JSplitPane splitPane;

    private final transient WorkbenchManager manager;
    /**
     * A copy-on-write list lets listeners add or remove themselves while fireTabChanged is
     * iterating, without a ConcurrentModificationException.
     */
    private final transient List<WorkspaceViewTabListener> tabListeners = new CopyOnWriteArrayList<WorkspaceViewTabListener>();

    private final transient Workspace workspaceOwner;
    /**
     * Root editor area, created in init as an anonymous subclass that swaps in the placeholder
     * when it becomes empty.
     */
    private transient EditorArea editorArea;

    /**
     * Zoom state: isExpanded is true between zoom and unZoom. The following fields record how to
     * undo it: expandedArea, the side and the divider location matter only when expansionIsInSplit
     * is true.
     */
    private boolean isExpanded = false;
    private boolean expansionIsInSplit = false;
    private transient EditorArea expandedArea;
    private boolean expansionIsRigth = false;
    private int expansionSplitLocation;

    /**
     * Requested visibility; the effective values also depend on zoom (see isCalculationVisible and
     * isWorkbenchPanelVisible).
     */
    private boolean isCalculationAreaVisible = true;
     private boolean isWorkbenchPanelVisible = IS_WORKBENCH_PANEL_SHOWN_BY_DEFAULT;
     private final JComponent collapsedNavigationArea;
    private final JComponent collapsedToolboxArea;

    /**
     * Remembered divider positions in pixels, kept while an area is hidden so they can be
     * reapplied when it is shown again.
     */
    private int leftSideSplitterDividerLocation = 435;
    private int splitPaneDividerLocation = 250;
    /**
     * Filled in init with the splitter's own default size, so it can be restored after collapsing
     * sets the size to 0.
     */
    private Integer splitPaneDividerSize = null;
    /**
     * True only inside updateLeftArea, so the divider listeners ignore positions set by the code
     * itself.
     */
    private boolean suppressDividerLocationVariablesUpdate = false;

    /**
     * Keys in the saved State; renaming any of them stops earlier saved states from restoring that
     * value.
     */
    private static final String UKEY_DIVIDERLOCATION = "dividerlocation";
    private static final String UKEY_WORKBENCHPANELVISIBLE = "workbenchpanelvisible";
    private static final String UKEY_NAVIGATORINDEX = "navigatorindex";
    private static final String UKEY_EDITORAREASTATE = "editorareastate";
    private static final String UKEY_LEFTSPLITTER = "leftsplitter";
    private static final String UKEY_CALCSTATE = "calcstate";
    private static final String UKEY_CALCVISIBLE = "calcvisible";

    private boolean openSeq;

     WorkspaceViewImpl(WorkbenchManager manager, Workspace workspaceOwner) {
        this.manager = manager;
         this.workspaceOwner = workspaceOwner;
         this.collapsedNavigationArea = new JPanel(new BorderLayout());
        // Clicking this label in the collapsed strip shows the workbench panel again.
        JLabel showNavigationAreaLabel = new ClcIconLabel(NAVIGATION_AREA_EXPAND_ICON, () -> showWorkbenchPanel(true));
        showNavigationAreaLabel.setToolTipText(EXPAND_WORKBENCH_PANEL_TOOLTIP);
         collapsedNavigationArea.add(showNavigationAreaLabel, BorderLayout.NORTH);
         // Title bar shown under the navigator when the toolbox is hidden; clicking its icon shows
         // the toolbox again.
         collapsedToolboxArea =
                TitlePanel.build(ToolboxViewImpl.getToolboxTitle(manager))
                .setRightOfTitleIcon(TOOLBOX_EXPAND_ICON)
                .setRightOfTitleTooltip(EXPAND_TOOL_BOX_TOOLTIP)
                .setRightOfTitleClickedRunner(() -> showCalculationArea(true))
                .finish();
        init();
    }

    @Override
    public void cleanup() {
        calculationPanel.cleanup();
        manager.getMainFrame().cleanContainerRegistrants();
    }

    @Override
    public void showCalculationArea(boolean visible) {
        this.isCalculationAreaVisible = visible;
        updateLeftArea();
    }

    public boolean isCalculationVisible() {
        // Effective toolbox visibility: the flag, the workbench panel and the unzoomed state must
        // all hold; e.g. flag true but workbench panel hidden gives false.
        return isCalculationAreaVisible && isWorkbenchPanelVisible() && !isZoomed();
    }

    @Override
    public void toggleCalculationPanelShowing() {
        showCalculationArea(!isCalculationAreaVisible);
    }

    /**
     * Creates the components before the listeners and updateLeftArea run, since those read them.
     */
    private void init() {
        this.emptyPanel = createEmptyPanel();
        leftSideSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        leftSideSplitter.setBorder(BorderFactory.createEmptyBorder());
        calculationPanel = new ToolboxViewImpl(manager, workspaceOwner);
        editorArea = new EditorAreaImpl(manager, null, workspaceOwner, null) {
            @Override
            public boolean removeEditor(Editor editor, boolean doCleanup, boolean saveIfDirty) {
                boolean removedEditor = super.removeEditor(editor, doCleanup, saveIfDirty);
                // Switches to the placeholder only after a successful removal that leaves an
                // unsplit area with no editors; a split area may still hold editors in its
                // children.
                if (removedEditor && getEditors().isEmpty() && !isSplit()) {
                    fireEmpty(true);
                }  
                return removedEditor;
            }
            @Override
            public void fireEmpty(boolean isEmpty) {
                WorkspaceViewImpl.this.editorMainPanel.removeAll();

                if (isEmpty) {
                    WorkspaceViewImpl.this.editorMainPanel.add(WorkspaceViewImpl.this.emptyPanel, BorderLayout.CENTER);
                    WorkspaceViewImpl.this.manager.getEditorManager().setCurrentEditor(null);
                    Navigator nav = WorkspaceViewImpl.this.manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator();
                    WorkspaceViewImpl.this.manager.getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().setCurrentContainer(nav);
                } else {
                    WorkspaceViewImpl.this.editorMainPanel.add(WorkspaceViewImpl.this.editorArea.getView(), BorderLayout.CENTER);
                }

                // Swing needs revalidate and repaint after removeAll and add, or the old content
                // stays laid out on screen.
                WorkspaceViewImpl.this.editorMainPanel.revalidate();
                WorkspaceViewImpl.this.editorMainPanel.repaint();
            }
        };
        splitPane = new JSplitPane();
        splitPane.setBorder(BorderFactory.createEmptyBorder());
        splitPaneDividerSize = splitPane.getDividerSize();
        editorMainPanel = new JPanel();
        // The toolbox is fixed at the bottom; updateLeftArea puts the navigator on top, because
        // the navigator also moves into other layouts.
        leftSideSplitter.setBottomComponent(calculationPanel);
        splitPane.setRightComponent(editorMainPanel);

        editorMainPanel.setLayout(new BorderLayout());
        editorMainPanel.add(emptyPanel, BorderLayout.CENTER);

        Runnable collapseRunnable = () -> showWorkbenchPanel(false);
        this.navigatorPanel = new NavigatorPanel();
        // On a tab change, listeners are told first and then the newly selected navigator becomes
        // the current container.
        navigatorPanel.addTabListener(() -> {
            fireTabChanged();
            workspaceOwner.getCurrentContainerManager().setCurrentContainer(workspaceOwner.getCurrentNavigator());
        });
        navigatorPanel.setupRightOfTitle(NAVIGATION_AREA_COLLAPSE_ICON, collapseRunnable, COLLAPSE_WORKBENCH_PANEL_TOOLTIP);

        setLayout(new BorderLayout());
        add(splitPane, BorderLayout.CENTER);

         // Makes the placeholder a drop target: dropped objects are opened as editors, nothing is
         // exported and dropped file lists are ignored.
         emptyPanel.setTransferHandler(new ClcObjectTransferHandler() {

             private static final long serialVersionUID = -5414252240799159314L;

             public void cleanup(JComponent c, boolean remove) {
             }

            protected ClcObject[] exportCLCObjects(JComponent c) {
                return new ClcObject[0];
            }
            @Override
            protected void importSpot(JComponent c, ClcDataFlavors.EditorDragSpot spot) {
                // The placeholder has no tabs of its own, so drop-spot handling goes to the editor
                // area's tab component.
                super.importSpot(WorkspaceViewImpl.this.getEditorArea().getTabs(), spot);
            }

            protected void importCLCObjects(JComponent c, ClcObject[] models, boolean fromEditor) {
                // Sets this view's editor area as current first, so editMixedObjects opens the
                // dropped objects into it, all under a busy message.
                BusyWindow.showBusyMessage("Loading...", WorkspaceViewImpl.this.manager.getCurrentMainFrame(), () -> {
                    WorkspaceViewImpl.this.workspaceOwner.setCurrentEditorArea(WorkspaceViewImpl.this.getEditorArea());
                    WorkspaceViewImpl.this.workspaceOwner.editMixedObjects(models);
                });

            }

            protected void importFileList(JComponent c, List<File> fileList) {
            }
        });

        splitPane.setDividerLocation(splitPaneDividerLocation);
        // Records the user's main divider position only while the workbench panel is shown.
        // Otherwise the narrow collapsed strip's divider position would overwrite the remembered
        // one.
        splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, evt -> {
            if (isWorkbenchPanelVisible() && !suppressDividerLocationVariablesUpdate) {
                splitPaneDividerLocation = splitPane.getDividerLocation();
            }
        });

        leftSideSplitter.setDividerLocation(leftSideSplitterDividerLocation);
        // Same rule for the left splitter: a position is kept only while the toolbox is actually
        // shown.
        leftSideSplitter.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, evt -> {
            if (isCalculationVisible() && !suppressDividerLocationVariablesUpdate) {
                leftSideSplitterDividerLocation = leftSideSplitter.getDividerLocation();
            }
        });

        updateLeftArea();


        // Alt+Home anywhere inside this view moves focus handling to the navigation area.
        InputMap map = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        KeyStroke altHome = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.ALT_DOWN_MASK);
        map.put(altHome, "toNavigation");
        getActionMap().put("toNavigation", new SwitchToNavigationAreaAction(manager));
    }

    /**
     * With no registered plugins the default EmptyPanel is used. Otherwise the plugin with the
     * highest getPriority is initialized and asked for the panel; e.g. priorities 1, 5 and 3 pick
     * the plugin with 5.
     */
    private JComponent createEmptyPanel() {
        Collection<EmptyPanelPlugin> emptyPanelPlugins = EmptyPanelPluginRegistry.getPlugins();
        if (emptyPanelPlugins.isEmpty()) {
            return new EmptyPanel(manager);
        }
        EmptyPanelPlugin withHighestPriority = Collections.max(emptyPanelPlugins, Comparator.comparingInt(EmptyPanelPlugin::getPriority));
        withHighestPriority.init(manager);
        JComponent newPanel = withHighestPriority.createEmptyPanel();
        return newPanel;
    }

    @Override
    public void zoom() {
        if (!isZoomed()) {
            Editor curEditor = manager.getEditorManager().getCurrentEditor();
            if (curEditor != null) {
                EditorArea curArea = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
                EditorArea parentArea = curArea.getParentArea();
                remove(splitPane);
                // A nested area is cut out of its parent's splitter, and the divider location and
                // side are saved for unZoom. Otherwise the root area view is taken from
                // editorMainPanel.
                if (parentArea != null) {
                    JSplitPane splitter = parentArea.getSplitter();
                    expansionSplitLocation = splitter.getDividerLocation();
                    // Reference comparison with the splitter's right component tells unZoom which
                    // side to put the view back on.
                    expansionIsRigth = splitter.getRightComponent() == curArea.getView();
                    splitter.remove(curArea.getView());
                    add(curArea.getView(), BorderLayout.CENTER);
                    expansionIsInSplit = true;
                    expandedArea = curArea;
                } else {
                    editorMainPanel.remove(editorArea.getView());
                    add(editorArea.getView(), BorderLayout.CENTER);
                    expansionIsInSplit = false;
                }
                revalidate();
                repaint();
                requestFocus();
                isExpanded = true;
            }
        }
    }

    @Override
    public void unZoom() {
        if (isZoomed()) {
            if (expansionIsInSplit) {
                remove(expandedArea.getView());
                JSplitPane splitter = expandedArea.getParentArea().getSplitter();
                if (expansionIsRigth) {
                    splitter.setRightComponent(expandedArea.getView());
                }else {
                    splitter.setLeftComponent(expandedArea.getView());
                }
                splitter.setDividerLocation(expansionSplitLocation);
            } else {
                remove(editorArea.getView());
                editorMainPanel.add(editorArea.getView(), BorderLayout.CENTER);
            }
            add(splitPane, BorderLayout.CENTER);
            revalidate();
            repaint();
            isExpanded = false;
        }
    }

    @Override
    public boolean isZoomed() {
        return isExpanded;
    }

    @Override
    public void addNavigator(Navigator navigator) {
        navigator.setSelected(false);
        JComponent navigatorComponent = new JPanel();
        navigatorComponent.setLayout(new BorderLayout());
        navigatorComponent.add(navigator.getNavigatorToolbar(), BorderLayout.NORTH);
        navigatorComponent.add(navigator.getComponent(), BorderLayout.CENTER);
        navigatorPanel.addNavigator(navigator, navigatorComponent);
         // Registration waits for two passes of the event queue, so it runs after events queued by
         // this call and those they queue.
         SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> manager.getMainFrame().registerCurrentObjectsContainer(navigator.getComponent(), navigator)));
    }

    @Override
    public EditorArea getEditorArea() {
        return editorArea;
    }

    @Override
    public Serializable getUserState() {
        State state = new State();
        state.put(UKEY_WORKBENCHPANELVISIBLE, isWorkbenchPanelVisible);
        state.put(UKEY_CALCSTATE, calculationPanel.getUserState());
        state.put(UKEY_CALCVISIBLE, isCalculationAreaVisible);
        state.put(UKEY_DIVIDERLOCATION, splitPaneDividerLocation);
        state.put(UKEY_EDITORAREASTATE, editorArea.getUserState());
        state.put(UKEY_LEFTSPLITTER, leftSideSplitterDividerLocation);
        state.put(UKEY_NAVIGATORINDEX, navigatorPanel.getSelectedNavigatorIndex());
        return state.asSerializable();
    }

    @Override
    public void setUserState(Serializable userState) {
        State state = State.fromSerializable(userState);
        
        SwingUtilities.invokeLater(() -> {
            leftSideSplitterDividerLocation = state.get(UKEY_LEFTSPLITTER, Integer.class);
            calculationPanel.setUserState(state.get(UKEY_CALCSTATE, Serializable.class));
            showCalculationArea(state.get(UKEY_CALCVISIBLE, Boolean.class));

            try {
                Integer selectedNavigatorIndex = state.get(UKEY_NAVIGATORINDEX, Integer.class);
                if (selectedNavigatorIndex != null) {
                    navigatorPanel.setSelectedNavigatorIndex(selectedNavigatorIndex);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Can't set user state", e);
            }

            SwingUtilities.invokeLater(() ->
                    BusyWindow.showBusyMessage("Loading Views", manager.getCurrentMainFrame(),
                            () -> setEditorAreaUserState(state)));
        });
    }

    /**
     * Rebuilds the editor layout, merges away empty splits and shows the placeholder if an unsplit
     * root area is left with no editors.
     */
    private void setEditorAreaUserState(State state) {
        editorArea.setUserState(state.get(UKEY_EDITORAREASTATE, Serializable.class));
        showWorkbenchPanel(state.get(UKEY_WORKBENCHPANELVISIBLE, Boolean.class, IS_WORKBENCH_PANEL_SHOWN_BY_DEFAULT));
        // This is set after showWorkbenchPanel has already rebuilt with the older value; the
        // deferred updateLeftArea below applies the restored one.
        splitPaneDividerLocation = state.get(UKEY_DIVIDERLOCATION, Integer.class);
        editorArea.fusionateIfEmptyRecursively();
        if (!editorArea.isSplit() && editorArea.getEditorList().isEmpty()) {
            editorArea.fireEmpty(true);
        }
        editorArea.setCurrentRecursively();
        SwingUtilities.invokeLater(() -> {
            // Runs as a separate later event, after the restored layout has been processed, and
            // then tells the manager that launching is done.
            updateLeftArea();
            manager.doneLaunching();
        });
    }

    @Override
    public void addTabListener(WorkspaceViewTabListener listener) {
        tabListeners.add(listener);
    }

    @Override
    public void removeTabListener(WorkspaceViewTabListener listener) {
        tabListeners.remove(listener);
    }

    @Override
    public int getCurrentNavigatorIndex() {
        return navigatorPanel.getSelectedNavigatorIndex();
    }

    @Override
    public void setCurrentNavigatorIndex(int index) {
        navigatorPanel.setSelectedNavigatorIndex(index);
    }

    /**
     * Each listener is given the index read at call time, so a listener that changes the selection
     * affects what the later listeners receive.
     */
    private void fireTabChanged() {
        for (WorkspaceViewTabListener listener : tabListeners) {
            listener.navigatorTabSelected(getCurrentNavigatorIndex());
        }
    }

    @Override
    public void edit(ClcObject [] models,Editor editor) {
        if (models != null && models.length == 1 && models[0] instanceof ClcXml) {
            return;         //A single XML object is not opened in a view.
        }
        // Set true before init; the editor is added below only while this is true.
        openSeq = true;
        MemoryUtil.MemoryHandler memoryHandler = MemoryUtil.createMemoryHandler(manager, "Not enough memory to open view");
        // Init runs under the memory handler. On any exception the editor is cleaned up, and the
        // finally block shows the failure dialog even if cleanup throws. The dialog comes from the
        // handler registered for the exception's class.
        memoryHandler.handle(() -> {
            try {
                EditorInitInput editorInitInput =
                        EditorInitInput.begin()
                                .managerAndWorkspace(manager)
                                .objects(models)
                                .groupedEditorsContext(new DefaultGroupedEditorsContext())
                                .finish();
                editor.init(editorInitInput);
            } catch (Exception e) {
                try {
                    editor.cleanup();
                } finally {
                    ((GuiExceptionHandler) manager.getExceptionHandlerRegister().getHandler(e.getClass()))
                            .showOperationFailedDialog(manager.getCurrentMainFrame(), e, "Failed to open editor", "Could not open editor.");
                }
            }
        });

        if (!openSeq) return;
        // An editor cleaned up during a failed init is not added.
        if (editor.isCleanedUp()) return;
        memoryHandler.handleLater(() -> {
            // Adds to the workspace's current editor area when there is one. Otherwise the root
            // area gets the editor, makes it current and becomes the workspace's current area.
            if (workspaceOwner.getCurrentEditorArea() != null) {
                workspaceOwner.getCurrentEditorArea().addEditor(editor);
            } else {
                editorArea.addEditor(editor);
                editorArea.setCurrentEditor(editor);
                workspaceOwner.setCurrentEditorArea(editorArea);
            }
            // Focus is requested only after the add has been handled and one more event-queue
            // pass.
            memoryHandler.handleLater(() -> SwingUtilities.invokeLater(editor::requestFocus));
        });
    }

    @Override
    public ToolboxView getCalculationPanel() {
        return calculationPanel;
    }

    @Override
    public void initCalculationActions() {
        calculationPanel.initCalculationActions();
    }

     @Override
    public boolean isWorkbenchPanelVisible() {
         return this.isWorkbenchPanelVisible && !isZoomed();
     }

    @Override
    public void showWorkbenchPanel(boolean visible) {
         this.isWorkbenchPanelVisible = visible;
        updateLeftArea();
    }

    /**
     * Does nothing while zoomed. Otherwise it picks one of three layouts: splitter with navigator
     * over toolbox; navigator over the collapsed toolbox title; or the narrow expand strip alone.
     * The suppress flag stops listeners recording the positions this code sets.
     */
    private void updateLeftArea() {
        if (isExpanded) {
            return;
        }
        suppressDividerLocationVariablesUpdate = true;
        if (isWorkbenchPanelVisible()) {
            if (isCalculationVisible()) {
                leftSideSplitter.setTopComponent(navigatorPanel);
                splitPane.setLeftComponent(leftSideSplitter);
            } else {
                // A new wrapper is built on each call; adding navigatorPanel here takes it out of
                // the splitter, since a Swing component has only one parent.
                JPanel leftSidePanel = new JPanel(new BorderLayout());
                leftSidePanel.add(navigatorPanel, BorderLayout.CENTER);
                leftSidePanel.add(collapsedToolboxArea, BorderLayout.SOUTH);
                splitPane.setLeftComponent(leftSidePanel);
            }
            // Undoes the zero divider size used by the collapsed layout and reapplies the
            // remembered main position.
            splitPane.setDividerSize(splitPaneDividerSize);
            splitPane.setDividerLocation(splitPaneDividerLocation);
        } else {
            splitPane.setLeftComponent(collapsedNavigationArea);
            // A zero-size divider cannot be dragged while only the collapsed strip is shown.
            splitPane.setDividerSize(0);
        }
        validate();
        suppressDividerLocationVariablesUpdate = false;

        // The left splitter position is reapplied in a later event, after layout, clamped to the
        // splitter's limits. E.g. remembered 435 with min 50 and max 300 sets 300. A max of -1 or
        // 0 skips the upper clamp, and when the value is below min the max is not checked.
        if (isWorkbenchPanelVisible() && isCalculationVisible()) {
            final int dividerLocationToKeep = leftSideSplitterDividerLocation;
            // Restore the remembered divider location, kept within the splitter's current bounds
            SwingUtilities.invokeLater(() -> {
                int divLocationToSet = dividerLocationToKeep;
                int min = leftSideSplitter.getMinimumDividerLocation();
                if (min != -1 && divLocationToSet < min) {
                    divLocationToSet = min;
                } else {
                    int max = leftSideSplitter.getMaximumDividerLocation();
                    if (max != -1 && max != 0 && divLocationToSet > max) {
                        divLocationToSet = max;
                    }
                }
                leftSideSplitter.setDividerLocation(divLocationToSet);
            });
        }
    }

    /**
     * Alt+Home action: makes the current navigator the current container. The workspace is looked
     * up when the key is pressed, so it acts on whichever workspace is current then.
     */
    private static final class SwitchToNavigationAreaAction extends AbstractAction {

        private static final long serialVersionUID = 1L;
        
        private WorkbenchManager manager;

        public SwitchToNavigationAreaAction(WorkbenchManager manager) {
            this.manager = manager;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Workspace currentWorkspace = manager.getWorkspaceManager().getCurrentWorkspace();
            Navigator currentNavigator = currentWorkspace.getCurrentNavigator();
            currentWorkspace.getCurrentContainerManager().setCurrentContainer(currentNavigator);
        }

    }
    
}
