/*
 * Supplies a WorkbenchManager for a server setting without the Swing workbench: almost every
 * manager getter returns null, setters and lifecycle hooks do nothing, and startSession returns
 * the manager itself. The two static install methods create an instance and store it in the
 * inherited static instance field. installWithProcessManager returns an anonymous subclass that
 * changes one thing: it returns the given ProcessManager. The only state kept is a MainFrameLite
 * built in the private constructor. getUserContext builds a fresh UserContext on each call.
 */
package com.zalvevio.api.clc.workbench;

import com.zalvevio.api.base.exception.ExceptionHandlerRegister;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.ExportPluginManager;
import com.zalvevio.api.base.io.ImportExportFileFormat;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.io.ImportPluginManager;
import com.zalvevio.api.base.license.LicenseManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.process.ProcessManager;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.LaunchObserver;
import com.zalvevio.api.base.session.UserContext;
import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxTabManager;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.editors.framework.EditorManager;
import com.zalvevio.api.free.editors.framework.TableFilterManager;
import com.zalvevio.api.free.framework.navigation.NavigationManager;
import com.zalvevio.api.free.framework.preferences.PreferenceManager;
import com.zalvevio.api.free.framework.usersettings.UserSettingsManager;
import com.zalvevio.api.free.framework.workspace.WorkspaceManager;
import com.zalvevio.api.free.usage.UsageInformationCollector;
import com.zalvevio.api.free.workbench.ExitListener;
import com.zalvevio.api.free.workbench.MainFrame;
import com.zalvevio.api.free.workbench.RecentItemsManager;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.free.workbench.WorkflowManager;
import com.zalvevio.client.thin.model.plugin.settings.api.SettingsApiPlugin;

import java.awt.HeadlessException;
import java.io.File;
import java.io.Serializable;

import javax.help.HelpBroker;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.slf4j.Logger;

/**
 * Serves as the capabilities interface of a special lite mode for CLC Main
 * Workbench.<br>
 * This is specifically to serve the purpose of the Server installation where
 * most of the Swing components get in the way.<br>
 * 
 * <br>
 * <br>
 * Lite mode is NOT a general headless mode for workbenches.
 */
public class WorkbenchManagerLite extends WorkbenchManager {

	/**
	 * Used only by the static block below, to log a failed class load.
	 */
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,
	    "WorkbenchManagerLite");

	static {
		try {
			// Class.forName initialises the named class, so its static code runs when this class
			// loads; if the class is absent the error is logged and loading of this class
			// continues.
			Class.forName("com.zalvevio.framework.general.ResolverRegistrator");
		}
		catch (ClassNotFoundException e) {
			// The message is empty; the exception carries the missing class name.
			LOGGER.error("", e);
		}
	}

	public PersistenceModel createPersistenceModelFromDirectory(File directory) {
		// No model is built from the directory; callers receive null.
		return null;
	}

	public static WorkbenchManagerLite install() {
		// Each call makes a new manager and overwrites the shared instance field, so the latest
		// install call wins; objects returned earlier stay usable but are no longer the stored
		// one.
		WorkbenchManagerLite result = new WorkbenchManagerLite();
		instance = result;
		return result;
	}

	public static WorkbenchManagerLite installWithProcessManager(
	    final ProcessManager pm) {
		// The anonymous subclass captures pm and returns it from getProcessManager; passing null
		// gives the same result as install().
		WorkbenchManagerLite result = new WorkbenchManagerLite() {
			@Override
			public ProcessManager getProcessManager() {
				return pm;
			}

		};
		instance = result;
		return result;
	}

	/**
	 * Stays null if building MainFrameLite throws HeadlessException; getMainFrame and
	 * getCurrentMainFrame then both return null.
	 */
	private MainFrame mainFrame = null;

	/**
	 * Private, so instances come only from the two install methods, including the anonymous
	 * subclass built in installWithProcessManager.
	 */
	private WorkbenchManagerLite() {
		try {
			// A HeadlessException is caught and ignored here, so construction never fails for lack
			// of a display.
			mainFrame = new MainFrameLite("Lite");
		}
		catch (HeadlessException e) {
		}
	}

	public Icon getProgramIcon() {
		return null;
	}

	@Override
	public void createPluginRegistrants() {
	}

	/**
	 * Setup the workbench manager so that some data can be loaded
	 */
	public void setupForData() {
	}

	/**
	 * Prepare for the exit of the application
	 */
	@Override
	public void notifyExit() {
	}

	public void installClcObjectPlugins() {
	}

	public void showWorkbenchManagerDialog(JDialog parent) {
	}

	public void showWorkbenchManagerDialog(JFrame parent) {
	}

	@Override
	public ActionManager getActionManager() {
		// This getter and most of the manager getters below return null, so any code path that
		// reaches them in lite mode must check the result.
		return null;
	}

	public EditorManager getEditorManager() {
		return null;
	}

	public TableFilterManager getTableFilterManager() {
		return null;
	}

	public WorkflowManager getWorkflowManager() {
		return null;
	}

	// ---------------------------------------------------------------------------
	// . . Group: PluginManager
	// ---------------------------------------------------------------------------

	/**
	 * Sets the plugin manager.
	 * 
	 * @param pluginManager the plugin manager
	 */
	@Override
	public void setPluginManager(PluginManager pluginManager) {
	}

	// ---------------------------------------------------------------------------
	// . . Group: Configuration
	// ---------------------------------------------------------------------------
	public ApplicationContext startSession() {
		// Returns this manager as the ApplicationContext, while getSession returns null, so the
		// context can be reached only through this method's result.
		return this;
	}

	public ApplicationContext getSession() {
		return null;
	}

	// ---------------------------------------------------------------------------
	// . . Group: ExceptionHandlerRegister
	// ---------------------------------------------------------------------------

	@Override
	public ExceptionHandlerRegister getExceptionHandlerRegister() {
		return null;
	}

	// ---------------------------------------------------------------------------
	// . . Group: NavigationManager
	// ---------------------------------------------------------------------------

	/**
	 * Gets the navigation manager for the system
	 * 
	 * @return the navigation manager in charge of all navigation in the system
	 */
	public NavigationManager getNavigationManager() {
		return null;
	}

	// ---------------------------------------------------------------------------
	// . . Group: Undo
	// ---------------------------------------------------------------------------

	public int getUndoLimit() {
		// The limit is always 0, and setUndoLimit ignores its argument; setting 50 and reading it
		// back still gives 0.
		return 0;
	}

	@Override
	public void setUndoLimit(int undoLimit) {
	}

	// ---------------------------------------------------------------------------
	// . . Group: Audit
	// ---------------------------------------------------------------------------

	public boolean isAuditEnabled() {
		// Always false; setAuditEnabled(true) leaves this unchanged.
		return false;
	}

	@Override
	public void setAuditEnabled(boolean enabled) {
	}

	@Override
	public void addLaunchObserver(LaunchObserver observer) {
	}

	@Override
	public WorkspaceManager getWorkspaceManager() {
		return null;
	}

	public PreferenceManager getPreferenceManager() {
		return null;
	}

	public LicenseManager getLicenseManager() {
		return null;
	}

	public UsageInformationCollector getUsageInformationCollector() {
		return null;
	}

	public MainFrame getMainFrame() {
		// Both frame getters return the same field; getCurrentMainFrame can return it as a JFrame
		// because MainFrame is a JFrame type.
		return mainFrame;
	}

	public JFrame getCurrentMainFrame() {
		return mainFrame;
	}

	/**
	 * Neither switches the frame nor calls runnable.run(), so code passed here does not execute.
	 */
	public void setCurrentMainFrameTemporarily(JFrame newCurrentMainFrame,
	    Runnable runnable) {
	}

	public RecentItemsManager getRecentItemsManager() {
		return null;
	}

	public void installSampleData(PersistenceContainer c) {
	}

	public HelpBroker getHelpBroker() {
		return null;
	}

	// ---------------------------------------------------------------------------
	// . . Group: Settings
	// ---------------------------------------------------------------------------

	public void saveUserSettings() {
	}

	public UserSettingsManager getUserSettingsManager() {
		return null;
	}

	// ---------------------------------------------------------------------------
	// . . Group: Plugin
	// ---------------------------------------------------------------------------

	public ImportPluginManager getImportPluginManager() {
		return null;
	}

	public ExportPluginManager getExportPluginManager() {
		return null;
	}

	// ---------------------------------------------------------------------------
	// . . Group: ProcessManager
	// ---------------------------------------------------------------------------

	/**
	 * Returns the process manager used in the application
	 * 
	 * @return the process manager used in the application
	 */
	@Override
	public ProcessManager getProcessManager() {
		// The anonymous subclass created by installWithProcessManager overrides this getter to
		// return its captured manager.
		return null;
	}

	// ---------------------------------------------------------------------------
	// . . Group: De-allocation
	// ---------------------------------------------------------------------------

	@Override
	public void close() {
	}

	@Override
	public PluginManager getPluginManager() {
		return null;
	}

	@Override
	public boolean isLaunching() {
		// Always false, and doneLaunching records nothing, so the manager never reports itself as
		// launching.
		return false;
	}

	@Override
	public void addExitListener(ExitListener l) {
	}

	@Override
	public void removeExitListener(ExitListener l) {
	}

	@Override
	public void prepareExit() {
	}

	@Override
	public Serializable getUserStateKey() {
		return null;
	}

	@Override
	public Serializable getUserState() {
		return null;
	}

	@Override
	public void setUserState(Serializable state) {
	}

	@Override
	public void doneLaunching() {
	}
	
	public PersistenceModelManager getPersistenceModelManager() {
		return null;
	}

	public void exitWorkbench(boolean restart) {
	}

	public void registerImportPluginForFormat(ImportPlugin importPlugin,
	    ImportExportFileFormat ioFormat) {
	}

	public void registerExportPluginForFormat(ExportPlugin exportPlugin,
	    ImportExportFileFormat ioFormat) {
	}

	/**
	 * Registration discards the plugin, so a lookup returns null even for a format registered just
	 * before.
	 */
	public ImportPlugin getImportPluginForFormat(ImportExportFileFormat ioFormat) {
		return null;
	}

	public ExportPlugin getExportPluginForFormat(ImportExportFileFormat ioFormat) {

		return null;
	}

	public void loadImportPlugins() {
	}

	public void loadExportPlugins() {
	}

	public void loadNonInteractiveCanvasRendererContexts() {
	}

	public void exit(boolean restart) {
	}

	public ToolboxTabManager getToolboxTabManager() {
		return null;
	}

	public SettingsApiPlugin getPluginSettingsApi() {
		return null;
	}

	public void notifyWorkspaceChanged(String workspaceName) {
	}

	public UserContext getUserContext() {

		// A new object on every call, carrying only the JVM's user.name property as the username;
		// no other context field is set here.
		UserContext uc = new UserContext();
		uc.setUsername(System.getProperty("user.name")); // A stub at best.

		return uc;
	}
}
