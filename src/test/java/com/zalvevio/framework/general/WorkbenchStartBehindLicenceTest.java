package com.zalvevio.framework.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

import com.xformation.lmx.Lmx;
import com.xformation.lmx.LmxHostidType;
import com.xformation.lmx.LmxSettings;
import com.zalvevio.api.base.framework.FeatureSet;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxTabManager;
import com.zalvevio.api.free.workbench.RecentItemsManager;
import com.zalvevio.api.server.facade.impl.service.SoapHeaderHolder;
import com.zalvevio.baseimplementation.license.LicenseServerConfiguration;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.baseimplementation.plugin.DelegatingClassLoader;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;
import com.zalvevio.framework.license.resolver.GuiLicenseDelegate;
import com.zalvevio.framework.network.UpdateChecker;
import com.zalvevio.framework.usersettings.UserSettingsManagerImpl;
import com.zalvevio.framework.workspace.toolbox.CommonActionToolboxTab;
import com.zalvevio.framework.workspace.toolbox.StandardActionToolboxTab;
import com.zalvevio.plugins.preferences.ProxyPreference;

/**
 * The start as WorkbenchManagerImpl.main runs it (startApplication, init, moreInit), with every step after the
 * licence check. The check itself refuses here (the LM-X stand-in refuses every checkout, and the check of the
 * licence library fails), so the test begins behind it: its only own part is the licence state it starts from,
 * the limited mode that LmxCenter enters when the application feature can't be checked out.
 * Needs a display (xvfb-run) and the product home (home/) as working directory, as surefire sets it.
 */
class WorkbenchStartBehindLicenceTest {

    @Test
    void mainWindowComesUpInLimitedMode() throws Exception {
        Class<?> w = WorkbenchManagerImpl.class;
        call(w, null, "setProgramIcon");
        AtomicReference<?> splash = (AtomicReference<?>) call(w, null, "setupSplashScreen");
        Thread.currentThread().setContextClassLoader(DelegatingClassLoader.getSharedInstance());
        FactoryManager.setInstance(new FactoryManagerImpl());
        call(w, null, "removeKeysFromInputMaps");
        call(w, null, "setHyperlinkColor");
        call(w, null, "setUILookAndFeel");
        call(w, null, "prepareSecureStart");
        call(w, null, "setupRestartCommand");

        WorkbenchManagerImpl manager = new WorkbenchManagerImpl();
        Object splashScreen = splash.get();
        SwingUtilities.invokeAndWait(() -> {
            try {
                call(w, manager, "initializeProfileIfEnabled", splashScreen);
                // init(splash) up to "Checking Licenses"
                set(manager, "currentMainFrame", splashScreen);
                call(w, null, "initLoggerSystem");
                UserSettingsManagerImpl userSettings = new UserSettingsManagerImpl(manager);
                set(manager, "userSettingsManager", userSettings);
                userSettings.flush();
                // the licence state: limited mode, nothing checked out; then the rest of setupLicenseManager
                LmxCenter center = limitedLicenceState();
                center.replaceResolver(new GuiLicenseDelegate(center, manager));
                center.setLicensePreferences(new LicenseServerConfiguration(
                        PersistenceFactory.getLocalSettingsManager().getLicenseSettings()));
                set(manager, "licenseManager", center);
                // init(splash) from delegateApplicationContext on
                call(w, manager, "delegateApplicationContext");
                SoapHeaderHolder.getInstance().addHeader("Product-Id", ProgramInfo.getProductId());
                call(w, manager, "initHelpSystem");
                ProxyPreference proxy = ProxyPreference.getProxySettings();
                set(manager, "proxPref", proxy);
                proxy.setProxyProperties(true);
                set(manager, "recentItemsManager", new RecentItemsManager());
                UpdateChecker updateChecker = new UpdateChecker(manager);
                set(manager, "updCheck", updateChecker);
                updateChecker.performCheck();
                call(w, manager, "setupTmpDirectory");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        SwingUtilities.invokeAndWait(() -> {
            try {
                call(w, manager, "moreInit", splashScreen, new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        AtomicReference<Integer> tools = new AtomicReference<>();
        AtomicReference<Boolean> dataLocationShown = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(manager.getMainFrame().isShowing());
            for (ToolboxTabManager.ClcToolboxTabDescription description : manager.getToolboxTabManager().getToolboxTabDescriptions()) {
                if (description.getToolboxTabClass() == StandardActionToolboxTab.class) {
                    CommonActionToolboxTab tab = (CommonActionToolboxTab) description.getTabInstance(
                            manager.getWorkspaceManager().getCurrentWorkspace());
                    tools.set(leaves(tab.getActionTree().getModel(), tab.getActionTree().getModel().getRoot()));
                }
            }
        });
        // The navigator fetches its content in the background: it is waited for.
        String dataLocation = PersistenceModelManager.getInstance().getDefaultPersistenceModel().getName();
        for (int wait = 0; wait < 120 && !Boolean.TRUE.equals(dataLocationShown.get()); wait++) {
            Thread.sleep(500);
            SwingUtilities.invokeAndWait(() -> dataLocationShown.set(treeShows(manager.getMainFrame(), dataLocation)));
        }
        System.out.println("Toolbox tools: " + tools.get());
        assertTrue(tools.get() != null && tools.get() > 0, "the toolbox lists the registered tools");
        assertTrue(dataLocationShown.get(), "the navigation area shows the default data location");
    }

    private static int leaves(TreeModel model, Object node) {
        if (model.isLeaf(node)) {
            return 1;
        }
        int count = 0;
        for (int i = 0; i < model.getChildCount(node); i++) {
            count += leaves(model, model.getChild(node, i));
        }
        return count;
    }

    private static boolean treeShows(Component component, String name) {
        if (component instanceof JTree tree) {
            for (int row = 0; row < tree.getRowCount(); row++) {
                if (String.valueOf(tree.getPathForRow(row).getLastPathComponent()).contains(name)) {
                    return true;
                }
            }
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                if (treeShows(child, name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An LmxCenter as its constructor and init() leave it, without the check of the licence library that init()
     * begins with (it fails here), then in limited mode as checkApplicationFeature enters it when the application
     * feature can't be checked out and the user chooses the viewing mode.
     */
    private static LmxCenter limitedLicenceState() throws Exception {
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        LmxCenter center = (LmxCenter) ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(LmxCenter.class);
        char fs = File.separatorChar;
        set(center, "builtInFeatures", new HashSet<String>());
        set(center, "localHostName", "");
        set(center, "fs", fs);
        set(center, "licenseFilePath", ProgramInfo.getProductHomeDir() + fs + "licenses" + fs);
        set(center, "licenseText", "");
        set(center, "serverConfig", new LicenseServerConfiguration());
        set(center, "maxSessions", 100);
        FeatureSet featureSet = ProgramInfo.getFeatureSet();
        set(center, "featureSet", featureSet);
        set(center, "productID", featureSet.getProductId());
        set(center, "majorVersion", ProgramInfo.getMajorVersion());
        set(center, "minorVersion", ProgramInfo.getMinorVersion());
        set(center, "appFeatureName", call(LmxCenter.class, center, "getDefaultAppFeatureName"));
        Lmx lmx = new Lmx();
        set(center, "lmxInstance", lmx);
        set(center, "divider", ':');
        lmx.init();
        lmx.setOption(LmxSettings.LMX_OPT_ALLOW_BORROW, 1);
        call(LmxCenter.class, center, "setupLicensePath");
        set(center, "hostID", lmx.getHostidSimple(LmxHostidType.LMX_HOSTID_ETHERNET).replaceAll("ETHERNET=", ""));
        set(center, "checkedOutFeatures", new ConcurrentHashMap<>());
        set(center, "applicationFeatureLicenseIssue", Optional.empty());
        call(LmxCenter.class, center, "setBuildInFeatures", featureSet, true);
        Field instance = LmxCenter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, center);
        return center;
    }

    private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
