/*
 * Builds and runs the desktop workbench's startup, shutdown and service lookup on top of a shared
 * ApplicationContext. The static launch method prepares the process first: debug flags, the user
 * home directory, log redirection, look and feel, the splash screen and the online resource sync.
 * Only then does it construct the manager. initSession must run before startWorkbench, because it
 * sets the license manager, ApplicationContext, proxy preference and update checker that
 * startWorkbench reads. startWorkbench then creates the managers in a fixed order: plugins,
 * settings, preferences, persistence, navigators, editors, actions and import/export, and finally
 * the main frame. Plugin failures during that setup are gathered in exceptionCollector and
 * reported only after the frame is shown.
 */
package com.zalvevio.framework.general;

import ch.qos.logback.classic.Level;
import ch.randelshofer.quaqua.QuaquaManager;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.exception.CollectingExceptionHandler;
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
import com.zalvevio.api.base.process.ProcessManager;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.session.LaunchObserver;
import com.zalvevio.api.base.session.Resources;
import com.zalvevio.api.base.session.UserContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.IOUtil;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.OutOfDiskSpaceException;
import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.PcrFragmentTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterDB;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.RnaSecondaryStructure;
import com.zalvevio.api.clc.framework.FontLoader;
import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxTabManager;
import com.zalvevio.api.clc.online.OnlineInfo;
import com.zalvevio.api.clc.persistence.filemodel.FileSystemPersistenceModel;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.clc.util.tabular.TabularTools;
import com.zalvevio.api.clc.workbench.ClcWorkbenchLogger;
import com.zalvevio.api.clc.workflow.WorkflowManagerFacade;
import com.zalvevio.api.clientserver.plugin.settings.PluginSettingsLocal;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorManager;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.framework.navigation.ImportNavigator;
import com.zalvevio.api.free.framework.navigation.NavigationManager;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.preferences.PreferenceManager;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.framework.projecttree.NamePreferenceActionGroup;
import com.zalvevio.api.free.framework.projecttree.NamePreferences;
import com.zalvevio.api.free.framework.usersettings.UserSettingsManager;
import com.zalvevio.api.free.framework.workspace.WorkspaceManager;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.dialog.ClcExceptionCauseHandler;
import com.zalvevio.api.free.gui.dialog.ClcExceptionHandler;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.DeepCausesExceptionHandler;
import com.zalvevio.api.free.gui.dialog.WorkbenchExceptionHandlerRegister;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.ExitListener;
import com.zalvevio.api.free.workbench.ExitVetoException;
import com.zalvevio.api.free.workbench.MainFrame;
import com.zalvevio.api.free.workbench.PluginInitializer;
import com.zalvevio.api.free.workbench.RecentItemsManager;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.free.workbench.WorkflowManager;
import com.zalvevio.api.server.facade.impl.service.SoapHeaderHolder;
import com.zalvevio.base.util.ClcBaseException;
import com.zalvevio.base.util.ThreadManager;
import com.zalvevio.baseimplementation.LogDirectory;
import com.zalvevio.baseimplementation.ClassLoaderProvider;
import com.zalvevio.baseimplementation.license.LicenseManager2;
import com.zalvevio.baseimplementation.license.LicenseSettings;
import com.zalvevio.baseimplementation.license.LicenseUtils;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;
import com.zalvevio.baseimplementation.session.PauseCheckerConfig;
import com.zalvevio.client.thin.model.plugin.settings.api.SettingsApiPlugin;
import com.zalvevio.framework.LicenseResolver;
import com.zalvevio.framework.NavigationManagerImpl;
import com.zalvevio.framework.PreferenceManagerImpl;
import com.zalvevio.framework.UpdateChecker;
import com.zalvevio.framework.UserSettingsManagerImpl;
import com.zalvevio.framework.action.DefaultActionManager;
import com.zalvevio.framework.action.tree.ToolBoxActionTreePopupGroup;
import com.zalvevio.framework.components.MessageDialog;
import com.zalvevio.framework.components.SplashFrameBase;
import com.zalvevio.framework.editor.EditorManagerImpl;
import com.zalvevio.framework.workspace.FavoritesToolboxTab;
import com.zalvevio.framework.workspace.ProcessToolboxTab;
import com.zalvevio.framework.workspace.ToolboxTab;
import com.zalvevio.framework.workspace.ToolboxTabMenuManager;
import com.zalvevio.framework.workspace.WorkspaceController;
import com.zalvevio.plugins.PluginManagerDialog;
import com.zalvevio.plugins.actions.LaunchManagerAction;
import com.zalvevio.plugins.actions.actiongrouplugins.AlignmentAnalysisGroup;
import com.zalvevio.plugins.actions.actiongrouplugins.DNAAnalysisGroup;
import com.zalvevio.plugins.actions.actiongrouplugins.GeneAndProteinAnalysisActionGroup;
import com.zalvevio.plugins.actions.actiongrouplugins.GeneralAnalysisGroup;
import com.zalvevio.plugins.actions.actiongrouplugins.LabWorkSupportActionGroup;
import com.zalvevio.plugins.actions.actiongrouplugins.LookAndFeelGroup;
import com.zalvevio.plugins.actions.actiongrouplugins.OpenWithGroup;
import com.zalvevio.plugins.actions.actiongrouplugins.RestrictionSiteAnalysisGroup;
import com.zalvevio.plugins.actions.actiongrouplugins.TreeNodePropertiesGroup;
import com.zalvevio.plugins.actions.debugactions.cache.ClearCachesSafeAction;
import com.zalvevio.plugins.actions.debugactions.cache.ClearCachesUnsafeAction;
import com.zalvevio.plugins.actions.debugactions.cache.CollectAction;
import com.zalvevio.plugins.actions.debugactions.cache.PrintCacheContentsAction;
import com.zalvevio.plugins.actions.debugactions.cache.ShowCacheMeterAction;
import com.zalvevio.plugins.actions.debugactions.cache.ShowCacheSizeAction;
import com.zalvevio.plugins.actions.debugactions.clcobject.ClearHistoryAction;
import com.zalvevio.plugins.actions.debugactions.clcobject.OpenFileAction;
import com.zalvevio.plugins.actions.debugactions.clcobject.PrintHistoryAction;
import com.zalvevio.plugins.actions.debugactions.misc.ChangeDbAttributeAction;
import com.zalvevio.plugins.actions.debugactions.misc.CreateRandomMlstSampleAction;
import com.zalvevio.plugins.actions.debugactions.misc.CreateSampleReportAction;
import com.zalvevio.plugins.actions.debugactions.misc.GetCreationStrings;
import com.zalvevio.plugins.actions.debugactions.misc.HistoryReferenceAction;
import com.zalvevio.plugins.actions.debugactions.misc.KeepTempAssemblyFilesAction;
import com.zalvevio.plugins.actions.debugactions.misc.KeyboardShortcutsAction;
import com.zalvevio.plugins.actions.debugactions.misc.PlaySequenceAction;
import com.zalvevio.plugins.actions.debugactions.misc.PrintIconsAction;
import com.zalvevio.plugins.actions.debugactions.misc.RandomSequenceModificationsAction;
import com.zalvevio.plugins.actions.debugactions.misc.ScrubSequenceListAction;
import com.zalvevio.plugins.actions.debugactions.misc.TestAction;
import com.zalvevio.plugins.actions.debugactions.misc.TestErrorAction;
import com.zalvevio.plugins.actions.debugactions.misc.UpdateIoListStatsAction;
import com.zalvevio.plugins.actions.debugactions.plugins.ListLoadedPlugins;
import com.zalvevio.plugins.actions.debugactions.plugins.ReloadPluginsAction;
import com.zalvevio.plugins.actions.debugactions.preferences.LoadPrefAction;
import com.zalvevio.plugins.actions.debugactions.preferences.SavePrefAction;
import com.zalvevio.plugins.actions.debugactions.readmapping.AddLongInsertionsToReadMappingAction;
import com.zalvevio.plugins.actions.debugactions.readmapping.AddNullQualityScoresAction;
import com.zalvevio.plugins.actions.debugactions.readmapping.CreateRandomReadsAction;
import com.zalvevio.plugins.actions.debugactions.readmapping.CreateReadMappingAction;
import com.zalvevio.plugins.actions.debugactions.readmapping.DumpClusterToTextAction;
import com.zalvevio.plugins.actions.debugactions.readmapping.ExtractTrackRegionAction;
import com.zalvevio.plugins.actions.debugactions.readmapping.RandomClusterModificationsAction;
import com.zalvevio.plugins.actions.debugactions.readmapping.ScanReadMappingAction;
import com.zalvevio.plugins.actions.debugactions.readmapping.SplitBisulfiteReadMapping;
import com.zalvevio.plugins.actions.debugactions.readmapping.SplitReadMappingAction;
import com.zalvevio.plugins.actions.debugactions.resolutions.WindowSizeAction;
import com.zalvevio.plugins.actions.debugactions.resolutions.WindowSizeAction800x600;
import com.zalvevio.plugins.actions.debugactions.track.CreateSymbolTrackAction;
import com.zalvevio.plugins.actions.export.ExportAlgoPluginInitializer;
import com.zalvevio.plugins.editors.StructureCellRenderer;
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
import com.zalvevio.plugins.exportplugins.PdfExportPlugin;
import com.zalvevio.plugins.init.FreePluginInitializer;
import com.zalvevio.plugins.preferences.AuditPreference;
import com.zalvevio.plugins.preferences.DefaultLocationPref;
import com.zalvevio.plugins.preferences.DialogResetPreference;
import com.zalvevio.plugins.preferences.LocalePreference;
import com.zalvevio.plugins.preferences.PreferencePreference;
import com.zalvevio.plugins.preferences.ProxyPreference;
import com.zalvevio.plugins.preferences.SearchHitsPreference;
import com.zalvevio.plugins.preferences.TabularNumberFormatPreferencePlugin;
import com.zalvevio.plugins.preferences.ThemePreference;
import com.zalvevio.plugins.preferences.ToolbarPreference;
import com.zalvevio.plugins.preferences.UndoPreference;
import com.zalvevio.plugins.preferences.ViewSettingsDefaultPreference;
import com.xformation.lmx.LmxException;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.help.HelpBroker;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

import org.slf4j.Logger;

/**
 * Single workbench manager: the constructor publishes it through the inherited instance field, and
 * most getters return fields that stay null until startWorkbench assigns them.
 */
public final class WorkbenchManagerImpl extends WorkbenchManager {

  /**
   * Holds the background thread started at the top of startWorkbench; if ThreadManager throws
   * ClcBaseException, the field stays null and startup continues.
   */
  private Thread    pauseCheckerThread  = null;

  static {
    // Boolean.parseBoolean ignores case, so any spelling of "true" for the debug property skips
    // the legacy merge sort switch below.
    boolean debug = Boolean.parseBoolean( System.getProperty( "debug" ) );
    if ( !debug ) {
      // Must be set before the first sort in the JVM, because Arrays reads this property once when
      // its sorting support is initialized; setting it in a static block is early enough for any
      // sort done through this class.
      System.setProperty( "java.util.Arrays.useLegacyMergeSort", "true" );
    }
    try {
      // Loading the class by name forces its static initializer to run; if the class is absent,
      // the error is logged as a warning instead of stopping class initialization.
      Class.forName( ResolverRegistrator.class.getName() );
    } catch ( ClassNotFoundException e ) {
      ClcLogger.LifeCycle.warn( "", e );
    }
  }

  /**
   * Static logger shared by installSampleData and loadNavigatorPlugins; other steps log through
   * ClcLogger.LifeCycle instead.
   */
  private static Logger logger = ClcWorkbenchLogger.Root;

  /**
   * Filled by launch from the icon loaded via ProgramInfo, and later handed to the main frame in
   * startWorkbench; it stays null if launch has not run.
   */
  static Image programIcon;

  /**
   * Observers waiting for startup to finish; notifyLaunchObservers sets this to null, and that
   * null is the signal that later observers must be fired at once.
   */
  private List<LaunchObserver> launchObservers = new ArrayList<LaunchObserver>();

  /**
   * Default help window size, used by setUserState when no saved state is supplied; it matches the
   * 1024x768 half-sizes used for the default location.
   */
  private Dimension defaultWindowSize = new Dimension( 1024, 768 );
  /**
   * Screen size is read once when the instance is built, so later monitor changes do not move the
   * default help window location.
   */
  private final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
  // Help window centered on the screen by default
  private Point defaultWindowLocation = new Point( (int) ( screenSize.getWidth() / 2.0 - 512.0 ), (int) ( screenSize.getHeight() / 2.0 - 384.0 ) );

  /**
   * Creates the user context from the JVM's user.name property and publishes this object as the
   * shared instance before any startup step runs.
   */
  public WorkbenchManagerImpl( ) {
    userContext = new UserContext();
    userContext.setUsername( System.getProperty( "user.name" ) );
    instance = this;
  }

  @Override
  public PersistenceModel createPersistenceModelFromDirectory( File uri ) {
    // Delegates straight to the application context, so it fails if called before initSession has
    // created that context.
    return applicationContext.createPersistenceModelFromDirectory( uri );
  }

  @Override
  public ExceptionHandlerRegister getExceptionHandlerRegister( ) {
    // Lazily creates the register on first use; startWorkbench and registerActions call this
    // getter rather than the field, so the register always exists by the time handlers are added.
    if ( exceptionHandlerRegister == null ) {
      exceptionHandlerRegister = new WorkbenchExceptionHandlerRegister();
    }
    return exceptionHandlerRegister;
  }

  /*
   * finds and installs all plug-in class objects
   */
  @Override
  public void installClcObjectPlugins( ) {
    // Plugin class discovery is done entirely by the application context; installObjectPlugins is
    // just a private alias used during startWorkbench.
    applicationContext.installClcObjectPlugins();
  }

  /*
   * sets up plug-in registrants
   */
  @Override
  public void createPluginRegistrants( ) {
    // The application context creates its own registrants first; the six below are for
    // workbench-only plugin types and are only registered here, with their entries installed later
    // by the matching loader.
    applicationContext.createPluginRegistrants();

    // Action group plugins: when an entry overloads another class, any existing group with the new
    // plugin's class key is removed before the new group is created, so the replacement does not
    // sit next to the group it overrides.
    actionGroupRegistrant = new PluginRegistrant<ActionGroupPlugin>( ActionGroupPlugin.class ) {
      public void installPlugin( PluginClassEntry<ActionGroupPlugin> pce ) throws Exception {
        ActionGroupPlugin agp = (ActionGroupPlugin) pce.getPluginClass().newInstance();
        try {
          if ( pce.getOverloadingClass() != null ) {
            getActionManager().removeGroupById( agp.getClassKey() );
          }
        } catch ( Exception e ) {
          throw e;
        }
        agp.createActionGroup( WorkbenchManagerImpl.this );
      }
    };
    getPluginManager().addPluginRegistrant( actionGroupRegistrant );
    // Action plugins: the new action is registered first and only then is the overloaded action
    // class removed, so an action with that class stays registered throughout.
    actionRegistrant = new PluginRegistrant<ClcAction>( ClcAction.class ) {
      public void installPlugin( PluginClassEntry<ClcAction> pce ) throws Exception {
        ClcAction action = (ClcAction) pce.getPluginClass().newInstance();
        try {
          getActionManager().registerAction( action );
          if ( pce.getOverloadingClass() != null ) {
            getActionManager().removeActionByClass( pce.getOverloadingClass() );
          }
        } catch ( Exception e ) {
          throw e;
        }
      }
    };
    getPluginManager().addPluginRegistrant( actionRegistrant );
    // Editor plugins are registered by class, not by instance; an overloaded editor class is
    // dropped after the new one is registered.
    editorRegistrant = new PluginRegistrant<Editor>( Editor.class ) {
      public void installPlugin( PluginClassEntry<Editor> pce ) {
        getEditorManager().registerEditorClass( pce.getPluginClass() );
        if ( pce.getOverloadingClass() != null ) {
          getEditorManager().removeEditorClass( pce.getOverloadingClass() );
        }
      }
    };
    getPluginManager().addPluginRegistrant( editorRegistrant );
    // Preference plugins follow the same steps as the built-ins in registerPreferencePlugins
    // (init, then add to own group) before any overloaded preference is removed by class name.
    preferenceRegistrant = new PluginRegistrant<PreferencePlugin>( PreferencePlugin.class ) {
      public void installPlugin( PluginClassEntry<PreferencePlugin> pce ) throws Exception {
        PreferencePlugin plugin = (PreferencePlugin) pce.getPluginClass().newInstance();
        try {
          plugin.init( WorkbenchManagerImpl.this );
          plugin.getGroup().addPreference( plugin );
          if ( pce.getOverloadingClass() != null ) {
            getPreferenceManager().removePreferenceByClassName( pce.getOverloadingClass() );
          }
        } catch ( Exception e ) {
          throw e;
        }
      }
    };
    getPluginManager().addPluginRegistrant( preferenceRegistrant );
    // Navigator plugins are registered by class, and an overloaded navigator is de-registered
    // after the new one is in place.
    navigatorRegistrant = new PluginRegistrant<Navigator>( Navigator.class ) {
      public void installPlugin( PluginClassEntry<Navigator> pce ) {
        getNavigationManager().registerNavigatorClass( pce.getPluginClass() );
        if ( pce.getOverloadingClass() != null ) {
          getNavigationManager().deRegisterNavigatorClass( pce.getOverloadingClass() );
        }
      }
    };
    getPluginManager().addPluginRegistrant( navigatorRegistrant );
    // Initializer plugins get no overloading handling: each entry is instantiated and asked to
    // register itself against this manager.
    initializerRegistrant = new PluginRegistrant<PluginInitializer>( PluginInitializer.class ) {
      public void installPlugin( PluginClassEntry<PluginInitializer> pce ) throws Exception {
        PluginInitializer plugin = (PluginInitializer) pce.getPluginClass().newInstance();
        plugin.register( WorkbenchManagerImpl.this );
      }
    };
    getPluginManager().addPluginRegistrant( initializerRegistrant );
  }

  @Override
  public void setPluginManager( PluginManager manager ) {
    // startWorkbench calls this before createPluginRegistrants, because the registrants and every
    // later getPluginManager call go through the application context's plugin manager.
    applicationContext.setPluginManager( manager );
  }

  @Override
  public void addLaunchObserver( final LaunchObserver observer ) {
    // Decides, under the lock, whether launch notification has already happened; the callback
    // itself runs outside the lock so an observer cannot block other threads inside this monitor.
    boolean fireNow = false;
    synchronized ( this ) {
      fireNow = ( launchObservers == null );
      if ( !fireNow ) {
        launchObservers.add( observer );
      }
    }
    if ( fireNow ) {
      // An observer added after launch is done is still notified exactly once, on the event
      // dispatch thread via Edt.execute, instead of being queued and never fired.
      Edt.execute( new Runnable() {
        public void run( ) {
          observer.launchingIsDone();
        }
      } );
    }

  }

  /**
   * Runs at most once: the list is swapped for null inside the lock, so a second call returns
   * early and late observers go through the fire-now path of addLaunchObserver.
   */
  private void notifyLaunchObservers( ) {
    List<LaunchObserver> observersCopy;
    synchronized ( this ) {
      if ( launchObservers == null ) {
        return;
      }
      observersCopy = launchObservers;
      launchObservers = null;
    }
    // Observers are called on whatever thread called endLaunching, outside the lock, iterating
    // over the detached list that no other code can change any more.
    for ( LaunchObserver observer : observersCopy ) {
      observer.launchingIsDone();
    }
  }

  /**
   * The flag is cleared before observers run, so any observer that asks isLaunching already sees
   * false.
   */
  private void endLaunching( ) {
    launching = false;
    notifyLaunchObservers();
  }

  // Getters
  @Override
  public ActionManager getActionManager( ) {
    return actionManager;
  }

  /**
   * Not an override; it exposes the context that most delegating getters here forward to.
   */
  public ApplicationContext getApplicationContext( ) {
    return applicationContext;
  }

  @Override
  public EditorManager getEditorManager( ) {
    return editorManager;
  }

  @Override
  public NavigationManager getNavigationManager( ) {
    return navigationManager;
  }

  /**
   * Not an override; the manager is created in initSession, so it is null before that step.
   */
  public RecentItemsManager getRecentItemsManager( ) {
    return recentItemsManager;
  }

  @Override
  public ToolboxTabManager getToolboxTabManager( ) {
    return toolboxTabManager;
  }

  @Override
  public ImportPluginManager getImportPluginManager( ) {
    // Import and export plugin managers belong to the application context; this class only adds
    // workbench-side export plugins to the export manager.
    return applicationContext.getImportPluginManager();
  }

  @Override
  public ExportPluginManager getExportPluginManager( ) {
    return applicationContext.getExportPluginManager();
  }

  @Override
  public WorkspaceManager getWorkspaceManager( ) {
    return workspaceManager;
  }

  @Override
  public WorkflowManager getWorkflowManager( ) {
    return workflowManager;
  }

  @Override
  public PreferenceManager getPreferenceManager( ) {
    return preferenceManager;
  }

  @Override
  public LicenseManager getLicenseManager( ) {
    // Reads the license manager from the application context, which can differ from the
    // licenseManager field set from LicenseManager2 in initSession.
    return applicationContext.getLicenseManager();
  }

  @Override
  public MainFrame getMainFrame( ) {
    // Null until startWorkbench builds the frame, which happens after almost every other manager
    // exists.
    return mainFrame;
  }

  /*
   * Built-in initialization method
   */
  @SuppressWarnings( "deprecation")
  private void initSession( final SplashFrameBase splashFrameBase ) {
    // First startup stage; it makes the splash the current main frame so that every error dialog
    // shown here has the splash as its parent.
    splashFrameBase.setMessage( "Initializing Session" );
    currentMainFrame = splashFrameBase;
    logStartup();
    try {
      // The license framework is set up before the application context is created; any failure
      // here ends the process with status 1, since nothing later can run without it.
      LicenseManager2.initialize( ProgramInfo.getProductId(), ProgramInfo.getMajorVersion(), ProgramInfo.getMinorVersion() );
      LicenseManager2.getInstance().setResolver( new LicenseResolver( LicenseManager2.getInstance(), this ) );
      LicenseSettings licenseSettings = new LicenseSettings( PersistenceFactory.getLocalSettingsManager().getLicenseSettings() );
      LicenseManager2.getInstance().setLicenseSettings( licenseSettings );
      licenseManager = LicenseManager2.getInstance();
    } catch ( java.lang.UnsatisfiedLinkError ule ) {
      ClcLogger.LifeCycle.error( "Fatal error during License Framework initialization... terminating", ule );
      // An UnsatisfiedLinkError is caught separately from Exception because it is an Error, not an
      // Exception, so the general handler below would not catch it.
      ClcMessages.showError( getCurrentMainFrame(), "Fatal Error", "A fatal error occured during the initialization of the License Framework. "
          + "\n\n" + "The Message was:" + "\n" + ule.getMessage() + "\n\n" + "The Workbench will now close." );
      System.exit( 1 );
    } catch ( Exception e ) {
      // License framework exceptions get their user-facing text from LicenseUtils; any other
      // exception falls back to its own message.
      String message  = (e instanceof LmxException) ? LicenseUtils.getErrorText((LmxException) e) : e.getMessage();
      ClcLogger.LifeCycle.error( "Fatal error during License Framework initialization... terminating", e );
      ClcMessages.showError( getCurrentMainFrame(), "Fatal Error", "A fatal error occured during the initialization of the License Framework. " + "\n\n"
          + "The Message was:" + "\n" + message +"\n\n" + "The Workbench will now close." );
      System.exit( 1 );
    }

    try {
      splashFrameBase.setMessage( "Checking License" );
      // Creating the workbench context is where an invalid license is detected: that case exits
      // with status 0, while the reflective class-loading failures are only logged and startup
      // goes on.
      applicationContext = ApplicationContext.createWbContext();
    } catch ( ClassNotFoundException ce ) {
      ClcLogger.LifeCycle.error( "Fatal error during initialization of the Workbench Context.", ce );
    } catch ( InstantiationException ie ) {
      ClcLogger.LifeCycle.error( "Fatal error during initialization of the Workbench Context.", ie );
    } catch ( IllegalAccessException ie ) {
      ClcLogger.LifeCycle.error( "Fatal error during initialization of the Workbench Context.", ie );
    } catch ( LicenseInvalidException lee ) {
      ClcLogger.LifeCycle.error( "No valid license for the application was available... terminating.", lee );
      System.exit( 0 );
    }

    try {
      // The product id is attached as a header on the shared SOAP header holder before any network
      // work, such as the update check below, is started.
      SoapHeaderHolder.getInstance().addHeader( "Product-Id", ProgramInfo.getProductId() );
      splashFrameBase.setMessage( "Initializing Help" );
      initHelp();
      splashFrameBase.setMessage( "Initializing Network" );
      // The proxy preference is fetched here, before the preference manager exists, so network
      // settings apply to the update check; registerPreferencePlugins later adds this same
      // instance to its group.
      proxyPreference = ProxyPreference.getInstance();
      if ( proxyPreference != null ) {
        proxyPreference.applySystemProperties( true );
      }
    } catch ( UnsatisfiedLinkError ue ) {
      throw ue;
    }

    recentItemsManager = new RecentItemsManager();
    // The update checker starts now so it can run while the rest of startup proceeds;
    // startWorkbench reads its result near the end.
    updateChecker = new UpdateChecker( this );
    splashFrameBase.setMessage( "Checking for Updates" );
    updateChecker.startCheck();

    splashFrameBase.setMessage( "Initializing Persistence" );

    // Set tmp dir from the path settings, if given
    try {
      // An optional tmpdir entry in the local path settings overrides java.io.tmpdir; surrounding
      // whitespace is trimmed first.
      String newTmpDir = PersistenceFactory.getLocalSettingsManager().getPathSettings().getProperty( "tmpdir" );
      if ( newTmpDir != null ) {
        newTmpDir = newTmpDir.trim();
        File tmpFile = new File( newTmpDir );
        try {
          // Failure to create the directories is ignored on purpose, because the isDirectory check
          // below decides whether the path is usable.
          tmpFile.mkdirs();
        } catch ( Exception e ) {
          // don't worry, we're going to check if it is a directory
          // anyway
        }
        try {
          if ( tmpFile.isDirectory() ) {
            // Only an existing directory replaces java.io.tmpdir; otherwise the user is told and
            // the JVM default stays in effect.
            System.setProperty( "java.io.tmpdir", newTmpDir );
          } else {
            ClcLogger.LifeCycle.error( "tmp dir not found: " + newTmpDir );
            ClcMessages.showError( getCurrentMainFrame(), "Unable to set tmp-dir", "Unable to use the temporary directory " + "specified in the path.properties file:" + "\n" + newTmpDir + "\n\n" + "The system default will be used." );
          }
        } catch ( java.lang.UnsatisfiedLinkError u2 ) {
          throw u2;
        }
      }
    } catch ( Exception e ) {
      ClcLogger.LifeCycle.error( "Error while setting tmp dir", e );
      ClcMessages.showError( getCurrentMainFrame(), "Unable to set tmp-dir", "Unable to use the temporary directory " + "specified in the path.properties file." + "\n\n" + "Error:" + "\n" + e.getMessage() + "\n\n" + "The system default will be used." );
    }
    ClcLogger.LifeCycle.info( "Using tmp dir: " + System.getProperty( "java.io.tmpdir" ) );
    // Check that it is writable and has enough free space
    File tmpDir = new File( System.getProperty( "java.io.tmpdir" ) );
    try {
      // Whatever tmp directory ended up in effect must exist and be writable; a failure here
      // throws a bare Exception so that the catch below shows the not-writable dialog and exits.
      boolean ok = (tmpDir.isDirectory() && tmpDir.canWrite());
      if ( !ok ) {
        throw new Exception();
      }
      // 100L * 1024 * 1024 is 104857600 bytes; exactly that much usable space still counts as too
      // little, because the test is less than or equal.
      if ( Files.getFileStore(tmpDir.toPath()).getUsableSpace() <= ( 100L * 1024 * 1024 ) ) {
        ClcLogger.LifeCycle.error( "Not enough disk space in temporary directory '{}'. Exiting.", tmpDir.getAbsolutePath() );
        ClcMessages.showError( getCurrentMainFrame(), "Not enough disk space", "Not enough disk space to run the workbench.\n'" + tmpDir.getAbsolutePath() + "' needs at least 100 MB free." + "\n\n" + "The Workbench can not continue and will now close." );
        System.exit( 1 );
      }
    } catch ( java.lang.UnsatisfiedLinkError u2 ) {
      throw u2;
    } catch ( Exception e ) {

      ClcLogger.LifeCycle.error( "Can not write to temporary directory: " + tmpDir.getAbsolutePath(), e );
      ClcMessages.showError( getCurrentMainFrame(), "Can not write to tmp-dir", "The temporary directory is not writable:" + "\n" + tmpDir.getAbsolutePath() + "\n\n" + "Please check that the directory exists and that you have sufficient permissions to write to it." + "\n\n" + "The Workbench can not continue and will now close." );
      System.exit( 1 );

    }

    // Show cache info
    LazyReferenceCache.INSTANCE.printCacheInformation();

  }

  /**
   * Second startup stage; it reads applicationContext, proxyPreference, updateChecker and
   * licenseManager, all of which initSession sets, so it must run after that method.
   */
  private void startWorkbench( final SplashFrameBase splashFrameBase, final String[] args ) {
    // Start the pause checker thread
    try {
      pauseCheckerThread = ThreadManager.getInstance().newThread(new PauseCheckerConfig(2 * 60 * 1000, 60000), "PauseCheckerThread");
      pauseCheckerThread.start();
    } catch ( ClcBaseException eee ) {
      // something went wrong, but we can live with this.
    }
    try {
      splashFrameBase.setMessage( "Loading Restriction Enzymes" );
      // Loads all restriction enzymes while the splash shows the matching message, so the cost is
      // paid before plugins load.
      SequenceCutterDB.getAllSequenceCutters();
      splashFrameBase.setMessage( "Loading Plugins" );

      if ( secureMode ) {
        ClcLogger.LifeCycle.info( "Invoking secure mode (no usersettings)" );
      }
    } catch ( ClcBaseException ce ) {
      throw ce;
    }

    // Creating plugin registrants
    PluginManagerImpl pluginManager = new PluginManagerImpl( this );
    try {
      // Secure mode must be set before plugin jars are registered so the manager can apply it
      // while reading them; any exception in this block is only logged as a warning.
      pluginManager.setSecureMode( secureMode );
      setPluginManager( pluginManager );
      createPluginRegistrants();
      // Registrants must exist before developer classes and plugin jars are registered, because
      // each later installAllEntries call goes through these registrants.
      getPluginManager().registerDeveloperClasses();
      getPluginManager().registerPluginJars();
    } catch ( final Exception e ) {
      ClcLogger.LifeCycle.warn( "", e );
    }
    try {
      // Object plugins and tabular types are registered before the editor manager is built, so
      // editor creation can already see those data types.
      installObjectPlugins();
      registerTabularTypes();
      editorManager = new EditorManagerImpl( this );
      splashFrameBase.setMessage( "Loading Settings" );
      ClcLogger.LifeCycle.info( "Initializing user settings manager" );
      userSettingsManager = new UserSettingsManagerImpl( this );
      ClcLogger.LifeCycle.info( "Reading user settings" );
      // In secure mode user settings are never flushed or read, so a secure session starts from
      // defaults.
      if ( !secureMode ) {
        userSettingsManager.flush();
      }
    } catch ( ClcBaseException ce ) {

      throw ce;
    }

    ClcLogger.LifeCycle.info( "Initializing plugin settings api" );
    final SettingsContextImpl settingsContext = new SettingsContextImpl( this );
    // The plugin settings API stores its data under the program settings directory and receives
    // the manager through the settings context.
    pluginSettingsApi = new PluginSettingsLocal(new File(ProgramInfo.getSettingsDir()), settingsContext);

    ClcLogger.LifeCycle.info( "Initializing preference manager" );
    // The preference manager must exist before registerPreferencePlugins, which adds each
    // preference to its group.
    preferenceManager = new PreferenceManagerImpl( this );
    // Add preference plugins
    registerPreferencePlugins();

    ClcLogger.LifeCycle.info( "Mounting persistence models" );
    // The lookup by id only succeeds because registerPreferencePlugins has just added
    // DefaultLocationPref; moving the mount above that call would give this cast a null.
    DefaultLocationPref defaultLocationPreference = (DefaultLocationPref) getPreferenceManager().getPluginById( "default_persistence_location" );
    try {
      PersistenceModelManager.getInstance().mountPersistenceModels( defaultLocationPreference.createDescriptionBean(), DefaultLocationPref.getDefaultLocation() );
      // Index rebuild and model listing run when there is no license manager or when the progene
      // feature check passes; otherwise the models are mounted but neither indexed nor logged.
      if ( getLicenseManager() == null || getLicenseManager().checkFeature( "progene" ) ) {
        try {
          Iterator<?> iter = PersistenceModelManager.getInstance().list();
          while ( iter.hasNext() ) {
            Object obj = iter.next();
            // Only file-system models get an index check; every other model type in the list is
            // skipped in this loop.
            if ( obj instanceof FileSystemPersistenceModel ) {
              FileSystemPersistenceModel fsm = (FileSystemPersistenceModel) obj;
              fsm.createAndRebuildIndexIfNecessary( this );
            }
          }
          ClcLogger.LifeCycle.info( "Listing available persistence models:" );
          Iterator<?> iterator = PersistenceModelManager.getInstance().list();
          while ( iterator.hasNext() ) {
            // A second pass logs each mounted model; active state and description are only read
            // for real PersistenceModel objects, and other structures are logged with active
            // Unknown and an empty description.
            PersistenceStructure boundModel = (PersistenceStructure) iterator.next();
            String active = "Unknown";
            String desc = "";
            try {
              if ( boundModel instanceof PersistenceModel ) {
                active = ( (PersistenceModel) boundModel ).isActive() ? "Yes" : "No";
                desc = ( (PersistenceModel) boundModel ).getLongDescription();
              }
            } catch ( ClcBaseException ce ) {
              throw ce;
            }
            ClcLogger.LifeCycle.info( " Persistence model name: {}, id: {}, type: {}, active: {}", boundModel.getName(), boundModel.getId(), boundModel.getClass().getName(), active );
            ClcLogger.LifeCycle.info( "  description: {}", desc );
          }
        } catch ( PersistenceException e ) {
          ClcLogger.LifeCycle.warn( "", e );
        }
      }

    } catch ( ClcBaseException ce ) {
      throw ce;
    }
    ClcLogger.LifeCycle.info( "Initializing side panel" );
    // The side panel window needs the editor manager, which already exists, but it is set up
    // before the navigation manager is created.
    editorManager.initSidePanelWindow();
    ClcLogger.LifeCycle.info( "Adding user settings support objects" );
    // Both this manager and the editor manager join user settings so their state is saved and
    // restored; this manager's part is the help window state in getUserState and setUserState.
    userSettingsManager.addUserSettingsSupportObj( this );
    userSettingsManager.addUserSettingsSupportObj( getEditorManager() );
    ClcLogger.LifeCycle.info( "Initializing navigation manager" );
    navigationManager = new NavigationManagerImpl( this );
    splashFrameBase.setMessage( "Loading Navigators" );
    // Navigators and editors are loaded only after the navigation manager and editor manager
    // exist, because each loader registers classes with those managers.
    loadNavigatorPlugins(); // registers navigators in navigation mgr
    splashFrameBase.setMessage( "Loading Editors" );
    loadEditorPlugins(); // registers editors in editor plugin mgr

    // Register exception handlers
    getExceptionHandlerRegister().registerHandler( OperationNotAllowedException.class, new DeepCausesExceptionHandler( "Illegal or failed operation: ", false ) );
    getExceptionHandlerRegister().registerHandler( AuthenticationFailureException.class, new DeepCausesExceptionHandler( "Authentication failure: ", false ) );
    getExceptionHandlerRegister().registerHandler( ReaderLockException.class, new DeepCausesExceptionHandler( "Permission violation: ", false ) );
    getExceptionHandlerRegister().registerHandler( PersistenceException.class, new DeepCausesExceptionHandler( "Error: ", true ) );
    getExceptionHandlerRegister().registerHandler( PersistenceIntegrityException.class, new DeepCausesExceptionHandler( "Error: ", true ) );
    // Reused as the fallback for the unknown data type handler below; its four texts cover the
    // operation, rendering, title and general forms of the message.
    ClcExceptionHandler diskAndNetworkErrorHandler = new ClcExceptionHandler( "A disk or network failure has occurred.\n\nMost likely reasons include:\n- The editor uses data from a file that has been changed, moved, or deleted.\n- The editor uses data from a remote file, and the network connection has been lost.\n- The file contains corrupt data.\n- The file references an uninstalled plugin.\n\nCheck access to the data file and try again.",
        "A disk or network failure occurred during rendering, and the editor cannot be displayed.\n\nMost likely reasons include:\n- The editor uses data from a file that has been changed, moved, or deleted.\n- The editor uses data from a remote file, and the network connection has been lost.\n- The file contains corrupt data.\n- The file references an uninstalled plugin.\n\nCheck access to the data file and open a new editor instance to try again.",
        "Disk or Network Failure",
        "A disk or network failure occurred while performing the operation.\n\nMost likely reasons include:\n- The operation uses data from a file that has been changed, moved, or deleted.\n- The operation uses data from a remote file, and the network connection has been lost.\n- The file contains corrupt data.\n- The file references an uninstalled plugin.\n\nCheck access to the data file and execute the operation again.",
        false );
    String unknownPersistentType = "Unknown data type";
    String unknownPersistentTypeDialogHint = "Most likely reasons:\n - Data was created with a plugin that is not installed on this workbench.\n - Data was created with a newer version of this workbench.";
    // A PersistenceExceptionUnchecked caused by ClassNotFoundException is reported as unknown data
    // type; other causes fall through to the disk or network handler.
    ClcExceptionCauseHandler handler = new ClcExceptionCauseHandler( ClassNotFoundException.class, diskAndNetworkErrorHandler, unknownPersistentType + ".\n\n" + unknownPersistentTypeDialogHint, unknownPersistentType + ".\n\n" + unknownPersistentTypeDialogHint, unknownPersistentType, unknownPersistentTypeDialogHint, false );
    getExceptionHandlerRegister().registerHandler( PersistenceExceptionUnchecked.class, handler );
    String noSpaceMessage = "You don't have enough disk space, please contact " + StringResources.SUPPORT_MAIL + " for guidance.";
    getExceptionHandlerRegister().registerHandler( OutOfDiskSpaceException.class, new ClcExceptionHandler( noSpaceMessage, noSpaceMessage, "No more disk space", noSpaceMessage, true ) );
    getExceptionHandlerRegister().registerHandler( NotInstalledException.class, new PluginErrorHandler( this ) );
    // Undo support is set up before actions exist; UndoListener receives every edit posted through
    // undoableEditSupport, and undoLimit defaults to 200.
    undoManager = new UndoManager();
    undoableEditSupport = new UndoableEditSupport();
    undoableEditSupport.addUndoableEditListener( new UndoListener( this ) );

    splashFrameBase.setMessage( "Loading Actions" );
    // The action manager is built only now, after editors and navigators, and before any action
    // group or action is registered.
    actionManager = new DefaultActionManager( this );
    toolboxTabManager = new ToolboxTabMenuManager( this );
    // Three toolbox tab classes are registered in a fixed order before the workspace controller is
    // created.
    toolboxTabManager.registerToolboxTabClass( ProcessToolboxTab.class );
    toolboxTabManager.registerToolboxTabClass( ToolboxTab.class );
    toolboxTabManager.registerToolboxTabClass( FavoritesToolboxTab.class );

    workspaceManager = new WorkspaceController( this );
    // Workflow products get the full workflow manager from the facade; all others get
    // LimitedWorkflowManager.
    if ( ProgramInfo.isWorkflowProduct() ) {
      workflowManager = WorkflowManagerFacade.getInstance().getWorkflowManager( this );
    } else {
      workflowManager = new LimitedWorkflowManager();
    }
    // Groups are registered before actions, and both before import and export plugins;
    // finishRegistration is called only after the free plugins have also registered.
    registerActionGroups();
    registerActions();
    splashFrameBase.setMessage( "Loading Import/Export" );
    loadImportPlugins();
    loadExportPlugins();
    registerFreePlugins();
    ClcTable.registerRenderer( RnaSecondaryStructure.class, new StructureCellRenderer() );

    // The workspace is initialized after all actions and plugins are registered, and before
    // finishRegistration closes the registration phase.
    workspaceManager.initialize( secureMode );
    actionManager.finishRegistration();
    splashFrameBase.setMessage( "Initializing User Interface" );

    String spec = "";
    // The title suffix is empty unless the license is evaluation or limited; a license lookup
    // error keeps the empty suffix.
    try {
      if ( LicenseManager2.getInstance().isEvaluation() ) {
        spec = " - Evaluation ";
      } else if ( LicenseManager2.getInstance().isLimited() ) {
        spec = " - Limited Mode";
      }
    } catch ( Exception e ) {
    }

    // The main frame title combines product name, short version and the license suffix from above.
    mainFrame = new HintPopupManager( ProgramInfo.getProductName() + " " + ProgramInfo.getShortVersionString() + spec, this );

    mainFrame.addWindowListener( new WindowEventHandler( this ) );
    // Closing the window does nothing by itself; the window event handler added just above decides
    // how to exit.
    mainFrame.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );

    mainFrame.setIconImage( programIcon );

    // The event queue built in launch needs the frame reference, so launch must have set
    // windowDecorator before this point.
    windowDecorator.setMainFrame( mainFrame );

    Dimension screendim = Toolkit.getDefaultToolkit().getScreenSize();
    // Example: a 1920-pixel wide screen gets the fixed 1024x768 frame, while a 1024x768 screen
    // gets 974x718, leaving a 50-pixel margin in each direction.
    if ( screendim.width > 1024 ) { // If the screen resolution is greater
      // than that, use the default dimension.
      mainFrame.setSize( 1024, 768 );
    } else {
      mainFrame.setSize( screendim.width - 50, screendim.height - 50 );
    }
    try {
      // Centering happens before readSettings, so saved user settings can still override the
      // position.
      mainFrame.setLocationRelativeTo( null ); // always centered in the middle
      // The front-most process observer is installed before the frame is shown, so progress
      // display works from the first process onward.
      getProcessManager().observeFrontMostProcess( new FrontmostProgressObserver( this ) );
      if ( !secureMode ) {
        userSettingsManager.readSettings();
      }
    } catch ( ClcBaseException ce ) {
      throw ce;
    }
    splashFrameBase.setMessage( "Loading Fonts" );
    FontLoader.getFontNames(); // preload fonts

    if ( !secureMode ) {
      // Plugin synchronization runs only outside secure mode and reports progress on the splash;
      // when a restart is needed the user is told and the workbench exits without restarting.
      boolean restartneeded = pluginManager.synchronizePlugins( new SplashProgressListener( this, splashFrameBase ) );
      try {
        if ( restartneeded ) {
          ClcMessages.showConfirm( splashFrameBase, "The workbench has synchronized plugins and will now exit.\n\nPlease restart the workbench.", "Restart", 4 );
          WorkbenchManager.getSharedInstance().exit( false );
        }
      } catch ( ClcBaseException ce ) {
        throw ce;
      }
    }
    // Captures the frame's extended state, including anything readSettings applied, and reapplies
    // it after the frame becomes visible.
    final int extendedState = mainFrame.getExtendedState();
    try {
      splashFrameBase.dispose();
      // Switching currentMainFrame to the real frame makes getCurrentMainFrame resolve through the
      // workspace editor area from now on, instead of returning the splash.
      currentMainFrame = mainFrame;
      mainFrame.setVisible( true );
      mainFrame.setExtendedState( extendedState );
      if ( Platform.getCurrentPlatform() == Platform.MAC )
      {
        SwingUtilities.invokeLater( new MacOsInitializer( this ) );
      }
    } catch ( ClcBaseException ce ) {
      throw ce;
    }
    // Both this and the argument file opener are queued to run later on the event dispatch thread,
    // after the frame has been shown.
    SwingUtilities.invokeLater( new Install4JInitializer( this ) );
    if ( args.length > 0 ) // open files given as arguments
    {
      SwingUtilities.invokeLater( new StartupFileOpener( this, args ) );
    }

    // Plugin installation errors collected so far are handed to the handler register only now, so
    // their dialogs appear over the visible main frame instead of the splash.
    exceptionCollector.flushTo( getExceptionHandlerRegister() );
    // Test for new version
    if ( updateChecker.isUpdateAvailable() ) {
      try {
        // A missing lastSkippedVersion counts as 0; example: latest 5 with skipped 5 shows no
        // update dialog and only checks the marketing splash, while latest 6 shows the update
        // dialog.
        Long lastSkippedVersion = (Long) getUserSettingsManager().getObject( "lastSkippedVersion" );
        if ( lastSkippedVersion == null ) {
          lastSkippedVersion = 0L;
        }
        try {
          if ( updateChecker.getLatestVersion() > lastSkippedVersion ) {
            ClcLogger.LifeCycle.trace( "displaying update dialog" );
            updateChecker.showUpdateDialog();
          } else if ( updateChecker.shouldShowMarketingSplash() ) {
            updateChecker.showMarketingSplash();
          }
        } catch ( ClcBaseException ce ) {
          throw ce;
        }
      } catch ( Exception e ) {
        ClcLogger.LifeCycle.warn( "", e );
      }
    } else {
      try {
        if ( updateChecker.shouldShowMarketingSplash() ) {
          updateChecker.showMarketingSplash();
        }
      } catch ( ClcBaseException ce ) {
        throw ce;
      }
    }

    // Offer to install a set of example data, unless this is the
    // cancer product
    try {
      // The sample data offer is not shown directly; it is queued as a launch observer, so it only
      // runs once launching ends.
      if ( getUserSettingsManager().shouldDialogShow( "sample_data_dialog" ) && !ProgramInfo.isCancerProduct() ) {
        addLaunchObserver( new SampleDataLaunchObserver( this ) );
      }
    } catch ( ClcBaseException ce ) {
      throw ce;
    }

    try {
      // The limited mode notice shows only with a limited license and when the user has not turned
      // it off; ticking the checkbox stores that choice under limited_dialog.
      if ( licenseManager.isLimited() && getUserSettingsManager().shouldDialogShow( "limited_dialog" ) ) {
        MessageDialog messageDialog = new MessageDialog( this, "Limited Mode" );
        messageDialog.setShowCheckbox( true );
        messageDialog.setDimensions( 400, 290 );
        messageDialog.pack();
        boolean setToDontShowAgain = messageDialog.showText( "The Workbench is running in Limited Mode.\n\nMost of the actions in the tool box are not available, but you will be able to access and export your data and perform simple analyses." );
        try {
          if ( setToDontShowAgain ) {
            getUserSettingsManager().setDialogShouldShow( "limited_dialog", false );
          }
        } catch ( ClcBaseException ce ) {
          throw ce;
        }
      }
    } catch ( ClcBaseException ce ) {
      throw ce;
    }
    try {
      // In secure mode launching is finished here
      if ( secureMode ) {
        // Only secure mode ends launching here; in other modes launching ends when something calls
        // doneLaunching, which then also fires the sample data observer.
        endLaunching();
      }
    } catch ( ClcBaseException ce ) {
      throw ce;
    }
    getMainFrame().getMenu().revalidate();
    // The plugin update check runs on its own thread with normal priority, and only if the policy
    // allows plugin_version_check.
    if ( Policy.getInstance().getPolicyEntryAllowed( "plugin_version_check" ) ) {
      Thread t = new Thread( new PluginUpdateChecker( this ), "Plugin Update Checker" );
      t.setPriority( Thread.NORM_PRIORITY );
      t.start();
    } else {
      ClcLogger.LifeCycle.warn( "Plugin version-check denied by policy" );
    }

  }

  private void registerTabularTypes( ) {
    // PcrFragmentTable is registered with a model provider and true; PhyloTree with no provider
    // and false.
    TabularTools.registerTabular( PcrFragmentTable.class, true, new PcrTableModelProvider( this ) );
    TabularTools.registerTabular( PhyloTree.class, false, null );
  }

  @Override
  public void installSampleData( PersistenceContainer selectedParent ) {
    // Only a confirm result of 3 goes on to import; any other result leaves the method without
    // touching files.
    int confirm = ClcMessages.showConfirm( getCurrentMainFrame(), "Would you like to import an introductional data set, which will help you get started?", "Example Data Set", 0 );
    if ( confirm == 3 ) {
      String tmpDir = ProgramInfo.getProductHomeDir();
      char slash = File.separatorChar;
      File exampleDataFile = null;
      boolean foundInClasspath = false;
      // Try to find on classpath
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      // First looks for the archive on the context class loader; if found, it is copied into
      // java.io.tmpdir once and reused on later calls.
      URL rsc = loader.getResource( "Example Data.zip" );
      try {
        if ( rsc != null ) {
          String newPath = System.getProperty( "java.io.tmpdir" ) + slash + "Example Data.zip";
          // Copies the resource in 8192-byte chunks; the output stream is always closed in
          // finally, even if reading fails.
          byte[] buffer = new byte[8192];
          File newFile = new File( newPath );
          if ( !newFile.exists() ) {
            FileOutputStream fos = null;
            try {
              fos = new FileOutputStream( newFile );
              int len;
              InputStream is = loader.getResourceAsStream( "Example Data.zip" );
              while ( ( len = is.read( buffer ) ) != -1 ) {
                fos.write( buffer, 0, len );
              }
            } finally {
              IOUtil.silentClose( fos );
            }
          } else {
            ClcLogger.LifeCycle.info( "Example data file already exists im tmp dir..." );
          }
          // Marking the copy as found on the classpath controls both the fallback search below and
          // the delete-on-exit cleanup after import.
          exampleDataFile = newFile;
          foundInClasspath = true;
        }
      } catch ( Exception e ) {
        ClcLogger.LifeCycle.warn( "", e );
      }
      // Fallback order: the product home directory first, then a sibling install directory, with a
      // separate example data path for drug discovery products.
      if ( !foundInClasspath ) {
        exampleDataFile = new File( tmpDir + slash + "Example Data.zip" );
        if ( !exampleDataFile.exists() ) {
          tmpDir += slash + ".." + slash + "clc-workbench" + slash + "Example Data.zip";
          if ( ProgramInfo.isDrugDiscoveryProduct() ) {
            tmpDir = ProgramInfo.getProductHomeDir() + slash + ".." + slash + "clc-workbench" + slash + "exampledata" + slash + "drugdiscovery" + slash + "Example Data.zip";
          }
          exampleDataFile = new File( tmpDir );
        }

      }
      try {
        Navigator nav = getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator();
        // Import only works when the current navigator can import; otherwise the user is told and
        // nothing is imported.
        if ( nav instanceof ImportNavigator ) {
          ImportNavigator impNav = (ImportNavigator) nav;
          try {
            impNav.setSelectedStructure( selectedParent );
            impNav.importFiles( new File[] { exampleDataFile }, null, false );
            if ( foundInClasspath ) {
              // Only the temporary copy taken from the classpath is scheduled for deletion; an
              // archive found in an install directory is left in place.
              exampleDataFile.deleteOnExit();
            }
          } catch ( Exception exx ) {
            throw exx;
          }

        } else {
          ClcMessages.showInformation( getCurrentMainFrame(), "Import not allowed to this navigator.", "Import not allowed." );
        }
      } catch ( Exception ex ) {
        logger.error( "An error occured while reading the example data set", ex );
        ClcMessages.showError( getCurrentMainFrame(), "Example data error", "An error occured while reading the example data set", ex, BugSubmission.CLC_URL );
      }
    }
  }

  // Plug-in loading methods
  private void registerFreePlugins( ) {
    // Built-in free plugins register first, then initializer plugins from jars are installed, with
    // their errors collected rather than thrown.
    new FreePluginInitializer().register( this );
    initializerRegistrant.installAllEntries( exceptionCollector );
  }

  private void installObjectPlugins( ) {
    installClcObjectPlugins();
  }

  private void initHelp( ) {
    // The help broker must exist before user state is restored, since getUserState and
    // setUserState read and write its size and location.
    helpBroker = HelpFetcher.fetchHelpBrooker( "ZalveVioHelp" );
  }

  private DefaultActionManager actionManager;
  private NavigationManager navigationManager;
  private EditorManagerImpl editorManager;
  /**
   * Package-visible so helper classes in this package can reach it; UndoListener is built with
   * this manager.
   */
  UndoManager undoManager;
  private UndoableEditSupport undoableEditSupport;
  /**
   * Default number of undo steps kept; setUndoLimit replaces it, and this class applies no range
   * check.
   */
  private int undoLimit = 200;
  private UserSettingsManager userSettingsManager;
  private WorkspaceController workspaceManager;
  private RecentItemsManager recentItemsManager;
  private ToolboxTabManager toolboxTabManager;
  /**
   * Package-visible frame set near the end of startWorkbench; getCurrentMainFrame compares
   * currentMainFrame against it.
   */
  MainFrame mainFrame;
  /**
   * Frame used as the parent for dialogs while it differs from mainFrame: the splash during
   * startup, or a frame set by setCurrentMainFrameTemporarily.
   */
  private JFrame currentMainFrame;
  private PreferenceManagerImpl preferenceManager;
  private HelpBroker helpBroker;
  private LicenseManager licenseManager;
  /**
   * True from construction until endLaunching runs; exitWorkbench exits directly while this is
   * true.
   */
  private boolean launching = true;

  @Override
  public Serializable getUserStateKey( ) {
    // Key under which the user settings manager stores the map returned by getUserState.
    return "workbenchmanager";
  }

  @Override
  public Serializable getUserState( ) {
    // Stores only the help window size and location; both come straight from the help broker, so
    // initHelp must have run.
    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put( "wbman.helpdim", helpBroker.getSize() );
    map.put( "wbman.helploc", helpBroker.getLocation() );
    return map;
  }

  @Override
  @SuppressWarnings( "unchecked")
  public void setUserState( Serializable stateObject ) {
    // A null state keeps the default size and centered location; either way the chosen values are
    // written back to the help broker.
    HashMap<String, Object> map = (HashMap<String, Object>) stateObject;
    try {
      if ( map != null ) {
        defaultWindowSize = (Dimension) map.get( "wbman.helpdim" );
        defaultWindowLocation = (Point) map.get( "wbman.helploc" );
      }
    } catch ( PersistenceIntegrityException e ) {
      throw e;
    }

    helpBroker.setSize( defaultWindowSize );
    helpBroker.setLocation( defaultWindowLocation );
  }

  private void logStartup( ) {
    ClcLogger.LifeCycle.info( "Starting WorkBench" );
  }

  @Override
  public HelpBroker getHelpBroker( ) {
    return helpBroker;
  }

  @Override
  public void saveUserSettings( ) {
    // Writes through the user settings manager, so it fails before startWorkbench creates that
    // manager.
    userSettingsManager.writeSettings();
  }

  @Override
  public UserSettingsManager getUserSettingsManager( ) {
    return userSettingsManager;
  }

  /**
   * Set in startWorkbench after the user settings manager, so it is null while earlier startup
   * steps run.
   */
  private SettingsApiPlugin pluginSettingsApi;

  public SettingsApiPlugin getPluginSettingsApi( ) {
    return pluginSettingsApi;
  }

  private void registerActions( ) {
    try {
      // Built-in debug actions are registered before plugin actions, so an overloading plugin
      // action can remove a built-in one by class.
      registerDebugActions();
      actionRegistrant.installAllEntries( exceptionCollector );
      // The launch manager action is added only when running under Java Web Start.
      if ( onlineInfo.isWebstart() ) {
        actionManager.registerAction( new LaunchManagerAction() );
      }
    } catch ( Exception e ) {
      throw e;
    }

    try {
      // Failures in initActions are logged and also sent to the handler register at once, not to
      // the collector that is flushed later.
      getActionManager().initActions();
    } catch ( Exception e ) {
      ClcLogger.LifeCycle.warn( "", e );
      // Register also as exception then
      getExceptionHandlerRegister().handleException( e );
    }

    try {
      // The AWT monitor is optional and loaded by reflection; it is only tried in debug mode with
      // the edtmonitor property set, and a failure only logs a warning.
      if ( DEBUGMODE && System.getProperty( "edtmonitor" ) != null ) {
        try {
          Class<?> awtMonitorC = Class.forName( "com.bric.debug.AWTMonitor" );
          Method m = awtMonitorC.getDeclaredMethod( "installAWTListener", new Class[] { String.class, boolean.class } );
          m.invoke( null, new Object[] { "GWB", false } );
        } catch ( Exception e ) {
          ClcLogger.LifeCycle.warn( "Failed to instantiate AWTMonitor", e );
        }
      }
    } catch ( Exception e ) {
      throw e;
    }
  }

  private void registerDebugActions( ) {
    try {
      // All debug actions are registered only when DEBUGMODE is on.
      if ( DEBUGMODE ) {
        actionManager.registerAction( new PrintHistoryAction() );
        actionManager.registerAction( new ClearHistoryAction() );
        actionManager.registerAction( new PrintCacheContentsAction() );
        actionManager.registerAction( new ClearCachesSafeAction() );
        actionManager.registerAction( new ClearCachesUnsafeAction() );
        actionManager.registerAction( new ShowCacheMeterAction() );
        actionManager.registerAction( new PlaySequenceAction() );
        actionManager.registerAction( new ChangeDbAttributeAction() );
        actionManager.registerAction( new KeepTempAssemblyFilesAction() );
        actionManager.registerAction( new DumpClusterToTextAction() );
        actionManager.registerAction( new RandomSequenceModificationsAction() );
        actionManager.registerAction( new RandomClusterModificationsAction() );
        actionManager.registerAction( new AddNullQualityScoresAction() );
        actionManager.registerAction( new CreateRandomReadsAction() );
        actionManager.registerAction( new ScrubSequenceListAction() );
        actionManager.registerAction( new CreateSampleReportAction() );
        actionManager.registerAction( new ListLoadedPlugins() );
        actionManager.registerAction( new CreateRandomMlstSampleAction() );
        actionManager.registerAction( new CreateReadMappingAction() );
        actionManager.registerAction( new SplitBisulfiteReadMapping() );
        actionManager.registerAction( new ShowCacheSizeAction() );
        actionManager.registerAction( new OpenFileAction() );
        actionManager.registerAction( new AddLongInsertionsToReadMappingAction() );
        actionManager.registerAction( new SplitReadMappingAction() );
        actionManager.registerAction( new ExtractTrackRegionAction() );
        actionManager.registerAction( new CreateSymbolTrackAction() );
        actionManager.registerAction( new KeyboardShortcutsAction() );
        actionManager.registerAction( new GetCreationStrings() );
        actionManager.registerAction( new HistoryReferenceAction() );
        actionManager.registerAction( new LoadPrefAction() );
        actionManager.registerAction( new PrintIconsAction() );
        actionManager.registerAction( new ReloadPluginsAction() );
        actionManager.registerAction( new SavePrefAction() );
        actionManager.registerAction( new ScanReadMappingAction() );
        actionManager.registerAction( new WindowSizeAction() );
        actionManager.registerAction( new WindowSizeAction800x600() );
        actionManager.registerAction( new CollectAction() );
        actionManager.registerAction( new UpdateIoListStatsAction() );
        actionManager.registerAction( new TestAction() );
        actionManager.registerAction( new TestErrorAction() );
      }
    } catch ( PersistenceIntegrityException e ) {
      throw e;
    }
  }

  private void registerPreferencePlugins( ) {
    // Each built-in preference follows the same two steps, init and then adding itself to its own
    // group; the order below is the registration order within the preference manager.
    PreferencePlugin plugin = new UndoPreference();

    plugin.init( this );
    plugin.getGroup().addPreference( plugin );
    plugin = new AuditPreference();
    plugin.init( this );
    plugin.getGroup().addPreference( plugin );
    plugin = new SearchHitsPreference();
    plugin.init( this );
    plugin.getGroup().addPreference( plugin );
    plugin = new LocalePreference();
    plugin.init( this );
    plugin.getGroup().addPreference( plugin );
    plugin = new ToolbarPreference();
    plugin.init( this );
    plugin.getGroup().addPreference( plugin );
    plugin = new DialogResetPreference();
    plugin.init( this );
    plugin.getGroup().addPreference( plugin );
    // Theme preference only in debug mode
    if ( ApplicationContext.DEBUGMODE ) {
      plugin = new ThemePreference();
      plugin.init( this );
      plugin.getGroup().addPreference( plugin );
    }
    plugin = new PreferencePreference();
    plugin.init( this );
    plugin.getGroup().addPreference( plugin );
    plugin = new TabularNumberFormatPreferencePlugin();
    plugin.init( this );
    plugin.getGroup().addPreference( plugin );
    plugin = new NamePreferences();
    plugin.init( this );
    plugin.getGroup().addPreference( plugin );
    // The proxy preference reuses the instance created in initSession rather than building a new
    // one, so its applied network settings and the shown preference are the same object.
    proxyPreference.init( this );
    proxyPreference.getGroup().addPreference( proxyPreference );
    plugin = new ViewSettingsDefaultPreference();
    plugin.init( this );
    plugin.getGroup().addPreference( plugin );
    // DefaultLocationPref must be registered here, because startWorkbench looks it up by id
    // straight after this method to mount persistence models.
    plugin = new DefaultLocationPref();
    plugin.init( this );
    plugin.getGroup().addPreference( plugin );

    // Plugin preferences are installed last, after every built-in, so an overloading plugin can
    // remove a built-in preference by class name.
    preferenceRegistrant.installAllEntries( exceptionCollector );
  }

  private PluginRegistrant<ActionGroupPlugin> actionGroupRegistrant;
  private PluginRegistrant<ClcAction> actionRegistrant;
  private PluginRegistrant<Editor> editorRegistrant;
  private PluginRegistrant<PreferencePlugin> preferenceRegistrant;
  private PluginRegistrant<Navigator> navigatorRegistrant;
  private PluginRegistrant<PluginInitializer> initializerRegistrant;
  private final UserContext userContext;
  private WorkflowManager workflowManager;

  private void registerActionGroups( ) {
    try {
      // The gene and protein analysis and lab work groups are created only for the genomics
      // product id.
      if ( ProgramInfo.getProductId().equals( ProgramInfo.GENOMICS_PRODUCT_ID ) ) {
        new GeneAndProteinAnalysisActionGroup().createActionGroup( WorkbenchManagerImpl.this );
        new LabWorkSupportActionGroup().createActionGroup( WorkbenchManagerImpl.this );
      }
    } catch ( PersistenceIntegrityException e ) {
      throw e;
    }

    new AlignmentAnalysisGroup().createActionGroup( WorkbenchManagerImpl.this );
    new GeneralAnalysisGroup().createActionGroup( WorkbenchManagerImpl.this );
    new DNAAnalysisGroup().createActionGroup( WorkbenchManagerImpl.this );
    new RestrictionSiteAnalysisGroup().createActionGroup( WorkbenchManagerImpl.this );
    if ( DEBUGMODE ) {
      new LookAndFeelGroup().createActionGroup( this );
    }
    // The open-with group gets W as its keyboard mnemonic before the group is created.
    OpenWithGroup owg = new OpenWithGroup();
    owg.setMnemonic( KeyEvent.VK_W );
    owg.createActionGroup( WorkbenchManagerImpl.this );
    new SequenceListCanvasActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceListNameActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceListFeatureActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceListFeatureEditActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceListFeatureOpenActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceListFeatureDeleteActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceListSelectionActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceListSelectionOpenActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceListSelectionEditActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceCanvasActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceFeatureActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceFeatureEditActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceFeatureDeleteActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceFeatureOpenActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceFeatureTicksActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceSelectionActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceSelectionOpenActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceSelectionEditActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceSelectionTicksActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceTypeNameActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceNameActionGroup().createActionGroup( WorkbenchManagerImpl.this );

    new AlignmentCanvasActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new AlignmentFeatureActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new AlignmentFeatureOpenActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new AlignmentFeatureEditActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new AlignmentFeatureDeleteActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new AlignmentFeatureTicksActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new AlignmentSelectionActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new AlignmentSelectionOpenActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new AlignmentSelectionEditActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new AlignmentSelectionTicksActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new AlignmentNameActionGroup().createActionGroup( WorkbenchManagerImpl.this );

    new SequenceClusterCanvasActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceClusterNameActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new AssemblyCanvasActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new AssemblySelectionActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceClusterSelectionActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceClusterSelectionOpenActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceClusterSelectionBlastActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceClusterSelectionTicksActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceClusterFeatureActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceClusterFeatureEditActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceClusterFeatureDeleteActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceClusterFeatureTransferActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceClusterFeatureOpenActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceClusterFeatureTicksActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new BlastNameActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceFeatureWebActionGroup().createActionGroup( WorkbenchManagerImpl.this );
    new SequenceListFeatureWebActionGroup().createActionGroup( WorkbenchManagerImpl.this );

    new TreeNodePropertiesGroup().createActionGroup( WorkbenchManagerImpl.this );
    // Set up the tree popup
    ToolBoxActionTreePopupGroup.init( this );
    NamePreferenceActionGroup n = new NamePreferenceActionGroup( WorkbenchManagerImpl.this );
    n.hashCode();
    // Plugin action groups are installed last, so an overloading plugin can remove a built-in
    // group with the same class key.
    actionGroupRegistrant.installAllEntries( exceptionCollector );
  }

  private void loadNavigatorPlugins( ) {
    try {
      // The built-in navigator is loaded by name through the plugin manager; if that lookup fails,
      // plugin navigators in the same try block are not installed either.
      getNavigationManager().registerNavigatorClass( getPluginManager().getClass( "com.zalvevio.plugins.persistencemodelnavigator.PersistenceModelNavigator" ) );
      navigatorRegistrant.installAllEntries( exceptionCollector );
    } catch ( Exception e ) {
      logger.error( "Could not load navigators", e );
    }
  }

  @SuppressWarnings( "deprecation")
  private void loadEditorPlugins( ) {
    try {
      // Each built-in editor is loaded by name; a name that cannot be resolved stops the remaining
      // names and the plugin editors, and the failure is logged once.
      registerEditorClassByName( "com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.FreeTreeEditor" );
      registerEditorClassByName( "com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.FreeTreeTableEditor" );
      registerEditorClassByName( "com.zalvevio.plugins.editors.graphics.newsequence.FreeSequenceEditor" );
      registerEditorClassByName( "com.zalvevio.plugins.editors.graphics.circular.FreeCircularSequenceEditor" );
      registerEditorClassByName( "com.zalvevio.plugins.editors.structural.SequenceAnnotationEditor" );
      registerEditorClassByName( "com.zalvevio.plugins.editors.SeqDbSearchResultEditor" );
      registerEditorClassByName( "com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor" );
      registerEditorClassByName( "com.zalvevio.plugins.editors.SequenceCutterTableEditor" );
      registerEditorClassByName( "com.zalvevio.plugins.editors.PrimerGeneTableEditor" );
      registerEditorClassByName( "com.zalvevio.plugins.editors.BlastTableEditor" );
      registerEditorClassByName( "com.zalvevio.plugins.editors.BlastHitTableEditor" );
      registerEditorClassByName( "com.zalvevio.api.clc.editors.report.ReportEditor" );
      registerEditorClassByName( "com.zalvevio.api.clc.editors.samplereport.SampleReportEditor" );
      registerEditorClassByName( "com.zalvevio.api.clc.editors.samplereport.ReportMetadataTableEditor" );
      registerEditorClassByName( "com.zalvevio.plugins.editors.BusyEditor" );

      registerEditorClassByName( "com.zalvevio.persistence.editors.FolderEditor" );

      registerEditorClassByName( "com.zalvevio.api.clc.editors.graph.FunctionPlotEditor" );
      registerEditorClassByName( "com.zalvevio.api.clc.editors.graph.XYScatterPlotEditor" );
      registerEditorClassByName( "com.zalvevio.api.clc.editors.graph.MAScatterPlotEditor" );
      registerEditorClassByName( "com.zalvevio.api.clc.editors.dotplot.DotPlotEditor" );
      registerEditorClassByName( "com.zalvevio.plugins.editors.graphics.alignment.FreeAlignmentEditor" );
      registerEditorClassByName( "com.zalvevio.plugins.editors.graphics.sequencelist.FreeSequenceListEditor" );
      registerEditorClassByName( "com.zalvevio.plugins.editors.graphics.sequencecluster.FreeAssemblyEditor" );
      registerEditorClassByName( "com.zalvevio.plugins.editors.graphics.sequencecluster.MultiContigTableEditor" );
      registerEditorClassByName( "com.zalvevio.plugins.editors.graphics.sequencecluster.SequenceClusterListEditor" );
      registerEditorClassByName( "com.zalvevio.plugins.editors.graphics.sequencecluster.FreeBlastEditor" );
      registerEditorClassByName( "com.zalvevio.plugins.editors.graphics.pairwisecomparison.PairwiseComparisonEditor" );
      registerEditorClassByName( "com.zalvevio.plugins.editors.ClcTextEditor" );

      registerEditorClassByName( "com.zalvevio.plugins.editors.SequenceTextEditor" );

      registerEditorClassByName( "com.zalvevio.plugins.editors.structural.ClcObjectInfoEditor" );

      registerEditorClassByName( "com.zalvevio.plugins.editors.HistoryEditor" );
      registerEditorClassByName( "com.zalvevio.api.clc.plugins.editors.table.SequenceListTableEditor" );
      // Plugin editors are installed after all built-ins, so an overloading plugin editor can
      // remove a built-in editor class.
      editorRegistrant.installAllEntries( exceptionCollector );
    } catch ( Exception e ) {
      ClcWorkbenchLogger.Root.error( "Could not load editors", e );
    }
  }

  private void registerEditorClassByName( String key ) throws ClassNotFoundException {
    // Resolves the name through the plugin manager's class lookup, which throws
    // ClassNotFoundException for unknown names, then registers the class with the editor manager.
    getEditorManager().registerEditorClass( getPluginManager().getClass( key ) );
  }

  private static void installEdtViolationMonitor( ) {
    try {
      // The repaint manager check is optional and loaded by reflection; it runs only in debug mode
      // with the edtviolationmonitor property set, and a failure only logs a warning.
      if ( DEBUGMODE && System.getProperty( "edtviolationmonitor" ) != null ) {
        try {
          Class<?> fControlledRepaintManager = Class.forName( "org.fest.swing.edt.FailOnThreadViolationRepaintManager" );
          Method m = fControlledRepaintManager.getDeclaredMethod( "install" );
          m.invoke( null );
        } catch ( Exception e ) {
          ClcLogger.LifeCycle.warn( "Failed to instantiate EDT violation monitor", e );
        }
      }
    } catch ( Exception e ) {
      throw e;
    }
  }

  @SuppressWarnings( "deprecation")
  private static void launch( final String[] args ) {
    String debugvar = System.getProperty( "debug" );
    try {
      // Debug mode is switched on only when the property equals true ignoring case; it is never
      // switched off here, so a value set elsewhere earlier stays in effect.
      if ( debugvar != null && debugvar.toLowerCase().equals( "true" ) ) {
        ApplicationContext.DEBUGMODE = true;
      }
    } catch ( Exception e ) {
      throw e;
    }

    installEdtViolationMonitor();
    // Use the USERPROFILE directory as user home on Windows
    try {
      if ( Platform.isWindows() ) {
        try {
          // Runs a Windows shell command and reads only its first output line; the process is
          // destroyed right after reading.
          Process p = Runtime.getRuntime().exec( new String[] { "cmd.exe", "/C", "set", "USERPROFILE" } );
          BufferedReader bir = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
          String line = bir.readLine();
          bir.close();
          p.destroy();
          boolean setok = false;
          String test = "";

          if ( line != null ) {
            // Takes everything after the first equals sign; if there is none, indexOf gives -1, so
            // the whole line is tested as a path.
            test = line.substring( line.indexOf( "=" ) + 1 );
            try {
              File f = new File( test );
              if ( f.isDirectory() ) {
                setok = true;
              }
            } catch ( Exception e ) {
            }// if we fail consider not ok
          }
          // user.home is replaced only when the value is an existing directory; otherwise the JVM
          // default is kept.
          if ( setok ) {
            ClcLogger.LifeCycle.info( "USERPROFILE directory found to be: " + test );
            System.setProperty( "user.home", test );
          } else {
            ClcLogger.LifeCycle.info( "USERPROFILE directory does not exist, using default." );
          }
        } catch ( Exception e ) {
          ClcLogger.LifeCycle.error( "Unable to determine the USERPROFILE directory, using default.", e );
        }
      }
    } catch ( Exception e ) {
      throw e;
    }

    final boolean redirectLog;
    try {
      String defaultRedirectLog = "false";
      String redirectLogStr = System.getProperty( "redirectlog", defaultRedirectLog );
      // Redirection happens only when redirectlog is exactly true; any other value, or no value,
      // leaves stdout and stderr as they are.
      redirectLog = redirectLogStr.equals( "true" );
      if ( redirectLog ) {
        try {
          ClcLogger.LifeCycle.info( "Redirecting logs to: " + LogDirectory.getPath() );
          // Standard output and error go to separate files in the log directory; a failure is
          // logged and the original streams stay in place.
          System.setOut( new PrintStream( new FileOutputStream( LogDirectory.getPath() + File.separatorChar + "output.log" ) ) );
          System.setErr( new PrintStream( new FileOutputStream( LogDirectory.getPath() + File.separatorChar + "error.log" ) ) );
        } catch ( Exception e ) {
          ClcLogger.LifeCycle.error( "Unable to redirect stdout/stderr", e );
        }
      }
    } catch ( Exception e ) {
      throw e;
    }

    try {
      // Disable security manager if running as webstart, to load plugins
      boolean isWebstart = System.getProperty( "jnlp.webstart", "false" ).equals( "true" );
      if ( isWebstart ) {
        ClcLogger.LifeCycle.info( "Running on webstart, disabeling security manager to load plugins" );
        // Under Java Web Start the security manager is removed so plugin jars can be loaded.
        System.setSecurityManager( null );
      }
    } catch ( Exception e ) {
      throw e;
    }

    ImageIcon icon = IconLoader.loadIcon( ProgramInfo.getIconImagePath() );
    ProgramInfo.setProgramIcon( icon );
    // The icon is stored both in ProgramInfo and in the static field that startWorkbench later
    // gives to the main frame.
    programIcon = icon.getImage();
    // Show splash screen
    final AtomicReference<SplashFrameBase> asd = new AtomicReference<SplashFrameBase>();

    try {
      // The splash is created synchronously on the event dispatch thread; if that fails the
      // process exits with status -1.
      SwingUtilities.invokeAndWait( new SplashInitializer( asd ) );
    } catch ( InvocationTargetException | InterruptedException e ) {
      ClcLogger.LifeCycle.error( "Unable to create splash screen", e );
      System.exit( -1 );
    }

    // The context class loader is switched before the factory manager and the rest of startup run,
    // so later class lookups on this thread use the provider's loader.
    Thread.currentThread().setContextClassLoader( ClassLoaderProvider.getClassLoader() );
    FactoryManager.setInstance( new FactoryManagerImpl() );

    // Set app. name in menu (MacOSX)
    System.setProperty( "com.apple.mrj.application.apple.menu.about.name", ProgramInfo.getProductName() );
    System.setProperty( "apple.laf.useScreenMenuBar", "true" );
    System.setProperty( "apple.awt.brushMetalLook", "false" );

    // Quaqua specific
    UIManager.put( "Quaqua.Component.visualMargin", new Insets( 0, 0, 6, 0 ) );
    // Make Quaqua components opaque
    System.setProperty( "Quaqua.opaque", "true" );

    // Try setting look and feel
    try {
      // Linux uses metal l&f
      if ( Platform.getCurrentPlatform() == Platform.LINUX ) {
        // Linux gets the cross-platform look and feel with plain fonts and panel-coloured tabs,
        // Windows gets the system look and feel, macOS gets Quaqua.
        UIManager.setLookAndFeel( UIManager.getCrossPlatformLookAndFeelClassName() );
        UIManager.put( "swing.boldMetal", Boolean.FALSE );
        UIManager.put( "TabbedPane.background", UIManager.get( "Panel.background" ) );
      } else if ( Platform.getCurrentPlatform() == Platform.WINDOWS ) {
        UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
      } else if ( Platform.isMacOSX() ) {
        // Set quaqua l&f
        UIManager.setLookAndFeel( QuaquaManager.getLookAndFeelClassName() );
      }
      // This key is set whichever platform branch ran, as long as setting the look and feel did
      // not throw first.
      UIManager.put( "TabbedPaneUI", "com.zalvevio.o" );
    } catch ( Exception ex ) {
      ClcWorkbenchLogger.Root.error( "Exception", ex );
    }

    try {
      // The event queue wrapper is built here, once, and stored in the static field that
      // startWorkbench later gives the main frame to.
      windowDecorator = new SecureModeEventQueue( Platform.isWindows() );
      SwingUtilities.invokeLater( new EventQueuePusher() );
    } catch ( Exception e ) {
      throw e;
    }

    // Restart command detection runs once per launch and stores its result in the static
    // restartCommand used by exit.
    setupRestartCommand();

    ProgramInfo.logProgramInfo( ClcWorkbenchLogger.ProgramInfo );
    Platform.logPlatformInfo( ClcWorkbenchLogger.ProgramInfo );

    try {
      // The runtime warning is shown only under Java Web Start on an OpenJDK runtime; a failure to
      // show it is ignored.
      if ( OnlineInfo.getInstance().isWebstart() && System.getProperty( "java.runtime.name" ).contains( "OpenJDK" ) ) {
        try {
          EventQueue.invokeAndWait( new OpenJdkWarning( asd ) );
        } catch ( Exception e ) {
          // If we fail, we are not going to terminate... that is just ok.
        }
      }
    } catch ( Exception e ) {
      throw e;
    }

    try {

      if ( Platform.isWindows() && ProgramInfo.getProductName().equals( "CLC Genomics Workbench" ) ) {

        boolean showwarn = false;
        // A 32-bit VM on Windows triggers the warning only when the ProgramFiles(x86) variable
        // exists, which Windows sets only on 64-bit systems.
        if ( !Platform.is64BitArch() ) {
          // 32-bit VM on a 64-bit Windows
          if ( System.getenv( "ProgramFiles(x86)" ) != null ) {
            showwarn = true;
          }
        }
        if ( showwarn ) {
          try {
            EventQueue.invokeAndWait( new Workbench64BitWarning( asd ) );
          } catch ( Exception e ) {
            // noop
          }
        }
      }
    } catch ( Exception e ) {
      throw e;
    }

    try {
      if ( Platform.isLinux() && !Platform.is64BitArch() ) { // 32 bit arch
        try {
          // On Linux, a 32-bit VM whose uname output mentions x86_64 triggers the warning; I/O,
          // interrupt and dialog errors are all ignored.
          Process p = Runtime.getRuntime().exec( "uname -a" );
          BufferedReader bir = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
          String line = bir.readLine();
          try {
            bir.close();
          } catch ( Exception e ) {
            throw e;
          }

          if ( line != null ) {
            if ( line.contains( "x86_64" ) ) { // 64 bit cpu
              try {
                EventQueue.invokeAndWait( new Genomics64BitWarning( asd ) );
              } catch ( Exception e ) {
                throw e;
              }
            }
          }
        } catch ( IOException e1 ) {
          // noop
        } catch ( InterruptedException e1 ) {
          // noop

        } catch ( InvocationTargetException e1 ) {
          // noop
        }
      }
    } catch ( Exception e ) {
      throw e;
    }

    try {
      // NGS products refuse to start on PowerPC and exit with status 1.
      if ( ProgramInfo.isNgsProduct() && Platform.getCurrentArch() == Platform.ARCH_PPC ) {
        ClcMessages.showError( asd.get(), "Incompatible CPU", "The CLC NGS-ready products require an Intel or AMD CPU to run. They cannot be used on a PowerPC-based system." + "\n\n" + "The Workbench will now close." );
        System.exit( 1 );
      }
    } catch ( Exception e ) {
      throw e;
    }

    try {
      // An expired beta shows the download location and exits with status 1.
      if ( ProgramInfo.isBeta() && ProgramInfo.isBetaExpired() ) {
        ClcMessages.showError( asd.get(), "Beta Version Expired", "This Beta version of " + ProgramInfo.getProductName() + " has expired. Please visit " + ProgramInfo.getProductDownloadUrl() + " to upgrade to the final release. Thank you." + "\n\n" + "The Workbench will now close." );
        System.exit( 1 );
      }
    } catch ( Exception e ) {
      throw e;
    }
    try {
      if ( OnlineInfo.getInstance().isOnline() ) {
        // The splash message update is queued to the event dispatch thread, since this method runs
        // on the launching thread.
        SwingUtilities.invokeLater( () -> asd.get().setMessage( "Synchronizing Online Resources" ) );
        syncOnlineResources();
      }
    } catch ( Exception e1 ) {
      throw e1;
    }

    // The manager is built only after every platform check and the online sync, so early exits
    // never create it.
    WorkbenchManagerImpl wbman = new WorkbenchManagerImpl();

    try {
      // The post-splash starter runs synchronously on the event dispatch thread; an exception
      // inside it ends the process with status -1, while an interrupt is only logged.
      SwingUtilities.invokeAndWait( new PostSplashStarter( wbman, asd ) );
    } catch ( InterruptedException ex ) {
      ClcLogger.LifeCycle.warn( "Interupted exception", ex );
    } catch ( InvocationTargetException ite ) {
      ClcLogger.LifeCycle.error( "Fatal error during startup... terminating", ite );
      System.exit( -1 );
    }
    // The arguments starter is queued afterwards on the event dispatch thread, so it runs after
    // the post-splash starter has finished.
    SwingUtilities.invokeLater( new ArgumentsStarter( wbman, asd, args ) );
  }

  private static String format32BitWarning( String product, String url ) {
    // The product name fills both of the first two placeholders, and the URL fills the third.
    return String.format( "It seems you are running the 32-bit version of %s on a 64-bit enabled system, this can result in errors and lower performance. You can find 64-bit version of %s at %s", product, product, url );
  }

  public SecureEventQueue getWindowDecorator( ) {
    return windowDecorator;
  }

  /**
   * Static flag read throughout startup: it skips user settings reads and writes and plugin sync,
   * and ends launching at the end of startWorkbench.
   */
  static boolean secureMode = false;

  /**
   * Collects exceptions from every installAllEntries call during startup; startWorkbench flushes
   * them to the handler register once the main frame is visible.
   */
  private final CollectingExceptionHandler exceptionCollector = new CollectingExceptionHandler();
  /**
   * Static so that launch can build it before any manager exists; startWorkbench later gives it
   * the main frame.
   */
  static SecureEventQueue windowDecorator;

  private ProxyPreference proxyPreference;

  private ApplicationContext applicationContext;
  private boolean auditEnabled;

  private ExceptionHandlerRegister exceptionHandlerRegister;

  public static void main( String[] args ) {
    // The uncaught error handler is installed before any other startup code runs.
    UncaughtErrors.installHandler();
    ClcLogger.LifeCycle.debug( "Starting Workbench..." );
    launch( args );
  }

  @Override
  public ProcessManager getProcessManager( ) {
    return applicationContext.getProcessManager();
  }

  @Override
  public void close( ) {
  }

  @Override
  public PluginManager getPluginManager( ) {
    return applicationContext.getPluginManager();
  }

  @Override
  public boolean isLaunching( ) {
    return launching;
  }

  @Override
  public void doneLaunching( ) {
    endLaunching();
  }

  @Override
  public void addExitListener( ExitListener exitListener ) {
    exitListeners.add( exitListener );
  }

  @Override
  public void removeExitListener( ExitListener exitListener ) {
    exitListeners.remove( exitListener );
  }

  @Override
  public void prepareExit( ) throws ExitVetoException {
    // Any listener may veto by throwing ExitVetoException, which stops the loop and skips writing
    // model settings.
    for ( ExitListener exitListener : exitListeners ) {
      exitListener.prepareExit();
    }
    // Persistence model settings are written only after every exit listener has agreed.
    PersistenceModelManager.getInstance().writeModelSettings();
  }

  @Override
  public void notifyExit( ) {
    for ( ExitListener exitListener : exitListeners ) {
      exitListener.exit();
    }
  }

  /**
   * A copy-on-write list lets listeners be added or removed while prepareExit or notifyExit is
   * iterating, without a concurrent modification error.
   */
  private final List<ExitListener> exitListeners = new CopyOnWriteArrayList<ExitListener>();

  @Override
  public JFrame getCurrentMainFrame( ) {
    // During startup this returns the splash; after startWorkbench sets it to mainFrame, it
    // returns the current workspace's editor area frame unless a temporary frame is in place.
    if ( currentMainFrame != getMainFrame() ) {
      return currentMainFrame;
    }
    return getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea().getFrame();
  }

  public void setCurrentMainFrameTemporarily( JFrame frame, Runnable runnable ) {
    // Must be called on the event dispatch thread; the previous frame is restored in finally even
    // if the runnable throws.
    Edt.assertOn();
    JFrame oldFrame = getCurrentMainFrame();
    try {
      currentMainFrame = frame;
      runnable.run();
    } finally {
      currentMainFrame = oldFrame;
    }
  }

  private UpdateChecker updateChecker;

  @Override
  public void exitWorkbench( final boolean restart ) {
    // While launching, the exit action is bypassed and the process exits at once.
    if ( isLaunching() ) {
      exit( restart );
      return;
    }
    try {
      // The event id tells the exit action whether to restart
      if ( restart ) {
        // An id of 3 asks the exit action to restart and 1 asks for a plain exit; if looking up or
        // running the action throws, exit is called directly.
        getActionManager().getAction( "exit_action" ).actionPerformed( new ActionEvent( this, 3, "" ) );
      } else {
        getActionManager().getAction( "exit_action" ).actionPerformed( new ActionEvent( this, 1, "" ) );
      }
    } catch ( Exception e ) {
      ClcLogger.LifeCycle.warn( "", e );
      exit( restart );
    }
  }

  /**
   * Stays null when no restart script or executable is found, or on an unlisted platform; exit
   * then skips the restart step.
   */
  static String[] restartCommand = null;

  private static void setupRestartCommand( ) {
    String workingDir = System.getProperty( "user.dir" );
    char slash = File.separatorChar;
    if ( Platform.isMacOSX() ) {
      ClcLogger.LifeCycle.info( "Setting up Mac OS X restart command..." );
      // On macOS a startup script in the working directory is preferred; otherwise both the
      // restart script and the product .app bundle must exist.
      String shellPath = workingDir + slash + "CLCWorkbench.sh";
      String exePath = workingDir + slash + "exec/restart.sh";
      String appPath = workingDir + slash + ProgramInfo.getProductName() + " " + ProgramInfo.getMajorVersion() + ".app";
      if ( new File( shellPath ).exists() ) {
        ClcLogger.LifeCycle.info( "Script path: " + shellPath );
        restartCommand = new String[] { "/bin/sh", shellPath };
      } else if ( new File( exePath ).exists() && ( new File( appPath ).exists() ) ) {
        ClcLogger.LifeCycle.info( ".app path: " + appPath );
        restartCommand = new String[] { exePath, appPath };
      } else {
        ClcLogger.LifeCycle.warn( "Unable to restart." );
      }
    } else if ( Platform.isWindows() ) {
      ClcLogger.LifeCycle.info( "Setting up Windows restart command..." );
      String shellPath = workingDir + slash + "CLCWorkbench.bat";
      // This exec path is relative, so the File check resolves it against the process working
      // directory.
      String exePath = "exec" + slash + "restart.bat";
      String appPath = workingDir + slash + ProgramInfo.getProductId() + ProgramInfo.getMajorVersion() + ".exe";
      if ( new File( shellPath ).exists() ) {
        ClcLogger.LifeCycle.info( "Script path: " + shellPath );
        restartCommand = new String[] { shellPath };
      } else if ( new File( exePath ).exists() && ( new File( appPath ).exists() ) ) {
        ClcLogger.LifeCycle.info( ".app path: " + appPath );
        // The Windows fallback starts the restart batch file through cmd with the product
        // executable as its argument.
        restartCommand = new String[] { "cmd", "/c", "start", "/b", exePath, appPath };
      } else {
        ClcLogger.LifeCycle.warn( "Unable to restart." );
      }
    } else if ( Platform.isLinux() ) {
      ClcLogger.LifeCycle.info( "Setting up Linux restart command..." );
      String shellPath = workingDir + slash + "CLCWorkbench.sh";
      // On Linux the fallback is an executable named from the product id plus the major version.
      String exePath = workingDir + slash + ProgramInfo.getProductId() + ProgramInfo.getMajorVersion();
      if ( new File( shellPath ).exists() ) {
        ClcLogger.LifeCycle.info( "Script path: " + shellPath );
        restartCommand = new String[] { "/bin/sh", shellPath };
      } else if ( new File( exePath ).exists() ) {
        ClcLogger.LifeCycle.info( ".app path: " + exePath );
        restartCommand = new String[] { exePath };
      } else {
        ClcLogger.LifeCycle.warn( "Unable to restart." );
      }
    }
    // The command line is logged only when the lifecycle logger has debug level enabled.
    ClcLogger.logIf( ClcLogger.LifeCycle, Level.DEBUG, new CommandLineLogger() );
  }

  @Override
  public void exit( boolean restart ) {
    if ( restart ) {
      ClcLogger.LifeCycle.info( "Restarting (if possible)" );
    }
    // A restart request with no restart command only logs and then exits normally.
    if ( restart && restartCommand != null ) {
      ClcLogger.LifeCycle.info( "Executing the restart script..." );
      try {
        ProcessBuilder restartProcess = new ProcessBuilder( restartCommand );
        // The automatic server discovery variable is removed from the child's environment before
        // it is started.
        restartProcess.environment().remove( "ZALVEVIO_AUTOMATIC_SERVER_DISCOVERY" );
        restartProcess.start();
      } catch ( Exception exc ) {
        ClcLogger.LifeCycle.warn( "Restart failed..." );
      }
    }
    ClcLogger.LifeCycle.info( "Exiting..." );
    try {
      // License shutdown errors are ignored so the exit always reaches System.exit(0), which runs
      // even after a restart failure.
      LicenseManager2.getInstance().shutdown();
    } catch ( Exception e ) {
    }
    System.exit( 0 );
  }

  public int getUndoLimit( ) {
    return undoLimit;
  }

  @Override
  public void setUndoLimit( int undoLimit ) {
    // No range check is applied; the value is stored as given.
    this.undoLimit = undoLimit;
  }

  @Override
  public boolean isAuditEnabled( ) {
    return auditEnabled;
  }

  @Override
  public void setAuditEnabled( boolean audit ) {
    this.auditEnabled = audit;
  }

  @Override
  public void loadImportPlugins( ) {
    applicationContext.loadImportPlugins();
  }

  @Override
  public void loadExportPlugins( ) {
    try {
      // The export algorithm initializer is skipped for cancer and drug discovery products; the
      // tabular and document exporters below are always added.
      if ( !ProgramInfo.isCancerProduct() && !ProgramInfo.isDrugDiscoveryProduct() ) {
        new ExportAlgoPluginInitializer().register( this );
      }
    } catch ( PersistenceIntegrityException e1 ) {
      throw e1;
    }
    ExportPlugin plugin = new CsvExportPlugin();
    plugin.init( this );
    // Only the CSV exporter is added with an explicit file format; the others use the manager's
    // one-argument add.
    getExportPluginManager().addPlugin( plugin, ImportExportFileFormat.csv );
    plugin = new PdfExportPlugin();
    plugin.init( this );
    getExportPluginManager().addPlugin( plugin );
    plugin = new ExcelXlsExportPlugin();
    plugin.init( this );
    getExportPluginManager().addPlugin( plugin );
    plugin = new ExcelXlsxExportPlugin();
    plugin.init( this );
    getExportPluginManager().addPlugin( plugin );
    plugin = new HtmlWBExportPlugin();
    plugin.init( this );
    getExportPluginManager().addPlugin( plugin );

    // The application context's own export plugins load after the workbench ones.
    applicationContext.loadExportPlugins();
  }

  public void showWorkbenchManagerDialog( JFrame parent ) {
    // The frame variant checks the plugin_manage policy entry; the dialog-parent variant below
    // opens the manager without that check.
    if ( Policy.getInstance().getPolicyEntryAllowed( "plugin_manage" ) ) {
      new PluginManagerDialog( parent, this ).setVisible( true );
    } else {
      ClcMessages.showError( parent, "Management denied by policy", "Access to the Plugin Manager has been denied by the Workbench policy." + "\n" + "\n" + "Please contact your systems administrator." );
    }
  }

  public void showWorkbenchManagerDialog( JDialog parent ) {
    new PluginManagerDialog( parent, this ).setVisible( true );
  }

  @Override
  public UserContext getUserContext( ) {
    return userContext;
  }

  @Override
  public Resources getResources( ) {
    return applicationContext.getResources();
  }

  @Override
  public void setupForData( ) {
    applicationContext.setupForData();
  }

  private static void syncOnlineResources( ) {
    // Extraction is on by default and is turned off only when the local and online BUILD values
    // match.
    boolean doSync = true;
    OnlineInfo onlineInfo = OnlineInfo.getInstance();
    if ( onlineInfo.isOnline() ) {
      File home = new File( ProgramInfo.getProductHomeDir() );
      try {
        if ( !home.mkdirs() ) {
          ClcLogger.LifeCycle.warn( String.format( "Could not create directories '%s'", home.getAbsolutePath() ) );
        }
      } catch ( Exception exc ) {
        throw exc;
      }
      try {
        // sync settings
        ClcLogger.LifeCycle.debug( "Synchronizing settings" );
        // A failed settings sync is logged and does not stop the version comparison or extraction.
        onlineInfo.syncSettings();
      } catch ( Exception exc ) {
        ClcLogger.LifeCycle.warn( "", exc );
      }
      try {
        Properties localProps = onlineInfo.readLocalDistProperties();
        String onlineVersion = onlineInfo.getOnlineDistProperties().getProperty( "BUILD" );
        String localVersion = localProps.getProperty( "BUILD" );
        ClcLogger.LifeCycle.info( "Syncing... online version: " + onlineVersion + " local version: " + localVersion );
        // The comparison uses Null.equals; if reading either properties file throws, doSync stays
        // true and the archives are extracted anyway.
        if ( Null.equals( localVersion, onlineVersion ) ) {
          doSync = false;
        }

      } catch ( Exception e ) {
        ClcLogger.LifeCycle.warn( "", e );
      }
      if ( doSync ) {
        try {
          ClcLogger.LifeCycle.info( "Extracting home-dir zip file" );
          // The home directory archive is streamed straight from the online URL into the product
          // home directory.
          FileUtil.streamZip( OnlineInfo.getInstance().getWBHomeURL().openStream(), home, false );
          String execFile;
          try {
            // fetch exec file
            if ( Platform.isMacOSX() ) {
              // macOS uses one universal archive; Linux and other platforms pick the 64-bit or
              // 32-bit archive from the VM architecture.
              execFile = "exec_mac_universal.zip";
            } else {
              if ( Platform.isLinux() ) {
                execFile = Platform.is64BitArch() ? "exec_linux64.zip" : "exec_linux32.zip";
              } else {
                execFile = Platform.is64BitArch() ? "exec_win64.zip" : "exec_win32.zip";
              }
            }
          } catch ( Exception exc ) {
            throw exc;
          }
          ClcLogger.LifeCycle.info( "Extracting exec file: " + execFile );
          URL execURL = OnlineInfo.getInstance().getFileURL( execFile );
          try {
            FileUtil.streamZip( execURL.openStream(), home, false );
            if ( !Platform.isWindows() ) {
              // On non-Windows systems the extracted exec directory is made executable for the
              // user with chmod.
              Runtime.getRuntime().exec( new String[] { "chmod", "-R", "u+x", ProgramInfo.getProductHomeDir() + "/exec" } );
            }
          } catch ( Exception e ) {
            throw e;
          }
        } catch ( Exception exc ) {
          ClcLogger.LifeCycle.warn( "", exc );
        }
      }
    }
  }

  /**
   * Read by registerActions to decide whether the web start launch action is added.
   */
  private final OnlineInfo onlineInfo = OnlineInfo.getInstance();

}
