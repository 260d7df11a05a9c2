/*
 * Builds the application's main window, which holds a rebuildable toolbar and menu bar, a
 * swappable workspace view and a status bar, and tracks which registered current-objects container
 * holds keyboard focus. Status text, progress and plugin widgets are broadcast to every registered
 * StatusPanelHandler, not just the main one. Bubble messages are queued and faded in and out one
 * at a time on a glass pane by a Swing timer. Window bounds and state are saved and restored
 * through the user settings manager, and when an algorithm action changes in the action list, the
 * toolbar and menus are rebuilt once on the event thread.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.framework.toolbar.ClcToolbar;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorspaceManagerListenerAdapter;
import com.zalvevio.api.free.util.ScreenUtil;
import com.zalvevio.api.free.workbench.MainFrame;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.action.ActionManagerImpl;
import com.zalvevio.framework.components.ClcToolbarImpl;
import com.zalvevio.framework.components.ThinProgressBar;
import com.zalvevio.framework.workspace.toolbox.ToolboxTabManagerImpl;
import com.zalvevio.plugins.persistencemodelnavigator.ShowAllRecycleBinsAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ApplicationFrame extends MainFrame implements Cleanupable {
    /**
     * Default serial version UID.
     */
    private static final long serialVersionUID = -8360711809816679876L;
    /**
     * Key under which the user settings manager stores this frame's bounds and window state;
     * getUserStateKey returns it.
     */
    private static final String USER_SETTINGS_ID = "mainframe";
    private static final String IDLE_STRING = "Idle...";
    private JPanel mainPanel;
    /**
     * Pending bubble messages, each a two-element list of title then message; postMsgsFromQueue
     * takes the head first, and hideMessageBubble replaces the whole queue with an empty list.
     */
    private List<List<String>> msgQueue = new ArrayList<List<String>>();
    /**
     * Set while a bubble's fade timer runs; postMsgsFromQueue shows nothing new while it is true,
     * so extra messages just wait in the queue.
     */
    private boolean isShowingMsg = false;
    private final ClcGlassPane glassPane;
    private ClcToolbar toolBar;
    private JMenuBar menuBar;
    private final WorkbenchManager manager;

    /**
     * Container for which latestFocusOwnerInCurrentObjectsContainer was last computed; when the
     * current container differs, the remembered owner is reloaded from focusOwners.
     */
    private CurrentObjectsContainer currentObjectsContainerForLatestFocusOwner = null;
    private JComponent latestFocusOwnerInCurrentObjectsContainer = null;
    /**
     * Last bounds seen while the frame was in NORMAL state, so that saving while maximized stores
     * the size the window returns to when restored.
     */
    protected Rectangle latestNonMaximizedWindowBounds = null;

    private MessageRectangle msgRectangle;
    private JPanel workspacePanel;

    /**
     * Identity of whoever posted the current status text; clearPostedInformation only blanks the
     * text when its caller is this same object.
     */
    private Object postedInformationOwner = NULLINFORMATIONOWNER;
    private boolean mutedPostInformation = false;
    private ActionManagerImpl.ActionListListener actionListListener;
    /**
     * True while a toolbar and menu rebuild is queued on the event thread, so a burst of
     * action-list events produces a single rebuild.
     */
    private AtomicBoolean refreshInQueue = new AtomicBoolean(false);
    private ApplicationFrame.StatusPanelHandler mainStatusPanelHandler;


    /**
     * Every status panel that receives progress, information and reset updates; copy-on-write so
     * handlers may be added or removed while a broadcast loop iterates.
     */
    private final List<StatusPanelHandler> statusPanelUpdaters = new CopyOnWriteArrayList<StatusPanelHandler>();

    /**
     * Maps a registered component to the container it stands for; lookups start at any component
     * and walk up to the nearest registered ancestor.
     */
    private final Map<JComponent, CurrentObjectsContainer> registeredContainers = new HashMap<JComponent, CurrentObjectsContainer>();
    /**
     * Focus owner remembered per container, so switching back to a container yields the component
     * that last had focus inside it.
     */
    private final Map<CurrentObjectsContainer, JComponent> focusOwners = new HashMap<CurrentObjectsContainer, JComponent>();
    /**
     * Plugins applied to every status panel, including panels created later through
     * newStatusPanel.
     */
    private final List<StatusPanelPlugin> statusPanelPlugins = new ArrayList<StatusPanelPlugin>();

    private final JPanel applicationPanel;
    /**
     * One-shot timer that blanks the status text; it is stopped or replaced on every post so an
     * older timer cannot wipe newer text.
     */
    private Timer timer;

    private static final String UKEY_WIDTH = "width";
    private static final String UKEY_HEIGHT = "height";
    private static final String UKEY_X = "x";
    private static final String UKEY_Y = "y";
    private static final String UKEY_WINSTATE = "winstate";

    /**
     * Constructor.
     * @param title the window title.
     * @param manager the workbench manager.
     * @throws HeadlessException if running in a headless environment.
     */
    ApplicationFrame(String title, WorkbenchManager manager) throws HeadlessException {
        // init builds the toolbar, menus and main panel before the glass pane exists, so nothing
        // in init may use glassPane.
        super(title);
        this.manager = manager;
        applicationPanel = new JPanel();
        applicationPanel.setLayout(new BorderLayout());
        init();

        // The frame cannot be resized below 800 by 570 pixels.
        setMinimumSize(new Dimension(800, 570));

        glassPane = new ClcGlassPane();
        setGlassPane(glassPane);

        // Keeps latestNonMaximizedWindowBounds current on every move or resize, but only while the
        // state is NORMAL, so maximizing does not overwrite the remembered size.
        addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) {
                boundsChanged();
            }

            public void componentResized(ComponentEvent e) {
                boundsChanged();
            }

            private void boundsChanged() {
                if (isWindowStateNormal(getExtendedState())) {
                    // getLocationOnScreen throws when the frame is not showing, so the
                    // parent-relative location is used instead before the frame is displayed.
                    Point location = isShowing() ? getLocationOnScreen() : getLocation();
                    latestNonMaximizedWindowBounds = new Rectangle(location, getSize());
                }
            }
        });
    }

    /**
     * Runs on mouse release over a bubble: while the glass pane is visible it discards every
     * queued message, and it hides the pane only when the release point falls inside the pane's
     * bounds.
     */
    private void hideMessageBubble(final MouseEvent e) {
        if (glassPane.isVisible()) {
            if (msgQueue != null && msgQueue.size() > 0) {
                msgQueue = new ArrayList<List<String>>();
            }

            Rectangle rect = glassPane.getBounds();
            if (e.getX() >= rect.getX() && e.getX() <= rect.getX() + rect.getWidth()
                    && e.getY() >= rect.getY() && e.getY() <= rect.getY() + rect.getHeight()) {
                glassPane.setVisible(false);
            }
        }
    }

    /**
     * The toolbar is created first because initMenuAndToolBar passes it to each action group when
     * building menus; the main panel is added after both.
     */
    private void init() {
        initToolBar();
        initMenuAndToolBar();
        initMainPanel();

        applicationPanel.add(mainPanel, BorderLayout.CENTER);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(applicationPanel, BorderLayout.CENTER);

        // Registers this frame so its state is saved and restored through getUserStateKey,
        // getUserState and setUserState.
        manager.getUserSettingsManager().addUserSettingsSupportObj(this);

        KeyboardFocusManager kmanager = KeyboardFocusManager
                .getCurrentKeyboardFocusManager();

        final KeyboardFocusManager finalKManager = kmanager;
        // On each change of the permanent focus owner, the remembered owner for the current
        // container is refreshed before the cross-container check below.
        kmanager.addPropertyChangeListener("permanentFocusOwner", new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                Object o = evt.getNewValue();

                updateLatestFocusOwnerInCurrentObjectsContainer();
                CurrentObjectsContainer coc = getCurrentObjectsContainer();


                // Clear the focus if the new focus owner belongs to a different container than the current one
                if (o instanceof Component && coc != null) {
                    // For example, if the current container is editor A and focus moves into a
                    // component registered under container B, the global focus owner is cleared;
                    // focus in an unregistered area gives a null ambient container and is left
                    // alone.
                    CurrentObjectsContainer ambientCoc = getAmbientCurrentObjectsContainer((Component) o);
                    if (ambientCoc != null && ambientCoc != coc) {
                        finalKManager.clearGlobalFocusOwner();
                    }
                }
            }
        });

        ActionManager actionManager = manager.getActionManager();
        // Only ActionManagerImpl offers action-list listeners; with any other action manager the
        // menus and toolbar are never rebuilt by checkRefreshNeeded.
        if (actionManager instanceof ActionManagerImpl) {
            ActionManagerImpl actionManagerImpl = (ActionManagerImpl) actionManager;
            actionListListener = actionListEvent -> checkRefreshNeeded(actionListEvent);
            actionManagerImpl.addActionListListener(actionListListener);
        }
    }

    /**
     * Removes the action-list listener added in init, if init added one; calling it twice only
     * repeats the removal.
     */
    public void cleanup() {
        ActionManager actionManager = manager.getActionManager();
        if (actionManager instanceof ActionManagerImpl && actionListListener != null) {
            ActionManagerImpl actionManagerImpl = (ActionManagerImpl) actionManager;
            actionManagerImpl.removeActionListListener(actionListListener);
        }
    }

    private CurrentObjectsContainer getCurrentObjectsContainer() {
        return manager.getWorkspaceManager().getCurrentObjectsContainer();
    }

    /**
     * This method retrieves the focus owner from the KeyboardFocusManager and sets the latestFocusOwnerInCurrentObjectsContainer accordingly.
     * In this way, focus can be traced in different areas of the UI.
     * This method makes sure to provide the most recent information about current focus within a CurrentObjectsContainer.
     */
    protected void updateLatestFocusOwnerInCurrentObjectsContainer() {
        // With no current container both cached fields are cleared; otherwise the cache is
        // reloaded on a container change and then overwritten only when the permanent focus owner
        // lies inside that container.
        CurrentObjectsContainer coc = getCurrentObjectsContainer();
        if (coc == null) {
            // No container means no focus.
            currentObjectsContainerForLatestFocusOwner = null;
            latestFocusOwnerInCurrentObjectsContainer = null;
            return;
        }

        if (coc != currentObjectsContainerForLatestFocusOwner) {
            // Container changed - we get the latest focus owner for this container.
            currentObjectsContainerForLatestFocusOwner = coc;
            latestFocusOwnerInCurrentObjectsContainer = focusOwners.get(coc);
        }

        Object focusOwner = KeyboardFocusManager
                .getCurrentKeyboardFocusManager().getPermanentFocusOwner();

        // No permanent focus owner (null) leaves the remembered owner unchanged.
        if (!(focusOwner instanceof Component)) {
            return;
        }

        CurrentObjectsContainer ambientCoc = getAmbientCurrentObjectsContainer((Component) focusOwner);
        // Focus in another container or in an unregistered area keeps the previously remembered
        // owner, so moving focus away does not erase the container's record.
        if (ambientCoc != coc) {
            // Not focused within our container.
            return;
        }

        // A focused component inside the container that is not a Swing JComponent is recorded as
        // null and stored as such in focusOwners.
        if (focusOwner instanceof JComponent) {
            latestFocusOwnerInCurrentObjectsContainer = (JComponent) focusOwner;
        } else {
            latestFocusOwnerInCurrentObjectsContainer = null;
        }
        focusOwners.put(coc, latestFocusOwnerInCurrentObjectsContainer);
    }

    /**
     * Finds the container enclosing comp and makes it current: editors through the editor manager,
     * anything else through the current workspace's container manager; returns null and changes
     * nothing when comp lies in no registered container.
     */
    public CurrentObjectsContainer resolveCurrentObjectsContainer(JComponent comp) {
        CurrentObjectsContainer container = getAmbientCurrentObjectsContainer(comp);
        if (container != null) {
            if (container instanceof Editor) {
                manager.getEditorManager().setCurrentEditor((Editor) container);
            } else {
                manager.getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().setCurrentContainer(container);
            }
            return container;
        }
        return null;
    }


    /**
     * Walks from comp up through its JComponent ancestors and returns the first one registered in
     * registeredContainers, so nested registrations resolve to the innermost; null when none is
     * registered.
     */
    private CurrentObjectsContainer getAmbientCurrentObjectsContainer(Component comp) {
        JComponent jComp = getAmbientJComponent(comp);
        while (jComp != null) {
            CurrentObjectsContainer container = registeredContainers.get(jComp);
            if (container != null) {
                return container;
            }
            jComp = getAmbientJComponent(jComp.getParent());
        }
        return null;
    }

    /**
     * Returns c itself when it is a JComponent, otherwise its nearest JComponent ancestor; null
     * for a null component or when no ancestor is a JComponent.
     */
    private static JComponent getAmbientJComponent(Component c) {
        if (c instanceof JComponent) {
            return (JComponent) c;
        }
        if (c == null) {
            return null;
        }
        Container parent = c.getParent();
        while (parent != null) {
            if (parent instanceof JComponent) {
                return (JComponent) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    public ClcToolbar getToolBar() {
        return toolBar;
    }

    private void initMainPanel() {
        this.mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());

        // Each switch to a non-null workspace swaps its view into the centre of the main panel;
        // switching to null keeps the old view.
        manager.getWorkspaceManager().addWorkspaceListener(new WorspaceManagerListenerAdapter() {
            public void workspaceChanged(Workspace oldWorkspace, Workspace newWorkspace) {
                if (newWorkspace != null) {
                    setWorkspacePanel(newWorkspace.getWorkspaceView());
                }
            }
        });
        // Fires the change once at once so the listener just added installs the current
        // workspace's view during construction.
        manager.getWorkspaceManager().fireCurrentWorkspaceChanged(null);

        // The main handler is registered like any other updater, so broadcasts such as setProgress
        // reach it through statusPanelUpdaters.
        mainStatusPanelHandler = new StatusPanelHandler(statusPanelPlugins);
        mainPanel.add(mainStatusPanelHandler.getStatusPanel(), BorderLayout.SOUTH);
        addStatusPanelUpdater(mainStatusPanelHandler);
    }

    public JMenuBar getMenu() {
        return menuBar;
    }

    /**
     * The identity check skips redundant swaps; after replacing the centre child, revalidate and
     * repaint are needed for the layout and screen to reflect the change.
     */
    public void setWorkspacePanel(JPanel workspacePanel) {
        if (this.workspacePanel == workspacePanel) {
            return; // nothing to do
        }

        if (this.workspacePanel != null) {
            mainPanel.remove(this.workspacePanel);
        }

        this.workspacePanel = workspacePanel;

        mainPanel.add(this.workspacePanel, BorderLayout.CENTER);

        this.mainPanel.revalidate();
        this.mainPanel.repaint();
    }

    public void postInformation(final String informationString, boolean clear,
                                int clearTime) {
        postInformation(informationString, clear, clearTime, NULLINFORMATIONOWNER);
    }


    /**
     * While muted the call is dropped entirely, including the owner update. When clear is set, the
     * text is blanked clearTime milliseconds later by a one-shot timer.
     */
    public void postInformation(final String informationString, boolean clear,
                                int clearTime, Object informationOwner) {
        if (mutedPostInformation) {
            return;
        }

        setPostInformation(informationString);
        this.postedInformationOwner = informationOwner;

        // For example, posting "Saved" with clear true and 3000 shows it and blanks it 3 s later;
        // a second post within those 3 s stops the first timer, so only the newest post's timer
        // fires.
        if (clear) {
            ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The timer blanks the text but leaves postedInformationOwner as it was.
                    setPostInformation("");
                }
            };

            if (timer != null) {
                timer.stop();
            }

            timer = new Timer(clearTime, listener);
            timer.setRepeats(false);
            timer.start();
        } else {
            if (timer != null) {
                timer.stop();
                timer = null;
            }
        }

    }

    public void postInformation(final String informationString) {
        postInformation(informationString, false, 0, NULLINFORMATIONOWNER);
    }

    public void postInformation(final String informationString,
                                final Object informationOwner) {
        postInformation(informationString, false, 0, informationOwner);
    }

    public Object getPostedInformationOwner() {
        return postedInformationOwner;
    }

    /**
     * Compared by identity: if owner A posts and then owner B posts, clearPostedInformation(A)
     * does nothing and B's text stays.
     */
    public void clearPostedInformation(final Object informationPoster) {
        if (postedInformationOwner == informationPoster) {
            setPostInformation(null);
            postedInformationOwner = NULLINFORMATIONOWNER;
        }
    }

    /**
     * While muted, every postInformation overload returns at once; clearPostedInformation and the
     * clear timer still work.
     */
    public void mutePostInformation() {
        this.mutedPostInformation = true;
    }

    public void unmutePostInformation() {
        this.mutedPostInformation = false;
    }

    /**
     * Returns every status panel to the idle label, hiding the description and progress bar.
     */
    public void resetStatusPanel() {
        for (StatusPanelHandler statusPanel : statusPanelUpdaters) {
            statusPanel.resetStatusPanel();
        }
    }

    /**
     * Updates the progress bar.
     *
     * @param progress    Progress in percentage between 0-100. If progress is set to -1,
     *                    you get a progressbar with a moving slider.
     * @param description Description of the running process.
     */
    public void setProgress(final int progress, final String description) {
        // Every registered handler switches from the idle label to the description and bar; for
        // example progress -1 gives an indeterminate moving bar, while 40 shows a bar 40 percent
        // full.
        for (StatusPanelHandler statusPanel : statusPanelUpdaters) {
            statusPanel.noProcessLabel.setVisible(false);
            statusPanel.processDescriptionLabel.setVisible(true);
            statusPanel.progressBar.setVisible(true);
            statusPanel.processDescriptionLabel.setText(description);
            statusPanel.progressBar.setIndeterminate(progress == -1);
            statusPanel.progressBar.setValue(progress);
        }
    }

    private void initMenuAndToolBar() {
        // Menu
        menuBar = new JMenuBar();
        // Menus are built from the top action groups and handed the current toolbar, so
        // initToolBar must have run first.
        Collection<ActionGroup> actionGroups = StaticActionGroupDefinitions.getTopActionGroups();
        Map<String, JMenu> menuCache = new HashMap<String, JMenu>();

        List<ActionGroup> sorted = new ArrayList<ActionGroup>(actionGroups);
        Collections.sort(sorted);

        // Menus are created in the groups' natural sort order and cached by class key; two groups
        // with the same key leave only the later menu in the cache.
        for (ActionGroup actionGroup : sorted) {
            JMenu menuFromGroup = actionGroup.getMenuFromGroup(toolBar, true, true);
            menuCache.put(actionGroup.getClassKey(), menuFromGroup);
        }

        // The bar is filled in the order the unsorted collection yields, and only with groups
        // marked as belonging to the menu bar.
        for (ActionGroup actionGroup : actionGroups) {
            if (actionGroup.isInMenuBar()) {
                menuBar.add(menuCache.get(actionGroup.getClassKey()));
            }
        }
        setJMenuBar(menuBar);
        // Setting the current workspace again by its own name rebuilds the workspace menu on the
        // new menu bar.
        manager.getWorkspaceManager().setCurrentWorkspace(manager.getWorkspaceManager().getCurrentWorkspace().getName()); // workspace menu

        ((ToolboxTabManagerImpl) manager.getToolboxTabManager()).initAllMenuItemsAgain(); // re-initialize the toolbox tab menu items

        ShowAllRecycleBinsAction.initShowHideAllRecycleBins(manager);
    }

    /**
     * Replacing the toolbar removes the old one from the panel and cleans it up first, so a
     * rebuild leaves exactly one toolbar in the NORTH position.
     */
    private void initToolBar() {
        if (toolBar != null) {
            applicationPanel.remove(toolBar);
            toolBar.cleanup();
        }
        toolBar = new ClcToolbarImpl(manager);
        applicationPanel.add(toolBar, BorderLayout.NORTH);
    }

    public Serializable getUserStateKey() {
        return USER_SETTINGS_ID;
    }

    /**
     * When maximized or otherwise not NORMAL and a normal size is known, the remembered normal
     * bounds are saved instead of the current ones, so a restart restores the pre-maximize size
     * while the saved state reapplies maximization.
     */
    public Serializable getUserState() {
        Dimension dim = getSize();
        // getLocationOnScreen requires the frame to be showing.
        Point p = getLocationOnScreen();

        if (!isWindowStateNormal(getExtendedState()) && latestNonMaximizedWindowBounds != null) {
            dim = latestNonMaximizedWindowBounds.getSize();
            p = latestNonMaximizedWindowBounds.getLocation();
        }

        State res = new State();
        res.put(UKEY_WIDTH, dim.width);
        res.put(UKEY_HEIGHT, dim.height);
        res.put(UKEY_X, p.x);
        res.put(UKEY_Y, p.y);

        int extendedState = getExtendedState();
        // The iconified bit is subtracted only when set; for example a state of MAXIMIZED_BOTH
        // plus ICONIFIED (6 + 1 = 7) is saved as 6.
        if ((extendedState & Frame.ICONIFIED) > 0) {
            // If the frame is iconified, we remove the attribute again.
            // We don't want to start the application with the frame being minimized again.
            extendedState -= Frame.ICONIFIED;
        }
        res.put(UKEY_WINSTATE, extendedState);

        return res.asSerializable();
    }

    /**
     * A null state leaves the frame as it is. The saved rectangle passes through
     * ScreenUtil.getBoundsWithinScreen before it is applied, and the bounds are set before the
     * extended state.
     */
    public void setUserState(Serializable state) {
        if (state != null) {
            State set = State.fromSerializable(state);
            int width = set.get(UKEY_WIDTH, Integer.class);
            int height = set.get(UKEY_HEIGHT, Integer.class);
            int x = set.get(UKEY_X, Integer.class);
            int y = set.get(UKEY_Y, Integer.class);

            Rectangle savedBounds = ScreenUtil.getBoundsWithinScreen(new Rectangle(x, y, width, height));
            setBounds(savedBounds);

            Integer windowState = set.get(UKEY_WINSTATE, Integer.class);
            setExtendedState(windowState);
            // When the restored state is not NORMAL, the restored bounds become the remembered
            // normal bounds, so saving again before any resize keeps them.
            if (!isWindowStateNormal(windowState)) {
                latestNonMaximizedWindowBounds = savedBounds;
            }
        }
    }

    /**
     * Refreshes the cache first, so the answer reflects the current container and the present
     * focus owner.
     */
    public JComponent getLatestFocusOwnerInCurrentObjectsContainer() {
        updateLatestFocusOwnerInCurrentObjectsContainer();
        return latestFocusOwnerInCurrentObjectsContainer;
    }

    /**
     * Registering a component already registered replaces its container.
     */
    public void registerCurrentObjectsContainer(JComponent component, CurrentObjectsContainer container) {
        registeredContainers.put(component, container);
    }

    /**
     * Only the component mapping is removed; a remembered focus owner for its container stays in
     * focusOwners.
     */
    public void deRegisterCurrentObjectsContainer(JComponent component) {
        registeredContainers.remove(component);
    }

    /**
     * Clears every component registration but keeps the remembered focus owners.
     */
    public void cleanContainerRegistrants() {
        registeredContainers.clear();
    }

    /**
     * Removes every component mapped to this container, however many there are, and forgets its
     * remembered focus owner.
     */
    public void deRegisterCurrentObjectsContainer(CurrentObjectsContainer container) {
        registeredContainers.values().removeAll(Collections.singletonList(container));
        focusOwners.remove(container);
    }


    /**
     * Queues the title and message and tries to show it at once; if another bubble is showing, it
     * waits until that one starts fading out.
     */
    public void postMessageFrame(String title, final String message, final int locX, final int locY,
                                 final int width, final int height) {
        ArrayList<String> l = new ArrayList<String>(2);
        l.add(title);
        l.add(message);
        msgQueue.add(l);
        postMsgsFromQueue(locX, locY, width, height, true);
    }

    /**
     * Does nothing when the queue is empty or a bubble is showing. Otherwise it shows the head
     * message at the given location and size and starts a timer that fades it; fadeIn false starts
     * the bubble fully opaque.
     */
    private void postMsgsFromQueue(final int locX, final int locY, final int width,
                                   final int height, final boolean fadeIn) {
        if (msgQueue.size() > 0 && !isShowingMsg) {
            List<String> item = msgQueue.get(0);
            String title = item.get(0);
            String msg = item.get(1);
            msgQueue.remove(0);

            // Null or empty messages are skipped by recursing to the next queued item; a null
            // title is shown as an empty string.
            if (msg == null || msg.equals("")) {
                postMsgsFromQueue(locX, locY, width, height, fadeIn);
                return;
            }

            msgRectangle = new MessageRectangle();
            msgRectangle.setLocX(locX);
            msgRectangle.setLocY(locY);
            msgRectangle.setSize(width, height);
            msgRectangle.setTitle(title == null ? "" : title);
            msgRectangle.setMessage(msg);

            msgRectangle.addMouseListener(new MouseAdapter() {
                public void mouseReleased(MouseEvent e) {
                    hideMessageBubble(e);
                }
            });

            // The glass pane holds only the current bubble.
            glassPane.removeAll();
            glassPane.add(msgRectangle);

            // The timer's action cannot refer to the local variable being initialised, so it
            // reaches its own timer through this one-element list.
            final ArrayList<Timer> al = new ArrayList<Timer>();
            // Runs every 50 ms. With fadeIn, counter climbs by 10 per tick from 0; up to 100 it
            // sets the transparency (0 to 1.0, about half a second), then it holds full opacity
            // until counter passes 600, then counts back down, fading again once it is at or below
            // 100.
            Timer timer = new Timer(50, new AbstractAction() {
                /**
                * Default serial version UID.
                */
                private static final long serialVersionUID = 5758842771261710982L;
                // counter drives the fade, delta is its step and changes sign once after passing
                // 600, and trans is the opacity in percent; without fadeIn counter starts at 300
                // and trans at 100, so the bubble appears fully opaque.
                int counter = fadeIn ? 0 : 300;
                int delta = 10;
                int trans = fadeIn ? 0 : 100;
                boolean newMessage = true;

                public void actionPerformed(final ActionEvent evt) {
                    if (msgRectangle != null) {
                        // The first tick always paints, even when counter starts at 300, so a
                        // bubble shown without fade-in appears at once.
                        if (counter <= 100 || newMessage) {
                            msgRectangle.paintImmediately();
                            newMessage = false;
                        }

                        if (counter <= 100) {
                            trans = counter;
                        }

                        msgRectangle.setTransparency((float) trans / 100);

                    }
                    counter += delta;
                    if (counter > 600) {
                        delta = -1 * delta;
                    }
                    // fadeOut is false only while descending at 100 or below with messages still
                    // queued; for example at counter 100 with delta -10 and one message waiting,
                    // the timer stops and the next message is shown opaque without fading in.
                    boolean fadeOut = (counter > 100 || delta >= 0 || msgQueue.size() <= 0);
                    // Either the fade reached below zero, at which point the bubble is dropped and
                    // the glass pane hidden, or the next message takes over as described above.
                    if (counter < 0 || !fadeOut) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // isShowingMsg is cleared on the event thread before the next
                                // message is posted, since postMsgsFromQueue refuses to start
                                // while it is true.
                                isShowingMsg = false;
                                if (counter < 0) {
                                    msgRectangle = null;
                                    glassPane.setVisible(false);
                                } else {
                                    postMsgsFromQueue(locX, locY, width, height, false);
                                }
                            }
                        });
                        al.get(0).stop();
                    }
                }
            });

            al.add(timer);
            timer.setRepeats(true);
            // Only a faded-in bubble makes the glass pane visible; a follow-on bubble reuses the
            // pane already shown.
            if (fadeIn) {
                glassPane.setVisible(true);
            }
            isShowingMsg = true;
            timer.start();
        }
    }

    @Override
    public void addStatusPanelPlugin(StatusPanelPlugin statusPanelPlugin) {
        // Duplicates are detected with equals and rejected with an IllegalArgumentException; an
        // accepted plugin is added to every existing handler and kept for handlers created later.
        if (statusPanelPlugins.contains(statusPanelPlugin)) {
            throw new IllegalArgumentException("Given StatusPanelPlugin already exists");
        }
        statusPanelPlugins.add(statusPanelPlugin);

        for (StatusPanelHandler statusPanelUpdater : statusPanelUpdaters) {
            statusPanelUpdater.addStatusPanelPlugin(statusPanelPlugin);
        }
    }

    /**
     * Updates the information label of every registered handler; null and empty text both leave
     * the label blank.
     */
    private void setPostInformation(final String text) {
        for (StatusPanelHandler statusPanel : statusPanelUpdaters) {
            statusPanel.informationLabel.setText(text);
        }
    }

    /**
     * Only the exact NORMAL state counts; any iconified or maximized bit makes the state not
     * normal.
     */
    private static boolean isWindowStateNormal(int windowState) {
        return windowState == Frame.NORMAL;
    }

    /**
     * StatusPanel which refreshes the components on the main StatusPanel (progressBar, informationLabel etc.).
     */
    public static class StatusPanelHandler {
        private JPanel statusPanel;
        private JPanel pluginStatusPanel;
        /**
         * Shown while no progress is being reported; setProgress hides it and resetStatusPanel
         * shows it again.
         */
        private final JLabel noProcessLabel = new JLabel(IDLE_STRING);
        private final JLabel processDescriptionLabel = new JLabel();
        /**
         * Always reports a width of 256 pixels, whatever size the layout gives it.
         */
        private final ThinProgressBar progressBar = new ThinProgressBar(0, 100) {
            private static final long serialVersionUID = 1L;

            public int getWidth() {
                return 256;
            }
        };
        /**
         * Each text change validates the status panel and paints it synchronously with
         * paintImmediately rather than waiting for a queued repaint; until initStatusPanel has
         * created the panel only the label text changes.
         */
        private final JLabel informationLabel = new JLabel() {
            private static final long serialVersionUID = 1L;

            public void setText(String text) {
                super.setText(text);
                if (statusPanel != null) {
                    statusPanel.validate();
                    statusPanel.paintImmediately(0, 0, statusPanel.getWidth(), statusPanel.getHeight());
                }
            }
        };

        public StatusPanelHandler(List<StatusPanelPlugin> statusPanelPlugins) {
            initStatusPanel(statusPanelPlugins);
        }

        public JPanel getStatusPanel() {
            return statusPanel;
        }

        /**
         * Lays out one grid row pair: a 1 by 22 spacer for minimum height, the plugin panel, the
         * idle label, the description above the progress bar, a stretching filler and the
         * information label at the right edge.
         */
        private void initStatusPanel(List<StatusPanelPlugin> statusPanelPlugins) {
            {
                statusPanel = new JPanel();

                statusPanel.setLayout(new GridBagLayout());
                int x = 0;

                // Add a dummy panel to ensure the minimum height of the statusPanel.
                JPanel minimumStatusHeightDummyPanel = new JPanel();
                minimumStatusHeightDummyPanel.setPreferredSize(new Dimension(1, 22));

                statusPanel.add(minimumStatusHeightDummyPanel, new GridBagConstraints(x++, 0, 1,
                        1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));


                {
                    pluginStatusPanel = new JPanel();
                    pluginStatusPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 1));

                    statusPanel.add(pluginStatusPanel, new GridBagConstraints(x++, 0, 1,
                        2, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
                }

                statusPanel.add(noProcessLabel, new GridBagConstraints(x++, 0, 1,
                        2, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(1, 3, 0, 0), 0, 0));

                // x is not incremented here, so the description (row 0) and the progress bar (row
                // 1) share one column.
                statusPanel.add(processDescriptionLabel, new GridBagConstraints(x, 0, 1, 1,
                        0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(1, 3, 0, 0), 0, 0));

                statusPanel.add(progressBar, new GridBagConstraints(x++, 1, 1, 1,
                        0.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 3, 1, 0), 0, 0));

                // Weight 2.0 gives this filler all spare width, pushing the information label to
                // the right edge.
                statusPanel.add(new JPanel(), new GridBagConstraints(x++, 0, 1,
                        2, 2.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(1, 3, 0, 0), 0, 0));

                // Right inset is 3 pixels, or 18 on macOS.
                int right = 3;
                if (Platform.getCurrentPlatform() == Platform.MAC) {
                    // adjust so that it fits with OS Xs resize widget
                    right = 18;
                }

                statusPanel.add(informationLabel, new GridBagConstraints(x++, 0, 1, 1, 0.0,
                        0.0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0,
                        right), 0, 0));

                // Starts in the idle state before any plugins are added.
                resetStatusPanel();

                for (StatusPanelPlugin statusPanelPlugin : statusPanelPlugins) {
                    addStatusPanelPlugin(statusPanelPlugin);
                }
            }
        }

        /**
         * Ordered by preferred location, ascending; plugins with equal preferred locations compare
         * as the same key, so the map holds one component per location.
         */
        private final SortedMap<StatusPanelPlugin, JComponent> statusPanelPluginsToComponents = new TreeMap<StatusPanelPlugin, JComponent>(new Comparator<StatusPanelPlugin>() {
            public int compare(StatusPanelPlugin o1, StatusPanelPlugin o2) {
                return o1.getPreferredLocation() - o2.getPreferredLocation();
            }
        });

        /**
         * Asks the plugin for a new component on every call, then rebuilds the plugin panel in
         * location order.
         */
        public void addStatusPanelPlugin(StatusPanelPlugin statusPanelPlugin) {
            JComponent component = statusPanelPlugin.createPluginJComponent();
            statusPanelPluginsToComponents.put(statusPanelPlugin, component);
            repopulatePluginStatusPanel();
        }

        /**
         * Throws IllegalArgumentException when the plugin has no component here, whether never
         * added or already removed.
         */
        public void removeStatusPanelPlugin(StatusPanelPlugin statusPanelPlugin) {
            JComponent component = statusPanelPluginsToComponents.remove(statusPanelPlugin);
            if (component == null) {
                throw new IllegalArgumentException("given statusPanelPlugin not added or removed twice.");
            }
            repopulatePluginStatusPanel();
        }

        /**
         * Clears and refills the plugin panel so components always appear left to right in
         * preferred-location order.
         */
        private void repopulatePluginStatusPanel() {
            pluginStatusPanel.removeAll();
            for (Map.Entry<StatusPanelPlugin, JComponent> entry : statusPanelPluginsToComponents.entrySet()) {
                JComponent component = entry.getValue();
                pluginStatusPanel.add(component);
            }
            statusPanel.validate();
        }

        /**
         * Shows the idle label and hides the description and progress bar.
         */
        private void resetStatusPanel() {
            noProcessLabel.setVisible(true);
            processDescriptionLabel.setVisible(false);
            progressBar.setVisible(false);
        }

    }

    /**
     * Adding the same handler twice makes broadcasts reach it twice, since the list allows
     * duplicates.
     */
    public void addStatusPanelUpdater(StatusPanelHandler statusPanel) {
        statusPanelUpdaters.add(statusPanel);
    }

    public void removeStatusPanelUpdater(StatusPanelHandler statusPanel) {
        statusPanelUpdaters.remove(statusPanel);
    }

    /**
     * The new handler gets every plugin added so far, but receives broadcasts only after it is
     * passed to addStatusPanelUpdater.
     */
    public StatusPanelHandler newStatusPanel() {
        return new StatusPanelHandler(statusPanelPlugins);
    }

    /**
     * Only events whose source is an AlgoAction trigger a rebuild; all other sources are ignored.
     */
    private void checkRefreshNeeded(ActionManagerImpl.ActionListEvent event) {
        Object source = event.getSource();
        boolean refreshNeeded = false;
        if (source instanceof AlgoAction) {
            refreshNeeded = true;
        }

        if (refreshNeeded) {
            // compareAndSet lets only the first event of a burst queue the rebuild; later events
            // find the flag set and do nothing.
            if (refreshInQueue.compareAndSet(false, true)) {
                SwingUtilities.invokeLater(() -> {
                    // The flag is reset before rebuilding, so an event arriving during the rebuild
                    // queues another one rather than being lost.
                    refreshInQueue.set(false);
                    initToolBar();
                    initMenuAndToolBar();
                    validate();
                });
            }
        }
    }

}
