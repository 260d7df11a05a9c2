/*
 * Keeps a registry of navigator classes and turns it into configured navigator instances for a
 * workspace. Classes are kept in a set in registration order, so each class is held once.
 * getNavigatorClasses builds a throwaway instance of each class to read its preferred location,
 * and returns the classes sorted by that location. addNavigatorInstancesToWorkspace walks the
 * sorted list and creates fresh instances. It wires each one to the workbench manager and the open
 * action, adds those meant for the workspace, and then selects the first navigator.
 */
package com.zalvevio.framework.navigator;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.actions.publickeys.PublicActionKeys;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.NavigationManager;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.NavigatorObjectLauncher;
import com.zalvevio.api.free.framework.navigation.NavigatorUsageContexts;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class NavigationManagerImpl implements NavigationManager
{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "NavigationManagerImpl");
    /**
     * Insertion-ordered and duplicate-free: registering the same class twice keeps one entry in
     * its first position. This order is only the starting order before the sort by preferred
     * location.
     */
    private final Set<Class<? extends Navigator>> navigatorClasses = new LinkedHashSet();
    private final WorkbenchManager manager;

    public NavigationManagerImpl(WorkbenchManager manager)
    {
        this.manager = manager;
    }

    public void registerNavigatorClass(Class<? extends Navigator> nav)
    {
        this.navigatorClasses.add(nav);
    }

    /**
     * Matches on the fully qualified class name rather than the Class object, and removes through
     * the iterator so the set can change while it is walked. An unknown name changes nothing.
     */
    public void deRegisterNavigatorClass(String navigatorClassName)
    {
        Iterator<Class<? extends Navigator>> iterator = navigatorClasses.iterator();

        while (iterator.hasNext())
        {
            Class<? extends Navigator> navClass = iterator.next();

            if (navClass.getName().equals(navigatorClassName))
            {
                iterator.remove();
            }
        }
    }

    public Collection<Class<? extends Navigator>> getNavigatorClasses()
    {
        List<Navigator> navList = new ArrayList();
        Iterator iterator = this.navigatorClasses.iterator();

        Class aClass;
        while (iterator.hasNext())
        {
            aClass = (Class) iterator.next();

            try
            {
                // Each class needs a no-argument constructor. A class whose instance cannot be
                // created is logged and left out of the returned list, so callers only see classes
                // that could be built.
                Navigator nav = (Navigator) aClass.getDeclaredConstructor().newInstance();
                navList.add(nav);
            }
            catch (ReflectiveOperationException e)
            {
                LOGGER.error("", e);
            }
        }


        // sort
        Collections.sort(navList, new Comparator<Navigator>()
        {

            @Override
            public int compare(Navigator o1, Navigator o2)
            {
                // A lower preferred location sorts first: with locations 3 and 1, the navigator at
                // 1 comes before the one at 3.
                boolean isLess = o1.getPreferredLocation() < o2.getPreferredLocation();

                if (isLess)
                {
                    return -1;
                }

                return 1;
            }
        });

        // get class list of sorted list
        List<Class<? extends Navigator>> cList = new ArrayList();
        Iterator<Navigator> navIterator = navList.iterator();

        while (navIterator.hasNext())
        {
            Navigator navigator = navIterator.next();
            // The runtime class of each sorted instance is collected, so the result is a new list
            // of the registered classes in sorted order, rebuilt on every call.
            cList.add(navigator.getClass());
        }

        return cList;
    }

    public void addNavigatorInstancesToWorkspace(Workspace ws)
    {
        Iterator<Class<? extends Navigator>> iterator = getNavigatorClasses().iterator();

        while (iterator.hasNext())
        {
            Class<? extends Navigator> aClass = iterator.next();

            try
            {
                // A second instance is created here, separate from the one used for sorting. It is
                // this instance that is configured and added.
                Navigator nav = aClass.getDeclaredConstructor().newInstance();

                // Navigators not meant for the workspace context are skipped before any
                // initialisation, so they never receive the manager or a launcher.
                if (!nav.isUseInContext(NavigatorUsageContexts.WORKSPACE))
                {
                    continue;
                }
                else
                {
                    nav.init(this.manager);
                    nav.initToolbar();
                    // Opening objects is handed to the workbench open action, with the object
                    // array passed as the event source. canLaunchContainers returning false tells
                    // the navigator that this launcher takes no containers.
                    nav.setObjectLauncher(new NavigatorObjectLauncher()
                    {

                        public void launchObjects(ClcObject[] objects)
                        {
                            Action action = NavigationManagerImpl.this.manager.getActionManager().getAction(PublicActionKeys.OPEN_ACTION);
                            action.actionPerformed(new ActionEvent(objects, 0, (String) null));
                        }

                        public boolean canLaunchContainers()
                        {
                            return false;
                        }
                    });
                    ws.addNavigator(nav);
                }
            }
            catch (Exception e)
            {
                // A failure in one navigator is logged and shown to the user in an error dialog.
                // The loop then goes on with the next class, so one failing navigator does not
                // stop the others.
                String errorMsg = "Couldn't load navigator";
                LOGGER.error(errorMsg, e);
                ClcMessages.showError(manager.getCurrentMainFrame(), "Navigator Error", errorMsg, e, BugSubmission.CLC_URL);

            }

        }

        // Selecting index 0 is queued on the Swing event thread with invokeLater, so it runs after
        // the loop has added every navigator.
        SwingUtilities.invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                ws.setCurrentNavigatorIndex(0);
            }
        });
    }


}
