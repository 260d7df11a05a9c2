/*
 * Connects the desktop's application events to the workbench. Preferences, about and quit fire
 * named actions from the manager's action manager, with the current main frame as the event
 * source. URIs and files go to OpenFileHandler. The actions and frame are looked up only when an
 * event arrives, so they need to exist by then, not at install time.
 */
package com.zalvevio.api.clc.framework.oshandlers;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Desktop;
import java.awt.event.ActionEvent;

import org.slf4j.Logger;

public class MacOSSupport {
  
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "MacOSSupport");

  public static void initMacOSSupport(WorkbenchManager manager) {

      // Each setter throws UnsupportedOperationException on platforms without that desktop action.
      Desktop.getDesktop().setPreferencesHandler(pEvent ->
              manager.getActionManager().getAction("preference_action")
              .actionPerformed(new ActionEvent(manager.getCurrentMainFrame(), 0, ""))
      );

      Desktop.getDesktop().setAboutHandler(aEvent -> 
              manager.getActionManager().getAction("about_action")
              .actionPerformed(new ActionEvent(manager.getCurrentMainFrame(), 0, ""))
      );

      Desktop.getDesktop().setOpenURIHandler(ouEvent -> {
        LOGGER.info("Handle URL: " + ouEvent.getURI());
        // The URI goes over as a string, and a string that does not parse as a CLC URL ends in an
        // error dialog.
        OpenFileHandler.handleOpenUrl(ouEvent.getURI().toString());
      });

      Desktop.getDesktop().setOpenFileHandler(evt ->
        evt.getFiles().forEach(file -> 
                OpenFileHandler.handleOpenFile(file.getPath()))
      );

      Desktop.getDesktop().setQuitHandler((qEvent, qResponse) -> {
        LOGGER.info("Handle Quit Event");
        manager.getActionManager().getAction("exit_action")
            .actionPerformed(new ActionEvent(manager.getCurrentMainFrame(), 0, ""));
      });
  }
  
}
