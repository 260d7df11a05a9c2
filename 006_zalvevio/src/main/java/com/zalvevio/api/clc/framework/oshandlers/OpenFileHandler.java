package com.zalvevio.api.clc.framework.oshandlers;

import com.zalvevio.api.base.io.ImportUtils;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceModelMountListener;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcLocalFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.clc.gui.client.AsyncCallBack;
import com.zalvevio.api.clc.gui.client.ServerSwitchRegistry;
import com.zalvevio.api.clc.gui.client.ServerSwitcher;
import com.zalvevio.api.clc.persistence.file.PackedFileUtil;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;
import com.zalvevio.api.free.gui.components.fileselector.FileItem;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.ImportUtil;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.File;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * Opens files and CLC URLs coming from the OS or the launcher. Opening runs on new threads, and
 * workspace changes are posted to the event dispatch thread.
 */
public class OpenFileHandler {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "OpenFileHandler");
  
  /**
   * Handlers which can open cloud URLs.
   */
  private static final Set<CloudUrlOpenHandler> CLOUD_URL_HANDLERS = new HashSet<>();
  
  /**
   * Urls which should be retried if persistence models are mounted after open has been called.
   * If persistence models change they will be retried and removed from this map when accessible.
   */
  static ConcurrentMap<String, ClcUrl<?>> urlsToRetry;
  static {
    // On every mount change all pending URLs are retried. openUrl removes a URL only once its
    // structure resolves, so unresolved URLs wait for the next change.
    PersistenceModelManager.getInstance().addListener(new PersistenceModelMountListener() {
      @Override
      public void mountChanged() {
        for(Map.Entry<String, ClcUrl<?>> e : urlsToRetry.entrySet()) {
          try {
            LOGGER.info("Retrying to open " + e.getValue().asString() + " again");
            OpenFileHandler.openUrl(e.getValue());
          } catch (Exception e1) {
            LOGGER.error("Error during open url: " + e.getKey(), e1);
          }
        }
      }
    });
    urlsToRetry = new ConcurrentHashMap<>();
  }
  
  /**
   * Opens a file specified as a path (as used by the launcher) or as a URL string. 
   * @param pathOrUrl
   */
  public static void open(String pathOrUrl) {
    // Anything the URL factory accepts is opened as a URL; everything else is treated as a file
    // path.
    Optional<ClcUrl<?>> optionalClcUrl = isClcUrl(pathOrUrl);
    if(optionalClcUrl.isPresent()) {
      LOGGER.info("OpenHandler opening URL: " + pathOrUrl);
      handleOpenUrl(optionalClcUrl.get());
    } else {
      LOGGER.info("OpenHandler opening File: " + pathOrUrl);
      handleOpenFile(pathOrUrl);
    }
  }
  
  /**
   * Direct download of the file at the specified {@link ClcUrl} can not be done.
   * Downloads the files designated by the supplied list of {@link ClcUrl}
   * to a suitable directory. 
   * 
   * @param fileUrls the CLC URLs to download.
   * @param isServerContext
   * @param targetFolder 
   * @throws java.lang.Exception 
   */
  public static void handleDownloadFileUrls(List<FileItem> fileUrls, boolean isServerContext, PersistenceContainer targetFolder) throws Exception {
    // The first handler returning true wins. HashSet order is unspecified, so if several handlers
    // accept the same URLs, the one chosen is not fixed.
    boolean foundHandler = false;
    // Handlers run while the lock is held, so register and deregister block until iteration ends.
    synchronized(CLOUD_URL_HANDLERS) {
      for(CloudUrlOpenHandler handler : CLOUD_URL_HANDLERS) {
        foundHandler = handler.downloadUrls(fileUrls, isServerContext, targetFolder, WorkbenchManager.getSharedInstance());
        if(foundHandler)
          break;
      }
    }
    // Also thrown when no handler is registered at all.
    if(!foundHandler)
      throw new Exception("These URLs can not be downloaded directly. It might be possible to import those using a suitable importer. " + fileUrls);
  }
  
  /**
   * Direct download of the file at the specified CLC URL can not be done.
   * This handler is used to open those in a Workbench specific way.
   */
  public static interface CloudUrlOpenHandler {
    
    /**
     * Opens the file/object at the specified {@link ClcUrl} in a suitable way for the cloud environment
     * which is managing the URL by its {@link ClcUrl#asString()} return value.
     * @param clcCloudFileUrl the CLC URL
     * @param wb the current manager
     */
    public boolean openUrl(ClcCloudFileUrl clcCloudFileUrl, WorkbenchManager wb);
    
    /**
     * Downloads the files designated by the supplied list of {@link ClcUrl}
     * to a suitable directory. 
     * @param fileUrls the CLC URLs to download.
     * @param isServerContext whether the server is managed
     * @param targetFolder where to place the file / files
     * @param wb the current workbench
     * @return whether the handler could download from the URL
     */
    public boolean downloadUrls(List<FileItem> fileUrls, boolean isServerContext, PersistenceContainer targetFolder, WorkbenchManager wb);
  }
  
  /**
   * Add a handler.
   * @param handler the new handler
   */
  public static void register(CloudUrlOpenHandler handler) {
    synchronized(CLOUD_URL_HANDLERS) {
      CLOUD_URL_HANDLERS.add(handler);
    }
  }
  
  /**
   * Remove a handler.
   * @param handler the handler to remove
   */
  public static void deregister(CloudUrlOpenHandler handler) {
    synchronized(CLOUD_URL_HANDLERS) {
      CLOUD_URL_HANDLERS.remove(handler);
    }
  }

  /**
   * Parses the url string and handles it. If the string does not represent a valid URL
   * handleOpenUrlError is called.
   * @param url
   */
  static void handleOpenUrl(String url) {
    // Same parsing as open, but a non-URL is reported as an error instead of being opened as a
    // file.
    Optional<ClcUrl<?>> optionalClcUrl = isClcUrl(url);
    if(optionalClcUrl.isPresent()) {
      LOGGER.info("OpenHandler opening URL: " + url);
      handleOpenUrl(optionalClcUrl.get());
    } else {
      handleOpenUrlError(url, new Exception("not a CLC URL."));
    }
  }

  /**
   * Tests whether a string denotes a URL of the CLC supported format.
   * @param url the url. The string is URLDecoded prior to basic integrity testing.
   * @return An empty Optional instance if it is not a URL.
   */
  private static Optional<ClcUrl<?>> isClcUrl(String url) {
    try {
      String clcUrl;
      try {
        // Decoding turns escapes and '+' into characters, e.g. "a%20b+c" becomes "a b c". If
        // decoding throws, the raw string is used.
        clcUrl = URLDecoder.decode(url, "UTF-8");
      } catch(Exception e) {
        clcUrl = url;
      }
      // Any exception from the factory means "not a CLC URL"; the cause is discarded.
      ClcUrl<?> clcUrlOptional = ClcUrlFactory.createClcUrl(clcUrl);
      
      return Optional.of(clcUrlOptional);
      
    } catch (Exception e) {
      return Optional.empty();
    }
  }
  
  /**
   * May be called from within a MacOS File association handler.
   * @param filename 
   */
  public static void handleOpenFile(final String filename) {
    // Waits a second, then opens the file on the event dispatch thread
    Thread thread = new Thread() {

      @Override
      public void run() {
        try {
          // An interrupt during the one-second wait is only logged, and the open still proceeds.
          Thread.sleep(1000);
        } catch (InterruptedException ex) {
          LOGGER.warn("", ex);
        }
        SwingUtilities.invokeLater(new Runnable() {

          @Override
          public void run() {
            // Posting a second time puts the open behind anything queued on the dispatch thread
            // during the first hop.
            SwingUtilities.invokeLater(new Runnable() {

              @Override
              public void run() {

                try {
                  WorkbenchManager manager = WorkbenchManager.getSharedInstance();
                  File file = new File(filename);
                  ClcObject[] objs = null;

                  // .clc files are first read as CLC objects; a null result falls through to
                  // import.
                  if (filename.endsWith(".clc")) {
                    ClcObject obj = PackedFileUtil.getClcObjectFromPersistenceOrFile(file);
                    objs = (obj == null ? null : new ClcObject[]{obj});
                  }

                  if (objs == null) {
                    // Imported FileObjects are replaced by the object inserted into the default
                    // persistence model. If insertion fails, the FileObject entry stays.
                    objs = ImportUtil.importFile(file, manager, "Open", true);
                    for (int i = 0; objs != null && i < objs.length; i++) {
                      if (objs[i] instanceof FileObject) {
                        try {
                          objs[i] = com.zalvevio.api.base.persistence.model.PersistenceModelManager.getInstance().getDefaultPersistenceModel()
                              .insertFileBefore(((FileObject) objs[i]).getFile(), null, null).getObject();
                        } catch (PersistenceException ex) {
                          LOGGER.error("", ex);
                        }
                      }
                    }
                  }
                  // When import gives nothing, the file itself is inserted, given an origin
                  // history entry and saved.
                  if (objs == null) {
                    PersistenceStructure res = com.zalvevio.api.base.persistence.model.PersistenceModelManager.getInstance().getDefaultPersistenceModel()
                        .insertFileBefore(file, null, null);
                    ImportUtils.addOriginHistoryEntry(file, res.getObject(), WorkbenchManager.getSharedInstance());
                    com.zalvevio.api.base.persistence.model.PersistenceModelManager.getInstance().getDefaultPersistenceModel().update(res.getObject(), null);
                  }
                  com.zalvevio.api.free.workbench.WorkbenchManager.getSharedInstance().getWorkspaceManager().getCurrentWorkspace().editMixedObjects(objs);
                } catch (Exception ex) {
                }

              }
            });

          }
        });
      }
    };
    thread.start();

  }

  private static void handleOpenUrl(final ClcUrl<?> clcUrl) {

    // This must be recorded while still launching, before the thread below starts waiting.
    if(hasServerHostInformation(clcUrl) && WorkbenchManager.getSharedInstance().isLaunching()) {
        setWasLaunchedByServerUrlWithHostInfo();
    }
    
    Thread thread = new Thread() {
      @Override
      public void run() {
        try {

          // Wait for workbench to launch before attempting to open ClcUrl
          WorkbenchManager manager = WorkbenchManager.getSharedInstance();
          
          // Polls every 500 ms until launch ends, with no timeout.
          while(manager.isLaunching()) {
            if(ApplicationContext.DEBUGMODE)
              System.out.println(new Date() + " Waiting for workbench to launch before attempting to open URL");
            Thread.sleep(500);
          }
          
          if(clcUrl instanceof ClcServerObjectUrl) {
            ClcServerObjectUrl clcServerUrl = (ClcServerObjectUrl) clcUrl;
            // The open happens in the callback after the switch. Its errors are reported there,
            // because the surrounding catch has already returned.
            switchToServer(clcServerUrl, new AsyncCallBack() {
              
              @Override
              public void done()
              {
                try {
                  openUrl(clcUrl);
                } catch (Exception ex) {
                  handleOpenUrlError(clcUrl.toString(), ex);
                }
              }
            });
          } else {
            openUrl(clcUrl);
          } 
        } catch (Exception ex) {
          handleOpenUrlError(clcUrl.toString(), ex);
        }
      }
    };
    thread.start();
  }

  private static boolean hasServerHostInformation(final ClcUrl<?> clcUrl) {
    if(clcUrl instanceof ClcServerObjectUrl) {
      ClcServerObjectUrl clcServerUrl = (ClcServerObjectUrl) clcUrl;
      String host = clcServerUrl.getHost();
      int port = clcServerUrl.getPort();
      // A non-empty host and a non-negative port are both required; e.g. port -1 counts as absent.
      if(!Null.isEmpty(host) && port >= 0) {
        return true;
      }
    }
    return false;
  }
  
  private static void handleOpenUrlError(final String url, final Exception e) {
    LOGGER.error("", e);
    // The dialog is shown on the dispatch thread, since callers run on worker threads.
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        ClcMessages.showError(WorkbenchManager.getSharedInstance().getCurrentMainFrame(),
                "Unable to open URL",
                "The requested URL could not be opened.\n\n" + e.getMessage() + "\n\n" + url, e, null);
      }
    });
  }

  private static void setWasLaunchedByServerUrlWithHostInfo() {
    Optional<ServerSwitcher> serverSwitcher = ServerSwitchRegistry.getServerSwitcher();
    if(serverSwitcher.isPresent()) {
      serverSwitcher.get().setLaunchedByClcServerURL(true);
    } else {
      LOGGER.error("No ServerSwitcher found. Opening WB from URL might conflict with autologin.");
    }
  }
  
  private static void switchToServer(ClcServerObjectUrl clcServerUrl, AsyncCallBack callBack) {
    Optional<ServerSwitcher> serverSwitcher = ServerSwitchRegistry.getServerSwitcher();
    if(serverSwitcher.isPresent()) {
      serverSwitcher.get().switchToServer(clcServerUrl, callBack);
    } else {
      LOGGER.error("No ServerSwitcher found. No server switch from URL was attempted.");
      // Without a switcher the callback still runs, so the URL is tried on the current connection.
      callBack.done();
    }
  }
  
  /**
   * Dispatches on URL kind. Local files use handleOpenFile, server file URLs always fail, cloud
   * URLs need a registered handler, and object URLs are resolved then opened.
   */
  private static void openUrl(final ClcUrl<?> clcUrl) throws Exception, PersistenceException, AuthenticationFailureException {
    if(clcUrl instanceof ClcLocalFileUrl) {
      ClcLocalFileUrl localFileUrl = (ClcLocalFileUrl)clcUrl;
      handleOpenFile(localFileUrl.getResource());
    }
    else if(clcUrl instanceof ClcServerFileUrl) {
      throw new Exception("This CLC URL refers to a file in a server Import/Export directory that can not be viewed directly. It might be possible to import using a suitable importer.");
    }
    else if(clcUrl instanceof ClcCloudFileUrl) {
      ClcCloudFileUrl fileUrl = (ClcCloudFileUrl)clcUrl;
      boolean foundHandler = false;
      synchronized(CLOUD_URL_HANDLERS) {
        for(CloudUrlOpenHandler handler : CLOUD_URL_HANDLERS) {
          // Same first-true-wins rule as handleDownloadFileUrls.
          foundHandler = handler.openUrl(fileUrl, WorkbenchManager.getSharedInstance());
          if(foundHandler)
            break;
        }
      }
      if(!foundHandler)
        throw new Exception("This CLC URL refers to a file in a cloud environment that can not be viewed directly. It might be possible to import using a suitable importer.");
    } else if(clcUrl instanceof ClcObjectUrl) {
      // Remember the url so it is retried when persistence models are mounted
      urlsToRetry.put(clcUrl.asString(), clcUrl);
      
      /*
       * Retrieval of a possibly remote structure happens in the calling thread.
       */
      final PersistenceStructure persistencStructureFrom = ClcUrlFactory.getPersistenceStructureFrom(WorkbenchManager.getSharedInstance(), (ClcObjectUrl) clcUrl);
      
      // Only if a structure is found the openUrl will not be tried again.
      if(persistencStructureFrom == null) {
        // The URL stays in urlsToRetry here, so a later mount change retries it.
        if(clcUrl instanceof ClcServerObjectUrl) {
          throw new Exception("CLC object not found. To view this data you might need to log in to a CLC Server.");
        } else {
          throw new Exception("CLC object not found");
        }
      } else {
        // Remove url from retry queue as it is about to be opened now, i.e. if persistence model changes again, do not retry opening it
        ClcUrl<?> removedUrl = urlsToRetry.remove(clcUrl.asString());
        // Null means a concurrent call, such as a mount-change retry, already removed and opened
        // it. Only the caller whose remove succeeds opens the object.
        if(removedUrl == null) {
          // Url already opened!
          LOGGER.info("CLC url already opened: " + clcUrl);
        } else {
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              /*
               * Now edit the object.
               */
              WorkbenchManager.getSharedInstance().getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[] {persistencStructureFrom.getObject()});

              /*
               * Finally, selection should be synced.
               */
              if(!persistencStructureFrom.getPersistenceModel().isRemote()) {
                // Local models can select at once.
                WorkbenchManager.getSharedInstance().getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator().setSelectedStructure(persistencStructureFrom);
              } else {                
                // For remote models, selection waits for navigator events instead of selecting
                // right away.
                final Navigator nav = WorkbenchManager.getSharedInstance().getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator();
    
                NavigatorListener listener = new NavigatorListener() {
              	  @Override
      			  		public void currentObjectsChanged(ClcObject[] oldValue, ClcObject[] newValue) {};
                  
              	  @Override
      			  		public void currentObjectTypesChanged(Class<?>[] oldTypes, Class<?>[] newTypes) {};
                  
              	  @Override
      			  		public void persistenceStructureChanged(PersistenceStructure eventSource) {
                    /*
                     * If the parent has changed we have waited for the children to be
                     * ready and we can stop listening for more events.
                     */
                    if (persistencStructureFrom.getParent().getId().equals(eventSource.getId())) {
                      // The listener stops after an event from the object's parent. This runs
                      // before the selection check, so that one event can still select.
                      nav.removeNavigatorListener(this);                      
                    }                    
                    String persistenceModelManagerId = PersistenceModelManager.getInstance().getId();
                    // Selection only happens on events whose source id equals the persistence
                    // model manager's id.
                    if (eventSource.getId().equals(persistenceModelManagerId)) {
                      WorkbenchManager.getSharedInstance().getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator().setSelectedStructure(persistencStructureFrom);
                    }
    			  	  }
                };
                nav.addNavigatorListener(listener);
    
              }
            }
          });
        }
      }
    } else {
      // Reached for any URL kind not handled above.
      throw new Exception("CLC URL does not refer to an object:");
    }
  }



}
