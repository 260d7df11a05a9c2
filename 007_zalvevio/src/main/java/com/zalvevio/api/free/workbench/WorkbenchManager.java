/*
 * Defines the abstract root of the workbench application context. It exposes the workbench's
 * managers, frames, help, plugin and workflow services, and the exit, undo and audit settings
 * through abstract accessors that a concrete subclass implements. That subclass must assign the
 * protected static instance field; getSharedInstance only returns whatever was stored there. It
 * also owns one static CallableExecutor that hands a callable to Edt.executeAndWait and maps its
 * failures onto the algorithm exception types.
 */
package com.zalvevio.api.free.workbench;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.license.LicenseManager;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.process.ProcessManager;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.LaunchObserver;
import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxTabManager;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.editors.framework.EditorManager;
import com.zalvevio.api.free.editors.framework.TableFilterManager;
import com.zalvevio.api.free.framework.navigation.NavigationManager;
import com.zalvevio.api.free.framework.preferences.PreferenceManager;
import com.zalvevio.api.free.framework.usersettings.UserSettingsManager;
import com.zalvevio.api.free.framework.usersettings.UserSettingsSupport;
import com.zalvevio.api.free.framework.workspace.WorkspaceManager;
import com.zalvevio.api.free.usage.UsageInformationCollector;
import com.zalvevio.client.thin.model.plugin.settings.api.SettingsApiPlugin;

import java.util.concurrent.Callable;

import javax.help.HelpBroker;
import javax.swing.JDialog;
import javax.swing.JFrame;

public abstract class WorkbenchManager extends ApplicationContext implements UserSettingsSupport
{
    /**
     * Created once when the class loads and returned by every call to
     * getObjectModificationExecutor; the executor keeps no fields, so sharing it holds no per-call
     * state.
     */
    private static final CallableExecutor OBJECT_MODIFICATION_EXECUTOR = new AlgoObjectModificationExecutor();
    
    /**
     * Runs the callable through Edt.executeAndWait and returns its result. Failures are translated
     * so callers only see InterruptedException, AlgoException subtypes or an OutOfMemoryError.
     */
    private static final class AlgoObjectModificationExecutor implements CallableExecutor
    {
        @Override
        public Object execute( Callable<Object> callable ) throws AlgoException, InterruptedException
        {
            Object obj = null;
            try
            {
                obj = Edt.executeAndWait( callable );
                return obj;
            }
            catch( InterruptedException ie )
            {
                // Interruption is passed through unchanged so the caller can tell a cancelled wait
                // apart from a failed callable.
                throw ie;
            }
            catch( AlgoWarningException awe )
            {
                // This catch must stay above the generic Exception catch; otherwise warnings would
                // be wrapped in a new AlgoException and lose their own type.
                throw awe;
            }
            catch( Exception e )
            {
                // An OutOfMemoryError that arrives as the cause of a wrapping exception is
                // unwrapped and rethrown as the error itself rather than hidden inside an
                // AlgoException. Every other exception becomes the cause of a new AlgoException.
                if( e.getCause() instanceof OutOfMemoryError )
                    throw (OutOfMemoryError) e.getCause();
                throw new AlgoException( e );
            }
        }
    }
    
    public abstract ActionManager getActionManager();

    public abstract EditorManager getEditorManager();

    public abstract TableFilterManager getTableFilterManager();

    public abstract NavigationManager getNavigationManager();

    public abstract WorkspaceManager getWorkspaceManager();

    public abstract PreferenceManager getPreferenceManager();

    public abstract LicenseManager getLicenseManager();

    public abstract RecentItemsManager getRecentItemsManager();

    public abstract ToolboxTabManager getToolboxTabManager();

    public abstract MainFrame getMainFrame();

    public abstract JFrame getCurrentMainFrame();

    public abstract void setCurrentMainFrameTemporarily( JFrame frame, Runnable jobWhileFrameIsAvailable );

    public abstract void installSampleData( PersistenceContainer pc );

    public abstract HelpBroker getHelpBroker();

    public abstract void saveUserSettings();

    public abstract UserSettingsManager getUserSettingsManager();

    public abstract void close();

    public abstract PluginManager getPluginManager();

    public abstract WorkflowManager getWorkflowManager();

    public abstract boolean isLaunching();

    public abstract void doneLaunching();

    public abstract void addExitListener( ExitListener el );

    public abstract void removeExitListener( ExitListener el );

    public abstract void prepareExit() throws ExitVetoException;

    public abstract void notifyExit();

    /**
     * Stays null until a subclass assigns it; this class has no code that sets it or guards
     * against it being read first.
     */
    protected static WorkbenchManager instance = null;

    /**
     * Returns null if no subclass has assigned the instance yet, so callers that chain calls on
     * the result will fail before the workbench is set up.
     */
    public static WorkbenchManager getSharedInstance()
    {
        return instance;
    }

    public abstract ProcessManager getProcessManager();

    public abstract UsageInformationCollector getUsageInformationCollector();

    public abstract void exitWorkbench( boolean forRestart );

    public abstract void exit( boolean forRestart );

    public abstract int getUndoLimit();

    public abstract void setUndoLimit( int undoLimit );

    public abstract boolean isAuditEnabled();

    public abstract void setAuditEnabled( boolean enableAuditLogging );

    public abstract void addLaunchObserver( LaunchObserver lo );

    public abstract void showWorkbenchManagerDialog( JFrame frame );

    public abstract void showWorkbenchManagerDialog( JDialog dialog );

    public abstract void notifyWorkspaceChanged( String newWorkspace );

    public abstract SettingsApiPlugin getPluginSettingsApi();

    /**
     * Has an empty default body, so subclasses override it only if they react to plugin changes.
     */
    public void notifyPluginChanged()
    {

    }

    /**
     * Every call returns the same static executor instance.
     */
    public static CallableExecutor getObjectModificationExecutor()
    {
        return OBJECT_MODIFICATION_EXECUTOR;
    }
    
    public static JFrame dummyFrame = null;
}
