/*
 * Boots and runs the desktop workbench. main starts a thread that warms up statics, then calls
 * startApplication, which sets process-wide Swing, platform and logging state. It then runs
 * profile setup and init to completion on the event dispatch thread and queues moreInit after
 * them. init brings up settings, licensing, the application context, help, network, update checks
 * and the temp directory while the splash screen serves as the current frame. moreInit builds the
 * managers, installs built-in and plugin contributions through PluginRegistrant instances, and
 * shows the main window. After launch the object answers manager lookups, saves and restores user
 * state, resolves frames, and handles exit or restart.
 */
package com.zalvevio.framework.general;

import ch.qos.logback.classic.Level;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.exception.CollectingExceptionHandler;
import com.zalvevio.api.base.exception.ExceptionHandler;
import com.zalvevio.api.base.exception.ExceptionHandlerRegister;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.ExportPluginManager;
import com.zalvevio.api.base.io.ImportExportFileFormat;
import com.zalvevio.api.base.io.ImportPluginManager;
import com.zalvevio.api.base.license.LicenseInvalidException;
import com.zalvevio.api.base.license.LicenseManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.NotLoggedInPersistenceException;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.persistence.PersistenceIntegrityException;
import com.zalvevio.api.base.persistence.ReaderLockException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.plugin.NotInstalledException;
import com.zalvevio.api.base.plugin.PluginClassEntry;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.plugin.PluginRegistrant;
import com.zalvevio.api.base.process.FrontMostProcessObserver;
import com.zalvevio.api.base.process.ProcessManager;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.session.LaunchObserver;
import com.zalvevio.api.base.session.UserContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.OutOfDiskSpaceException;
import com.zalvevio.api.clc.base.util.AlreadyStoppedException;
import com.zalvevio.api.clc.datatypes.PcrFragmentTableModel;
import com.zalvevio.api.clc.datatypes.PcrFragmentTableModelWithNames;
import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.Fragment;
import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.PcrFragmentTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterDB;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.RnaSecondaryStructure;
import com.zalvevio.api.clc.editors.graph.composite.CompositePlotEditor;
import com.zalvevio.api.clc.framework.FontLoader;
import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.clc.framework.oshandlers.MacOSSupport;
import com.zalvevio.api.clc.framework.oshandlers.OpenFileHandler;
import com.zalvevio.api.clc.framework.oshandlers.RunContextInitializer;
import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxTabManager;
import com.zalvevio.api.clc.location.LocationManagerFactory;
import com.zalvevio.api.clc.persistence.filemodel.FileSystemPersistenceModel;
import com.zalvevio.api.clc.referencedata.ReferencePersistenceModel;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.clc.util.tabular.TabularTools;
import com.zalvevio.api.clc.workbench.ClcWorkbenchLogger;
import com.zalvevio.api.clc.workflow.WorkflowManagerFacade;
import com.zalvevio.api.clientserver.plugin.settings.PluginSettingsLocal;
import com.zalvevio.api.clientserver.settings.context.SettingsContext;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorManager;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.editors.framework.TableFilterManager;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.framework.navigation.NavigationManager;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.preferences.PreferenceManager;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.framework.projecttree.NamePreferenceActionGroup;
import com.zalvevio.api.free.framework.projecttree.NamePreferences;
import com.zalvevio.api.free.framework.usersettings.UserSettingsManager;
import com.zalvevio.api.free.framework.workspace.EmptyPanelPlugin;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceManager;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.dialog.ClcExceptionCauseHandler;
import com.zalvevio.api.free.gui.dialog.ClcExceptionHandler;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.DeepCausesExceptionHandler;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.dialog.WorkbenchExceptionHandlerRegister;
import com.zalvevio.api.free.usage.UsageInformationCollector;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.ExitListener;
import com.zalvevio.api.free.workbench.ExitVetoException;
import com.zalvevio.api.free.workbench.MainFrame;
import com.zalvevio.api.free.workbench.PluginInitializer;
import com.zalvevio.api.free.workbench.RecentItemsManager;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.free.workbench.WorkflowManager;
import com.zalvevio.api.free.workbench.WorkflowUpdateChecker;
import com.zalvevio.api.server.facade.impl.service.SSLManager;
import com.zalvevio.api.server.facade.impl.service.SoapHeaderHolder;
import com.zalvevio.base.exception.UnwrappingExceptionHandler;
import com.zalvevio.base.util.ClcThreadFactorySingleton;
import com.zalvevio.baseimplementation.excel.ExcelSupportInitializer;
import com.zalvevio.baseimplementation.license.LicenseServerConfiguration;
import com.zalvevio.baseimplementation.license.LicenseUtil;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.baseimplementation.plugin.DelegatingClassLoader;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;
import com.zalvevio.baseimplementation.session.PauseChecker;
import com.zalvevio.client.thin.model.plugin.settings.api.SettingsApiPlugin;
import com.zalvevio.data.ResolverFactory;
import com.zalvevio.framework.action.ActionManagerImpl;
import com.zalvevio.framework.action.tree.ToolBoxActionTreePopupGroup;
import com.zalvevio.framework.components.ClcInformationDialog;
import com.zalvevio.framework.components.SplashScreen;
import com.zalvevio.framework.datatransfer.DownloadExampleData;
import com.zalvevio.framework.editor.EditorManagerImpl;
import com.zalvevio.framework.filtersets.TableFilterManagerImpl;
import com.zalvevio.framework.license.resolver.GuiLicenseDelegate;
import com.zalvevio.framework.navigator.NavigationManagerImpl;
import com.zalvevio.framework.network.UpdateChecker;
import com.zalvevio.framework.preference.PreferenceManagerImpl;
import com.zalvevio.framework.profiles.management.ProfileInfo;
import com.zalvevio.framework.profiles.management.ProfileManager;
import com.zalvevio.framework.profiles.management.ProfileManagerImpl;
import com.zalvevio.framework.usage.UsageInformationCollectionDialog;
import com.zalvevio.framework.usage.UsageInformationCollectorImpl;
import com.zalvevio.framework.usage.UsageInformationSender;
import com.zalvevio.framework.usersettings.UserSettingsManagerImpl;
import com.zalvevio.framework.workflows.UpdateWorkflowNotificationDialog;
import com.zalvevio.framework.workspace.EmptyPanelPluginRegistry;
import com.zalvevio.framework.workspace.WorkspaceManagerImpl;
import com.zalvevio.framework.workspace.toolbox.FavoriteActionToolboxTab;
import com.zalvevio.framework.workspace.toolbox.ProcessToolboxTab;
import com.zalvevio.framework.workspace.toolbox.StandardActionToolboxTab;
import com.zalvevio.framework.workspace.toolbox.ToolboxTabManagerImpl;
import com.zalvevio.plugins.actions.actiongrouplugins.AlignmentAnalysisGroup;
import com.zalvevio.plugins.actions.actiongrouplugins.DNAAnalysisGroup;
import com.zalvevio.plugins.actions.actiongrouplugins.GeneAndProteinAnalysisActionGroup;
import com.zalvevio.plugins.actions.actiongrouplugins.GeneralAnalysisGroup;
import com.zalvevio.plugins.actions.actiongrouplugins.LabWorkSupportActionGroup;
import com.zalvevio.plugins.actions.actiongrouplugins.OpenWithGroup;
import com.zalvevio.plugins.actions.actiongrouplugins.RestrictionSiteAnalysisGroup;
import com.zalvevio.plugins.actions.actiongrouplugins.TreeNodePropertiesGroup;
import com.zalvevio.plugins.actions.export.ExportAlgoPluginInitializer;
import com.zalvevio.plugins.actions.restartaction.RestartMenuAction;
import com.zalvevio.plugins.editors.SecondaryStructureCellRenderer;
import com.zalvevio.plugins.editors.graphics.alignment.actions.AlignmentCanvasActionGroup;
import com.zalvevio.plugins.editors.graphics.alignment.actions.AlignmentFeatureActionGroup;
import com.zalvevio.plugins.editors.graphics.alignment.actions.AlignmentFeatureDeleteActionGroup;
import com.zalvevio.plugins.editors.graphics.alignment.actions.AlignmentFeatureEditActionGroup;
import com.zalvevio.plugins.editors.graphics.alignment.actions.AlignmentFeatureOpenActionGroup;
import com.zalvevio.plugins.editors.graphics.alignment.actions.AlignmentFeatureTicksActionGroup;
import com.zalvevio.plugins.editors.graphics.alignment.actions.AlignmentNameActionGroup;
import com.zalvevio.plugins.editors.graphics.alignment.actions.AlignmentSelectionActionGroup;
import com.zalvevio.plugins.editors.graphics.alignment.actions.AlignmentSelectionEditActionGroup;
import com.zalvevio.plugins.editors.graphics.alignment.actions.AlignmentSelectionOpenActionGroup;
import com.zalvevio.plugins.editors.graphics.alignment.actions.AlignmentSelectionTicksActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.AssemblyCanvasActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.AssemblySelectionActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceCanvasActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterCanvasActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterFeatureActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterFeatureDeleteActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterFeatureEditActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterFeatureOpenActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterFeatureTicksActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterFeatureTransferActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterNameActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterSelectionActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterSelectionBlastActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterSelectionOpenActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterSelectionTicksActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceFeatureActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceFeatureDeleteActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceFeatureEditActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceFeatureOpenActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceFeatureTicksActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceFeatureWebActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceListFeatureWebActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceNameActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceSelectionActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceSelectionEditActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceSelectionOpenActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceSelectionTicksActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceTypeNameActionGroup;
import com.zalvevio.plugins.editors.graphics.sequencecluster.actions.BlastNameActionGroup;
import com.zalvevio.plugins.editors.graphics.sequencelist.actions.SequenceListCanvasActionGroup;
import com.zalvevio.plugins.editors.graphics.sequencelist.actions.SequenceListFeatureActionGroup;
import com.zalvevio.plugins.editors.graphics.sequencelist.actions.SequenceListFeatureDeleteActionGroup;
import com.zalvevio.plugins.editors.graphics.sequencelist.actions.SequenceListFeatureEditActionGroup;
import com.zalvevio.plugins.editors.graphics.sequencelist.actions.SequenceListFeatureOpenActionGroup;
import com.zalvevio.plugins.editors.graphics.sequencelist.actions.SequenceListNameActionGroup;
import com.zalvevio.plugins.editors.graphics.sequencelist.actions.SequenceListSelectionActionGroup;
import com.zalvevio.plugins.editors.graphics.sequencelist.actions.SequenceListSelectionEditActionGroup;
import com.zalvevio.plugins.editors.graphics.sequencelist.actions.SequenceListSelectionOpenActionGroup;
import com.zalvevio.plugins.exportplugins.CsvExportPlugin;
import com.zalvevio.plugins.exportplugins.ExcelXlsExportPlugin;
import com.zalvevio.plugins.exportplugins.ExcelXlsxExportPlugin;
import com.zalvevio.plugins.exportplugins.HtmlWBExportPlugin;
import com.zalvevio.plugins.init.FreePluginInitializer;
import com.zalvevio.plugins.manager.WorkbenchManagerDialog;
import com.zalvevio.plugins.manager.components.PluginLoadErrorDialog;
import com.zalvevio.plugins.manager.components.UpdateNotificationDialog;
import com.zalvevio.plugins.manager.monitors.SilentMonitor;
import com.zalvevio.plugins.preferences.AuditPreference;
import com.zalvevio.plugins.preferences.ClcFileCompressionPreference;
import com.zalvevio.plugins.preferences.DefaultLocationPref;
import com.zalvevio.plugins.preferences.DialogResetPreference;
import com.zalvevio.plugins.preferences.LocalePreference;
import com.zalvevio.plugins.preferences.NcbiEUtilitiesPreference;
import com.zalvevio.plugins.preferences.PreferencePreference;
import com.zalvevio.plugins.preferences.ProxyPreference;
import com.zalvevio.plugins.preferences.SearchHitsPreference;
import com.zalvevio.plugins.preferences.TabularNumberFormatPreferencePlugin;
import com.zalvevio.plugins.preferences.ToolbarPreference;
import com.zalvevio.plugins.preferences.UndoPreference;
import com.zalvevio.plugins.preferences.UsageInformationCollectionPreference;
import com.zalvevio.plugins.preferences.ViewSettingsDefaultPreference;
import com.xformation.lmx.LmxException;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.help.HelpBroker;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import org.slf4j.Logger;

/**
 * Process-wide WorkbenchManager. The constructor registers the instance at once, but most manager
 * fields stay null until init or moreInit creates them, so getters called before that step return
 * null.
 */
public final class WorkbenchManagerImpl extends WorkbenchManager {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.LifeCycle, WorkbenchManagerImpl.class);
    private static final long MEGABYTE = 1024L * 1024L;
    /**
     * Equals 100 * 1,048,576 = 104,857,600 bytes. setupTmpDirectory exits when usable space is at
     * or below this value, so exactly 100 MiB free is not enough.
     */
    private static final long MINIMUM_TEMPDIR_DISK_SPACE = 100 * MEGABYTE;
    /**
     * Passed to the shared ToolTipManager in moreInit, so tooltips stay visible for 20 seconds.
     */
    private static final int TOOL_TIP_TIME_OUT_MILLISECONDS = 20000;

    /**
     * Command-line prefixes for choosing a profile. trimProfileOverrideArguments strips them from
     * the arguments, and setupRestartCommand adds the recorded value back so a restart keeps the
     * same profile.
     */
    private static final String PROFILE_OVERRIDE_PREFIX = "-profileId=";
    private static final String REMOTE_PROFILE_PREFIX = "-profilePath=";

    /**
     * Background thread running PauseChecker, started in startPauseChecker. It stays null when the
     * shared thread factory has already stopped.
     */
    private Thread pauseChecker = null;

    private ActionManagerImpl actionManager;
    private NavigationManager navigationManager;
    private EditorManagerImpl editorManager;
    private TableFilterManager tableFilterManager;
    private UndoManager undoManager;
    private UndoableEditSupport undoSupport;
    /**
     * Holds the value set through setUndoLimit and reported by getUndoLimit; it is 200 until first
     * set.
     */
    private int undoLimit = 200;
    private UserSettingsManager userSettingsManager;
    private WorkspaceManagerImpl workspaceManager;
    private RecentItemsManager recentItemsManager;
    private ToolboxTabManager toolboxTabManager;
    private UsageInformationCollector usageInformationCollector;
    private WorkflowUpdateChecker workflowUpdateChecker;
    /**
     * Null until createApplicationMainWindow runs. notifyWorkspaceChanged checks for null, so
     * workspace changes during startup never touch a frame.
     */
    private MainFrame mainFrame = null;
    /**
     * Parent used for dialogs. It is the splash screen during init, the main frame once moreInit
     * shows it, or a temporary frame inside setCurrentMainFrameTemporarily. getCurrentMainFrame
     * compares it with mainFrame to decide what to return.
     */
    private JFrame currentMainFrame;
    private PreferenceManagerImpl preferenceManager;
    private HelpBroker helpBroker;
    private LicenseManager licenseManager;

    /**
     * True from construction until setDoneLaunching runs. While it is true, exitWorkbench skips
     * the exit action and exits directly.
     */
    private boolean isLaunching = true;
    /**
     * Program icon image, loaded by setProgramIcon before the splash screen is built. It is reused
     * for the splash, the dummy frame and the main frame.
     */
    private static Image appImage;
    /**
     * Copy-on-write list, so a listener may add or remove listeners while prepareExit or
     * notifyExit is iterating without causing ConcurrentModificationException.
     */
    private final List<ExitListener> exitListeners = new CopyOnWriteArrayList<ExitListener>();
    private UpdateChecker updCheck;
    /**
     * Set on the event dispatch thread when shift is pressed while the splash screen is the event
     * source. init and moreInit read it to skip stored settings, to put the plugin manager in safe
     * mode and to finish launching at once.
     */
    private static boolean startSecure = false;
    /**
     * Observers waiting for the end of launch. notifyLaunchDone replaces the list with null, and
     * addLaunchObserver treats that null as the sign that launch notification has already
     * happened.
     */
    private List<LaunchObserver> launchObservers = new ArrayList<LaunchObserver>();
    /**
     * Collects failures from every installAllEntries call during startup. moreInit flushes them to
     * the exception handler register only after the main frame is visible, so their dialogs have a
     * real parent window.
     */
    private final CollectingExceptionHandler pluginInstallationExceptionHandler = new CollectingExceptionHandler();
    /**
     * Custom event queue created and pushed in prepareSecureStart. It watches for the shift key
     * during the splash, and createApplicationMainWindow later gives it the main frame.
     */
    private static ClcEventQueue eq;
    /**
     * Created in init, where its proxy properties are applied before the update check.
     * loadPreferences later registers this same object with the preference manager.
     */
    private ProxyPreference proxPref;

    /**
     * Workbench context created by delegateApplicationContext. Plugin manager, process manager,
     * import/export, persistence and data setup calls forward to it, so they depend on that step
     * having succeeded.
     */
    private ApplicationContext applicationContextDelegate;
    private ExceptionHandlerRegister exceptionHandlerRegister;

    /**
     * Command array built once by setupRestartCommand for the current platform. It stays null when
     * the platform launcher files are missing, and exit(true) then just exits without restarting.
     */
    private static String[] restartCommand = null;

    /**
     * One registrant per plugin kind, all created in createPluginRegistrants. Each one is
     * installed later in its own load step, after the manager it feeds exists.
     */
    private PluginRegistrant<ActionGroupPlugin> actionGroupRegistrant;
    private PluginRegistrant<ClcAction> actionRegistrant;
    private PluginRegistrant<Editor> editorRegistrant;
    private PluginRegistrant<PreferencePlugin> preferenceRegistrant;
    private PluginRegistrant<Navigator> navigatorRegistrant;
    private PluginRegistrant<EmptyPanelPlugin> emptyPanelRegistrant;
    private PluginRegistrant<PluginInitializer> initRegistrant;
    private final UserContext userContext;
    private WorkflowManager workflowManager;
    private ProfileManager profileManager;
    /**
     * Base window title without a workspace suffix, kept so notifyWorkspaceChanged can rebuild the
     * title for each workspace.
     */
    private String mainFrameTitle;

    /**
     * Set from the command line by trimProfileOverrideArguments. Only remoteProfileLocation
     * selects the real profile manager, but both values are carried into the restart command.
     */
    private static String profileOverride;
    private static String remoteProfileLocation;
    /**
     * Root workbench logger, separate from LOGGER. installSampleData and loadNavigators use it for
     * their error reports.
     */
    private static Logger logger = ClcWorkbenchLogger.Root;

    public WorkbenchManagerImpl() {
        // The user name comes from the JVM user.name property. setInstance follows so that code
        // run during init can reach this object through the shared instance before any manager
        // exists.
        this.userContext = new UserContext();
        this.userContext.setUsername(System.getProperty("user.name"));
        setInstance(this);
    }

    private static void setInstance(WorkbenchManager manager) {
        // Writes the inherited static instance field that the shared-instance lookup reads.
        instance = manager;
    }

    @Override
    public PersistenceModel createPersistenceModelFromDirectory(File directory) {
        // Pure delegation, so it needs delegateApplicationContext to have created the delegate.
        return applicationContextDelegate.createPersistenceModelFromDirectory(directory);
    }

    @Override
    public ExceptionHandlerRegister getExceptionHandlerRegister() {
        // Creates the register on first use, without locking. registerExceptionHandlers, moreInit
        // and the error flush all go through this getter, so they share one register.
        if (this.exceptionHandlerRegister == null)
            this.exceptionHandlerRegister = new WorkbenchExceptionHandlerRegister();

        return this.exceptionHandlerRegister;
    }

    @Override
    public void installClcObjectPlugins() {
        this.applicationContextDelegate.installClcObjectPlugins();
    }

    @Override
    public void createPluginRegistrants() {
        // Creates the delegate's own registrants first, then attaches the workbench-specific ones
        // to the plugin manager. Each installPlugin below builds the plugin through its class's
        // no-argument constructor. An entry with an overloading class replaces the earlier
        // registration of that class.
        this.applicationContextDelegate.createPluginRegistrants();
        this.actionGroupRegistrant = (new PluginRegistrant<ActionGroupPlugin>(ActionGroupPlugin.class) {
            @Override
            public void installPlugin(PluginClassEntry<ActionGroupPlugin> entry) throws Exception {
                // When this group overloads another, the old group is removed by this plugin's
                // class key before createActionGroup runs, so the replacement is the only group
                // left under that key.
                ActionGroupPlugin gPlugin = entry.getPluginClass().getDeclaredConstructor().newInstance();
                if (entry.getOverloadingClass() != null) {
                    WorkbenchManagerImpl.this.getActionManager().removeGroupById(gPlugin.getClassKey());
                }
                gPlugin.createActionGroup(WorkbenchManagerImpl.this);
            }
        });
        getPluginManager().addPluginRegistrant(this.actionGroupRegistrant);
        this.actionRegistrant = (new PluginRegistrant<ClcAction>(ClcAction.class) {
            @Override
            public void installPlugin(PluginClassEntry<ClcAction> entry) throws Exception {
                // Unlike action groups, the new action is registered first and the overloaded
                // action class is removed afterwards.
                ClcAction action = entry.getPluginClass().getDeclaredConstructor().newInstance();
                WorkbenchManagerImpl.this.getActionManager().registerAction(action);
                if (entry.getOverloadingClass() != null) {
                    WorkbenchManagerImpl.this.getActionManager()
                            .removeActionByClass(entry.getOverloadingClass());
                }
            }
        });
        getPluginManager().addPluginRegistrant(this.actionRegistrant);
        this.editorRegistrant = (new PluginRegistrant<Editor>(Editor.class) {
            @Override
            public void installPlugin(PluginClassEntry<Editor> entry) {
                // Editors are registered as classes rather than instances. An overloading editor
                // then removes the class it replaces.
                WorkbenchManagerImpl.this.getEditorManager().registerEditorClass(entry.getPluginClass());
                if (entry.getOverloadingClass() != null) {
                    WorkbenchManagerImpl.this.getEditorManager().removeEditorClass(entry.getOverloadingClass());
                }
            }
        });
        getPluginManager().addPluginRegistrant(this.editorRegistrant);
        this.preferenceRegistrant = (new PluginRegistrant<PreferencePlugin>(PreferencePlugin.class) {
            @Override
            public void installPlugin(PluginClassEntry<PreferencePlugin> entry) throws Exception {
                // The plugin is initialized with the workbench before getGroup is called; the
                // group it reports then receives it. An overloaded preference is removed by class
                // name afterwards.
                PreferencePlugin pplugin = entry.getPluginClass().getDeclaredConstructor().newInstance();
                pplugin.init(WorkbenchManagerImpl.this);
                pplugin.getGroup().addPreference(pplugin);
                if (entry.getOverloadingClass() != null) {
                    WorkbenchManagerImpl.this.getPreferenceManager()
                            .removePreferenceByClassName(entry.getOverloadingClass());
                }
            }
        });
        getPluginManager().addPluginRegistrant(this.preferenceRegistrant);
        this.navigatorRegistrant = (new PluginRegistrant<Navigator>(Navigator.class) {
            public void installPlugin(PluginClassEntry<Navigator> entry) {
                // Navigators are registered as classes. An overloading navigator deregisters the
                // class it replaces.
                WorkbenchManagerImpl.this.getNavigationManager().registerNavigatorClass(entry.getPluginClass());
                if (entry.getOverloadingClass() != null) {
                    WorkbenchManagerImpl.this.getNavigationManager()
                            .deRegisterNavigatorClass(entry.getOverloadingClass());
                }
            }
        });
        getPluginManager().addPluginRegistrant(this.navigatorRegistrant);

        this.emptyPanelRegistrant = (new PluginRegistrant<EmptyPanelPlugin>(EmptyPanelPlugin.class) {
            @Override
            protected void installPlugin(PluginClassEntry<EmptyPanelPlugin> pluginClassEntry) throws Exception {
                // Empty panel plugins go to the static EmptyPanelPluginRegistry instead of a
                // manager field, and no overloading class is handled for them.
                Constructor<EmptyPanelPlugin> constructor = pluginClassEntry.getPluginClass().getDeclaredConstructor();
                EmptyPanelPlugin plugin = constructor.newInstance();
                plugin.init(WorkbenchManagerImpl.this);
                EmptyPanelPluginRegistry.register(plugin);

            }
        });
        getPluginManager().addPluginRegistrant(this.emptyPanelRegistrant);

        this.initRegistrant = (new PluginRegistrant<PluginInitializer>(PluginInitializer.class) {
            @Override
            public void installPlugin(PluginClassEntry<PluginInitializer> entry) throws Exception {
                // Each plugin initializer receives the whole workbench and registers its
                // contributions itself.
                PluginInitializer ip = entry.getPluginClass().getDeclaredConstructor().newInstance();
                ip.register(WorkbenchManagerImpl.this);
            }
        });
        getPluginManager().addPluginRegistrant(this.initRegistrant);
    }

    @Override
    public void setPluginManager(PluginManager pluginManager) {
        // getPluginManager reads the manager back from the delegate, so this must run before
        // createPluginRegistrants.
        this.applicationContextDelegate.setPluginManager(pluginManager);
    }

    @Override
    public void notifyPluginChanged() {
        // Clears skipped workflow updates whenever plugins change. It depends on
        // setupWorkflowManager having set workflowUpdateChecker, which both of its branches do.
        this.workflowUpdateChecker.clearSkippedWorkflowUpdates();
    }

    @Override
    public void addLaunchObserver(final LaunchObserver observer) {
        // Decides under the lock whether launch notification already happened. A late observer is
        // then run outside the lock on the event dispatch thread through Edt.execute, so the
        // caller never waits for it while the lock is held.
        boolean alreadyLaunchedAndNotified;
        synchronized (this) {
            alreadyLaunchedAndNotified = this.launchObservers == null;
            if (!alreadyLaunchedAndNotified)
                this.launchObservers.add(observer);
        }
        if (alreadyLaunchedAndNotified) {
            Edt.execute(new Runnable() {
                @Override
                public void run() {
                    observer.launchingIsDone();
                }
            });
        }
    }

    private void notifyLaunchDone() {
        List<LaunchObserver> observers;
        // Takes the list and sets the field to null under the lock. Each observer is therefore
        // notified at most once, a second call returns early, and observers added later take the
        // immediate path in addLaunchObserver.
        synchronized (this) {
            if (this.launchObservers == null)
                return;
            observers = this.launchObservers;
            this.launchObservers = null;
        }
        for (LaunchObserver launchObserver : observers) {
            launchObserver.launchingIsDone();
        }
    }

    private void setDoneLaunching() {
        // The isLaunching guard makes repeated calls notify observers and report the start to the
        // usage collector only once. It needs usageInformationCollector, which moreInit creates.
        if (this.isLaunching) {
            this.isLaunching = false;
            notifyLaunchDone();
            this.usageInformationCollector.workbenchStarted();
        }
    }

    @Override
    public ActionManager getActionManager() {
        return this.actionManager;
    }

    public ApplicationContext getSession() {
        return this.applicationContextDelegate;
    }

    @Override
    public EditorManager getEditorManager() {
        return this.editorManager;
    }

    @Override
    public TableFilterManager getTableFilterManager() {
        return this.tableFilterManager;
    }

    @Override
    public NavigationManager getNavigationManager() {
        return this.navigationManager;
    }

    public RecentItemsManager getRecentItemsManager() {
        return this.recentItemsManager;
    }

    @Override
    public ToolboxTabManager getToolboxTabManager() {
        return this.toolboxTabManager;
    }

    @Override
    public ImportPluginManager getImportPluginManager() {
        return this.applicationContextDelegate.getImportPluginManager();
    }

    @Override
    public ExportPluginManager getExportPluginManager() {
        return this.applicationContextDelegate.getExportPluginManager();
    }

    @Override
    public WorkspaceManager getWorkspaceManager() {
        return this.workspaceManager;
    }

    @Override
    public WorkflowManager getWorkflowManager() {
        return this.workflowManager;
    }

    @Override
    public PreferenceManager getPreferenceManager() {
        return this.preferenceManager;
    }

    @Override
    public LicenseManager getLicenseManager() {
        return this.licenseManager;
    }

    @Override
    public MainFrame getMainFrame() {
        return this.mainFrame;
    }

    public static void main(String[] args) {
        // Installs the default uncaught exception handler before any other thread starts,
        // including the warm-up thread below.
        DefaultUncaughtExceptionHelper.setDefaultUncaughtExceptionHandler();

        LOGGER.debug("Starting Workbench...");

        // Initializes the resolver, the cutter database and the SSL manager on a separate thread
        // in parallel with startApplication, which does not wait for this thread to finish.
        new Thread(() -> {
            ResolverFactory.getResolver();
            SequenceCutterDB.getAllSequenceCutters();
            SSLManager.getInstance();
        }, "Init statics").start();

        startApplication(args);
    }

    private static void startApplication(String[] args) {

        // The comparison ignores case, so "TRUE" also enables debug mode. The redirectlog check
        // below uses equals, so there only lowercase "true" redirects output.
        if (System.getProperty("debug", "false").equalsIgnoreCase("true")) {
            ApplicationContext.DEBUGMODE = true;
        }

        enableEdtThreadViolationMonitoringIfRequested();

        // Sets user.home from USERPROFILE on Windows before any location is resolved, since
        // locations derived from user.home would otherwise use the JVM default.
        if (Platform.isWindows())
            setUserHomeOnWindows();
        if (System.getProperty("redirectlog", "false").equals("true"))
            redirectOutputToLog(LocationManagerFactory.getInstance().getLogLocation());

        // Must run before setupSplashScreen, which reads appImage for the splash and dummy frame
        // icons.
        setProgramIcon();

        final AtomicReference<SplashScreen> splash = setupSplashScreen();

        // Startup code on this thread then loads classes through the shared delegating class
        // loader, which installSampleData also uses to look up its resource.
        Thread.currentThread().setContextClassLoader(DelegatingClassLoader.getSharedInstance());
        FactoryManager.setInstance(new FactoryManagerImpl());

        System.setProperty("com.apple.mrj.application.apple.menu.about.name", ProgramInfo.getProductName());
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("apple.awt.brushMetalLook", "false");

        removeKeysFromInputMaps();
        setHyperlinkColor();

        setUILookAndFeel();

        // Pushes the event queue that detects shift on the splash screen. The splash is already
        // showing, so a shift press before init reads startSecure can switch to secure mode.
        prepareSecureStart();
        String[] arguments;
        // A leading "-n" is dropped before profile options are parsed. For example, ["-n",
        // "-profileId=p", "a.clc"] becomes ["a.clc"] with profileOverride set to "p".
        if (args.length != 0 && args[0].equals("-n")) {
            arguments = trimProfileOverrideArguments(Arrays.copyOfRange(args, 1, args.length));
        } else {
            arguments = trimProfileOverrideArguments(args);
        }
        // Must follow argument parsing, because the restart command embeds profileOverride or
        // remoteProfileLocation.
        setupRestartCommand();

        ProgramInfo.logProgramInfo(ClcWorkbenchLogger.ProgramInfo);
        Platform.logPlatformInfo(ClcWorkbenchLogger.ProgramInfo);
        // An expired beta exits here, before the manager object is created.
        checkForExpiredBeta(splash.get());

        final WorkbenchManagerImpl manager = new WorkbenchManagerImpl();

        try {
            // Profile setup finishes on the event dispatch thread before init. An active profile
            // switches LocationManagerFactory, and init then uses those locations for settings,
            // logs and temp paths. Any exception escaping the wait ends the process with status
            // -1.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    manager.initializeProfileIfEnabled(splash.get());
                }
            });
        } catch (Exception e) {
            LOGGER.error("Error while trying to read profile info: ", e);
            System.exit(-1);
        }


        try {
            // An exception thrown inside init arrives as InvocationTargetException and terminates
            // the process. An interruption is only logged, and startup continues to moreInit.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    manager.init(splash.get());
                }
            });
        } catch (InterruptedException e) {
            LOGGER.warn("Interupted exception", e);
        } catch (InvocationTargetException e) {
            LOGGER.error("Fatal error during startup... terminating", e);
            System.exit(-1);
        }

        // moreInit is queued rather than awaited, so this method returns and the rest of startup
        // runs as a later event on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                manager.moreInit(splash.get(), arguments);
            }
        });

    }

    private void init(SplashScreen splash) {
        splash.setMessage("Initializing Session");
        // With mainFrame still null, getCurrentMainFrame returns the splash screen, so error
        // dialogs from the license and temp directory checks are parented to it.
        this.currentMainFrame = splash;

        initLoggerSystem();

        splash.setMessage("Loading Settings");
        LOGGER.info("Initializing user settings manager");

        this.userSettingsManager = new UserSettingsManagerImpl(this);
        // Stored settings are flushed only outside secure mode; a shift-started session begins
        // without them.
        if (!startSecure) {
            LOGGER.info("Reading user settings");

            this.userSettingsManager.flush();
        }

        splash.setMessage("Checking Licenses");
        // License failures here, and a missing license while the context is created next, both end
        // the process.
        setupLicenseManager();

        delegateApplicationContext();
        SoapHeaderHolder.getInstance().addHeader("Product-Id", ProgramInfo.getProductId());

        splash.setMessage("Initializing Help");
        initHelpSystem();

        splash.setMessage("Initializing Network");
        // Proxy properties are applied before the update check below runs.
        this.proxPref = ProxyPreference.getProxySettings();
        this.proxPref.setProxyProperties(true);

        this.recentItemsManager = new RecentItemsManager();

        this.updCheck = new UpdateChecker(this);
        splash.setMessage("Checking for Updates");
        this.updCheck.performCheck();

        splash.setMessage("Initializing Persistence");
        // Can end the process when the effective temp directory is not writable or has too little
        // free space.
        setupTmpDirectory();

        LazyReferenceCache.INSTANCE.printCacheInformation(true);
    }

    private void moreInit(SplashScreen splash, String[] args) {
        ExcelSupportInitializer.initialize();
        // Starts the pause checker thread before plugins are loaded.
        startPauseChecker();

        splash.setMessage("Loading Plugins");
        // The plugin manager and all registrants must exist before any load step, since each step
        // ends by calling its registrant's installAllEntries.
        setupPluginManager();
        ResolverRegistrator.registerObjectTypes();

        loadClcObjectPlugins();
        registerTableModels();
        // Editor and table filter managers are created before plugin settings and preferences. The
        // side panel window is initialized only after persistence models are mounted.
        this.editorManager = new EditorManagerImpl(this);
        this.tableFilterManager = new TableFilterManagerImpl(this);
        loadPluginSettings();

        LOGGER.info("Initializing preference manager");
        this.preferenceManager = new PreferenceManagerImpl(this);
        // loadPreferences registers DefaultLocationPref, which mountPersistenceModel looks up by
        // id, so this must come before mounting.
        loadPreferences();

        this.usageInformationCollector = new UsageInformationCollectorImpl(UsageInformationSender.getInstance());

        LOGGER.info("Mounting persistence models");
        mountPersistenceModel();

        LOGGER.info("Initializing side panel");
        this.editorManager.initSidePanelWindow();

        LOGGER.info("Adding user settings support objects");
        // The workbench, editor manager and table filter manager are added here, ahead of
        // readSettings later in this method.
        this.userSettingsManager.addUserSettingsSupportObj(this);
        this.userSettingsManager.addUserSettingsSupportObj(getEditorManager());
        this.userSettingsManager.addUserSettingsSupportObj(this.tableFilterManager);

        LOGGER.info("Initializing navigation manager");
        // The navigation manager must exist before loadNavigators registers classes with it.
        this.navigationManager = new NavigationManagerImpl(this);

        splash.setMessage("Loading Navigators");
        ToolTipManager.sharedInstance().setDismissDelay(TOOL_TIP_TIME_OUT_MILLISECONDS);
        loadNavigators();

        splash.setMessage("Loading Canvas");
        loadEmptyPanelPlugins();

        splash.setMessage("Loading Editors");
        loadEditors();

        registerExceptionHandlers();
        // After the standard handlers are set, the handler for InvocationTargetException is
        // replaced by an UnwrappingExceptionHandler. It receives the register and the handler
        // registered for that type just before, so this must follow registerExceptionHandlers.
        getExceptionHandlerRegister()
                .registerHandler(
                        InvocationTargetException.class,
                        new UnwrappingExceptionHandler(getExceptionHandlerRegister(), getExceptionHandlerRegister()
                                .getHandler(InvocationTargetException.class)));

        initUndoSupport();

        splash.setMessage("Loading Actions");
        // The action manager is created only here, after editors and navigators. loadActions and
        // registerDebugActions dereference it, so they must run after this line.
        this.actionManager = new ActionManagerImpl(this);

        this.toolboxTabManager = new ToolboxTabManagerImpl(this);
        this.toolboxTabManager.registerToolboxTabClass(ProcessToolboxTab.class);
        this.toolboxTabManager.registerToolboxTabClass(StandardActionToolboxTab.class);
        this.toolboxTabManager.registerToolboxTabClass(FavoriteActionToolboxTab.class);

        // The workspace manager is needed by loadWorkspaces, by the main window's listener and by
        // getCurrentMainFrame, so it is created before all three.
        this.workspaceManager = new WorkspaceManagerImpl(this);

        setupWorkflowManager();

        loadActionGroups();
        loadActions();

        splash.setMessage("Loading Import/Export");
        loadImportPlugins();
        loadExportPlugins();
        loadNonInteractiveCanvasRendererContexts();

        loadInitPlugins();

        ClcTable.registerRenderer(RnaSecondaryStructure.class, new SecondaryStructureCellRenderer());

        // Secure mode is passed on to workspace loading.
        this.workspaceManager.loadWorkspaces(startSecure);

        // Initialized after workspaces load and before the main window is created.
        this.actionManager.initContainerSystem();

        splash.setMessage("Initializing User Interface");
        createApplicationMainWindow();
        observeFrontMostProcess();

        // Outside secure mode, saved settings are read only now, once all managers and support
        // objects exist. Then every preference subscriber is notified with a null argument.
        if (!startSecure) {
            this.userSettingsManager.readSettings();
            getPreferenceManager().notifyAllSubscribers(null);
        }

        splash.setMessage("Loading Fonts");
        FontLoader.getFontNames();

        // The extended state is read before the splash is disposed and applied again after
        // setVisible, so the window shows in the state the frame had before it was shown.
        int extendedState = this.mainFrame.getExtendedState();

        splash.dispose();
        // From here on currentMainFrame equals mainFrame, so getCurrentMainFrame resolves through
        // the current workspace.
        this.currentMainFrame = this.mainFrame;
        this.mainFrame.setVisible(true);
        this.mainFrame.setExtendedState(extendedState);

        registerOSSpecificHandlers();
        openFilesPassedAsArguments(args);

        // Plugin installation errors collected during all earlier load steps are reported now that
        // the main frame is visible.
        this.pluginInstallationExceptionHandler.flushTo(getExceptionHandlerRegister());

        // A normal launch stays in launching state until other code calls doneLaunching. A secure
        // launch finishes here.
        if (startSecure) {
            setDoneLaunching();
        }
        getMainFrame().getMenu().revalidate();
        showPostLaunchDialogs();

    }

    private void showPostLaunchDialogs() {
        // All post-launch dialogs are queued as one later event, in this order: usage collection,
        // version update, viewing mode notice, profile sync warning, then the background plugin
        // and workflow check.
        SwingUtilities.invokeLater(() -> {
            UsageInformationCollectionDialog.display(WorkbenchManagerImpl.this);
            if (updCheck.newerVersion()) {
                showVersionUpdateDialog();
            }
            if (this.licenseManager.isLimited()
                    && getUserSettingsManager().shouldDialogShow("limited_dialog")) {
                showLimitedModeDialog();
            }
            if (this.profileManager != null && this.profileManager.hasActiveProfile()
                    && !this.profileManager.getActiveProfile().isSynced()) {
                showProfileUnsynchronizedDialog();
            }
            checkForUpdatesAndNotifyUser();
        });
    }

    private static void setUserHomeOnWindows() {

        try {
            // Asks cmd.exe for USERPROFILE. The first output line has the form NAME=value.
            String[] cmd = new String[]{"cmd.exe", "/C", "set", "USERPROFILE"};

            Process p = Runtime.getRuntime().exec(cmd);

            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String res = br.readLine();
            br.close();
            p.destroy();

            boolean dirExists = false;
            String dir = "";
            if (res != null) {
                // Takes the text after the first '='. With no '=', indexOf gives -1, plus one is
                // 0, so the whole line is used. user.home changes only if the result is an
                // existing directory; otherwise the JVM default stays.
                dir = res.substring(res.indexOf("=") + 1);
                try {
                    File testDir = new File(dir);
                    if (testDir.isDirectory())
                        dirExists = true;
                } catch (Exception e) {
                    LOGGER.warn("Test dir " + dir + " not created: ", e);
                }
            }

            if (dirExists) {
                LOGGER.info("USERPROFILE directory found to be: " + dir);
                System.setProperty("user.home", dir);
            } else {
                LOGGER.info("USERPROFILE directory does not exist, using default.");
            }

        } catch (Exception e) {
            LOGGER.error("Unable to determine the USERPROFILE directory, using default.", e);
        }
    }

    private static void redirectOutputToLog(String logDir) {
        try {
            LOGGER.info("Redirecting logs to: " + logDir);
            // FileOutputStream opens without append, so each start truncates output.log and
            // error.log in the log directory. Any failure is logged, and the original streams
            // stay.
            System.setOut(new PrintStream(
                    new FileOutputStream(logDir + File.separatorChar + "output.log")));
            System.setErr(new PrintStream(
                    new FileOutputStream(logDir + File.separatorChar + "error.log")));
        } catch (Exception e) {
            LOGGER.error("Unable to redirect stdout/stderr", e);
        }
    }

    private static void setProgramIcon() {
        // Stores the loaded icon in ProgramInfo and keeps its image in appImage for later frames.
        ImageIcon imageIcon = IconLoader.loadIcon(ProgramInfo.getIconImagePath());
        ProgramInfo.setProgramIcon(imageIcon);
        appImage = imageIcon.getImage();
    }

    private static AtomicReference<SplashScreen> setupSplashScreen() {
        // The AtomicReference carries the splash created on the event dispatch thread back to the
        // main thread. invokeAndWait guarantees it is set before return. The shared dummyFrame is
        // also created here with the same icon. Either failure exits with -1.
        final AtomicReference<SplashScreen> splash = new AtomicReference<SplashScreen>();
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    splash.set(new SplashScreen(null, 16));
                    splash.get().setIconImage(WorkbenchManagerImpl.appImage);
                    splash.get().setTitle(
                            ProgramInfo.getProductName() + " " + ProgramInfo.getShortVersionString());
                    splash.get().showSplash();

                    WorkbenchManager.dummyFrame = new JFrame();
                    WorkbenchManager.dummyFrame.setIconImage(WorkbenchManagerImpl.appImage);
                }
            });
        } catch (InvocationTargetException e) {
            LOGGER.error("Unable to create splash screen", e);
            System.exit(-1);
        } catch (InterruptedException e) {
            LOGGER.error("Unable to create splash screen", e);
            System.exit(-1);
        }
        return splash;
    }

    private static void setUILookAndFeel() {
        try {
            // Linux uses the cross-platform look and feel, Windows and Mac use the system look and
            // feel, and other platforms keep the current one. The tabbed pane UI class and
            // continuous split-pane layout are set on every platform. Failures are only logged.
            if (Platform.isLinux()) {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                UIManager.put("swing.boldMetal", Boolean.FALSE);
                UIManager.put("TabbedPane.background", UIManager.get("Panel.background"));
            } else if (Platform.isWindows() || Platform.isMacOSX()) {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            UIManager.put("TabbedPaneUI", "com.zalvevio.graphics.lookandfeel.ClcTabbedPaneUI");
            UIManager.put("SplitPane.continuousLayout", Boolean.TRUE);
        } catch (Exception e) {
            ClcWorkbenchLogger.Root.error("Exception", e);
        }
    }

    private static void prepareSecureStart() {
        // The queue's shiftPressed hook only reacts when the key event comes from the splash
        // screen. The queue is pushed later through invokeLater, from the event dispatch thread.
        eq = new ClcEventQueue(Platform.isWindows()) {
            @Override
            protected void shiftPressed(KeyEvent e) {
                Object o = e.getSource();
                if (o instanceof SplashScreen) {
                    WorkbenchManagerImpl.startSecure = true;
                    WorkbenchManagerImpl.LOGGER.info("Secure mode key invoked");
                }
            }
        };
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Toolkit.getDefaultToolkit().getSystemEventQueue().push(eq);
            }
        });
    }

    private static void checkForExpiredBeta(SplashScreen splash) {
        // After the user dismisses the error, the process exits with status 1.
        if (ProgramInfo.isBeta() && ProgramInfo.isBetaExpired()) {
            ClcMessages
                    .showError(
                            splash,
                            "Beta Version Expired",
                            "This Beta version of "
                                    + ProgramInfo.getProductName()
                                    + " has expired. Please visit\n"
                                    + ProgramInfo.getProductDownloadUrl()
                                    + "\nto upgrade to the final release.\n\nThe Workbench will now close.");
            System.exit(1);
        }
    }

    private static String[] trimProfileOverrideArguments(String[] args) {
        // Only the first argument carrying either prefix is recorded. The filter then removes
        // every argument with either prefix. For example, ["-profilePath=/p", "x"] sets
        // remoteProfileLocation to "/p" and returns ["x"]. With neither prefix present, the
        // original array is returned unchanged.
        for (String argument : args) {
            if (argument.startsWith(PROFILE_OVERRIDE_PREFIX)) {
                profileOverride = argument.substring(PROFILE_OVERRIDE_PREFIX.length());
                break;
            } else if (argument.startsWith(REMOTE_PROFILE_PREFIX)) {
                remoteProfileLocation = argument.substring(REMOTE_PROFILE_PREFIX.length());
                break;
            }
        }

        if (profileOverride == null && remoteProfileLocation == null) {
            return args;
        }

        String[] ret = Arrays.stream(args).filter(s -> !s.startsWith(PROFILE_OVERRIDE_PREFIX))
                .filter(s -> !s.startsWith(REMOTE_PROFILE_PREFIX)).toArray(String[]::new);
        return ret;
    }

    private void initializeProfileIfEnabled(SplashScreen splashScreen) {
        try {
            // The profile repository path is read from the location factory before an active
            // profile switches that factory.
            String profileRepoLocation = LocationManagerFactory.getInstance().getProfilesLocation();

            // A real profile manager is built only when a remote location was given. Otherwise an
            // inline stub reports no active profile, so the rest of startup treats profiles as
            // off.
            if (remoteProfileLocation != null) {
                profileManager = new ProfileManagerImpl(new File(profileRepoLocation), ProgramInfo.getProductId(),
                        Long.toString(ProgramInfo.getVersion()), new File(remoteProfileLocation));
            } else {
                profileManager = new ProfileManager() {
                    @Override
                    public boolean hasActiveProfile() {
                        return false;
                    }

                    @Override
                    public ProfileInfo getActiveProfile() {
                        return null;
                    }
                };
            }

            if (profileManager.hasActiveProfile()) {
                ProfileInfo profile = profileManager.getActiveProfile();
                // Switches the location factory to the profile's local folder, so settings, logs
                // and temp paths read later come from the profile.
                LocationManagerFactory.setInstance(true, profile.getLocalLocation());
                LOGGER.info("Using profile: \"" + profile.getId() + "\", version: " + profile.getVersion() + " ["
                        + profile.getRemoteLocation() + "]");

                switchLogToProfileLocation(profile);
                if (!profile.isSynced()) {
                    LOGGER.warn("Profile could not be synchronized. Launching latest known version.");
                }
            }
        } catch (Exception e) {
            // Every failure here ends the process with status -1. Only IllegalArgumentException
            // and FileNotFoundException show a message first.
            LOGGER.error("Error while trying to read profile info: ", e);
            // we show an error for common and data errors
            if (e instanceof IllegalArgumentException) {
                ClcMessages.showError(splashScreen, "Incompatible profile", e.getMessage());
            }
            if (e instanceof FileNotFoundException) {
                ClcMessages.showError(splashScreen, "Invalid profile location", e.getMessage());
            }

            System.exit(-1);
        }
    }

    private void switchLogToProfileLocation(ProfileInfo profile) {
        // This first line still goes to the old log and points to the new location. After
        // reConfigureLogger, profile, program and platform info are logged again so the new log is
        // complete.
        LOGGER.info("Continuing log in: " + LocationManagerFactory.getInstance().getLogLocation());
        ClcLogger.reConfigureLogger();
        LOGGER.info("Using profile: \"" + profile.getId() + "\", version: " + profile.getVersion() + " ["
                + profile.getRemoteLocation() + "]");
        ProgramInfo.logProgramInfo(ClcWorkbenchLogger.ProgramInfo);
        Platform.logPlatformInfo(ClcWorkbenchLogger.ProgramInfo);
    }

    private void setupLicenseManager() {
        try {
            // The instance is set up with the product feature set and version, and gets a GUI
            // delegate as resolver. Its license preferences come from the local license settings.
            LmxCenter.initInstance(ProgramInfo.getFeatureSet(), ProgramInfo.getMajorVersion(),
                    ProgramInfo.getMinorVersion());
            LmxCenter lmxCenter = LmxCenter.getInstance();
            lmxCenter.replaceResolver(new GuiLicenseDelegate(lmxCenter, this));

            LicenseServerConfiguration conf = new LicenseServerConfiguration(PersistenceFactory
                    .getLocalSettingsManager().getLicenseSettings());
            lmxCenter.setLicensePreferences(conf);
            this.licenseManager = lmxCenter;
        } catch (UnsatisfiedLinkError e) {
            LOGGER.error("Fatal error during License Framework initialization... terminating", e);
            ClcMessages
                    .showError(
                            getCurrentMainFrame(),
                            "Fatal Error",
                            "A fatal error occured during the initialization of the License Framework. \n\nThe Message was:\n"
                                    + e.getMessage() + "\n\nThe Workbench will now close.");
            System.exit(1);
        } catch (Exception e) {
            String message;
            // LmxException gets a message from LicenseUtil. Other exceptions use their own
            // message.
            if (e instanceof LmxException)
                message = LicenseUtil.getErrorString((LmxException) e);
            else
                message = e.getMessage();
            LOGGER.error("Fatal error during License Framework initialization... terminating", e);
            ClcMessages
                    .showError(
                            getCurrentMainFrame(),
                            "Fatal Error",
                            "A fatal error occured during the initialization of the License Framework. \n\nThe Message was:\n"
                                    + message + "\n\nThe Workbench will now close.");
            System.exit(1);
        }
    }

    private void delegateApplicationContext() {
        // Reflection failures are only logged and leave the delegate null. A missing license ends
        // the process with status 0.
        try {
            this.applicationContextDelegate = ApplicationContext.createWbContext();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            LOGGER.error("Fatal error during initialization of the Workbench Context.", e);
        } catch (LicenseInvalidException e) {
            LOGGER.error("No valid license for the application was available... terminating.", e);
            System.exit(0);
        }
    }

    private void setupTmpDirectory() {
        try {
            // Phase one applies an optional "tmpdir" path setting, trimmed. A failed mkdirs is
            // only logged, and java.io.tmpdir changes only if the path is a directory afterwards;
            // otherwise a dialog says the system default stays.
            String tmpPath = PersistenceFactory.getLocalSettingsManager().getPathSettings()
                    .getProperty("tmpdir");
            if (tmpPath != null) {
                tmpPath = tmpPath.trim();
                File tmpDir = new File(tmpPath);
                try {
                    tmpDir.mkdirs();
                } catch (Exception e) {
                    LOGGER.warn("Creating " + tmpPath + ": ", e);
                }
                if (tmpDir.isDirectory())
                    System.setProperty("java.io.tmpdir", tmpPath);
                else {
                    LOGGER.error("tmp dir not found: " + tmpPath);
                    ClcMessages.showError(
                            getCurrentMainFrame(),
                            "Unable to set tmp-dir",
                            "Unable to use the temporary directory specified in the path.properties file:\n"
                                    + tmpPath + "\n\nThe system default will be used.");
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error while setting tmp dir", e);
            ClcMessages
                    .showError(
                            getCurrentMainFrame(),
                            "Unable to set tmp-dir",
                            "Unable to use the temporary directory specified in the path.properties file.\n\nError:\n"
                                    + e.getMessage() + "\n\nThe system default will be used.");
        }
        LOGGER.info("Using tmp dir: " + System.getProperty("java.io.tmpdir"));

        // Phase two checks whichever temp directory is now in effect. A path that is not a
        // writable directory goes to the catch below. A writable directory with 100 MiB or less
        // free ends the process.
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        try {
            if (!tmpDir.isDirectory() || !tmpDir.canWrite()) {
                // A bare Exception sends the not-writable case into the catch below, which shows
                // the permission message and exits with status 1.
                throw new Exception();
            } else if (Files.getFileStore(tmpDir.toPath()).getUsableSpace() <= MINIMUM_TEMPDIR_DISK_SPACE) {
                LOGGER.error("Not enough disk space in temporary directory '{}'. Exiting.",
                        tmpDir.getAbsolutePath());
                ClcMessages
                        .showError(
                                getCurrentMainFrame(),
                                "Not enough disk space",
                                "Not enough disk space to run the workbench.\n'"
                                        + tmpDir.getAbsolutePath()
                                        + "' needs at least 100 MB free.\n\nThe Workbench can not continue and will now close.");
                System.exit(1);
            }
        } catch (Exception e) {
            LOGGER.error("Can not write to temporary directory: " + tmpDir.getAbsolutePath(), e);
            ClcMessages
                    .showError(
                            getCurrentMainFrame(),
                            "Can not write to tmp-dir",
                            "The temporary directory is not writable:\n"
                                    + tmpDir.getAbsolutePath()
                                    + "\n\nPlease check that the directory exists and that you have sufficient permissions to write to it.\n\nThe Workbench can not continue and will now close.");
            System.exit(1);
        }
    }

    private void startPauseChecker() {
        try {
            // PauseChecker gets 120,000 ms and 60,000 ms as arguments, and the thread comes from
            // the shared factory. If that factory has already stopped, the failure is logged and
            // the workbench runs without the checker.
            this.pauseChecker = ClcThreadFactorySingleton.instance().createThread(
                    new PauseChecker(2 * 60 * 1000L, 1 * 60 * 1000L), "PauseCheckerThread");
            this.pauseChecker.start();
        } catch (AlreadyStoppedException e) {
            LOGGER.info("Could not start pauseChecker: ", e);
        }
    }

    private void setupPluginManager() {
        // Safe mode follows startSecure. setPluginManager comes before createPluginRegistrants
        // because getPluginManager reads from the delegate. Registrants are attached before
        // developer classes and plugin jars are registered, and the load methods install entries
        // later. A RuntimeException here is logged, and startup continues.
        WorkbenchPluginManager wbpm = new WorkbenchPluginManager(this);
        try {
            wbpm.setSafemode(startSecure);
            if (startSecure)
                LOGGER.info("Invoking secure mode (no user settings)");
            setPluginManager(wbpm);
            createPluginRegistrants();

            getPluginManager().registerDeveloperClasses();
            getPluginManager().registerPluginJars();
        } catch (RuntimeException e) {
            LOGGER.warn("", e);
        }
    }

    private void loadPluginSettings() {
        LOGGER.info("Initializing plugin settings api");
        // This local settings context reports every caller as admin and uses the workbench user
        // name as the user id.
        SettingsContext sc = new SettingsContext() {

            @Override
            public boolean isAdmin() {
                return true;
            }

            @Override
            public String getUserId() {
                return WorkbenchManagerImpl.this.getUserContext().getUsername();
            }
        };

        // Plugin settings live in the parent folder of the user settings location.
        File plugingSettingsDir = new File(LocationManagerFactory.getInstance().getUserSettingsLocation())
                .getParentFile();
        this.pluginSettingsApi = new PluginSettingsLocal(plugingSettingsDir, sc);
    }

    private void mountPersistenceModel() {
        // Relies on loadPreferences having registered a DefaultLocationPref under this id; the
        // cast would fail otherwise.
        DefaultLocationPref pref = (DefaultLocationPref) getPreferenceManager().getPluginById(
                "default_persistence_location");
        PersistenceModelManager.getInstance().mountPersistenceModels(pref.getDefaultDescription(),
                DefaultLocationPref.getDefaultLocation());
        // Index work and the model listing run only when there is no license manager or the
        // feature check passes. A PersistenceException in either loop is logged, and the models
        // stay mounted.
        if (getLicenseManager() == null || getLicenseManager().checkFeature("progene")) {
            try {
                // File system models and reference models each get their index created or rebuilt
                // when needed; other types are skipped.
                Iterator<?> it = PersistenceModelManager.getInstance().list();
                while (it.hasNext()) {
                    Object next = it.next();
                    if (next instanceof FileSystemPersistenceModel) {
                        ((FileSystemPersistenceModel) next).createAndRebuildIndexIfNecessary(this);
                    }
                    if (next instanceof ReferencePersistenceModel) {
                        ((ReferencePersistenceModel) next).createAndRebuildIndexIfNecessary(this);
                    }
                }

                LOGGER.info("Listing available persistence models:");
                // Logs one entry per model with name, id, class and active flag. A structure that
                // is not a PersistenceModel is logged with active "Unknown" and an empty
                // description.
                for (Iterator<PersistenceStructure> iterator = PersistenceModelManager.getInstance().list(); iterator
                        .hasNext();) {
                    PersistenceStructure next = iterator.next();
                    String active = "Unknown";
                    String description = "";
                    if (next instanceof PersistenceModel) {
                        active = ((PersistenceModel) next).isActive() ? "Yes" : "No";
                        description = ((PersistenceModel) next).getLongDescription();
                    }

                    LOGGER.info(" Persistence model name: {}, id: {}, type: {}, active: {}", next.getName(),
                            next.getId(), next.getClass().getName(), active);
                    LOGGER.info("  description: {}", description);

                }

            } catch (PersistenceException e) {
                LOGGER.warn("", e);
            }
        }
    }

    private void registerExceptionHandlers() {
        // Each exception class gets a DeepCausesExceptionHandler with a message prefix and a flag.
        // The persistence classes pass true, and the operation, authentication and lock classes
        // pass false.
        getExceptionHandlerRegister().registerHandler(OperationNotAllowedException.class,
                new DeepCausesExceptionHandler("Illegal or failed operation: ", false));
        getExceptionHandlerRegister().registerHandler(AuthenticationFailureException.class,
                new DeepCausesExceptionHandler("Authentication failure: ", false));
        getExceptionHandlerRegister().registerHandler(ReaderLockException.class,
                new DeepCausesExceptionHandler("Permission violation: ", false));
        getExceptionHandlerRegister().registerHandler(PersistenceException.class,
                new DeepCausesExceptionHandler("Error: ", true));
        getExceptionHandlerRegister().registerHandler(PersistenceIntegrityException.class,
                new DeepCausesExceptionHandler("Error: ", true));
        getExceptionHandlerRegister().registerHandler(
                PersistenceExceptionUnchecked.class,
                persistenceExceptionHandler());

        // The not-logged-in handler uses the same message for all three text slots, titled "Not
        // logged in".
        String notLoggedInMessage = "You have been logged out of the CLC Genomics Server.\n"
                + "To continue working on the server, please go to File | CLC Server Connection and log in again.";
        getExceptionHandlerRegister().registerHandler(
                NotLoggedInPersistenceException.class,
                new ClcExceptionHandler(notLoggedInMessage, notLoggedInMessage, "Not logged in",
                        notLoggedInMessage, false));

        String outOfDiskSpaceMessage = "You don't have enough disk space, please contact "
                + StringResources.SUPPORT_MAIL + " for guidance.";
        // The out-of-disk-space message includes the support address from StringResources and is
        // reused for every text slot.
        getExceptionHandlerRegister().registerHandler(
                OutOfDiskSpaceException.class,
                new ClcExceptionHandler(outOfDiskSpaceMessage, outOfDiskSpaceMessage,
                        "No more disk space", outOfDiskSpaceMessage, true));
        getExceptionHandlerRegister().registerHandler(NotInstalledException.class, new ExceptionHandler() {
            // Shows an operation-failed dialog with the exception's own message. It is parented to
            // whatever getCurrentMainFrame returns when the error occurs, not at registration
            // time.
            private final GuiExceptionHandler inner = new ClcExceptionHandler(null, null, null, null, true);

            @Override
            public void handleException(Exception e) {
                inner.showOperationFailedDialog(WorkbenchManagerImpl.this.getCurrentMainFrame(), e, "Plugin error",
                        e.getMessage());
            }
        });
    }

    private ClcExceptionCauseHandler persistenceExceptionHandler() {
        // Builds the handler for unchecked persistence failures. It gets three message variants
        // for different situations, a dialog title and a false flag.
        ClcExceptionHandler peuHandler = new ClcExceptionHandler(
                "A disk or network failure has occurred.\n\nMost likely reasons include:\n"
                        + "- The editor uses data from a file that has been changed, moved, or deleted.\n"
                        + "- The editor uses data from a remote file, and the network connection has been lost.\n"
                        + "- The file contains corrupt data.\n" + "- The file references an uninstalled plugin.\n\n"
                        + "Check access to the data file and try again.",

                "A disk or network failure occurred during rendering, and the editor cannot be displayed.\n\n"
                        + "Most likely reasons include:\n"
                        + "- The editor uses data from a file that has been changed, moved, or deleted.\n"
                        + "- The editor uses data from a remote file, and the network connection has been lost.\n"
                        + "- The file contains corrupt data.\n" + "- The file references an uninstalled plugin.\n\n"
                        + "Check access to the data file and open a new editor instance to try again.",

                "Disk or Network Failure",

                "A disk or network failure occurred while performing the operation.\n\n"
                        + "Most likely reasons include:\n"
                        + "- The operation uses data from a file that has been changed, moved, or deleted.\n"
                        + "- The operation uses data from a remote file, and the network connection has been lost.\n"
                        + "- The file contains corrupt data.\n" + "- The file references an uninstalled plugin.\n\n"
                        + "Check access to the data file and execute the operation again.", false);

        String unknownDataTypeTitle = "Unknown data type";
        String unknownDataTypeMessage = "Most likely reasons:\n"
                + " - Data was created with a plugin that is not installed on this workbench.\n"
                + " - Data was created with a newer version of this workbench.";

        // Wraps that handler in a cause handler keyed on ClassNotFoundException, with its own
        // unknown-data-type texts. Title and reasons are joined with a period and a blank line.
        ClcExceptionCauseHandler peuCauseHandler = new ClcExceptionCauseHandler(ClassNotFoundException.class,
                peuHandler, unknownDataTypeTitle + ".\n\n" + unknownDataTypeMessage,
                unknownDataTypeTitle + ".\n\n" + unknownDataTypeMessage, unknownDataTypeTitle,
                unknownDataTypeMessage, false);
        return peuCauseHandler;
    }

    private void initUndoSupport() {
        // Every edit posted to undoSupport is added to the single undoManager, so all workbench
        // edits share one undo history.
        this.undoManager = new UndoManager();
        this.undoSupport = new UndoableEditSupport();
        this.undoSupport.addUndoableEditListener(new UndoableEditListener() {
            @Override
            public void undoableEditHappened(UndoableEditEvent e) {
                UndoableEdit edit = e.getEdit();
                WorkbenchManagerImpl.this.undoManager.addEdit(edit);
            }
        });
    }

    private void setupWorkflowManager() {
        // Non-workflow products get empty implementations, so both fields are non-null after
        // either branch; notifyPluginChanged and the update check rely on that.
        if (ProgramInfo.isWorkflowProduct()) {
            WorkflowManagerFacade workflowFacade = WorkflowManagerFacade.getInstance();
            this.workflowManager = workflowFacade.getWorkflowManager(this);
            this.workflowUpdateChecker = workflowFacade.getWorkflowUpdateChecker(this);
        } else {
            this.workflowManager = new EmptyWorkflowManager();
            this.workflowUpdateChecker = new EmptyWorkflowUpdateChecker();
        }
    }

    @Override
    public void notifyWorkspaceChanged(String workspaceName) {
        if (this.mainFrame != null) {
            // With base title "Prod 1.0" and workspace "Lab", the title becomes "Prod 1.0 - Lab".
            // The workspace named "Default" shows the base title. License status is pushed again
            // after each title change.
            if ("Default".equals(workspaceName)) {
                this.mainFrame.setTitle(this.mainFrameTitle);
            } else {
                this.mainFrame.setTitle(this.mainFrameTitle + " - " + workspaceName);
            }
            pushLicenseStatus();
        }
    }

    private void pushLicenseStatus() {
        try {
            // Failures to push license status are only logged.
            LmxCenter.getInstance().pushLicenseStatusToInterface();
        } catch (NoSuchAlgorithmException | IOException | LmxException e) {
            LOGGER.error("Failed to get LmxCenter for pushLicenseStatusToInterface(): ", e);
        }
    }

    private void createApplicationMainWindow() {
        // The title is the product name and short version, plus " - name" for an active profile
        // and " (not synchronized)" when that profile is not synced.
        String titleExtention = "";
        if (this.profileManager != null && this.profileManager.hasActiveProfile()) {
            ProfileInfo activeProfile = this.profileManager.getActiveProfile();
            titleExtention = " - " + activeProfile.getName();
            if (!activeProfile.isSynced()) {
                titleExtention += " (not synchronized)";
            }
        }
        this.mainFrameTitle = ProgramInfo.getProductName() + " " + ProgramInfo.getShortVersionString()
                + titleExtention;
        this.mainFrame = new ApplicationFrame(this.mainFrameTitle, this);
        pushLicenseStatus();
        this.mainFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window goes through "exit_action", the same path as the menu exit.
                // DO_NOTHING_ON_CLOSE below stops Swing from closing the frame by itself.
                getActionManager().getAction("exit_action").actionPerformed(
                        new ActionEvent(WorkbenchManagerImpl.this.mainFrame, 0, ""));
            }

            @Override
            public void windowActivated(WindowEvent e) {
                // When the main frame is activated while the current editor area belongs to
                // another frame, the current area is reset to the main workspace view's editor
                // area.
                Workspace currentWorkspace = getWorkspaceManager().getCurrentWorkspace();
                if (currentWorkspace.getCurrentEditorArea().getFrame() != mainFrame) {
                    currentWorkspace.setCurrentEditorArea(currentWorkspace.getWorkspaceView()
                            .getEditorArea());
                }
            }
        });
        this.mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        this.mainFrame.setIconImage(appImage);
        // The event queue gets a reference to the main frame once it exists.
        eq.setMainFrame(this.mainFrame);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // A 1920×1080 screen gives 1024×768. A 1024×600 screen gives 974×550, because a width of
        // exactly 1024 takes the else branch. The frame is then centered.
        if (screenSize.width > 1024)
            this.mainFrame.setSize(1024, 768);
        else
            this.mainFrame.setSize(screenSize.width - 50, screenSize.height - 50);
        this.mainFrame.setLocationRelativeTo(null);
    }

    private void observeFrontMostProcess() {
        // Mirrors the front-most process's progress in the main frame's status panel, so it must
        // run after createApplicationMainWindow.
        getProcessManager().observeFrontMostProcess(new FrontMostProcessObserver() {

            @Override
            public void setFrontmostProgress(int progress, String description) {
                getMainFrame().setProgress(progress, description);

            }

            @Override
            public void resetFrontMostStatus() {
                getMainFrame().resetStatusPanel();

            }
        });
    }

    private void registerOSSpecificHandlers() {
        // Mac support is queued only on Mac. The installer context class is loaded by name, and
        // its absence is only logged at info level.
        if (Platform.getCurrentPlatform() == Platform.MAC)
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    MacOSSupport.initMacOSSupport(getSharedInstance());
                }
            });

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    RunContextInitializer initializer = (RunContextInitializer) Class
                            .forName("com.zalvevio.installer.Install4JContextInitializer")
                            .getDeclaredConstructor().newInstance();
                    initializer.init();
                } catch (Exception e) {
                    LOGGER.info("Install4J Context Initializer not found.");
                }
            }
        });

    }

    private void openFilesPassedAsArguments(String[] args) {
        // Each remaining argument is treated as a file path. Opening is queued after startup, and
        // a failure on one file is logged without stopping the rest.
        if (args.length > 0) {
            final String[] files = args;
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    for (String file : files) {
                        LOGGER.info("Startup handler opening: " + file);
                        try {
                            OpenFileHandler.open(file);
                        } catch (Exception e) {
                            LOGGER.warn("", e);
                        }
                    }
                }
            });
        }
    }

    private void showVersionUpdateDialog() {

        try {
            // A missing lastSkipped counts as 0. The dialog shows only when the available version
            // is greater, so available 7 with skipped 7 shows nothing. Any exception is logged.
            Long lastSkipped = (Long) getUserSettingsManager().getObject("lastSkippedVersion");
            if (lastSkipped == null) {
                lastSkipped = 0l;
            }
            if (this.updCheck.getAvailableVersion() > lastSkipped) {
                WorkbenchManagerImpl.LOGGER.trace("displaying update dialog");

                this.updCheck.showUpdateDialog();
            }
        } catch (Exception e) {
            WorkbenchManagerImpl.LOGGER.warn("", e);
        }
    }

    private void showProfileUnsynchronizedDialog() {
        // Fixed size and message. Only showPostLaunchDialogs calls it, for an active profile that
        // failed to sync.
        ClcInformationDialog offlineDialog = new ClcInformationDialog(this, "Profile could not be synchronized");
        offlineDialog.setDimensions(400, 240);
        offlineDialog.pack();
        offlineDialog.showMessage("The selected profile could not be synchronized with the remote location.\n\n"
                + "The latest known settings have been loaded and the Workbench can be used as normal, but plugins, workflows and settings might not be up to date.");
    }

    private void showLimitedModeDialog() {
        ClcInformationDialog limitedDialog = new ClcInformationDialog(this, "Viewing Mode");
        limitedDialog.setShowDisable(true);
        limitedDialog.setDimensions(400, 290);
        limitedDialog.pack();
        // A true result turns the dialog off through the "limited_dialog" key, which
        // showPostLaunchDialogs checks before calling this again.
        boolean res = limitedDialog
                .showMessage("The Workbench is running in Viewing Mode.\n\nIn Viewing Mode,"
                        + " data can be viewed, imported, and exported."
                        + " Plugins needed for viewing certain data types can be installed."
                        + "\n\nTools that can be launched while using Viewing Mode are available from the Toolbox.");
        if (res)
            getUserSettingsManager().setDialogShouldShow("limited_dialog", false);
    }

    private void checkForUpdatesAndNotifyUser() {
        // The "plugin_version_check" policy entry gates the whole check; when denied, only a
        // warning is logged.
        if (Policy.getInstance().getPolicyEntryAllowed("plugin_version_check")) {
            // Runs on its own thread so the update checks stay off the event dispatch thread.
            // Dialogs are sent back to the event dispatch thread through invokeLater.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getPluginManager().checkForUpdates(new SilentMonitor());
                        WorkbenchManagerImpl.LOGGER.info("Check for plugin updates done");
                        if (getPluginManager().problemsObserved())
                            WorkbenchManagerImpl.LOGGER
                                    .warn("Error were observed during plugin registration");

                        boolean anyPluginUpdates = getPluginManager().getAvailableUpdates(false).size() > 0;
                        boolean anyWorkflowUpdates;
                        // Workflow updates are checked only with no plugin updates, no plugin
                        // problems and no viewing mode. Pending plugin updates or problems clear
                        // the skipped workflow updates instead.
                        if (anyPluginUpdates || getPluginManager().problemsObserved()) {
                            anyWorkflowUpdates = false;
                            WorkbenchManagerImpl.LOGGER
                                    .info("NOT checking for workflow updates as there are pending plugin updates");
                            workflowUpdateChecker.clearSkippedWorkflowUpdates();
                        } else if (getLicenseManager().isLimited()) {
                            anyWorkflowUpdates = false;
                            WorkbenchManagerImpl.LOGGER
                                    .info("NOT checking for workflow updates when running in viewing mode");
                        } else {
                            anyWorkflowUpdates = workflowUpdateChecker.checkWorkflowUpdates();
                            WorkbenchManagerImpl.LOGGER.info("Check for workflow updates done");
                        }

                        if (anyPluginUpdates || anyWorkflowUpdates) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    // Plugin updates take precedence: when both kinds exist, only
                                    // the plugin notification dialog appears.
                                    if (anyPluginUpdates) {
                                        UpdateNotificationDialog ud = new UpdateNotificationDialog(
                                                getCurrentMainFrame(), false, getPluginManager()
                                                        .problemsObserved());
                                        ud.showDialog();
                                    } else if (anyWorkflowUpdates) {
                                        UpdateWorkflowNotificationDialog updWFDialog = new UpdateWorkflowNotificationDialog(
                                                getCurrentMainFrame(), WorkbenchManagerImpl.this,
                                                workflowUpdateChecker);
                                        updWFDialog.showDialog();
                                    }
                                }
                            });
                        } else if (getPluginManager().problemsObserved() && !getLicenseManager().isLimited()) {
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    PluginLoadErrorDialog d = new PluginLoadErrorDialog(getCurrentMainFrame());
                                    if (d.showDialog()) {
                                        WorkbenchManagerDialog managerDialog = new WorkbenchManagerDialog(
                                                getCurrentMainFrame(), WorkbenchManagerImpl.this);
                                        managerDialog.setVisible(true);
                                    }

                                }
                            });
                        }
                    } catch (Exception e) {
                        WorkbenchManagerImpl.LOGGER.error("Error while checking for plugin updates", e);
                    }
                }
            }, "Plugin Update Checker");
            t.setPriority(Thread.NORM_PRIORITY);
            t.start();
        } else {
            LOGGER.warn("Plugin version-check denied by policy");
        }
    }

    private static void registerTableModels() {
        // Chooses a table model per table: the named model when the first fragment has a sequence
        // name. Any exception, including get(0) on an empty fragment list, is logged and the plain
        // model is used.
        TabularTools.registerTabular(PcrFragmentTable.class, true,
                new TabularTools.RepaintableTableModelProvider<PcrFragmentTable>() {

                    @Override
                    public RepaintableTableModel getTableModel(PcrFragmentTable table) {
                        try {
                            List<Fragment> fragments = table.fragments();
                            Fragment fragment = fragments.get(0);
                            if (fragment.sequenceName != null) {

                                return new PcrFragmentTableModelWithNames(table);
                            }
                        } catch (Exception e) {
                            WorkbenchManagerImpl.LOGGER.warn("", e);
                        }

                        return new PcrFragmentTableModel(table);
                    }
                });
        // PhyloTree is registered with a false flag and no model provider.
        TabularTools.registerTabular(PhyloTree.class, false, null);
    }

    @Override
    public void installSampleData(PersistenceContainer container) {
        // Goes ahead only when the confirm dialog returns 3.
        if (ClcMessages
                .showConfirm(
                        getCurrentMainFrame(),
                        "Would you like to import an introductional data set, which will help you get started?",
                        "Example Data Set", 0) == 3) {
            String currentDir = ProgramInfo.getProductHomeDir();
            char fs = File.separatorChar;
            File exampleDataFile = null;
            boolean deleteWhenDone = true;

            // First copies the bundled resource from the context class loader to a temp folder,
            // and that copy is deleted after import. If copying fails, a file in the product home
            // folder is used, then one in a sibling "clc-workbench" folder; those files are kept.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            URL exampleResource = cl.getResource("Example Data.zip");
            try {
                exampleDataFile = DownloadExampleData.copyResourceToTmpFolder(exampleResource, false);
            } catch (Exception e) {
                LOGGER.warn("", e);
            }
            if (exampleDataFile == null) {
                deleteWhenDone = false;
                exampleDataFile = new File(currentDir, "Example Data.zip");

                if (!exampleDataFile.exists()) {
                    String exampleDataLocation = currentDir + fs + ".." + fs + "clc-workbench" + fs
                            + "Example Data.zip";
                    exampleDataFile = new File(exampleDataLocation);
                }
            }
            try {
                DownloadExampleData.importFileToContainer(this, exampleDataFile, container,
                        deleteWhenDone);
            } catch (Exception e) {
                logger.error("An error occured while reading the example data set", e);
                ClcMessages.showError(getCurrentMainFrame(), "Example data error",
                        "An error occured while reading the example data set", e, BugSubmission.CLC_URL);
            }

        }
    }

    private void loadInitPlugins() {
        // The built-in initializer registers first, then plugin initializers are installed with
        // errors collected for later.
        new FreePluginInitializer().register(this);
        this.initRegistrant.installAllEntries(this.pluginInstallationExceptionHandler);
    }

    private void loadClcObjectPlugins() {
        installClcObjectPlugins();
    }

    /**
     * Defaults for the help window, replaced by setUserState. On a 1920×1080 screen the location
     * is (960−512, 540−384) = (448, 156), which centers a 1024×768 window.
     */
    private Dimension helpDim = new Dimension(1024, 768);
    private final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    private Point helpLocation = new Point((int) (screenSize.getWidth() / 2 - 1024 / 2),
            (int) (screenSize.getHeight() / 2 - 768 / 2));
    /**
     * Keys inside the map that getUserState returns and setUserState reads.
     */
    private static final String UKEY_HELPDIM = "wbman.helpdim";
    private static final String UKEY_HELPLOC = "wbman.helploc";
    private boolean auditEnabled;
    private SettingsApiPlugin pluginSettingsApi;

    private void initHelpSystem() {
        // helpBroker is created here in init; getUserState and setUserState dereference it.
        this.helpBroker = HelpFetcher.fetchHelpBroker("ZalveVioHelp", "Help");
    }

    @Override
    public Serializable getUserStateKey() {
        // Key under which the user settings manager stores this object's state.
        return "workbenchmanager";
    }

    @Override
    public Serializable getUserState() {
        // Stores the current help window size and location in a HashMap.
        HashMap<String, Object> data = new HashMap<String, Object>();

        // Help (Toc) system
        data.put(UKEY_HELPDIM, this.helpBroker.getSize());
        data.put(UKEY_HELPLOC, this.helpBroker.getLocation());

        return data;
    }

    @Override
    public void setUserState(Serializable state) {
        // A null state means nothing was saved and keeps the defaults. In both cases the values
        // are pushed to helpBroker.
        HashMap<?, ?> map = (HashMap<?, ?>) state;

        if (map != null) {
            // Help (Toc) system
            this.helpDim = (Dimension) map.get(UKEY_HELPDIM);
            this.helpLocation = (Point) map.get(UKEY_HELPLOC);
        }
        this.helpBroker.setSize(this.helpDim);
        this.helpBroker.setLocation(this.helpLocation);
    }

    private static void initLoggerSystem() {
        LOGGER.info("Starting WorkBench");
    }

    @Override
    public HelpBroker getHelpBroker() {
        return this.helpBroker;
    }

    @Override
    public void saveUserSettings() {
        // The manager is null before init creates it, for example on exit during early startup;
        // then only a warning is logged.
        if (this.userSettingsManager != null) {
            this.userSettingsManager.writeSettings();
        } else
            LOGGER.warn("Could not save user settings. UserSettingsManager not yet initialized");
    }

    @Override
    public UserSettingsManager getUserSettingsManager() {
        return this.userSettingsManager;
    }

    public SettingsApiPlugin getPluginSettingsApi() {
        return this.pluginSettingsApi;
    }

    private void loadActions() {
        // Debug actions register first, then plugin actions. An initActions failure is logged and
        // handed to the exception register instead of stopping startup.
        registerDebugActions();
        this.actionRegistrant.installAllEntries(this.pluginInstallationExceptionHandler);
        try {
            getActionManager().initActions();
        } catch (Exception e) {
            LOGGER.warn("", e);
            getExceptionHandlerRegister().handleException(e);
        }

        // The monitor is loaded by reflection in debug mode with the edtmonitor property set, so
        // its class is needed only in that case.
        if (DEBUGMODE && System.getProperty("edtmonitor") != null) {
            try {
                Class.forName("com.bric.debug.AWTMonitor").getDeclaredMethod("installAWTListener", String.class,
                        boolean.class).invoke(null, "GWB", false);
            } catch (Exception e) {
                LOGGER.warn("Failed to instantiate AWTMonitor", e);
            }
        }
    }

    private void registerDebugActions() {
        // Dereferences actionManager, so it must run after moreInit creates it; loadActions is its
        // only caller.
        if (DEBUGMODE)
            this.actionManager.registerAction(new RestartMenuAction());
    }

    private void loadPreferences() {
        // Each built-in preference follows the same pattern: init with the workbench, then add to
        // the group it reports. Built-ins come before plugin preferences so an overloading plugin
        // can remove one by class name.
        PreferencePlugin pp = new UndoPreference();
        pp.init(this);
        pp.getGroup().addPreference(pp);
        pp = new AuditPreference();
        pp.init(this);
        pp.getGroup().addPreference(pp);
        pp = new SearchHitsPreference();
        pp.init(this);
        pp.getGroup().addPreference(pp);
        pp = new LocalePreference();
        pp.init(this);
        pp.getGroup().addPreference(pp);
        pp = new ToolbarPreference();
        pp.init(this);
        pp.getGroup().addPreference(pp);
        pp = new DialogResetPreference();
        pp.init(this);
        pp.getGroup().addPreference(pp);
        pp = new UsageInformationCollectionPreference();
        pp.init(this);
        pp.getGroup().addPreference(pp);
        pp = new PreferencePreference();
        pp.init(this);
        pp.getGroup().addPreference(pp);

        TabularNumberFormatPreferencePlugin tnf = new TabularNumberFormatPreferencePlugin();
        tnf.init(this);
        tnf.getGroup().addPreference(tnf);

        pp = new NamePreferences();
        pp.init(this);
        pp.getGroup().addPreference(pp);
        // Reuses the proxy preference from init, so the entry shown to the user is the object
        // whose proxy properties were already applied.
        this.proxPref.init(this);
        this.proxPref.getGroup().addPreference(this.proxPref);
        pp = new ViewSettingsDefaultPreference();
        pp.init(this);
        pp.getGroup().addPreference(pp);

        // mountPersistenceModel looks up the DefaultLocationPref registered here by id.
        pp = new DefaultLocationPref();
        pp.init(this);
        pp.getGroup().addPreference(pp);

        pp = new ClcFileCompressionPreference();
        pp.init(this);
        pp.getGroup().addPreference(pp);

        pp = new NcbiEUtilitiesPreference();
        pp.init(this);
        pp.getGroup().addPreference(pp);

        this.preferenceRegistrant.installAllEntries(this.pluginInstallationExceptionHandler);
    }

    private void loadActionGroups() {
        // Two groups are added only for genomics products; all the others are added for every
        // product.
        if (ProgramInfo.isGenomicsProduct()) {
            new GeneAndProteinAnalysisActionGroup().createActionGroup(this);
            new LabWorkSupportActionGroup().createActionGroup(this);
        }
        new AlignmentAnalysisGroup().createActionGroup(this);
        new GeneralAnalysisGroup().createActionGroup(this);
        new DNAAnalysisGroup().createActionGroup(this);
        new RestrictionSiteAnalysisGroup().createActionGroup(this);

        OpenWithGroup openwithgroup = new OpenWithGroup();
        // The open-with group gets the W mnemonic before its group is created.
        openwithgroup.setMnemonic(KeyEvent.VK_W);
        openwithgroup.createActionGroup(this);
        new SequenceListCanvasActionGroup().createActionGroup(this);
        new SequenceListNameActionGroup().createActionGroup(this);
        new SequenceListFeatureActionGroup().createActionGroup(this);
        new SequenceListFeatureEditActionGroup().createActionGroup(this);
        new SequenceListFeatureOpenActionGroup().createActionGroup(this);
        new SequenceListFeatureDeleteActionGroup().createActionGroup(this);
        new SequenceListSelectionActionGroup().createActionGroup(this);
        new SequenceListSelectionOpenActionGroup().createActionGroup(this);
        new SequenceListSelectionEditActionGroup().createActionGroup(this);
        new SequenceCanvasActionGroup().createActionGroup(this);
        new SequenceFeatureActionGroup().createActionGroup(this);
        new SequenceFeatureEditActionGroup().createActionGroup(this);
        new SequenceFeatureDeleteActionGroup().createActionGroup(this);
        new SequenceFeatureOpenActionGroup().createActionGroup(this);
        new SequenceFeatureTicksActionGroup().createActionGroup(this);
        new SequenceSelectionActionGroup().createActionGroup(this);
        new SequenceSelectionOpenActionGroup().createActionGroup(this);
        new SequenceSelectionEditActionGroup().createActionGroup(this);
        new SequenceSelectionTicksActionGroup().createActionGroup(this);
        new SequenceTypeNameActionGroup().createActionGroup(this);
        new SequenceNameActionGroup().createActionGroup(this);
        new AlignmentCanvasActionGroup().createActionGroup(this);
        new AlignmentFeatureActionGroup().createActionGroup(this);
        new AlignmentFeatureOpenActionGroup().createActionGroup(this);
        new AlignmentFeatureEditActionGroup().createActionGroup(this);
        new AlignmentFeatureDeleteActionGroup().createActionGroup(this);
        new AlignmentFeatureTicksActionGroup().createActionGroup(this);
        new AlignmentSelectionActionGroup().createActionGroup(this);
        new AlignmentSelectionOpenActionGroup().createActionGroup(this);
        new AlignmentSelectionEditActionGroup().createActionGroup(this);
        new AlignmentSelectionTicksActionGroup().createActionGroup(this);
        new AlignmentNameActionGroup().createActionGroup(this);
        new SequenceClusterCanvasActionGroup().createActionGroup(this);
        new SequenceClusterNameActionGroup().createActionGroup(this);
        new AssemblyCanvasActionGroup().createActionGroup(this);
        new AssemblySelectionActionGroup().createActionGroup(this);
        new SequenceClusterSelectionActionGroup().createActionGroup(this);
        new SequenceClusterSelectionOpenActionGroup().createActionGroup(this);
        new SequenceClusterSelectionBlastActionGroup().createActionGroup(this);
        new SequenceClusterSelectionTicksActionGroup().createActionGroup(this);
        new SequenceClusterFeatureActionGroup().createActionGroup(this);
        new SequenceClusterFeatureEditActionGroup().createActionGroup(this);
        new SequenceClusterFeatureDeleteActionGroup().createActionGroup(this);
        new SequenceClusterFeatureTransferActionGroup().createActionGroup(this);
        new SequenceClusterFeatureOpenActionGroup().createActionGroup(this);
        new SequenceClusterFeatureTicksActionGroup().createActionGroup(this);

        new BlastNameActionGroup().createActionGroup(this);

        new SequenceFeatureWebActionGroup().createActionGroup(this);
        new SequenceListFeatureWebActionGroup().createActionGroup(this);
        new TreeNodePropertiesGroup().createActionGroup(this);

        ToolBoxActionTreePopupGroup.init(this);
        new NamePreferenceActionGroup(this);
        // Plugin action groups install last, so an overloading group can remove a built-in one by
        // class key.
        this.actionGroupRegistrant.installAllEntries(this.pluginInstallationExceptionHandler);
    }

    private void loadNavigators() {
        try {
            // The class is loaded by name through the plugin manager. If that lookup throws, the
            // plugin navigators in the same try are not installed either, and the error is only
            // logged.
            getNavigationManager()
                    .registerNavigatorClass(
                            (Class<? extends Navigator>) getPluginManager().getClass(
                                    "com.zalvevio.plugins.persistencemodelnavigator.PersistenceModelNavigator"));
            this.navigatorRegistrant.installAllEntries(this.pluginInstallationExceptionHandler);
        } catch (Exception e) {
            logger.error("Could not load navigators", e);
        }
    }

    private void loadEmptyPanelPlugins() {
        this.emptyPanelRegistrant.installAllEntries(this.pluginInstallationExceptionHandler);

    }

    private void loadEditors() {
        try {
            // If any class lookup fails, the remaining built-in editors and the plugin editors are
            // skipped, and the error is only logged.
            registerEditorClass("com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.FreeTreeEditor");
            registerEditorClass("com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.FreeTreeTableEditor");
            registerEditorClass("com.zalvevio.plugins.editors.graphics.newsequence.FreeSequenceEditor");
            registerEditorClass("com.zalvevio.plugins.editors.graphics.newsequence.FreeProteinSequenceEditor");
            registerEditorClass("com.zalvevio.plugins.editors.graphics.circular.FreeCircularSequenceEditor");
            registerEditorClass("com.zalvevio.plugins.editors.structural.SequenceAnnotationEditor");
            registerEditorClass("com.zalvevio.plugins.editors.SeqDbSearchResultEditor");
            registerEditorClass("com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor");
            registerEditorClass("com.zalvevio.plugins.editors.SequenceCutterTableEditor");
            registerEditorClass("com.zalvevio.plugins.editors.PrimerGeneTableEditor");
            registerEditorClass("com.zalvevio.plugins.editors.BlastTableEditor");
            registerEditorClass("com.zalvevio.plugins.editors.BlastHitTableEditor");
            registerEditorClass("com.zalvevio.api.clc.editors.report.ReportEditor");
            registerEditorClass("com.zalvevio.plugins.editors.BusyEditor");
            registerEditorClass("com.zalvevio.persistence.editors.FolderEditor");
            registerEditorClass("com.zalvevio.api.clc.editors.graph.FunctionPlotEditor");
            registerEditorClass("com.zalvevio.api.clc.editors.graph.XYScatterPlotEditor");
            registerEditorClass("com.zalvevio.api.clc.editors.graph.MAScatterPlotEditor");
            registerEditorClass("com.zalvevio.api.clc.editors.dotplot.DotPlotEditor");
            registerEditorClass(CompositePlotEditor.class.getName());
            registerEditorClass("com.zalvevio.plugins.editors.graphics.alignment.FreeAlignmentEditor");
            registerEditorClass("com.zalvevio.plugins.editors.graphics.sequencelist.FreeSequenceListEditor");
            registerEditorClass("com.zalvevio.plugins.editors.graphics.sequencecluster.FreeAssemblyEditor");
            registerEditorClass("com.zalvevio.plugins.editors.graphics.sequencecluster.MultiContigTableEditor");
            registerEditorClass("com.zalvevio.plugins.editors.graphics.sequencecluster.SequenceClusterListEditor");
            registerEditorClass("com.zalvevio.plugins.editors.graphics.sequencecluster.FreeBlastEditor");
            registerEditorClass("com.zalvevio.plugins.editors.graphics.pairwisecomparison.PairwiseComparisonEditor");
            registerEditorClass("com.zalvevio.plugins.editors.ClcTextEditor");
            registerEditorClass("com.zalvevio.plugins.editors.SequenceTextEditor");
            registerEditorClass("com.zalvevio.plugins.editors.structural.ClcObjectInfoEditor");
            registerEditorClass("com.zalvevio.plugins.editors.HistoryEditor");
            registerEditorClass("com.zalvevio.api.clc.plugins.editors.table.SequenceListTableEditor");
            this.editorRegistrant.installAllEntries(this.pluginInstallationExceptionHandler);
        } catch (Exception e) {
            ClcWorkbenchLogger.Root.error("Could not load editors", e);
        }
    }

    private void registerEditorClass(String className) throws ClassNotFoundException {
        // The class from the plugin manager is cast unchecked to an Editor subclass.
        getEditorManager().registerEditorClass((Class<? extends Editor>) getPluginManager().getClass(className));
    }

    @SuppressWarnings("unused")
    private static Map<Object, Object> getCurrentTabbedPaneUIDefaults() throws ClassNotFoundException,
            InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException {
        // Copies every UIManager default whose key, as a string, begins with "TabbedPane" into a
        // new map.
        Map<Object, Object> currentTabbedPaneDefaults = new HashMap<Object, Object>();
        for (Map.Entry<Object, Object> kv : UIManager.getDefaults().entrySet()) {
            if (kv.getKey().toString().startsWith("TabbedPane")) {
                currentTabbedPaneDefaults.put(kv.getKey(), kv.getValue());
            }
        }

        return currentTabbedPaneDefaults;
    }

    private static void enableEdtThreadViolationMonitoringIfRequested() {
        // Needs debug mode and an edtviolationmonitor property with any value other than "false".
        // The class is found by reflection, and a failure only logs a warning.
        if (DEBUGMODE && !"false".equals(System.getProperty("edtviolationmonitor", "false"))) {
            try {
                Class.forName("org.fest.swing.edt.FailOnThreadViolationRepaintManager").getDeclaredMethod("install")
                        .invoke(null);
            } catch (Exception e) {
                LOGGER.warn("Failed to instantiate EDT violation monitor", e);
            }
        }
    }

    private static void removeKeysFromInputMaps() {
        // Remove desktop navigation style key bindings
        List<String> inputMaps = CreateList.of("Table.ancestorInputMap", "Tree.focusInputMap", "List.focusInputMap",
                "TabbedPane.ancestorInputMap", "ScrollPane.ancestorInputMap", "Slider.focusInputMap",
                "FormattedTextField.focusInputMap", "TextPane.focusInputMap", "EditorPane.focusInputMap",
                "TextArea.focusInputMap");
        inputMaps.forEach(map -> removeDefaultKeysFromInputMap(map));
    }

    private static void removeDefaultKeysFromInputMap(String inputMapKey) {
        // Five keystrokes are removed: Ctrl+PageDown, Ctrl+PageUp, Ctrl+Shift+PageUp,
        // Ctrl+Shift+PageDown and Alt+Home. The map is changed in place and then put back under
        // the same key.
        List<KeyStroke> keyStrokes = CreateList.of(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.CTRL_DOWN_MASK),
                KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.CTRL_DOWN_MASK),
                KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),
                KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),
                KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.ALT_DOWN_MASK));

        UIDefaults defaults = UIManager.getDefaults();
        InputMap inputMap = (InputMap) defaults.get(inputMapKey);
        for (KeyStroke stroke : keyStrokes) {
            inputMap.remove(stroke);
        }
        defaults.put(inputMapKey, inputMap);
    }

    public static void restoreTabbedPaneNavigationKeys(JTabbedPane tabPane) {
        // Only Ctrl+PageDown and Ctrl+PageUp are restored for this pane, mapped to its
        // navigatePageDown and navigatePageUp actions; the shift and Alt+Home bindings stay
        // removed.
        InputMap tabInputMap = tabPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        tabInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.CTRL_DOWN_MASK),
                "navigatePageDown");
        tabInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.CTRL_DOWN_MASK),
                "navigatePageUp");
    }

    private static void setHyperlinkColor() {
        // The kit's default style sheet is shared by HTMLEditorKit instances, so this link color
        // rule applies to HTML rendered across the application.
        HTMLEditorKit htmlEditorKit = new HTMLEditorKit();
        StyleSheet styleSheet = htmlEditorKit.getStyleSheet();
        styleSheet.addRule("a {color:#0000b2;}");
    }

    @Override
    public ProcessManager getProcessManager() {
        // Delegation; the process manager lives in the application context.
        return this.applicationContextDelegate.getProcessManager();
    }

    @Override
    public UsageInformationCollector getUsageInformationCollector() {
        return this.usageInformationCollector;
    }

    @Override
    public void close() {
    }

    @Override
    public PluginManager getPluginManager() {
        // The plugin manager is held by the delegate, set there by setupPluginManager.
        return this.applicationContextDelegate.getPluginManager();
    }

    @Override
    public boolean isLaunching() {
        return this.isLaunching;
    }

    @Override
    public void doneLaunching() {
        setDoneLaunching();
    }

    @Override
    public void addExitListener(ExitListener l) {
        this.exitListeners.add(l);
    }

    @Override
    public void removeExitListener(ExitListener l) {
        this.exitListeners.remove(l);
    }

    @Override
    public void prepareExit() throws ExitVetoException {
        // A listener can veto with ExitVetoException. That stops the loop before the remaining
        // listeners run and before model settings are written.
        for (ExitListener exitListener : this.exitListeners) {
            exitListener.prepareExit();
        }

        PersistenceModelManager.getInstance().writeModelSettings();
    }

    @Override
    public void notifyExit() {
        // Exit listeners are told in registration order; nothing here stops the process.
        for (ExitListener exitListener : this.exitListeners) {
            exitListener.exit();
        }
    }

    @Override
    public JFrame getCurrentMainFrame() {
        // Returns currentMainFrame when it differs from the main frame, as with the splash or a
        // temporary frame. Otherwise it returns the frame of the current workspace's editor area,
        // which may be a different window.
        if (this.currentMainFrame != getMainFrame())
            return this.currentMainFrame;
        else
            return getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea().getFrame();
    }

    /**
     * Set the current main frame temporarily.
     * 
     * @param newCurrentMainFrame
     *        the temporary current mainframe.
     * @param runnable
     *        the code to execute with the temporary current mainframe.
     */
    public void setCurrentMainFrameTemporarily(JFrame newCurrentMainFrame, Runnable runnable) {
        // Must run on the event dispatch thread. The field is restored in finally even if the
        // runnable throws; the saved value is what getCurrentMainFrame resolved.
        Edt.assertOn();
        JFrame tmp = getCurrentMainFrame();
        try {
            this.currentMainFrame = newCurrentMainFrame;
            runnable.run();
        } finally {
            this.currentMainFrame = tmp;
        }
    }

    private static void setupRestartCommand() {
        // Launcher paths are built relative to user.dir.
        String currentDir = System.getProperty("user.dir");
        char fs = File.separatorChar;

        if (Platform.isMacOSX()) {
            LOGGER.info("Setting up Mac OS X restart command...");
            
            // On Mac, both the exec/restart.sh script and the "<product name> <major version>.app"
            // bundle must exist.
            String restartPath = currentDir + fs + "exec" + fs + "restart.sh";
            String appPath = currentDir + fs + ProgramInfo.getProductName() + " " + ProgramInfo.getMajorVersion()
                    + ".app";

            if (new File(restartPath).exists() && new File(appPath).exists()) {
                LOGGER.info(".app path: " + appPath);
                // A remote profile path wins over a profile id when both were given; each platform
                // branch uses the same precedence.
                if (remoteProfileLocation != null) {
                    restartCommand = new String[] { restartPath, appPath, REMOTE_PROFILE_PREFIX + remoteProfileLocation };
                } else if (profileOverride != null) {
                    restartCommand = new String[] { restartPath, appPath, PROFILE_OVERRIDE_PREFIX + profileOverride };
                } else {
                    restartCommand = new String[] { restartPath, appPath };
                }

            } else
                LOGGER.warn("Unable to restart.");
        } else if (Platform.isWindows()) {
            LOGGER.info("Setting up Windows restart command...");

            // On Windows the script path is relative, so it is resolved against the working
            // directory. Profile arguments are wrapped in quotes, and the whole command goes
            // through cmd start /b.
            String restartPath = "exec" + fs + "restart.bat";
            String appPath = currentDir + fs + ProgramInfo.getProductId() + ProgramInfo.getMajorVersion() + ".exe";

            if (new File(restartPath).exists() && new File(appPath).exists()) {
                LOGGER.info(".app path: " + appPath);
                if (remoteProfileLocation != null) {
                    restartCommand = new String[] { "cmd", "/c", "start", "/b", restartPath, appPath, "\"" + REMOTE_PROFILE_PREFIX + remoteProfileLocation + "\"" };
                } else if (profileOverride != null) {
                    restartCommand = new String[] { "cmd", "/c", "start", "/b", restartPath, appPath, "\"" + PROFILE_OVERRIDE_PREFIX + profileOverride + "\"" };
                } else {
                    restartCommand = new String[] { "cmd", "/c", "start", "/b", restartPath, appPath };
                }
            } else
                LOGGER.warn("Unable to restart.");
        } else if (Platform.isLinux()) {
            LOGGER.info("Setting up Linux restart command...");

            // On Linux only the launcher itself is run again; no script is involved.
            String appPath = currentDir + fs + ProgramInfo.getProductId() + ProgramInfo.getMajorVersion();
            if (new File(appPath).exists()) {
                LOGGER.info(".app path: " + appPath);
                if (remoteProfileLocation != null) {
                    restartCommand = new String[] { appPath, REMOTE_PROFILE_PREFIX + remoteProfileLocation };
                } else if (profileOverride != null) {
                    restartCommand = new String[] { appPath, PROFILE_OVERRIDE_PREFIX + profileOverride };
                } else {
                    restartCommand = new String[] { appPath };
                }
            } else
                LOGGER.warn("Unable to restart.");
        }

        // The command parts are logged only when debug logging is on, one part per line.
        ClcLogger.logIf(LOGGER, Level.DEBUG, new Runnable() {

            @Override
            public void run() {
                if (restartCommand != null) {
                    LOGGER.debug("Command is: ");
                    for (String element : restartCommand) {
                        LOGGER.debug(element + " ");
                    }
                }
            }
        });
    }

    @Override
    public void exitWorkbench(boolean restart) {
        // During launch, settings are saved and exit runs directly. After launch, exit_action gets
        // event id 3 for a restart and 1 otherwise. If the action throws, exit runs directly.
        if (isLaunching()) {
            saveUserSettings();
            exit(restart);
        } else
            try {
                if (restart)
                    getActionManager().getAction("exit_action").actionPerformed(
                            new ActionEvent(this, 3, ""));
                else
                    getActionManager().getAction("exit_action").actionPerformed(
                            new ActionEvent(this, 1, ""));
            } catch (Exception e) {
                LOGGER.warn("", e);
                exit(restart);
            }
    }

    @Override
    public void exit(boolean restart) {
        if (restart)
            LOGGER.info("Restarting (if possible)");
        // A restart starts the command as a new process before shutdown. The environment variable
        // is removed only from the child's copy. A failure is logged, and the exit continues.
        if (restart && (restartCommand != null)) {
            LOGGER.info("Executing the restart script...");
            try {
                ProcessBuilder pb = new ProcessBuilder(restartCommand);
                Map<String, String> env = pb.environment();
                env.remove("ZALVEVIO_AUTOMATIC_SERVER_DISCOVERY");
                pb.start();
            } catch (Exception e) {
                LOGGER.warn("Restart failed...");
            }
        }
        LOGGER.info("Exiting...");
        try {
            // The license center is shut down before System.exit(0); its failures are only logged.
            LmxCenter.getInstance().shutdown();
        } catch (NoSuchAlgorithmException | IOException | LmxException licE) {
            LOGGER.warn("LmxCenter shutdown failed: ", licE);
        }

        System.exit(0);
    }

    public int getUndoLimit() {
        return this.undoLimit;
    }

    @Override
    public void setUndoLimit(int undoLimit) {
        this.undoLimit = undoLimit;
    }

    @Override
    public boolean isAuditEnabled() {
        return this.auditEnabled;
    }

    @Override
    public void setAuditEnabled(boolean enabled) {
        this.auditEnabled = enabled;
    }

    @Override
    public void loadImportPlugins() {
        // Import plugins come from the application context alone.
        this.applicationContextDelegate.loadImportPlugins();
    }

    @Override
    public void loadExportPlugins() {
        // Export algorithm plugins register first. CSV is added with an explicit file format, and
        // xls, xlsx and HTML use the default registration. The delegate's plugins come last.
        new ExportAlgoPluginInitializer().register(this);
        ExportPlugin csv = new CsvExportPlugin();
        csv.init(this);
        getExportPluginManager().addPlugin(csv, ImportExportFileFormat.csv);

        ExportPlugin xls = new ExcelXlsExportPlugin();
        xls.init(this);
        getExportPluginManager().addPlugin(xls);
        ExportPlugin xlsx = new ExcelXlsxExportPlugin();
        xlsx.init(this);
        getExportPluginManager().addPlugin(xlsx);

        HtmlWBExportPlugin html = new HtmlWBExportPlugin();
        html.init(this);
        getExportPluginManager().addPlugin(html);

        this.applicationContextDelegate.loadExportPlugins();
    }

    @Override
    public void loadNonInteractiveCanvasRendererContexts() {
        this.applicationContextDelegate.loadNonInteractiveCanvasRendererContexts();
    }

    public void showWorkbenchManagerDialog(JFrame parent) {
        // Opens the manager only when the "plugin_manage" policy entry allows it; otherwise shows
        // a denial error.
        if (Policy.getInstance().getPolicyEntryAllowed("plugin_manage")) {
            WorkbenchManagerDialog d = new WorkbenchManagerDialog(parent, this);
            d.setVisible(true);
        } else
            ClcMessages
                    .showError(
                            parent,
                            "Management denied by policy",
                            "Access to the Plugin Manager has been denied by the Workbench policy.\n\nPlease contact your systems administrator.");

    }

    public void showWorkbenchManagerDialog(JDialog parent) {
        // This overload opens the manager dialog without checking the policy.
        WorkbenchManagerDialog d = new WorkbenchManagerDialog(parent, this);
        d.setVisible(true);

    }

    @Override
    public UserContext getUserContext() {
        return this.userContext;
    }

    @Override
    public void setupForData() {
        // Delegation to the application context.
        this.applicationContextDelegate.setupForData();
    }

}
