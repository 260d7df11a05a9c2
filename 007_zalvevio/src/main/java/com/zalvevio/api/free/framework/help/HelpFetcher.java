package com.zalvevio.api.free.framework.help;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.free.usage.UsageInformationCollector;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;

import javax.help.BadIDException;
import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.InvalidHelpSetContextException;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * A utility class mainly intended to make up for shortcomings in the javax.help API (if this may even be called an API).
 * <p>
 * + support for easily making sure that multiple help files can be looked up and windows popped up (this API sort of supports this but requires you to perform a lookup within the popping up code, which is not ideal).<br>
 * + support for better key handling in these windows<br>
 * + support for reusing windows if the same presentation has been performed before<br>
 * + help windows are centered on the window that requested them
 * </p>
 * @see com.zalvevio.api.free.framework.help.HelpConstants
 */
public final class HelpFetcher {

    /**
     * The key that will be fetched if you use something that is unknown
     */
    public static final String BAD_HELP_ID = "BadHelpId";

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, HelpFetcher.class);
    private static Map<String, HelpBroker> helpBrookers = new HashMap<String, HelpBroker>();
    /**
     * Keyed by the broker instance returned from fetchHelpBrooker, which is also the key for
     * helpBrokerCopiesCache.
     */
    private static Map<HelpBroker, String> helpTitles = new HashMap<HelpBroker, String>();
    /* We are using a map of queues here because we may need a separate queue for each help broker */
    private static Map<HelpBroker, Queue<HelpBrokerCopy>> helpBrokerCopiesCache = new HashMap<HelpBroker, Queue<HelpBrokerCopy>>();
    /* Shared help properties, loaded from common_help.properties. Consulted after the package help properties. */
    private static Properties sharedHelpProperties = null;
    /* Help properties, loaded from help.properties. Consulted first. */
    private static Properties packageHelpProperties = null;

    static {
        try {
            // Help.properties files are loaded from the resource folder of a plugin.
            // We don't care about the where the classes, but we do care about the resources.
            // Therefore we will use the classloader of the resource thread.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            packageHelpProperties = new Properties();
            // getResourceAsStream returns null for a missing file and Properties.load(null) throws
            // NullPointerException. If help.properties is missing, packageHelpProperties stays
            // empty and sharedHelpProperties stays null. If only common_help.properties is
            // missing, both are non-null.
            packageHelpProperties.load(cl.getResourceAsStream("help.properties"));
            // The data in here is stored in a different property file
            sharedHelpProperties = new Properties();
            sharedHelpProperties.load(cl.getResourceAsStream("common_help.properties"));
        } catch (NullPointerException e) {
            LOGGER.warn("Problem initializing help .properties files");
        } catch (IOException e) {
            LOGGER.warn("Problem initializing help .properties files");
        }
    }

    /**
     * Static helpers only; not instantiable.
     */
    private HelpFetcher() {

    }

    /**
     * Translate an (internal) help key to an actual help reference.
     *
     * @param helpKey
     * @param showError If set the user will be notified about the failure in the log.
     * @return The help reference, an empty string for a {@code null} key or {@link #BAD_HELP_ID} if the key is not found.
     */
    private static String fetchHelpReference(String helpKey, boolean showError) {
        // A null key yields "" rather than BAD_HELP_ID, so the legacy fallback in
        // fetchHelpReferenceForWorkbenchActions does not apply to it.
        if (helpKey == null) {
            return "";
        }
        try {
            // Package properties win over shared ones for the same key, and values are trimmed, so
            // trailing spaces in the files are ignored.
            String s = packageHelpProperties.getProperty(helpKey);
            if (s != null) {
                return s.trim();
            }
            s = sharedHelpProperties.getProperty(helpKey);
            if (s != null) {
                return s.trim();
            }
        } catch (NullPointerException e) {
            /*
             The null pointer exception is thrown when sharedHelpProperties & packageHelpProperties are null.
             This all means that the exception basically catches when the properties are not found.
             */
        }
        if (showError) {
            LOGGER.warn("Help key not found: " + helpKey);
        }
        return BAD_HELP_ID;
    }

    /**
     * Method used specifically for fetching help ids associated to the action keys in the {@link WorkbenchAction} class (also used for the old legacy help ids).
     * @param helpKey Should represent a key defined in the shared properties file.
     * @return The value stored in the map / properties file or if this cannot be found the same key that was provided (warnings and errors are not logged in this case).
     * @see com.zalvevio.api.free.framework.help.HelpFetcher#fetchHelpReference(java.lang.String, boolean)
     */
    static public String fetchHelpReferenceForWorkbenchActions(String helpKey) {
        String helpReference = fetchHelpReference(helpKey, false);
        // Legacy support
        if (BAD_HELP_ID.equals(helpReference)) {
            // An unknown key comes back unchanged and nothing is logged, so callers cannot tell a
            // translated key from an untranslated one.
            return helpKey;
        }
        return helpReference;
    }

    /**
     * Tries to translate a legacy help key, returning the proper new help key if the legacy key is available. If the
     * {@code helpKey} given cannot be found the same key is returned.
     * @param helpKey The old/legacy help key.
     * @return An {@link java.lang.String} the represents the translated help reference, or {@code helpKey} itself.
     * @see com.zalvevio.api.free.framework.help.HelpFetcher#fetchHelpReferenceForWorkbenchActions(java.lang.String)
     */
    static public String tryTranslateHelpKey(String helpKey) {
        return fetchHelpReferenceForWorkbenchActions(helpKey);
    }

    /**
     * Easily fetches help references.
     * @param helpKey
     * @return The help reference for {@code helpKey}. If a {@code helpKey} cannot be found a warning is logged and {@link #BAD_HELP_ID} is returned.
     * @see com.zalvevio.api.free.framework.help.HelpFetcher#fetchHelpReference(java.lang.String, boolean)
     */
    static public String fetchHelpReference(String helpKey) {
        return fetchHelpReference(helpKey, true);
    }

    public static HelpBroker fetchHelpBrooker(String helpSetName) {
        // Only successful lookups are cached. A helpset that was not found is searched for again
        // on every call, and null is returned each time.
        if (helpBrookers.containsKey(helpSetName)) {
            return helpBrookers.get(helpSetName);
        }
        ClassLoader cl = PluginManager.getClassLoader();
        URL hsURL = HelpSet.findHelpSet(cl, helpSetName);

        try {
            if (hsURL != null) {
                HelpSet hs = new HelpSet(null, hsURL);
                // Wrapped so that showID and the F1 and button bindings open centered dialogs
                // through showNewCenteredHelp instead of the library's own window.
                HelpBroker broker = new HelpBrokerPositionFix(hs.createHelpBroker());
                helpBrookers.put(helpSetName, broker);
                return broker;
            } else {
                LOGGER.error("Name " + helpSetName + " could not be located in the manual.");
            }
        } catch (HelpSetException e) {
            LOGGER.error("Problem looking up " + helpSetName, e);
        }
        return null;
    }

    public static HelpBroker fetchHelpBroker(String helpSetName, String windowTitle) {
        HelpBroker helpBroker = fetchHelpBrooker(helpSetName);
        // The first title registered for a broker wins; titles passed on later calls for the same
        // helpset are ignored.
        if (!helpTitles.containsKey(helpBroker)) {
            helpTitles.put(helpBroker, windowTitle);
        }
        return helpBroker;
    }

    /**
     * Shows the helpset associated with a help broker.
     * @param helpBroker have to be retrieved through using the {@link com.zalvevio.api.free.framework.help.HelpFetcher#fetchHelpBroker(java.lang.String,
     * java.lang.String)} methods.
     */
    static public void displayHelpFromSource(HelpBroker helpBroker) {
        showNewCenteredHelp(helpBroker, WorkbenchManager.getSharedInstance().getCurrentMainFrame(), null);
    }

    /**
     *
     * @param helpBroker helpBroker have to be retrieved through using the {@link com.zalvevio.api.free.framework.help.HelpFetcher#fetchHelpBroker(java.lang.String,
     * java.lang.String)} methods.
     * @param helpKey Key that represents the help context/page to display after displaying the {@code helpBroker}. This should be fetched using {@link
     * com.zalvevio.api.free.framework.help.HelpFetcher#fetchHelpReference(java.lang.String)} if you are referencing a product help reference key.
     */
    static public void displayHelp(HelpBroker helpBroker, String helpKey) {
        showNewCenteredHelp(helpBroker, WorkbenchManager.getSharedInstance().getCurrentMainFrame(), helpKey);
    }

    private static void showNewCenteredHelp(final HelpBroker helpBroker, final Window window, String helpKey) {
        // Retrieve help broker in current thread
        HelpBrokerCopy helpBrokerCopyTemp;
        try {
            // This runs on the calling thread before invokeLater, so getHelpBrokerCopy's
            // Edt.assertOn check applies to whoever calls the display methods.
            helpBrokerCopyTemp = getHelpBrokerCopy(helpBroker, helpKey);
        } catch (BadIDException bie) {
            UsageInformationCollector usageInformationCollector = WorkbenchManager.getSharedInstance().getUsageInformationCollector();
            if (usageInformationCollector != null) {
                usageInformationCollector.uncaughtException(bie);
            }
            // Retries once with whatever "BadHelpId" maps to in the properties, or "BadHelpId"
            // itself if it is unmapped (logging a warning). A second BadIDException is not caught
            // and propagates to the caller.
            helpKey = fetchHelpReference(BAD_HELP_ID);
            helpBrokerCopyTemp = getHelpBrokerCopy(helpBroker, helpKey);
        }
        final HelpBrokerCopy helpBrokerCopy = helpBrokerCopyTemp;
        SwingUtilities.invokeLater(new Runnable() {
            private static final int HELP_MIN_WIDTH = 800;
            private static final int HELP_MIN_HEIGHT = 600;

            @Override
            public void run() {
                // 70% of the owner window, but at least 800x600. For example, 1600x900 gives
                // 1120x630, and 1000x700 gives 800x600 because 700 and 490 are below the minimums.
                // Multiplying before dividing keeps the integer result exact to the pixel.
                Dimension helpSize = new Dimension(Math.max(7 * window.getWidth() / 10, HELP_MIN_WIDTH),
                        Math.max(7 * window.getHeight() / 10, HELP_MIN_HEIGHT));
                final Component helpComponent = helpBrokerCopy.getWindowContentPane();

                final JDialog newHelpWindow = new JDialog(window);
                newHelpWindow.setName("help window");
                newHelpWindow.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                // Brokers obtained through fetchHelpBrooker without a title fall back to "Help".
                String title = helpTitles.get(helpBroker);
                if (title == null) {
                    title = "Help";
                }
                newHelpWindow.setTitle(title);
                // The same component instance is moved into each new dialog, so it must be
                // detached on close before the copy goes back to the queue. A copy is only queued
                // while its dialog is closed, so two open help windows never share one component.
                newHelpWindow.getContentPane().add(helpComponent);

                newHelpWindow.setSize(helpSize);
                newHelpWindow.setLocationRelativeTo(window);

                newHelpWindow.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        newHelpWindow.getContentPane().remove(helpComponent);
                        releaseHelpBrokerCopy(helpBroker, helpBrokerCopy);
                    }
                });
                // Keeps the help window usable while a modal dialog elsewhere in the application
                // is open.
                newHelpWindow.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
                setEscapeToCloseDialog(newHelpWindow);
                newHelpWindow.setVisible(true);
            }

            /**
             * Makes the escape key close the given dialog.
             */
            private void setEscapeToCloseDialog(final JDialog dialog) {
                final String closeString = "closeDialog";

                InputMap inputMap = dialog.getRootPane().getInputMap(
                        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
                inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                        closeString);
                ActionMap actionMap = dialog.getRootPane().getActionMap();
                Action closeDialog = new AbstractAction() {
                    private static final long serialVersionUID = 7274982994719711023L;

                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        // Dispatches WINDOW_CLOSING instead of calling dispose so that the
                        // windowClosing listener runs and returns the copy to the queue, just as
                        // the title-bar close button does.
                        dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
                    }
                };
                actionMap.put(closeString, closeDialog);
            }
        });
    }

    private static HelpBrokerCopy getHelpBrokerCopy(HelpBroker helpBroker, String helpKey) {
        Edt.assertOn();
        Queue<HelpBrokerCopy> queue = helpBrokerCopiesCache.get(helpBroker);
        if (queue == null) {
            queue = new LinkedList<HelpBrokerCopy>();
            helpBrokerCopiesCache.put(helpBroker, queue);
        }
        // Reuses a released copy when one is queued, and otherwise builds a new one, so the number
        // of copies grows to the largest number of help windows open at once.
        HelpBrokerCopy helpBrokerCopy = queue.poll();
        if (helpBrokerCopy == null) {
            helpBrokerCopy = new HelpBrokerCopy(helpBroker);
        }
        // Throws BadIDException for an id unknown to the help set; showNewCenteredHelp handles it.
        helpBrokerCopy.setCurrentHelpId(helpKey);
        return helpBrokerCopy;
    }

    private static void releaseHelpBrokerCopy(HelpBroker helpBroker, HelpBrokerCopy helpBrokerCopy) {
        Edt.assertOn();
        // The queue always exists here because getHelpBrokerCopy created it for this same broker
        // before the dialog was shown.
        helpBrokerCopiesCache.get(helpBroker).add(helpBrokerCopy);
    }

    private static class HelpBrokerCopy {

        private final DefaultHelpBroker defaultHelpBroker;
        private final Component helpComponent;

        public HelpBrokerCopy(HelpBroker helpBroker) {
            // Each copy builds its own broker from the shared HelpSet, so every open window has
            // independent navigation state. The cast requires the HelpSet to create
            // DefaultHelpBroker instances.
            defaultHelpBroker = (DefaultHelpBroker) helpBroker.getHelpSet().createHelpBroker();
            // The presentation is initialised first so that the help window has content. Its first
            // child is then taken and shown in our own dialogs rather than in the broker's window.
            defaultHelpBroker.initPresentation();

            helpComponent = defaultHelpBroker
                .getWindowPresentation()
                .getHelpWindow()
                .getComponent(0);
        }

        public Component getWindowContentPane() {
            return helpComponent;
        }

        public void setCurrentHelpId(String helpKey) {
            defaultHelpBroker.setCurrentID(helpKey);
        }
    }

    private static class HelpBrokerPositionFix extends HelpBrokerWrapper {

        public HelpBrokerPositionFix(HelpBroker wrap) {
            super(wrap);
        }

        private void showNewCenteredHelp(String helpKey) {
            // Passes this wrapper, not the wrapped broker, so the copy queue and title lookup use
            // the same key as fetchHelpBroker returned.
            HelpFetcher.showNewCenteredHelp(this, WorkbenchManager.getSharedInstance().getCurrentMainFrame(), helpKey);
        }

        private void showNewCenteredHelp(Component comp, String helpKey) {
            Window window;
            if (comp instanceof Window) {
                window = (Window) comp;
            } else if (comp instanceof JComponent && ((JComponent) comp).getTopLevelAncestor() instanceof Window) {
                window = (Window) ((JComponent) comp).getTopLevelAncestor();
            } else {
                // Thrown when the component is neither a Window nor a JComponent already placed
                // inside a window, e.g. one not yet added to a frame.
                throw new ClassCastException("Could not find a window for given component");
            }
            HelpFetcher.showNewCenteredHelp(this, window, helpKey);
        }

        @Override
        public void enableHelpKey(final Component comp, final String id, HelpSet hs) {
            comp.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_HELP || e.getKeyCode() == KeyEvent.VK_F1) {
                        showNewCenteredHelp(comp, id);
                    }
                }
            });
        }

        @Override
        public void enableHelpOnButton(final Component comp, final String id, HelpSet hs) throws IllegalArgumentException {
            //if its a button set an action listener
            if (comp instanceof AbstractButton) {
                AbstractButton b = (AbstractButton)comp;
                b.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        showNewCenteredHelp(comp, id);
                    }
                });
            } else {
                //else throw an exception
                throw new ClassCastException(String.format("Component '%s' must be a button.", comp));
            }
        }

        @Override
        public void showID(String id, String presentation, String presentationName) {
            showNewCenteredHelp(id);
        }
    }

    // Delegates every call to the wrapped help broker so that subclasses can override selected behaviour
    private static class HelpBrokerWrapper implements HelpBroker {

        private final HelpBroker wrap;

        public HelpBrokerWrapper(HelpBroker wrap) {
            this.wrap = wrap;
        }

        @Override
        public void enableHelp(Component comp, String id, HelpSet hs) {
            wrap.enableHelp(comp, id, hs);
        }

        @Override
        public void enableHelp(MenuItem comp, String id, HelpSet hs) {
            wrap.enableHelp(comp, id, hs);
        }

        @Override
        public void enableHelpKey(Component comp, String id, HelpSet hs, String presentation, String presentationName) {
            wrap.enableHelpKey(comp, id, hs, presentation, presentationName);
        }

        @Override
        public void enableHelpKey(Component comp, String id, HelpSet hs) {
            wrap.enableHelpKey(comp, id, hs);
        }

        @Override
        public void enableHelpOnButton(Component comp, String id, HelpSet hs) throws IllegalArgumentException {
            wrap.enableHelpOnButton(comp, id, hs);
        }

        @Override
        public void enableHelpOnButton(MenuItem comp, String id, HelpSet hs) {
            wrap.enableHelpOnButton(comp, id, hs);
        }

        @Override
        public void enableHelpOnButton(Object obj, String id, HelpSet hs, String presentation, String presentationName) throws IllegalArgumentException {
            wrap.enableHelpOnButton(obj, id, hs, presentation, presentationName);
        }

        @Override
        public javax.help.Map.ID getCurrentID() {
            return wrap.getCurrentID();
        }

        @Override
        public URL getCurrentURL() {
            return wrap.getCurrentURL();
        }

        @Override
        public String getCurrentView() {
            return wrap.getCurrentView();
        }

        @Override
        public Font getFont() {
            return wrap.getFont();
        }

        @Override
        public HelpSet getHelpSet() {
            return wrap.getHelpSet();
        }

        @Override
        public Locale getLocale() {
            return wrap.getLocale();
        }

        @Override
        public Point getLocation() throws UnsupportedOperationException {
            return wrap.getLocation();
        }

        @Override
        public int getScreen() throws UnsupportedOperationException {
            return wrap.getScreen();
        }

        @Override
        public Dimension getSize() throws UnsupportedOperationException {
            return wrap.getSize();
        }

        @Override
        public void initPresentation() {
            wrap.initPresentation();
        }

        @Override
        public boolean isDisplayed() {
            return wrap.isDisplayed();
        }

        @Override
        public boolean isViewDisplayed() {
            return wrap.isViewDisplayed();
        }

        @Override
        public void setCurrentID(javax.help.Map.ID id) throws InvalidHelpSetContextException {
            wrap.setCurrentID(id);
        }

        @Override
        public void setCurrentID(String id) throws BadIDException {
            wrap.setCurrentID(id);
        }

        @Override
        public void setCurrentURL(URL url) {
            wrap.setCurrentURL(url);
        }

        @Override
        public void setCurrentView(String view) {
            wrap.setCurrentView(view);
        }

        @Override
        public void setDisplayed(boolean displayed) throws UnsupportedOperationException {
            wrap.setDisplayed(displayed);
        }

        @Override
        public void setFont(Font font) {
            wrap.setFont(font);
        }

        @Override
        public void setHelpSet(HelpSet helpSet) {
            wrap.setHelpSet(helpSet);
        }

        @Override
        public void setHelpSetPresentation(HelpSet.Presentation presentation) {
            wrap.setHelpSetPresentation(presentation);
        }

        @Override
        public void setLocale(Locale locale) {
            wrap.setLocale(locale);
        }

        @Override
        public void setLocation(Point location) throws UnsupportedOperationException {
            wrap.setLocation(location);
        }

        @Override
        public void setScreen(int screen) throws UnsupportedOperationException {
            wrap.setScreen(screen);
        }

        @Override
        public void setSize(Dimension size) throws UnsupportedOperationException {
            wrap.setSize(size);
        }

        @Override
        public void setViewDisplayed(boolean displayed) {
            wrap.setViewDisplayed(displayed);
        }

        @Override
        public void showID(javax.help.Map.ID id, String presentation, String presentationName) throws InvalidHelpSetContextException {
            wrap.showID(id, presentation, presentationName);
        }

        @Override
        public void showID(String id, String presentation, String presentationName) throws BadIDException {
            wrap.showID(id, presentation, presentationName);
        }
    }
}
