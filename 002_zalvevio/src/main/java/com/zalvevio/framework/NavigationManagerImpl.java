/*
 * Keeps a registry of navigator classes and turns it into live navigators inside a workspace.
 * Classes sit in a set in registration order, so registering the same class twice has no effect,
 * and deregistration matches by fully qualified class name. getNavigatorClasses creates each class
 * once only to read its preferred location, sorts on that value and returns the classes.
 * addNavigatorInstancesToWorkspace then creates fresh instances in that order, initialises them,
 * wires their launcher to the "openaction" action and adds them to the workspace. Finally it
 * selects the first navigator on the event thread.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.NavigationManager;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.NavigatorObjectLauncher;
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

public class NavigationManagerImpl implements NavigationManager {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core,
            "NavigationManagerImpl");

    private final Set<Class<? extends Navigator>> navigatorClasses = new LinkedHashSet<Class<? extends Navigator>>();

    private final WorkbenchManager workbenchManager;

    public NavigationManagerImpl(final WorkbenchManager wbm) {
        workbenchManager = wbm;
    }

    @Override
    public void registerNavigatorClass(Class<? extends Navigator> navigatorClass) {
        navigatorClasses.add(navigatorClass);
    }

    @Override
    public void deRegisterNavigatorClass(String className) {
        // Removing through the iterator allows deletion while iterating without a
        // ConcurrentModificationException.
        for (Iterator<Class<? extends Navigator>> iterator = navigatorClasses
                .iterator(); iterator.hasNext();) {
            Class<? extends Navigator> navig = iterator.next();
            String classString = navig.getName();
            if (classString.equals(className)) {
                iterator.remove();
            }
        }
    }

    public Collection<Class<? extends Navigator>> getNavigatorClasses() {
        final List<Navigator> navigators = new ArrayList<Navigator>();

        for (Class<? extends Navigator> navigatorClass : navigatorClasses) {
            try {
                // A class that cannot be instantiated is logged and left out of the result, so it
                // is never added to a workspace.
                navigators.add(navigatorClass.newInstance());
            } catch (InstantiationException | IllegalAccessException e) {
                logger.error("", e);
            }
        }
        Collections.sort(navigators, new Comparator<Navigator>() {
            @Override
            public int compare(Navigator navigator1, Navigator navigator2) {
                if (navigator1.getPreferredLocation() < navigator2
                        .getPreferredLocation()) {
                    return -1;
                }
                return 1;
            }
        });

        List<Class<? extends Navigator>> navClasses = new ArrayList<Class<? extends Navigator>>();
        for (Navigator n : navigators) {
            // Classes are read back from the sorted instances, so each instantiable class appears
            // once, in location order.
            navClasses.add(n.getClass());
        }

        return navClasses;
    }

    @Override
    public void addNavigatorInstancesToWorkspace(final Workspace ws) {
        for (Class<? extends Navigator> navigatorClass : getNavigatorClasses()) {
            try {
                Navigator navigator = navigatorClass.newInstance();
                // Each navigator is set up with init, then initToolbar, then its launcher, before
                // being added to the workspace.
                navigator.init(workbenchManager);
                navigator.initToolbar();
                navigator
                        .setObjectLauncher(new NavigatorObjectLauncher() {
                            public void launchObjects(ClcObject[] objects) {
                                // Opening is delegated to the action registered as "openaction",
                                // with the objects array as the event source.
                                Action action = (Action) workbenchManager.getActionManager().getAction("openaction");
                                action.actionPerformed(new ActionEvent(objects, 0, null));
                            }
                            @Override
                            public boolean canLaunchContainers() {
                                // Tells callers this launcher does not open containers.
                                return false;
                            }
                        });
                ws.addNavigator(navigator);
            } catch (final Exception ex) {
                String message = "Couldn't load navigator";
                logger.error(message, ex);
                ClcMessages.showError(workbenchManager.getCurrentMainFrame(),
                        "Navigator Error", message, ex, BugSubmission.CLC_URL);
            }
        }
        // The selection is queued on the Swing event thread, so it runs after every navigator
        // above has been added.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ws.setCurrentNavigatorIndex(0);
            }                
        });
    }
}
