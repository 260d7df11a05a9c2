/*
 * Connects the workbench to macOS application events. initMacOSSupport creates one handler object
 * that registers itself with the shared Application for preferences, about, open-URI, open-files
 * and quit events. Menu events become calls to the workbench actions "preference_action",
 * "about_action" and "exit_action", each fired with the current main frame as its source. Open
 * requests pass each URI or file path to OpenFileHandler.
 */
package com.zalvevio.api.clc.framework.oshandlers;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.OpenFilesHandler;
import com.apple.eawt.OpenURIHandler;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import org.slf4j.Logger;

/**
 * MacOS specific glue code to make workbench behave nicely in a MacOS environment.
 *
 */
public class MacOSSupport {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, MacOSSupport.class.getSimpleName());

    /**
     * The new handler is not stored here. It stays reachable because its constructor registers it
     * with the Application.
     */
    public static void initMacOSSupport(final WorkbenchManager manager) {
        new SpecialMacHandler(manager);
    }

    private static class SpecialMacHandler implements OpenURIHandler, AboutHandler, PreferencesHandler, QuitHandler, OpenFilesHandler {

        private final WorkbenchManager manager;

        public SpecialMacHandler(final WorkbenchManager manager) {
            // The manager is stored before any handler is registered, because an event can arrive
            // as soon as registration happens and every callback reads it.
            this.manager = manager;

            Application.getApplication().setPreferencesHandler(this);
            Application.getApplication().setAboutHandler(this);
            Application.getApplication().setOpenURIHandler(this);
            Application.getApplication().setOpenFileHandler(this);
            Application.getApplication().setQuitHandler(this);
        }

        @Override
        public void openURI(AppEvent.OpenURIEvent event) {
            LOGGER.info("Handle URL: " + event.getURI());
            OpenFileHandler.handleOpenUrl(event.getURI().toString());
        }

        @Override
        public void handlePreferences(AppEvent.PreferencesEvent event) {
            // Fires the action directly with a synthetic ActionEvent (id 0, empty command) whose
            // source is the current main frame. getAction must return a non-null action for this
            // key, or the call fails.
            manager.getActionManager().getAction("preference_action")
                    .actionPerformed(new ActionEvent(manager.getCurrentMainFrame(), 0, ""));
        }

        @Override
        public void handleAbout(AppEvent.AboutEvent event) {
            manager.getActionManager().getAction("about_action")
                    .actionPerformed(new ActionEvent(manager.getCurrentMainFrame(), 0, ""));
        }

        @Override
        public void handleQuitRequestWith(AppEvent.QuitEvent event, QuitResponse response) {
            LOGGER.info("Handle Quit Event");
            // The quit request goes to the exit action in the same way as preferences and about.
            manager.getActionManager().getAction("exit_action")
                    .actionPerformed(new ActionEvent(manager.getCurrentMainFrame(), 0, ""));
        }

        @Override
        public void openFiles(AppEvent.OpenFilesEvent event) {
            // The suppression covers the unchecked assignment of the event's file list to
            // List<File>.
            @SuppressWarnings("unchecked")
            final java.util.List<File> files = event.getFiles();
            // Files are opened one at a time, in the order the event lists them.
            for (final File f : files) {
                OpenFileHandler.handleOpenFile(f.getPath());
            }
        }
    }
}
