/*
 * Supplies a WorkbenchManager with almost no behaviour, for use where the full workbench is not
 * running. install or installWithProcessManager creates an instance and assigns it to the
 * inherited static instance field; calling either again replaces the earlier one. The private
 * constructor tries to build a MainFrameLite, which getMainFrame and getCurrentMainFrame return;
 * on a headless system the frame stays null. Most manager, plugin, settings and session accessors
 * return null, false or 0 or do nothing. The exceptions are startSession, which returns this
 * object, and getUserContext, which builds a fresh context from the user.name system property.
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
import com.zalvevio.api.base.session.Resources;
import com.zalvevio.api.base.session.UserContext;
import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxTabManager;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.editors.framework.EditorManager;
import com.zalvevio.api.free.framework.navigation.NavigationManager;
import com.zalvevio.api.free.framework.preferences.PreferenceManager;
import com.zalvevio.api.free.framework.usersettings.UserSettingsManager;
import com.zalvevio.api.free.framework.workspace.WorkspaceManager;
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

public class WorkbenchManagerLite extends WorkbenchManager
{
    /**
     * Declared above the static block on purpose: static initialisers run in source order, so the
     * block's error logging would see a null logger if this came later.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "WorkbenchManagerLite");

    /**
     * Stays null when the constructor's frame creation fails with HeadlessException, so both frame
     * getters can return null.
     */
    private MainFrame mainFrame = null;
    
    /**
     * Class.forName loads and initialises the named class, which runs its static initialisers when
     * this class is first used. A missing class is only logged, so loading this class still
     * succeeds.
     */
    static 
    {
        try 
        {
            Class.forName("com.zalvevio.framework.general.ResolverRegistrator");
        } 
        catch (ClassNotFoundException e) 
        {
            LOGGER.error("",e);
        }
    }
 

    public PersistenceModel createPersistenceModelFromDirectory(File directory) 
    {
        return null;
    }

    /**
     * Each call creates a new manager and overwrites the static instance, so the most recent
     * install wins.
     */
    public static WorkbenchManagerLite install()
    {
        WorkbenchManagerLite mgr = new WorkbenchManagerLite();
        instance = mgr;
        return mgr;
    }
    
    /**
     * The anonymous subclass may call the private constructor because it is declared inside this
     * class. It overrides getProcessManager to return the captured pm, which is the only way this
     * class gives a non-null process manager.
     */
    public static WorkbenchManagerLite installWithProcessManager(final ProcessManager pm)
    {
        WorkbenchManagerLite mgr = new WorkbenchManagerLite()
        {
            @Override
            public ProcessManager getProcessManager() {
                
                return pm;
            }
        };
        instance = mgr;
        return mgr;
    }
    
    /**
     * Private, so instances come only from the two install methods, and both of them register the
     * instance.
     */
    private WorkbenchManagerLite() 
    {
        try {
            // If the environment is headless the exception is swallowed and mainFrame keeps its
            // null value; construction still succeeds.
            mainFrame = new MainFrameLite("Lite");
        } catch (HeadlessException e) {          
        }
    }
    
    public Icon getProgramIcon() {
       return null;
    }
    
    @Override
    public void createPluginRegistrants() {        
    }
    
    public void setupForData() {
    }
    
    
    public void showWorkbenchManagerDialog(JDialog d)
    {

    }
    
    @Override
    public void notifyExit() 
    {   
    }
  
    @Override
    public void installClcObjectPlugins() 
    {
    }

    public void showWorkbenchManagerDialog(JFrame f)
    {
    
    
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ActionManager getActionManager() 
    {
        return null;
    }

    @Override
    public EditorManager getEditorManager() 
    {
        return null;
    }

    @Override
    public WorkflowManager getWorkflowManager() 
    {
        return null;
    }

    @Override
    public void setPluginManager(PluginManager pluginManager) 
    {
    }
    
    /**
     * No session is stored: this object is returned as the ApplicationContext, while getSession
     * below returns null whether or not startSession was called.
     */
    public ApplicationContext startSession() 
    {
        return this;
    }

    public ApplicationContext getSession() 
    {
        return null;
    }

    @Override
    public ExceptionHandlerRegister getExceptionHandlerRegister() 
    {        
        return null;
    }
    
    public NavigationManager getNavigationManager()
    {
        return null;
    }

    /**
     * The undo limit is never stored, so this returns 0 even after setUndoLimit.
     */
    public int getUndoLimit() 
    {
        return 0;
    }

    public void setUndoLimit(int undoLimit) 
    {
    }

    public boolean isAuditEnabled() 
    {
        return false;
    }

    public void setAuditEnabled(boolean auditEnabled) 
    {
    }

    public void addLaunchObserver(LaunchObserver launchObserver) 
    {
    }

    @Override
    public WorkspaceManager getWorkspaceManager() 
    {
        return null;
    }

    @Override
    public PreferenceManager getPreferenceManager() 
    {
        return null;
    }

    @Override
    public LicenseManager getLicenseManager() 
    {
        return null;
    }

    @Override
    public MainFrame getMainFrame() 
    {
        return mainFrame;
    }

    /**
     * Returns the same object as getMainFrame, typed as a JFrame, and it is null when the frame
     * could not be created.
     */
    public JFrame getCurrentMainFrame()
    {
        return mainFrame;
    }

    
    /**
     * The frame is not switched, and codeToRun is not invoked either.
     */
    public void setCurrentMainFrameTemporarily(JFrame mainFrame, Runnable codeToRun)
    {
    }

    public RecentItemsManager getRecentItemsManager() 
    {
        return null;
    }
    
    public void installSampleData(PersistenceContainer persistenceContainer)
    {
    }

    @Override
    public HelpBroker getHelpBroker() 
    {
        return null;
    }

    @Override
    public void saveUserSettings() 
    {
    }

    @Override
    public UserSettingsManager getUserSettingsManager() 
    {
        return null;
    }

    @Override
    public ImportPluginManager getImportPluginManager() 
    {
        return null;
    }

    @Override
    public ExportPluginManager getExportPluginManager() 
    {
        return null;
    }

    /**
     * Returns null unless the instance came from installWithProcessManager, whose subclass
     * overrides this method.
     */
    @Override
    public ProcessManager getProcessManager() 
    {
        return null;
    }

    @Override
    public void close() 
    {
    }

    @Override
    public PluginManager getPluginManager() {
        return null;
    }

    @Override
    public boolean isLaunching() {
        return false;
    }

    @Override
    public void addExitListener(ExitListener exitListener) {
    }

    @Override
    public void removeExitListener(ExitListener exitListener) {
    }

    @Override
    public void prepareExit() {
    }

 

    @Override
    public Serializable getUserStateKey() {
        return null;
    }   
    
    public Serializable getUserState()
    {
        return null;
    }
    
    public void setUserState(Serializable ser)
    {       
    }

  

    @Override
    public void doneLaunching() {
    }

    public PersistenceModelManager getPersistenceModelManager() {
        return null;
    }

    @Override
    public void exitWorkbench(boolean force) {      
    }
    
    public void registerImportPluginForFormat(ImportPlugin importPlugin, ImportExportFileFormat format)
    {
    }
    
    public void registerExportPluginForFormat(ExportPlugin exportPlugin, ImportExportFileFormat format)
    {
    }
    
    public ImportPlugin getImportPluginForFormat(ImportExportFileFormat format)
    {
        return null;
    }
    
    public ExportPlugin getExportPluginForFormat(ImportExportFileFormat format)
    {
        return null;
    }
    
    @Override
    public void loadImportPlugins() 
    {
    }
    
    @Override
    public void loadExportPlugins() 
    {
    }
    
    /**
     * The exit request is ignored, and exitWorkbench and close also have no effect.
     */
    @Override
    public void exit(boolean arg0) 
    {
    }

	/**
	 * A new UserContext is built on every call, so changes a caller makes to it are not kept. The
	 * username comes from the JVM's user.name property.
	 */
	@Override
	public UserContext getUserContext() 
	{
		UserContext u = new UserContext();
		u.setUsername(System.getProperty("user.name"));
		return u;
	}

    @Override
    public Resources getResources() 
    {
        return null;
    }
    
    @Override
    public ToolboxTabManager getToolboxTabManager()
    {
        return null;
    }

    public SettingsApiPlugin getPluginSettingsApi() {
        return null;
    }
	
}
