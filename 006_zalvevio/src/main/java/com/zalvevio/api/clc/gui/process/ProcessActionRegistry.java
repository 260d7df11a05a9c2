/*
 * Keeps three static, process-wide registries: process action factories keyed by their id,
 * file-item menu providers, and file-item double-click handlers. A factory is looked up by the id
 * carried in a ProcessActionParameter, both to build the menu item and to build an optional
 * bug-submission attachments provider. The collections are wrapped as synchronized so that
 * registration and lookup may happen on different threads, and the list getters hand out copies.
 */
package com.zalvevio.api.clc.gui.process;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.util.bugsubmission.BugSubmitter;
import com.zalvevio.client.thin.model.command.ProcessActionParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JMenuItem;

import org.slf4j.Logger;

/**
 * The registry of process actions which can be activated via
 * {@link #createProcessAction(ProcessActionParameter)}.
 */
public class ProcessActionRegistry {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ProcessActionRegistry.class);

  /**
   * Registering a second factory under an id already present replaces the first one, and the log
   * line is written either way.
   */
  private static Map<String, ProcessActionFactory> processActionFactories = Collections.synchronizedMap(new HashMap<>());

  /**
   * Create the process action for the {@link com.zalvevio.client.thin.model.command.ProcessAction} parameter and return an optional {@link JMenuItem} if the
   * process action factory is registered for the id specified in  the process action object.
   */
  public static Optional<JMenuItem> createProcessAction(ProcessActionParameter processActionParameter) {
    String processActionId = processActionParameter.getProcessActionId();
    // An unknown id, an id that maps to null, or a factory that returns null each yield an empty
    // Optional.
    if (processActionFactories.containsKey(processActionId)) {
      ProcessActionFactory processActionFactory = processActionFactories.get(processActionId);
      if (processActionFactory == null) {
        return Optional.empty();
      } else {
        return Optional.ofNullable(processActionFactory.createProcessAction(processActionParameter));
      }
    } else {
      return Optional.empty();
    }
  }

  /**
   * If the {@link ProcessActionFactory} has a corresponding {@link BugSubmitter.BugSubmissionAttachmentsProvider} create it.
   */
  public static Optional<BugSubmitter.BugSubmissionAttachmentsProvider> createBugSubmissionAttachmentsProvider(
          ProcessActionParameter processActionParameter) {
    String processActionId = processActionParameter.getProcessActionId();
    ProcessActionFactory processActionFactory = processActionFactories.get(processActionId);
    if (processActionFactory == null) {
      return Optional.empty();
    } else {
      // The interface's default implementation returns empty, so only factories that override it
      // contribute attachments.
      return processActionFactory.createBugSubmissionAttachmentsProvider(processActionParameter);
    }
  }

  public static void registerProcessActionFactory(ProcessActionFactory processActionFactory) {
    String processActionId = processActionFactory.getProcessActionId();
    processActionFactories.put(processActionId, processActionFactory);
    LOGGER.info("Registered process action factory with id: " + processActionId);
  }

  private static List<FileItemMenuProvider> fileItemMenuProviders = Collections.synchronizedList(new ArrayList<>());

  /**
   * Adding the same provider twice keeps both entries, and remove drops only the first matching
   * one; the handler list below behaves the same way.
   */
  public static void addFileItemMenuProvider(FileItemMenuProvider fileItemMenuProvider) {
    fileItemMenuProviders.add(fileItemMenuProvider);
  }

  public static void removeFileItemMenuProvider(FileItemMenuProvider fileItemMenuProvider) {
    fileItemMenuProviders.remove(fileItemMenuProvider);
  }

  private static List<FileItemDoubleClickHandler> fileItemDoubleClickHandlers =
          Collections.synchronizedList(new ArrayList<>());

  public static void addFileItemDoubleClickHandler(FileItemDoubleClickHandler fileItemDoubleClickHandler) {
    fileItemDoubleClickHandlers.add(fileItemDoubleClickHandler);
  }

  public static void removeFileItemDoubleClickHandler(FileItemDoubleClickHandler fileItemDoubleClickHandler) {
    fileItemDoubleClickHandlers.remove(fileItemDoubleClickHandler);
  }

  /**
   * Returns a snapshot copy taken under the list's lock, so callers may iterate while other
   * threads add or remove providers, and changes to the copy leave the registry untouched.
   */
  public static List<FileItemMenuProvider> getFileItemMenuProviders() {
    return new ArrayList<>(fileItemMenuProviders);
  }

  public static List<FileItemDoubleClickHandler> getFileItemDoubleClickHandlers() {
    return new ArrayList<>(fileItemDoubleClickHandlers);
  }
}
