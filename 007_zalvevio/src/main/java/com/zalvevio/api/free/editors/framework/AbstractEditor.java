package com.zalvevio.api.free.editors.framework;

import com.zalvevio.api.base.framework.Identifiable;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelException;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelGroup;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelNoVisualChangeEvent;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.SimpleClcIcon;
import com.zalvevio.api.free.gui.theme.ClcThemeColor;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.slf4j.Logger;

@SuppressWarnings("PMD.TooManyMethods")
public abstract class AbstractEditor implements Editor, Identifiable {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "AbstractEditor");

    /**
     * Name of the model view component.
     */
    public static final String MODEL_VIEW_NAME = "model view";

    /**
     * Shared by all editors, so each started editor gets its own number for the log lines.
     */
    private static final AtomicInteger EDITOR_COUNT = new AtomicInteger(0);
    private final EditorContextFactory contextFactory;
    private EditorContext context;
    private GroupedEditorsContext groupedEditorsContext = new DefaultGroupedEditorsContext();

    /**
     * The manager for this editor
     */
    protected WorkbenchManager manager;

    private int editorNumber;

    /**
     * The models of this editor, as returned by {@link #replaceModels(ClcObject[])}.
     */
    private ClcObject[] models;

    /**
     * Stays null until setCurrentObjects is called.
     */
    private ClcObject[] currentObjects = null;

    private Class<?>[] currentObjectTypes = null;

    private final Collection<EditorListener> listeners = new ArrayList<EditorListener>();

    private final Collection<Runnable> cleanupHooks = new ArrayList<Runnable>(0);

    private boolean editorSettingsPanelVisible = false;

    private PaletteManager sidePanelPaletteManager;

    private final List<ClcObjectListener> dirtyObjectListeners = new ArrayList<ClcObjectListener>();

    private JPanel editorView = null;
    private JComponent modelView = null;
    private JComponent toolsPanel = null;
    /**
     * True between startEditor and stopEditor. It keeps usage increases and decreases paired.
     */
    private boolean hasIncreasedUsage = false;
    private boolean isCleanedUp = false;
    private boolean isFrontMost = false;
    private boolean errorComponentSet = false;
    /**
     * A state transferred before init, held until the default settings have been applied.
     */
    private Serializable transferredState;
    private boolean hasChangedUserState = false;
    /**
     * Depth of nested model update blocks. It is never negative.
     */
    private int modelUpdateBlocksStarted = 0;

    private HelpBroker pluginHelpBroker = null;
    private String pluginHelpId = null;

    private PopupTrigger popupTrigger;

    /**
     * Copy-on-write, so listeners may add or remove themselves while being notified.
     */
    private final List<EditorSettingsPanelExpansionListener> editorSettingsPanelExpansionListeners = new CopyOnWriteArrayList<EditorSettingsPanelExpansionListener>();

    private State editorSettingsPanelLayoutFactoryState;

    private JPanel editorSettingsPanel = null;

    private JPanel editorSettingsTools = null;

    private boolean hasEditorSettings = false;

    private SidePanel sidePanel;

    private SidePanelGroup sidePanelGroup;

    /**
     * Constructor with a given context factory.
     *
     * @param c context factory
     */
    protected AbstractEditor(EditorContextFactory c) {
        contextFactory = c;
    }

    /**
     * Constructor using the workbench context factory.
     */
    protected AbstractEditor() {
        this(EditorContextFactory.WORKBENCH);
    }

    @Override
    public final void init(EditorInitInput editorInitInput) {
        initContext(editorInitInput.getManager(), editorInitInput.getEditorWorkspace());
        // Replaces the default grouped context created at field initialisation.
        groupedEditorsContext = editorInitInput.getGroupedEditorsContext();
        // The palette manager must exist before init(objects), because addSidePanelViews called
        // from initEditorInstance and the queued tasks use it.
        sidePanelPaletteManager = PaletteManagerFactory.getInstance().createManager(this);

        ClcObject[] objects = editorInitInput.getObjects();
        // With no objects the per-model start-up is skipped entirely. models stays null, no usage
        // is raised and no tasks are queued; getObject then returns null.
        if (objects.length > 0) {
            init(objects);
        }
    }

    protected final void initContext(WorkbenchManager m, Workspace w) {
        context = contextFactory.createContext(m, w);
    }

    private final void init(ClcObject[] m) {
        manager = context.getManager();

        // replaceModels runs before everything else, so validateInit, initEditorInstance, usage
        // counting and the current objects all see the replaced array.
        models = replaceModels(m);

        final String logString = getLogString(m);
        editorNumber = EDITOR_COUNT.incrementAndGet();
        context.logAction("Starting " + getName() + " Editor #" + editorNumber + " with " + logString);

        // The usage is registered with the objects exactly as passed in, while everything else
        // from here on uses the models returned by replaceModels.
        context.registerUsage(this, m);
        // Every element must be non-null: listeners are fired and then the object types are taken
        // from each element's runtime class.
        setCurrentObjects(models);
        startEditor();
        try {
            // A rejected set of models returns after logging. No tasks are queued, no instance is
            // initialised and no update block is opened, but the usage counts stay raised until
            // stopEditor runs.
            if (!validateInit(context.getManager(), models)) {
                context.logAction("Initialization of " + getName() + " Editor #" + editorNumber);
                return;
            }

            // This block is ended by the last task queued below. Tasks passed to invokeLater run
            // in the order they were queued, so the editorLoaded, visibility and default-settings
            // tasks all run while the block is still open, and listeners held back by it update
            // once at the end.
            startModelUpdateBlock(); // balanced by SwingUtilities.invokeLater

            initEditorInstance(context.getManager(), models, context.getWorkspace());
            // Each queued task first checks isValid, because by the time it runs the editor may
            // have been cleaned up or switched to an error view. A failure inside a task turns
            // into the error view rather than escaping into the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (!isValid()) {
                        return;
                    }

                    try {
                        editorLoaded();
                        sidePanelPaletteManager.revalidate();
                    } catch (final RuntimeException exc) {
                        setErrorView(exc);
                    }
                }
            });
            // The factory layout is captured right after initEditorInstance has added its side
            // panel views, and before any saved or default settings are applied by the later
            // tasks. applyFactorySidePanelSettings reloads exactly this snapshot.
            editorSettingsPanelLayoutFactoryState = sidePanelPaletteManager.save();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (!isValid()) {
                        return;
                    }

                    setPrefVisibility(isPrefVisible());
                }
            });
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {

                    // Settings are applied in order of precedence: the view state saved for the
                    // first model, then the context's named default settings, then the factory
                    // layout. An empty named state also falls back to the factory layout.
                    if (!isValid() || !context.applyDefaultSettings()) {
                        return;
                    }
                    try {
                        SidePanel sp = getSidePanel();
                        State objectViewState = ObjectViewState.loadDefaultViewState(models[0], getClassKey());
                        if (objectViewState == null) {
                            String defaultSettings = context.getDefaultSettingsName(AbstractEditor.this);
                            if (defaultSettings != null && sp != null) {
                                State state = context.getDefaultSettings(AbstractEditor.this);
                                if (state.isEmpty()) {
                                    applyFactorySidePanelSettings();
                                } else {
                                    sp.getSidePanelGroup().setSidePanelStates(state);
                                }

                            } else if (sp != null) { // set Factory settings
                                applyFactorySidePanelSettings();
                            }
                        } else {
                            sp.getSidePanelGroup().setSidePanelStates(objectViewState);
                        }
                        // Applying defaults fires side panel events that mark user state as
                        // changed, so the flag is reset afterwards. Only changes made later by the
                        // user count.
                        hasChangedUserState = false;
                        // A state transferred before the context existed is applied after the
                        // defaults, so it wins over them. It is applied only if this task gets
                        // this far.
                        if (transferredState != null) {
                            setUserState(transferredState);
                            transferredState = null;
                        }
                    } catch (final RuntimeException exc) {
                        setErrorView(exc);
                    }
                }
            });
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (!isValid()) {
                        return;
                    }

                    endModelUpdateBlock();
                }
            });

        } catch (final RuntimeException exc) {
            stopEditor();
            throw exc;
        }
    }

    /**
     * Builds the object summary used in the start-up log line. With one object of class a.b.Seq
     * named "abc" and size "10 bp" it gives "Seq (abc/10 bp)". With three objects it gives "3
     * objects".
     */
    private String getLogString(ClcObject[] m) {
        final StringBuilder sb = new StringBuilder();
        if (m == null) {
            sb.append("null");
        } else if (m.length == 0) {
            sb.append("zero objects");
        } else if (m.length == 1) {
            if (m[0] == null) {
                sb.append("null object");
            } else {
                final String className = m[0].getClass().getName();
                final int lastDotIndex = className.lastIndexOf('.');
                // Keeps the class name after the last dot. A name without a dot, or one ending in
                // a dot, is kept whole.
                sb.append(0 <= lastDotIndex && lastDotIndex + 1 < className.length() ? className.substring(lastDotIndex + 1) : className);

                try {
                    String name = m[0].getName();
                    String size = m[0].getSizeDescription();
                    sb.append(" (").append(name);
                    if (size != null) {
                        sb.append("/").append(size);
                    }
                    sb.append(")");
                } catch (Exception e) {
                    LOGGER.warn("", e);
                }
            }
        } else {
            sb.append(m.length + " objects");
        }
        return sb.toString();
    }

    @Override
    public ClcObject[] getEditingObjects(boolean isDragging) {
        return models;
    }

    /**
     * This method is called during startup after the {@link #getContext()} method can be called but before {@link #validateInit(WorkbenchManager,
     * ClcObject[])} and {@link #initEditorInstance(WorkbenchManager, ClcObject[], Workspace)} have been called. By default the method returns
     * {@code newModels}, but subclasses may override this method if needed.
     *
     * @param newModels new models
     * @return models for this editor
     */
    protected ClcObject[] replaceModels(ClcObject[] newModels) {
        return newModels;
    }

    /**
     * The method should validate that the given models are valid for this editor. If this is the case, <code>true</code> should be returned,
     * otherwise <code>false</code>.
     * <p>
     * The models passed here are the ones returned by {@link #replaceModels(ClcObject[])}; they are also passed to
     * {@link #initEditorInstance(WorkbenchManager, ClcObject[], Workspace)}, which is called later.
     * </p>
     *
     * @param manager manager
     * @param m array of models
     * @return whether validation was succesful
     */
    protected boolean validateInit(WorkbenchManager manager, ClcObject[] m) {
        return true;
    }

    /**
     * Override to perform initialization when this editor is activated. By default does nothing.
     * <p>
     * This method is called during {@link #init(ClcObject[])}.
     * </p>
     *
     * @param manager manager
     * @param m array of models
     * @param w workspace
     */
    protected void initEditorInstance(WorkbenchManager manager, ClcObject[] m, Workspace w) {
    }

    /**
     * Start a model update block. This causes some listeners to control the model and not respond to the changes made inside the block. This may
     * speed up the block greatly, but the listeners will not update before the block ends.
     * <p>
     * It is important to call {@link #endModelUpdateBlock()} once for each time this method is called. Otherwise no listening will occur.
     * </p>
     */
    public final void startModelUpdateBlock() {
        // A nesting counter: blocks may be started several times and each start needs its own end.
        modelUpdateBlocksStarted++;
    }

    /**
     * Check if a model update block has been started in this editor.
     *
     * @return <code>true</code> if a model update block has been started, <code>false</code> otherwise.
     */
    public final boolean isInModelUpdateBlock() {
        return modelUpdateBlocksStarted > 0;
    }

    /**
     * Stop the model update block originally started by {@link #startModelUpdateBlock()}.
     * <p>
     * {@link #modelUpdateBlockEnded()} is called after all update blocks have been stopped, so listeners have to be reattached/updated here.
     * </p>
     */
    public final void endModelUpdateBlock() {
        // An end without a matching start throws, so the counter never goes below zero.
        if (modelUpdateBlocksStarted == 0) {
            throw new IllegalStateException("No model update block started");
        }
        modelUpdateBlocksStarted--;
        // modelUpdateBlockEnded runs only when the outermost block ends. For example, start,
        // start, end, end calls it once, after the second end.
        if (modelUpdateBlocksStarted == 0) {
            modelUpdateBlockEnded();
        }
    }

    /**
     * Called when a model update block has ended, for a single call of {@link #startModelUpdateBlock()} (or possible multiple nested calls). Override
     * this method to do logic after a listener has been stopped, for example.
     * <p>
     * The method by default does nothing.
     * </p>
     */
    protected void modelUpdateBlockEnded() {
        // May be implemented in subclasses
    }

    /**
     * Retrieve a user state object for this editor. The primary purpose of this method is to transfer user settings between editors, for example as
     * preferences of the next editor instance(s). Examples are settings like column width, font, color settings, etc. It is up to the subclass to
     * define the state which is saved.
     *
     * @return a user state object, or <code>null</code> if this editor is not valid
     */
    @Override
    public final Serializable getUserState() {
        // Returns null once the editor is cleaned up or shows an error.
        if (!isValid()) {
            return null;
        }

        return getEditorState().asSerializable();
    }

    /**
     * Override in subclasses to return current state of this editor. The default implementation returns an empty state. If needed, implement this
     * method and {@link #setEditorState(State)}.
     *
     * @return current state of this editor
     */
    protected State getEditorState() {
        return new State();
    }

    /**
     * Called from {@code #setUserState(java.io.Serializable) } and {@link #transferUserState(java.io.Serializable)}. Override this method to update the
     * editor to the given state.
     *
     * @param state state to set into this editor
     */
    @SuppressWarnings("PMD.UnusedFormalParameter")
    protected void setEditorState(State state) {
    }

    @Override
    public final void setUserState(Serializable state) {
        // The state is ignored while the editor is invalid.
        if (isValid()) {
            setEditorState(State.fromSerializable(state));
        }

    }

    @Override
    public void transferUserStateFrom(Class<? extends Editor> type, Serializable state) {
        // The class must match exactly. Subclasses and superclasses of the given type do not
        // receive the state.
        if (type == this.getClass()) {
            transferUserState(state);
        }
    }

    /**
     * Transfer the given state into the editor. May transfer later if the editor has not been initiated, or set instantly if the editor is running and
     * initialized.
     *
     * @param state state to transfer
     */
    protected final void transferUserState(Serializable state) {
        // A null context means init has not run yet. The state is kept and applied by the
        // default-settings task, and only if that task runs.
        if (context == null) {
            this.transferredState = state;
        } else {
            setUserState(state);
        }
    }

    @Override
    public final void userStateChanged() {
        // The flag only goes from false to true here. It is reset to false during start-up once
        // the default settings have been applied.
        if (!hasChangedUserState) {
            hasChangedUserState = true;
        }
    }

    @Override
    public final boolean hasChangedUserState() {
        return hasChangedUserState;
    }

    @Override
    public final boolean isFrontMost() {
        return isFrontMost;
    }

    @Override
    public final void setFrontMost(boolean frontMost) {
        isFrontMost = frontMost;
    }

    @Override
    public String getClcHelpId() {
        return null;
    }

    @Override
    public final void setPluginHelp(javax.help.HelpBroker helpBroker, String helpID) {
        pluginHelpBroker = helpBroker;
        pluginHelpId = helpID;
    }

    @Override
    public final javax.help.HelpBroker getPluginHelpBroker() {
        return pluginHelpBroker;
    }

    @Override
    public final String getPluginHelpId() {
        return pluginHelpId;
    }

    @Override
    public String getSideTitle() {
        return null;
    }

    /**
     * Adds the associated {@link SidePanelView} to the editor. This method should be called from
     * {@link #initEditorInstance(WorkbenchManager, ClcObject[], Workspace) initEditorInstance}.
     *
     * @param view SideViewPanel to be added to the editor
     */
    protected final void addSidePanelView(SidePanelView view) {
        addSidePanelViews(CreateList.of(view), view);
    }

    /**
     * Adds the list of associated {@link SidePanelView}s to the editor. This method should be called from
     * {@link #initEditorInstance(WorkbenchManager, ClcObject[], Workspace) initEditorInstance}.
     *
     * @param views list of views to the editor
     * @param selectedView the view to select
     */
    protected final void addSidePanelViews(List<SidePanelView> views, SidePanelView selectedView) {
        // A null list is ignored. Any non-empty list marks this editor as having editor settings.
        if (views == null) {
            return;
        }
        sidePanelPaletteManager.addSidePanelViews(views, selectedView);
        if (!hasEditorSettings && views.size() > 0) {
            hasEditorSettings = true;
        }
        for (SidePanelView view : views) {
            view.getModel().addSidePanelListener(new SidePanelListener() {
                @Override
                public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                    // Events flagged as having no visual change do not count as a user change of
                    // state.
                    if (event instanceof SidePanelNoVisualChangeEvent) {
                        return;
                    }
                    userStateChanged();
                }
            });

            // The group and side panel are created on the first view added. They need the context,
            // so views can only be added after init.
            if (sidePanelGroup == null || sidePanel == null) {
                sidePanelGroup = new SidePanelGroup(this, context.createSidePanelContext(this), sidePanelPaletteManager);
                sidePanel = new SidePanel(sidePanelGroup, this) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected void closePressed() {
                        setPrefVisibility(false);
                    }
                };
            }
            try {
                sidePanelGroup.addSidePanelView(view);
            } catch (SidePanelException ex) {
                ClcMessages.showError(context.getFrame(this), "Error", "Side panel can only be in one group", ex, null);
            }
        }
    }

    /**
     * Gets a list of the current {@link com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView SidePanelView}s in this editor.
     *
     * @return list of {@link com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView SidePanelView}s
     */
    public List<SidePanelView> getSidePanelViews() {
        if (sidePanelGroup == null) {
            return Collections.emptyList();
        }
        return sidePanelGroup.getSidePanelViewList();
    }

    @Override
    public final Workspace getWorkspace() {
        return context.getWorkspace();
    }

    @Override
    public final void addCleanupHook(Runnable runnable) {
        if (runnable == null) {
            throw new NullPointerException();
        }
        cleanupHooks.add(runnable);
    }

    @Override
    public final void cleanup() {

        // Set first, so isValid is false from here on and any init tasks still queued return
        // without touching the editor.
        isCleanedUp = true;

        // Hook to cleanup from subclass BEFORE we stops the editor (like detach listeners from objects)
        cleanupInner();

        // The cleanup hooks
        for (Runnable r : cleanupHooks) {
            r.run();
        }

        // Stops the editor, i.e. stop using the model
        if (isFrontMost()) {
            stopEditor();
        }

        // Cleanup side panels
        if (sidePanel != null) { //Editors may not be initialized properly
            sidePanel.cleanup();
        }
        if (sidePanelPaletteManager != null) {
            sidePanelPaletteManager.cleanup();
        }
        sidePanel = null;
        sidePanelGroup = null;
        if (context != null) { //Editors may not be initialized properly
            context.deRegisterCurrentObjectsContainer(this);
        }
        editorSettingsPanel = null;
        hasEditorSettings = false;

        // Runs last and goes through getObject, which needs the models still set.
        removeAllDirtyListeners(); // Detaches the dirty listeners from the model
    }

    /**
     * Override if needed to perform cleanup of subclass, such as removing the attached listeners from the models of this editor.
     */
    protected void cleanupInner() {
    }

    @Override
    public final boolean isCleanedUp() {
        return isCleanedUp;
    }

    /**
     * An editor is invalid if it is cleaned up using {@link #cleanup()} or if an error component has been set.
     *
     * @return whether this editor is valid
     */
    public final boolean isValid() {
        return !isCleanedUp() && !errorComponentSet;
    }

    /**
     * Get the editor context
     *
     * @return the editor context
     */
    @Override
    public final EditorContext getContext() {
        return context;
    }

    @Override
    public GroupedEditorsContext getGroupedEditorsContext() {
        return groupedEditorsContext;
    }

    /**
     * The manager in charge of this editor.
     *
     * @return the manager of this editor
     */
    @Override
    public final WorkbenchManager getManager() {
        return context.getManager();
    }

    /**
     * Starts up the editors models to be valid for use by increasing 'usage' for the models (invoking the
     * {@link ClcObject#increaseUsage() increaseUsage} methods)
     */
    private void startEditor() {
        // Every model must be non-null. The flag is set only after every increase has succeeded.
        for (int i = 0; i < models.length; i++) {
            ClcObject model = models[i];
            model.increaseUsage();
        }
        hasIncreasedUsage = true;
    }

    /**
     * Stops the models of the editor by invoking the according {@link ClcObject#decreaseUsage() decreaseUsage} method
     */
    private void stopEditor() {
        // hasIncreasedUsage pairs each increaseUsage with at most one decreaseUsage, however many
        // times this is called.
        if (!hasIncreasedUsage) {
            return;
        }

        context.logAction("Stopping " + getName() + " Editor #" + editorNumber);
        for (int i = 0; i < models.length; i++) {
            ClcObject model = models[i];
            model.decreaseUsage();
        }
        hasIncreasedUsage = false;
    }

    @Override
    public final void decreaseObjectUsage() {
        stopEditor();
    }

    /**
     * Returns the title of the editor which should be a short version of the editor name.
     *
     * @return a short title description
     */
    public final String getTitle() {
        String title = "NO NAME";
        // Without models, or with a null or empty name, the title is "NO NAME". A name longer than
        // 15 characters is cut to its first 14; for example, a 16-character name keeps 14
        // characters, while a 15-character name is kept whole.
        if (models.length < 1) {
            //fall through
        } else {
            String s = models[0].getName();
            if (s != null && !s.equals("")) {
                title = s;
            }
            if (title.length() > 15) {
                title = title.substring(0, 14);
            }
        }
        return title;
    }

    @Override
    public final String getTabTitle() {
        ClcObject object = getObject();
        // Titles of contained objects are bracketed and cut to 30 rather than 32, leaving room for
        // the two brackets.
        if (object != null && object.getContainerObject() != null) {
            return "[" + StringTools.truncate(getLongTabTitle(), 30) + "]";
        }

        return StringTools.truncate(getLongTabTitle(), 32);
    }

    @Override
    public final String getLongTabTitle() {
        // Uses the text "null" when there is no object or the object has no name.
        String title = "null";
        if (getObject() != null) {
            title = getObject().getName();
            if (title == null) {
                title = "null";
            }
        }

        return title;
    }

    @Override
    public final String getTabToolTip() {
        if (getObject() == null) {
            return null;
        }

        final StringBuffer toolTip = new StringBuffer("<html>");

        toolTip.append("<b>" + getName() + "</b>: " + getObject().getName());

        if (getObject().getContainerObject() != null) {
            // Walks up the container chain to the outermost container and names that one.
            ClcObject parent = getObject();
            while (parent.getContainerObject() != null) {
                parent = parent.getContainerObject();
            }
            toolTip.append("<br><b>Contained in</b>: " + parent.getName());
        }

        String sizeDescription = getObject().getSizeDescription();
        if (sizeDescription != null) {
            toolTip.append("<br><b>Size</b>: ");
            // Texts shorter than 70 characters stay on the same line. Longer ones start on a new
            // line and are wrapped at 80 characters per line with <br>.
            if (sizeDescription.length() < 70) {
                toolTip.append(sizeDescription);
            } else {
                toolTip.append("<br>").append(StringTools.wrapWholeWord(sizeDescription, 80, "<br>"));
            }
        }

        String description = getObject().getDescription();
        if (description != null && description.length() > 0) {
            toolTip.append("<br><b>Description</b>: ");
            if (description.length() < 70) {
                toolTip.append(description);
            } else {
                toolTip.append("<br>").append(StringTools.wrapWholeWord(description, 80, "<br>"));
            }
        }

        toolTip.append("</html>");
        return toolTip.toString();
    }

    @Override
    public final void setCurrentObjects(ClcObject[] m) {
        currentObjects = m;
        fireCurrentObjects(m);
    }

    @Override
    public ClcObject[] getCurrentObjects() {
        return currentObjects;
    }

    @Override
    public final void setCurrentObjectTypes(Class<?>[] types) {
        currentObjectTypes = types;
        fireCurrentObjectTypes(types);
    }

    @Override
    public final Class<?>[] getCurrentObjectTypes() {
        return currentObjectTypes;
    }

    /**
     * Types are derived from the runtime class of each current object. This replaces any types set
     * earlier through setCurrentObjectTypes.
     */
    private void updateCurrentObjectTypes() {
        Class<?>[] types = new Class[currentObjects.length];
        for (int i = 0; i < currentObjects.length; i++) {
            ClcObject currentObject = currentObjects[i];
            types[i] = currentObject.getClass();
        }
        currentObjectTypes = types;
        fireCurrentObjectTypes(types);
    }

    @Override
    public final void addEditorListener(EditorListener l) {
        listeners.add(l);
    }

    @Override
    public final void removeEditorListener(EditorListener l) {
        listeners.remove(l);
    }

    /**
     * Listeners receive the objects first and then the derived types.
     */
    private void fireCurrentObjects(ClcObject[] m) {
        for (EditorListener el : listeners) {
            el.currentObject(m);
        }
        updateCurrentObjectTypes();
    }

    private void fireCurrentObjectTypes(Class<?>[] types) {
        for (EditorListener el : listeners) {
            el.currentObjectTypes(types);
        }
    }

    /**
     * Searches depth first for the first JPanel below the outer container and returns its
     * background. The outer container itself is never used, and other containers are only searched
     * through. Returns null when no JPanel is found.
     */
    private Color getBackgroundColor(Container c, boolean isOuter) {
        if (isOuter || !(c instanceof JPanel)) {
            for (Component child : c.getComponents()) {
                if (child instanceof Container) {
                    Color color = getBackgroundColor((Container) child, false);
                    if (color != null) {
                        return color;
                    }
                }
            }
        } else {
            return c.getBackground();
        }
        return null;
    }

    @Override
    public final void setSelected(boolean selected) {
        //todo only creates model view instead to check if should use editor view...
        JComponent c = errorComponentSet ? editorView : getModelView();
        if (selected) {
            c.setBorder(BorderFactory.createMatteBorder(3, 0, 0, 0, ClcThemeColor.getThemeColor()));
        } else {
            // A 3-pixel top border is kept in both states and only its colour changes: the theme
            // colour when selected, the content's own background otherwise.
            c.setBorder(BorderFactory.createMatteBorder(3, 0, 0, 0, getBackgroundColor(c, true)));
        }
    }

    @Override
    public boolean showInEditorList() {
        return true;
    }

    @Deprecated
    @Override
    public final SidePanel getSidePanel() {
        return sidePanel;
    }

    @Override
    public final JComponent getEditorSettingsPanel() {
        // Created on first use and wraps the palette manager's component. cleanup clears it, so a
        // later call builds a new one.
        if (editorSettingsPanel == null) {
            editorSettingsPanel = new JPanel(new BorderLayout());
            editorSettingsPanel.add(sidePanelPaletteManager.getComponent(), BorderLayout.CENTER);
        }
        return editorSettingsPanel;
    }

    /**
     * Make the {@link SidePanelView} with the supplied model id visible.
     *
     * @param sidePanelModelId model id for the side panel
     */
    protected final void makeSidePanelViewVisible(String sidePanelModelId) {
        sidePanelPaletteManager.makeSidePanelViewVisible(sidePanelModelId);
    }

    /**
     * A responsibility interface for palette managers that can be used by AbstractEditor to delegate the responsibility of creating and managing palette
     * components.
     */
    public interface PaletteManager extends Cleanupable {

        /**
         * Adds a single side panel view.
         *
         * @param theView the view
         */
        void addSidePanelView(SidePanelView theView);

        /**
         * Add one or more {@link SidePanelView}s to the editor.
         *
         * @param theViews the views
         * @param selectedView if one of {@code theViews} should be selected in the palette, this is that one; otherwise {@code null}
         */
        void addSidePanelViews(List<SidePanelView> theViews, SidePanelView selectedView);

        /**
         * Notify parent window changes, so palettes can adapt accordingly.
         *
         * @param newWindow the new parent window
         */
        void parentWindowChanged(Window newWindow);

        /**
         * Revalidate the layout of all the managed palettes.
         */
        void revalidate();

        /**
         * Returns the component to be used as the editor settings panel.
         *
         * @return the component
         */
        Component getComponent();

        /**
         * Makes the side panel view with the given id visible.
         *
         * @param sidePanelModelId model id the side panel that should be visible
         */
        void makeSidePanelViewVisible(String sidePanelModelId);

        /**
         * Save the layout provided by this palette manager.
         *
         * @return a save state
         */
        State save();

        /**
         * Load a state into this palette manager. The state should be saved using {@link #save()}.
         *
         * @param state the state to load
         */
        void load(State state);

        /**
         * Causes all detached palettes to be reattached to the main component.
         */
        void reattachAllDetachedPalettes();

        /**
         * Answers whether or not any palettes are currently detached.
         *
         * @return {@code true} if at least one palette is detached; otherwise false
         */
        boolean hasDetachedPalettes();

        /**
         * Adds a new listener for receiving events about changes in the "has detached palettes" state.
         *
         * @param listener the listener to add
         * @see #hasDetachedPalettes()
         */
        void addHasDetachedPalettesListener(PaletteManagerHasDetachedPalettesListener listener);

        /**
         * Removes the argument from the list of listeners that will receive events about changes in the "has detached palettes" state.
         * <p>The argument should be a listener previously added with {@link #addHasDetachedPalettesListener(PaletteManagerHasDetachedPalettesListener)}.</p>
         *
         * @param listener the listener to remove
         */
        void removeHasDetachedPalettesListener(PaletteManagerHasDetachedPalettesListener listener);
    }

    /**
     * A listener that should be notified of changes in the {@code hasDetachedPalette} state.
     *
     * @see PaletteManager#addHasDetachedPalettesListener(PaletteManagerHasDetachedPalettesListener)
     */
    public interface PaletteManagerHasDetachedPalettesListener {

        /**
         * Called when {@code hasDetachedPalettes} changed.
         *
         * @param newValue new value of {@code hasDetachedPalettes}
         */
        void hasDetachedPalettesChanged(boolean newValue);
    }

    /**
     * Factory for palette managers.
     */
    public abstract static class PaletteManagerFactory {

        private static PaletteManagerFactory instance = createInstance();

        /**
         * Returns the factory instance.
         *
         * @return the factory instance or {@code null} if there was unable to load an instance
         */
        public static PaletteManagerFactory getInstance() {
            return instance;
        }

        private static PaletteManagerFactory createInstance() {
            // The implementation is loaded by name through reflection. Any failure, including a
            // missing class, a failing constructor or a failed cast, is logged and leaves the
            // instance null.
            final String className = "com.zalvevio.api.clc.gui.palette.EditorPaletteManagerFactoryImpl";
            try {
                Class<?> plainClass = Class.forName(className);
                return (PaletteManagerFactory) plainClass.getDeclaredConstructor().newInstance();
            } catch (Exception ex) {
                LOGGER.error("Could not instantiate a palette manager", ex);
            }
            return null;
        }

        /**
         * Creates a new palette manager associated with {@code editor}.
         *
         * @param editor the editor that will use the created palette manager
         * @return a palette manager
         */
        public abstract PaletteManager createManager(AbstractEditor editor);
    }

    @Override
    public final boolean hasEditorSettings() {
        return hasEditorSettings;
    }

    /**
     * Implementation of this method will display a popup menu for this editor.
     * <p>Invoked by this class as a result of the user performing a "popup trigger" using the mouse.</p>
     *
     * @param e causing mouse event
     * @see #attachPopupTrigger(JComponent)
     */
    protected void doPopup(MouseEvent e) {
        // Nothing to do in this class.
    }

    private class PopupTrigger extends MouseAdapter {

        private final JComponent comp;

        public PopupTrigger(JComponent comp) {
            this.comp = comp;
        }

        @Override
        public void mousePressed(final MouseEvent event) {
            // Both press and release are checked because isPopupTrigger is true on only one of
            // them, and which one differs by platform.
            if (event.isPopupTrigger()) {
                popup(event);
            }
        }

        @Override
        public void mouseReleased(final MouseEvent event) {
            if (event.isPopupTrigger()) {
                popup(event);
            }
        }

        /**
         * Show the popup
         *
         * @param event popup event
         */
        private void popup(final MouseEvent event) {
            // Focus is requested first. The popup itself is shown three event-queue turns later,
            // after the events queued so far have been dispatched.
            comp.requestFocus();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    // The component may have been hidden or removed during those
                                    // turns. In that case no popup is shown.
                                    if (comp.isShowing()) {
                                        doPopup(event);
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Attaches a mouse listener to the {@link javax.swing.JComponent} that calls {@link #doPopup(MouseEvent)} on popup triggers.
     *
     * @param component the component to attach the popup trigger listener to
     */
    protected final void attachPopupTrigger(JComponent component) {
        component.addMouseListener(new PopupTrigger(component));
    }

    /**
     * The error view is installed once; a second error is ignored. After this isValid is false, so
     * no model view is created any more.
     */
    private final void setErrorComponent(Component component) {

        if (errorComponentSet) {
            return; // Setting this view twice is ok
        }

        errorComponentSet = true;

        if (editorView == null) {
            createEditorView();
            editorView.setLayout(new BorderLayout());
        } else {
            editorView.removeAll();
            editorView.setLayout(new BorderLayout());
        }

        editorView.add(new JScrollPane(component), BorderLayout.CENTER);

        // setSelected now decorates editorView instead of the model view, so the selection border
        // is put back on the new content.
        if (context.isCurrentObjectsContainer(this)) {
            setSelected(true);
        }

        editorView.revalidate();
        editorView.repaint();
        context.logAction("Invalidating " + getName() + " Editor #" + editorNumber);
    }

    /**
     * Returns the model view of this editor, created with {@link #createModelView()} on first use. An empty panel is used if no model view could be
     * created.
     *
     * @return JComponent
     */
    @Override
    public final JComponent getModelView() {
        // The model view is created at most once, and only while the editor is valid.
        if (modelView == null && isValid()) {

            modelView = createModelView();
            modelView.setName(MODEL_VIEW_NAME);

            modelView.setAlignmentY(0.5f);

            modelView.addAncestorListener(new AncestorListener() {

                private Window previousWindow = null;

                @Override
                public void ancestorAdded(AncestorEvent event) {
                    Container topLevelAncestor = modelView.getTopLevelAncestor();
                    if (!(topLevelAncestor instanceof Window)) {
                        return;
                    }

                    Window currentWindow = (Window) topLevelAncestor;

                    // The first window the view lands in is only recorded. The palette manager is
                    // told about a window only when the view later moves to a different one.
                    if (previousWindow == null) {
                        previousWindow = currentWindow;
                    } else if (previousWindow != currentWindow) {
                        if (currentWindow instanceof Window) {
                            parentWindowChanged(currentWindow);
                            previousWindow = currentWindow;
                        }
                    }
                }

                @Override
                public void ancestorRemoved(AncestorEvent event) {
                }

                @Override
                public void ancestorMoved(AncestorEvent event) {
                }
            });

        }

        // Reached when the editor became invalid before a model view was created. The fallback
        // panel is cached, so later calls return it as well.
        if (modelView == null) {
            // Fallback when no model view could be created
            modelView = new JPanel();
            modelView.setAlignmentY(0.5f);
        }

        return modelView;
    }

    /**
     * Makes an attempt to request focus on the {@link #getModelView() model view} of this object.
     */
    @Override
    public void requestFocus() {
        if (modelView != null) {
            modelView.requestFocusInWindow();
        }
    }

    /**
     * Subclasses must realize this method and build the JComponent that contains the view of the editor
     *
     * @return JComponent that contains the view of this editor
     * @see #getModelView() for more details
     */
    protected abstract JComponent createModelView();

    /**
     * Set an error message viewer for this editor. Further calls to this method have no effect.
     *
     * @param message brief error message (may be html)
     */
    protected final void setErrorView(String message) {
        if (errorComponentSet) {
            return; // Setting this view twice is ok
        }

        setErrorComponent(ClcMessages.createMainFrameErrorComponent(context.getFrame(this), message, (String) null, null, ClcMessages.getWarningIcon()));
    }

    /**
     * Set an error message viewer for this editor. Further calls to this method have no effect.
     *
     * @param message brief error message (may be html)
     * @param advancedMessage advanced message
     */
    protected final void setErrorView(String message, String advancedMessage) {
        if (errorComponentSet) {
            return; // Setting this view twice is ok
        }

        setErrorComponent(ClcMessages.createMainFrameErrorComponent(context.getFrame(this), message, advancedMessage, BugSubmission.CLC_URL, ClcMessages.getErrorIcon()));
    }

    /**
     * Clear the view and render the editor.
     */
    protected final void clearErrorView() {
        // editorView must already exist. The flag is cleared only after updateEditorView, so a
        // model view not created before this point comes back as the empty fallback panel. Each
        // call also attaches another popup trigger.
        editorView.removeAll();
        updateEditorView();
        errorComponentSet = false;
    }

    /**
     * Set an error message viewer for this editor. Further calls to this method have no effect.<p> The view is created by the
     * {@link GuiExceptionHandler} that the editor context returns for the exception.</p>
     *
     * @param exc exception
     */
    protected final void setErrorView(Exception exc) {

        if (errorComponentSet) {
            return; // Setting this view twice is ok
        }

        GuiExceptionHandler handler = context.getExceptionHandler(exc);
        setErrorComponent(handler.getRenderingFailedView(context.getFrame(this), exc));
    }

    private void updateEditorView() {
        editorView.setLayout(new BoxLayout(editorView, BoxLayout.X_AXIS));
        editorView.add(getModelView());

        JComponent c = getModelView();

        // For a scroll pane, the popup trigger goes on the viewport's view, so clicks on the
        // content itself open the popup.
        if (c instanceof JScrollPane) {
            c = (JComponent) ((JScrollPane) c).getViewport().getView();
        }

        popupTrigger = new PopupTrigger(c);
        c.addMouseListener(popupTrigger);

        setEditorSettingsPanelExpanded(context.showSidePanel());

    }

    private void createEditorView() {
        // Runtime failures while painting or revalidating turn the editor into its error view
        // instead of propagating into Swing's painting.
        editorView = new JPanel() {
            private static final long serialVersionUID = 6197551643643957439L;

            @Override
            public void paint(Graphics g) {
                try {
                    super.paint(g);
                } catch (RuntimeException exc) {
                    setErrorView(exc);
                }
            }

            @Override
            protected void paintComponent(Graphics g) {
                try {
                    super.paintComponent(g);
                } catch (RuntimeException exc) {
                    setErrorView(exc);
                }
            }

            @Override
            public void revalidate() {
                try {
                    super.revalidate();
                } catch (RuntimeException exc) {
                    setErrorView(exc);
                }
            }
        };
        // The registration is undone by deRegisterCurrentObjectsContainer in cleanup.
        context.registerCurrentObjectsContainer(editorView, this);
    }

    /**
     * Returns the component to be used as the editor view in the environment. The component is created on first use and contains the
     * {@link #getModelView() model view}.
     *
     * @return the view component
     */
    @Override
    public final JComponent getComponent() {
        // The first call also fills the new panel with the model view and applies the side panel
        // expansion from the context.
        if (editorView == null) {
            createEditorView();

            updateEditorView();
        }
        return editorView;

    }

    /**
     * Set whether this Editor's preferences will show in the preferences panel.
     *
     * @param on whether this Editor's preferences will show in the preferences panel.
     */
    @Override
    public final void setPrefVisibility(boolean on) {
        setEditorSettingsPanelExpanded(on);
    }

    /**
     * Get whether this Editor's preferences will show in the preferences panel.
     *
     * @return whether this Editor's preferences will show in the preferences panel.
     */
    @Override
    public final boolean isPrefVisible() {
        return isEditorSettingsPanelExpanded();
    }

    /**
     * Sets the editor settings panel expansion state and notifies {@link EditorSettingsPanelExpansionListener}s.
     *
     * @param expanded whether the editor settings panel is expanded
     */
    @Override
    public void setEditorSettingsPanelExpanded(boolean expanded) {
        // Listeners are notified only when the value actually changes.
        if (expanded != editorSettingsPanelVisible) {
            editorSettingsPanelVisible = expanded;
            for (EditorSettingsPanelExpansionListener listener : editorSettingsPanelExpansionListeners) {
                listener.expansionChanged(editorSettingsPanelVisible);
            }
        }
    }

    /**
     * Gets the side panel expansion state
     *
     * @return the editor settings panel expansion state
     */
    @Override
    public boolean isEditorSettingsPanelExpanded() {
        return editorSettingsPanelVisible;
    }

    /**
     * Adds a listener for detecting when the editor settings panel is expanded or collapsed.
     *
     * @param listener listener for editor settings panel expansion state changes
     */
    @Override
    public void addEditorSettingsPanelExpansionListener(EditorSettingsPanelExpansionListener listener) {
        editorSettingsPanelExpansionListeners.add(listener);
    }

    /**
     * Removes a previously added listener.
     *
     * @param listener listener to be removed
     */
    @Override
    public void removeEditorSettingsPanelExpansionListener(EditorSettingsPanelExpansionListener listener) {
        editorSettingsPanelExpansionListeners.remove(listener);
    }

    @Override
    public final ClcObject getObject() {
        if (getEditingObjects(false) != null && getEditingObjects(false).length > 0) {
            return getEditingObjects(false)[0];
        } else {
            return null;
        }
    }

    @Override
    public void addDirtyListener(ClcObjectListener listener) {
        // Avoid NullPointers when opening and closing quickly
        if (getObject() != null) {
            // Recorded so removeAllDirtyListeners can detach it from the object during cleanup.
            dirtyObjectListeners.add(listener);
            getObject().addClcObjectListener(listener);
            // The listener is told the current dirty state straight away, not just later changes.
            listener.dirtyChanged(getObject(), getObject().isDirty());
        }
    }

    @Override
    public void removeDirtyListener(ClcObjectListener listener) {
        dirtyObjectListeners.remove(listener);
        getObject().removeClcObjectListener(listener);
    }

    @Override
    public void removeAllDirtyListeners() {
        for (ClcObjectListener listener : dirtyObjectListeners) {
            getObject().removeClcObjectListener(listener);
        }
        dirtyObjectListeners.clear();
    }

    @Override
    public void editorLoaded() {
        // By default does nothing
    }

    @Override
    public ActionGroup getContextGroup() {
        return context.getContextActionGroup();
    }

    @Override
    public String toString() {
        return getTitle();
    }

    @Override
    public ClcIcon getMenuIcon() {
        // A blank 16 by 16 icon: nothing is painted.
        return new SimpleClcIcon(new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                // Do nothing
            }

            @Override
            public int getIconWidth() {
                return 16;
            }

            @Override
            public int getIconHeight() {
                return 16;
            }
        });
    }

    @Override
    public boolean canZoom(ZoomType zoom) {
        return false;
    }

    @Override
    public boolean canDoMode(MouseMode mode) {
        return false;
    }

    @Override
    public void doZoom(ZoomType zoom) {
        // Nothing to do by default
    }

    @Override
    public final void applyFactorySidePanelSettings() {
        if (!isValid()) {
            return;
        }

        // The editor state is reset before the palette layout is loaded. Both run inside one
        // update block, so listeners react once, at the end.
        startModelUpdateBlock();
        setEditorStateToDefault(); // The editor can make some custom settings to the editor state
        // Loads the layout snapshot taken during start-up, right after initEditorInstance.
        sidePanelPaletteManager.load(editorSettingsPanelLayoutFactoryState);
        endModelUpdateBlock();
    }

    /**
     * Called before the palette manager loads in the factory state when resetting palette settings to factory settings in this editor. Override if you
     * need some custom setting of your editor state to occur before the palette settings are applied.
     */
    protected void setEditorStateToDefault() {
    }

    /**
     * Subclasses override to get a handle to the keyboard presses while the editor contains the focus.
     *
     * @param e key event
     */
    @Override
    public void dispatchKeyEvent(KeyEvent e) {
        // do nothing by default
    }

    @Override
    public boolean isDefaultEditor() {
        return false;
    }

    @Override
    @SuppressWarnings("PMD.UnusedFormalParameter")
    public boolean isDefaultEditor(Class<?>[] types) {
        return isDefaultEditor();
    }

    /**
     * Get the preferred location in the view list. The default implementation returns a value of 100.
     */
    @Override
    public int getPreferredLocation() {
        return 100;
    }

    /**
     * Updates the clipboard actions through the editor context. This method should be called when the clipboard contents changes.
     */
    protected final void updateClipBoardActions() {
        context.updateClipBoardActions();
    }

    @Override
    public void deleteSelection() {
        //do nothing
    }

    /**
     * Creates the tools panel of this editor. The default implementation returns an empty panel.
     *
     * @return the tools panel
     * @see #getToolsPanel()
     */
    protected JComponent createToolsPanel() {
        return new JPanel();
    }

    @Override
    public final JComponent getToolsPanel() {
        if (toolsPanel == null) {
            toolsPanel = createToolsPanel();
            // A null tools panel is replaced with an empty one. The panel is registered with the
            // context only once, when it is first created.
            if (toolsPanel == null) {
                toolsPanel = new JPanel();
            }
            context.registerCurrentObjectsContainer(toolsPanel, this);
        }
        return toolsPanel;
    }

    @Override
    public final JComponent getEditorSettingsTools() {
        if (editorSettingsTools == null) {
            // Needs the side panel group, which exists only after a side panel view has been
            // added. The tools are created once and then reused.
            editorSettingsTools = sidePanelGroup.createSidePanelTools();
        }
        return editorSettingsTools;
    }

    private void parentWindowChanged(Window newWindow) {
        sidePanelPaletteManager.parentWindowChanged(newWindow);
    }
}
