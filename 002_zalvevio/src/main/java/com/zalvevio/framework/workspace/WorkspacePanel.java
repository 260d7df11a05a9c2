/*
 * Swing view of a workspace. A main JSplitPane has the workbench side on its left (navigator tabs
 * above the toolbox, in a vertical split) and, on its right, an editor container showing either
 * the idle panel or the main editor area. refreshLayout rebuilds the left side from the toolbox,
 * workbench and zoom flags. Meanwhile the two divider listeners record user drags into
 * calculationSplitterLocation and mainSplitterLocation, guarded by adjustingLayout. Zooming moves
 * the current editor area's view out to fill the panel, and unZoom puts it back. The user state
 * saves the flags, divider positions, toolbox, editor area and navigator index, and restores them
 * through nested invokeLater steps.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.base.icon.IconFetcher;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxView;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcXml;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.workspace.EmptyPanelPlugin;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceView;
import com.zalvevio.api.free.framework.workspace.WorkspaceViewTabListener;
import com.zalvevio.api.free.gui.components.tabs.VerticalTab;
import com.zalvevio.api.free.gui.components.tabs.VerticalTabs;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconLabel;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.gui.icon.SimpleClcIcon;
import com.zalvevio.api.free.gui.theme.TitlePanel;
import com.zalvevio.api.free.util.MemoryUtil;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

class WorkspacePanel extends WorkspaceView
{
    private static final long serialVersionUID = -3381191889963053535L;

    private static final ClcIcon leftArrowIcon = new DefaultClcIcon("actions/sidepanel_left");
    private static final ClcIcon rightArrowIcon = new DefaultClcIcon("actions/sidepanel_right");
    private static final ClcIcon upArrowIcon = new DefaultClcIcon("actions/sidepanel_up");

    // transient data
    private final transient Logger logger = Logger.getLogger("com.zalvevio.framework.workspace.WorkspacePanel");
    final transient WorkbenchManager workbenchManager;

    /**
     * CopyOnWriteArrayList lets listeners be added or removed while fireNavigatorTabSelected is
     * iterating, without a ConcurrentModificationException.
     */
    private final transient List<WorkspaceViewTabListener> tabListeners = new CopyOnWriteArrayList<>();
    final transient Workspace workspace;
    transient EditorArea editorArea;
    /**
     * Zoom state. zoomedInSplit says whether the zoomed view came out of a parent area's splitter,
     * in which case zoomedArea and zoomedWasRightComponent tell unZoom where it goes back.
     * Otherwise it came out of editorContainer.
     */
    private boolean zoomed = false;
    private boolean zoomedInSplit = false;
    private transient EditorArea zoomedArea;
    private boolean zoomedWasRightComponent = false;

    /**
     * Divider location of the zoomed area's parent splitter. zoom() saves it and unZoom()
     * reapplies it.
     */
    private int savedCalculationDividerLocation;
    /**
     * Reassigned by each addNavigator call, so it holds only the panel of the most recently added
     * navigator.
     */
    private JComponent navigatorContainer;


    /**
     * Requested visibility. The is...Visible getters also take zoom into account, and for the
     * toolbox the workbench panel's visibility too.
     */
    private boolean calculationVisible = true;
    private boolean workbenchPanelVisible = true;

    // GUI data
    private JPanel navigationPanel;
    JPanel editorContainer; // holds the center panel either the idle panel or an editor
    JComponent idlePanel;
    JSplitPane calculationSplitter;
    private ToolboxPanel toolboxPanel;
    JSplitPane mainSplitter; // splits between wb panel and editor container
    private VerticalTabs navigatorTabs;

    /**
     * Left component of mainSplitter while the workbench panel is hidden. It holds only the arrow
     * label that shows the panel again.
     */
    private final JComponent collapsedWorkbenchPanel;
    /**
     * Title strip placed under the navigation panel while the toolbox is hidden. Its arrow shows
     * the toolbox again.
     */
    private final JComponent toolboxTitlePanel;

    /**
     * Initial pixel positions of the two dividers. The divider listeners and setUserState
     * overwrite them.
     */
    int calculationSplitterLocation = 435;
    int mainSplitterLocation = 250;
    /**
     * mainSplitter's original divider width, captured in buildLayout. refreshLayout restores it
     * after the collapsed layout set the width to 0.
     */
    private Integer mainDividerSize = null;
    /**
     * True only inside refreshLayout, so the divider listeners do not store the positions it sets.
     */
    boolean adjustingLayout = false;

    private boolean editing;

    /**
     * The collapsed-panel arrow and the toolbox title strip are built before buildLayout.
     * buildLayout ends in refreshLayout, which places them when a panel is hidden.
     */
    WorkspacePanel(final WorkbenchManager workbenchManager, Workspace workspace)
    {
        this.workbenchManager = workbenchManager;
        this.workspace = workspace;

        collapsedWorkbenchPanel = new JPanel(new BorderLayout());
        final JLabel label = new ClcIconLabel(rightArrowIcon, new Runnable()
        {
            @Override
            public void run()
            {
                showWorkbenchPanel(true);
            }

        });
        label.setToolTipText("Show workbench panel");

        collapsedWorkbenchPanel.add(label, BorderLayout.NORTH);

        toolboxTitlePanel = TitlePanel.build(ToolboxPanel.getTitle(workbenchManager))
                                      .setRightOfTitleIcon(upArrowIcon)
                                      .setRightOfTitleTooltip("Show toolbox")
                                      .setRightOfTitleClickedRunner(new Runnable()
                                              {
                                                  @Override
                                                  public void run()
                                                  {
                                                      showCalculationArea(true);
                                                  }
                                              }
                                                                   )
                                      .finish();

        buildLayout();
    }

    // API ///////////////////////////////////////////////////////////////

    @Override
    public void cleanup()
    {
        // Also clears the main frame's container registrations, which addNavigator creates for
        // each navigator.
        toolboxPanel.cleanup();
        workbenchManager.getMainFrame().cleanContainerRegistrants();
    }

    // ACCESS and MODIFY

    @Override
    public void showCalculationArea(boolean show)
    {
        // Only the flag is stored here. refreshLayout applies it, but it returns at once while
        // zoomed and leaves the layout as it is.
        calculationVisible = show;

        // change divider
        refreshLayout();
    }

    public boolean isCalculationVisible()
    {
        // Example: with calculationVisible true but the workbench panel hidden, this returns
        // false, so CalculationDividerListener stops recording.
        return calculationVisible && isWorkbenchPanelVisible() && !isZoomed();
    }

    @Override
    public void toggleCalculationPanelShowing()
    {
        // This toggles the stored flag, not isCalculationVisible(). A toolbox hidden only because
        // the workbench panel is collapsed is therefore switched off, not on.
        showCalculationArea(!calculationVisible);
    }

    // PRIVATE ////////////////////////////////////////////////////////////////

    private void buildLayout()
    {
        // The idle panel comes from the empty-panel plugin of highest priority, as in
        // WorkspaceViewImpl; with none registered the plain EmptyPanel is shown.
        Collection<EmptyPanelPlugin> emptyPanelPlugins = EmptyPanelPluginRegistry.getPlugins();
        if (emptyPanelPlugins.isEmpty())
        {
            idlePanel = new EmptyPanel(workbenchManager);
        }
        else
        {
            EmptyPanelPlugin withHighestPriority = Collections.max(emptyPanelPlugins, Comparator.comparingInt(EmptyPanelPlugin::getPriority));
            withHighestPriority.init(workbenchManager);
            idlePanel = withHighestPriority.createEmptyPanel();
        }
        // The top of this vertical split is left empty here: refreshLayout either puts
        // navigationPanel there or moves it into a separate panel.
        calculationSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        calculationSplitter.setBorder(BorderFactory.createEmptyBorder());
        toolboxPanel = new ToolboxPanel(workbenchManager, workspace);
        // Root area with no parent. zoom() uses it when the current area has no parent, and
        // fireEmpty swaps its view with idlePanel.
        editorArea = new WorkspaceEditorArea(this, workbenchManager, null, workspace, null);
        mainSplitter = new JSplitPane();
        mainSplitter.setBorder(BorderFactory.createEmptyBorder());
        mainDividerSize = mainSplitter.getDividerSize();
        navigationPanel = new JPanel();
        navigationPanel.setFocusable(false);
        editorContainer = new JPanel();

        // The toolbox sits at the bottom of the vertical split, and the editor container on the
        // right of the main split.
        calculationSplitter.setRightComponent(toolboxPanel);
        mainSplitter.setRightComponent(editorContainer);

        editorContainer.setLayout(new BorderLayout());
        editorContainer.add(idlePanel, BorderLayout.CENTER);

        navigationPanel.setLayout(new GridBagLayout());

        navigatorTabs = new NavigatorTabs(this);
        // title bar above the navigator tabs
        final TitlePanel panel = TitlePanel.build("Navigation Area")
                                           .setRightOfTitleIcon(leftArrowIcon)
                                           .setRightOfTitleClickedRunner(new HideWorkbenchAction(this))
                                           .setRightOfTitleTooltip("Hide workbench panel")
                                           .finish();
        // Row 0 holds the title bar, stretched horizontally with no vertical weight. Row 1 holds
        // the navigator tabs, which take all extra height through weighty 1.0 and BOTH fill.
        navigationPanel.add(panel,
                            new GridBagConstraints(0,
                                                   0,
                                                   1,
                                                   1,
                                                   1.0,
                                                   0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0),
                                                   0,
                                                   0
                                                  ));
        navigationPanel.add(navigatorTabs,
                            new GridBagConstraints(0,
                                                   1,
                                                   1,
                                                   1,
                                                   1.0,
                                                   1.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.BOTH,
                                                   new Insets(0, 0, 0, 0),
                                                   0,
                                                   0
                                                  ));

        setLayout(new BorderLayout());
        add(mainSplitter, BorderLayout.CENTER);
        // Only the idle panel accepts drops. EditorTransferHandler opens dropped objects in the
        // main editor area.
        idlePanel.setTransferHandler(new EditorTransferHandler(this));

        // divider listeners
        mainSplitter.setDividerLocation(mainSplitterLocation);
        mainSplitter.addPropertyChangeListener(new MainDividerListener(this));

        // Each splitter gets its stored location before its listener is attached.
        calculationSplitter.setDividerLocation(calculationSplitterLocation);
        calculationSplitter.addPropertyChangeListener(new CalculationDividerListener(this));

        // Fills mainSplitter's left side from the visibility flags. At this point both flags are
        // true, so the navigation-over-toolbox split is used.
        refreshLayout();
    }

// ZOOMING

    @Override
    public void zoom()
    {
        // Zooming needs a current editor. Calling it while already zoomed does nothing, so zooms
        // never nest.
        if (isZoomed() || workbenchManager.getEditorManager().getCurrentEditor() == null)
        {
            return;
        }
        // The area taken is the current workspace's current editor area, which may be a child
        // inside a split rather than editorArea.
        final EditorArea ea = workbenchManager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
        final EditorArea parentArea = ea.getParentArea();

        this.remove(mainSplitter);

        // With a parent area, the view sits in a splitter. The divider and the side are saved so
        // unZoom can reinsert it in the same place.
        if (parentArea != null)
        {
            final JSplitPane splitter = parentArea.getSplitter();
            savedCalculationDividerLocation = splitter.getDividerLocation();
            zoomedWasRightComponent = splitter.getRightComponent() == ea.getView();
            splitter.remove(ea.getView());
            this.add(ea.getView(), BorderLayout.CENTER);
            zoomedInSplit = true;
            zoomedArea = ea;
        }
        else
        {
            // With no parent area, it is editorArea's view that is moved out of editorContainer.
            this.editorContainer.remove(editorArea.getView());
            this.add(editorArea.getView(), BorderLayout.CENTER);
            zoomedInSplit = false;
        }

        this.revalidate();
        this.repaint();
        requestFocus();
        // Set last. While it is true, refreshLayout does nothing and both is...Visible getters
        // return false, so the divider listeners record nothing.
        zoomed = true;
    }

    @Override
    public void unZoom()
    {
        if (!isZoomed())
        {
            return;
        }
        // Reverses zoom(). The view goes back to the same side of its parent splitter with the
        // saved divider location, or else back into editorContainer.
        if (zoomedInSplit)
        {
            this.remove(zoomedArea.getView());

            final JSplitPane splitter = zoomedArea.getParentArea().getSplitter();
            if (zoomedWasRightComponent)
            {
                splitter.setRightComponent(zoomedArea.getView());
            }
            else
            {
                splitter.setLeftComponent(zoomedArea.getView());
            }
            splitter.setDividerLocation(savedCalculationDividerLocation);
        }
        else
        {
            this.remove(editorArea.getView());
            editorContainer.add(editorArea.getView(), BorderLayout.CENTER);
        }

        this.add(mainSplitter, BorderLayout.CENTER);
        this.revalidate();
        this.repaint();
        zoomed = false;
    }

    @Override
    public boolean isZoomed()
    {
        return zoomed;
    }

// ADDING, ACCESSing, modify and change containers

    @Override
    public void addNavigator(final Navigator navigator)
    {
        // Icon fallback: the navigator's own icon, then one fetched by its class key, then
        // EmptyIcon, so the tab always gets an icon.
        Icon icon = navigator.getIcon();
        if (icon == null)
        {
            icon = IconFetcher.fetchIcon(navigator.getClassKey());
        }
        navigator.setSelected(false);

        final ClcIcon clcIcon;
        if (icon == null)
        {
            clcIcon = EmptyIcon.getInstance();
        }
        else
        {
            clcIcon = new SimpleClcIcon(icon);
        }

        navigatorContainer = new JPanel();
        navigatorContainer.setLayout(new BorderLayout());
        navigatorContainer.add(navigator.getNavigatorToolbar(), BorderLayout.NORTH);
        navigatorContainer.add(navigator.getComponent(), BorderLayout.CENTER);
        // The tab's content is the navigator's toolbar above its component.
        VerticalTab tab = new VerticalTab(navigatorContainer,
                                          clcIcon,
                                          navigator.getName());
        navigatorTabs.addTab(tab);

        // Two nested invokeLater calls put the registration behind the events already on the queue
        // and the events those post in turn.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        workbenchManager.getMainFrame().registerCurrentObjectsContainer(navigator.getComponent(), navigator);
                    }

                });

            }
        });
    }

    @Override
    public EditorArea getEditorArea()
    {
        return editorArea;
    }

    @Override
    public Serializable getUserState()
    {
        // The keys must match the ones setUserState reads. The values are boxed Booleans and
        // Integers, plus the nested toolbox and editor-area states.
        State retval = new State();
        retval.put("workbenchpanelvisible", workbenchPanelVisible);
        retval.put("calcstate", toolboxPanel.getUserState());
        retval.put("calcvisible", calculationVisible);
        retval.put("dividerlocation", mainSplitterLocation);
        retval.put("editorareastate", editorArea.getUserState());
        retval.put("leftsplitter", calculationSplitterLocation);
        retval.put("navigatorindex", navigatorTabs.getSelectedIndex());
        return retval.asSerializable();
    }

    @Override
    public void setUserState(final Serializable image)
    {
        final State state = State.fromSerializable(image);
        // Restoring runs on the event thread in stages: toolbox, toolbox visibility and navigator
        // first; then the editor views under a busy window; then the layout refresh and
        // doneLaunching last.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Only the stored value changes here. showCalculationArea on the next lines
                // applies it through refreshLayout when the toolbox is visible.
                calculationSplitterLocation = (Integer) state.get("leftsplitter", Integer.class);
                toolboxPanel.setUserState((Serializable) state.get("calcstate", Serializable.class));
                showCalculationArea((Boolean) state.get("calcvisible", Boolean.class));
                // A navigator index that cannot be selected is only logged, so the rest of the
                // state is still restored.
                try
                {
                    navigatorTabs.select((Integer) state.get("navigatorindex", Integer.class));
                }
                catch (Exception e)
                {
                    logger.log(Level.WARNING,
                               "Can't set user state", e);
                }
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BusyWindow.showBusyMessage("Loading Views", workbenchManager.getCurrentMainFrame(), new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                editorArea.setUserState((Serializable) state.get("editorareastate", Serializable.class));
                                // Defaults to true, so a state without this key shows the
                                // workbench panel.
                                showWorkbenchPanel((Boolean) state.get("workbenchpanelvisible", Boolean.class, true));

                                // This is assigned after showWorkbenchPanel, whose refreshLayout
                                // still uses the old location. The last refreshLayout applies the
                                // restored one.
                                mainSplitterLocation = (Integer) state.get("dividerlocation", Integer.class);

                                // Empty sub-areas are merged first. If what remains is one unsplit
                                // area with no editors, the idle panel is shown.
                                editorArea.fusionateIfEmptyRecursively();
                                if (!(editorArea.isSplit()) && editorArea.getEditorList().size() == 0)
                                {
                                    editorArea.fireEmpty(true);
                                }

                                editorArea.setCurrentRecursively();
                                // The final refresh and the launch-done signal wait one more event
                                // turn, after the restored views have been set up.
                                SwingUtilities.invokeLater(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        refreshLayout();
                                        workbenchManager.doneLaunching();
                                    }

                                });

                            }
                        });
                    }

                });
            }
        });
    }

    @Override
    public void addTabListener(WorkspaceViewTabListener listener)
    {
        tabListeners.add(listener);
    }

    @Override
    public void removeTabListener(WorkspaceViewTabListener listener)
    {
        tabListeners.remove(listener);
    }

    @Override
    public int getCurrentNavigatorIndex()
    {
        return navigatorTabs.getSelectedIndex();
    }

    @Override
    public void setCurrentNavigatorIndex(int index)
    {
        navigatorTabs.select(index);
    }

    /**
     * NavigatorTabs calls this after every tab change. The index is read again for each listener.
     */
    final void fireNavigatorTabSelected()
    {
        for (WorkspaceViewTabListener listener : tabListeners)
        {
            listener.navigatorTabSelected(getCurrentNavigatorIndex());
        }
    }

    @Override
    public void edit(final ClcObject[] models, final Editor editor)
    {
        // A single ClcXml model is not opened here: the method returns before any editor is
        // initialised.
        if (models != null && models.length == 1 && models[0] instanceof ClcXml)
        {
            return;
        }
        editing = true;

        // One memory handler, carrying the not-enough-memory message, wraps both the init step and
        // the later steps that add the editor and give it focus.
        final MemoryUtil.MemoryHandler memHandler = MemoryUtil.createMemoryHandler(workbenchManager, "Not enough memory to open view");
        memHandler.handle(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    editor.init(workbenchManager,
                                models,
                                workbenchManager.getWorkspaceManager().getCurrentWorkspace());
                }
                catch (Exception e)
                {
                    // If init fails, the editor is cleaned up. The finally block shows the error
                    // dialog even when cleanup throws.
                    try
                    {
                        editor.cleanup();
                    }
                    finally
                    {
                        // show the exception dialog 
                        GuiExceptionHandler handler = (GuiExceptionHandler) workbenchManager.getExceptionHandlerRegister().getHandler(e.getClass());
                        handler.showOperationFailedDialog(workbenchManager.getCurrentMainFrame(),
                                                          e,
                                                          "Failed to open editor",
                                                          "Could not open editor.");
                    }
                }
            }
        });

        if (!editing)
        {
            return;
        }

        // the editor may have been cleaned up during init
        if (editor.isCleanedUp())
        {
            return;
        }

        // The target area is read when this runnable runs, so the editor goes to whichever area is
        // current at that moment.
        memHandler.handleLater(new Runnable()
                               {
                                   @Override
                                   public void run()
                                   {
                                       // if we have a current editor area we add it there
                                       if (workspace.getCurrentEditorArea() != null)
                                       {
                                           // An existing current area only gets addEditor. Only
                                           // the fallback below also makes the editor current and
                                           // the main area the workspace's current area.
                                           workspace.getCurrentEditorArea().addEditor(editor);
                                       }
                                       else
                                       {
                                           // else we show it in the normal editor area
                                           editorArea.addEditor(editor);
                                           editorArea.setCurrentEditor(editor);
                                           WorkspacePanel.this.workspace.setCurrentEditorArea(WorkspacePanel.this.editorArea);
                                       }

                                       // Focus is requested in a further deferred step, after the
                                       // editor has been added to an area.
                                       final JComponent comp = editor.getModelView();

                                       memHandler.handleLater(new Runnable()
                                       {
                                           @Override
                                           public void run()
                                           {
                                               comp.requestFocusInWindow();
                                           }
                                       }
                                                             );
                                   }
                               }
                              );
    }

    @Override
    public ToolboxView getCalculationPanel()
    {
        return toolboxPanel;
    }

    @Override
    public void initCalculationActions()
    {
        toolboxPanel.delayedInitAll();
    }

    @Override
    public boolean isWorkbenchPanelVisible()
    {
        // Zooming hides the workbench panel for callers without changing the stored flag.
        return workbenchPanelVisible && !isZoomed();
    }

    @Override
    public void showWorkbenchPanel(boolean show)
    {
        workbenchPanelVisible = show;
        refreshLayout();
    }

    private void refreshLayout()
    {
        // While zoomed the panel holds only the zoomed view, so nothing is rearranged. Setters
        // still store their flags.
        if (zoomed)
        {
            return;
        }
        adjustingLayout = true;
        if (isWorkbenchPanelVisible())
        {
            // Toolbox shown: navigation sits above the toolbox in calculationSplitter. That
            // splitter becomes mainSplitter's left side with the remembered divider.
            if (isCalculationVisible())
            {
                calculationSplitter.setLeftComponent(navigationPanel);
                mainSplitter.setLeftComponent(calculationSplitter);
                calculationSplitter.setDividerLocation(calculationSplitterLocation);
            }
            else
            {
                // Toolbox hidden: navigation fills a fresh panel with the toolbox title strip
                // below it. Adding navigationPanel here takes it out of calculationSplitter,
                // because a Swing component has one parent.
                final JPanel panel = new JPanel(new BorderLayout());
                panel.add(navigationPanel, BorderLayout.CENTER);
                panel.add(toolboxTitlePanel, BorderLayout.SOUTH);
                mainSplitter.setLeftComponent(panel);
            }
            // Restores the divider width that the collapsed branch set to 0, before reapplying the
            // remembered position.
            mainSplitter.setDividerSize(mainDividerSize);
            mainSplitter.setDividerLocation(mainSplitterLocation);
        }
        else
        {
            // Collapsed: only the arrow strip shows, with a zero-width divider.
            mainSplitter.setLeftComponent(collapsedWorkbenchPanel);
            mainSplitter.setDividerSize(0);
        }
        adjustingLayout = false;
        // validate lays out the components that were just swapped in.
        validate();
    }
}
