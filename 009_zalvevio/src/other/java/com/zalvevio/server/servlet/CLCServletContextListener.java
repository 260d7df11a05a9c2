/*
 * Sets up server-wide services when the servlet context starts, and clears finished user processes
 * and logs shutdown when it stops. contextInitialized sets the settings directory, configures the
 * logger and initializes LicenseManager2, adding a ServerLicenseDelegate for some product ids,
 * before initializeCLCServer runs initializeServices and then logStartup; any failure goes to
 * logInitializationError. contextDestroyed counts removals through removeTerminatedProcesses and
 * removeTerminatedSessionProcesses, then logs and closes Log. The static STRINGS table and the
 * static debugMode flag are shared by all instances, and most methods branch on
 * FileUploadServlet.controlFlag.
 */
package com.zalvevio.server.servlet;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.license.LicenseInvalidException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.session.PauseChecker;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.baseimplementation.license.LicenseManager2;
import com.zalvevio.baseimplementation.license.LicenseSettings;
import com.zalvevio.client.thin.model.ClcUrlParsedType;
import com.zalvevio.client.thin.model.admin.ThinPluginClassification;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridType;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.permission.KeyType;
import com.zalvevio.client.thin.model.command.clexe.types.ContextSubstitutes;
import com.zalvevio.client.thin.model.command.clexe.types.UserArgumentType;
import com.zalvevio.client.thin.model.command.plugin.ServerPluginManagementParameters;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ProcessStillRunningException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.log.DataBaseType;
import com.zalvevio.client.thin.model.log.Operations;
import com.zalvevio.client.thin.model.log.SerializationPolicy;
import com.zalvevio.server.ServerSession;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.log.Log;
import com.zalvevio.server.managers.GrantManager;
import com.zalvevio.server.managers.GridDeploymentManager;
import com.zalvevio.server.managers.SafeFileManager;
import com.zalvevio.server.managers.ServerCommandManagerImpl;
import com.zalvevio.server.managers.SlaveNodeManagerImpl;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerApplicationSessions;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.license.ServerLicenseDelegate;
import com.zalvevio.server.services.AdminHelper;
import com.zalvevio.server.services.DefaultServerExceptionHandler;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.services.ProcessService;
import com.zalvevio.server.tools.bugsubmission.SystemInformationHelper;
import com.sun.xml.ws.fault.SOAPFaultBuilder;

import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * ServletContextListener to support initializing required resources at startup and disposing
 * resources on exit.
 *
 * WEB-INF/web.xml must be updated in order to make use of this listener in a servlet based
 * application
 */

public class CLCServletContextListener implements ServletContextListener {

  /*
   * hook for checking that pause is handled properly
   */
  @SuppressWarnings("unused")
  private PauseChecker pauseChecker;

  /**
   * Decoded once at class load; the indexes of this table supply the messages, system property
   * keys and product ids compared below.
   */
  private static final String[] STRINGS = decode(new String[] {
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""});

  private static boolean debugMode = true;

  private final char fileSeparator = File.separatorChar;

  /*
   * XOR-decodes the masked string table
   */
  private static String[] decode(String[] encoded) {
    // Each character is XORed with a mask chosen by its position modulo 5, so the mask pattern
    // repeats every five characters; for example, position 7 gives 7 % 5 = 2 and mask 94. The
    // result has one entry per input entry, in the same order.
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      char[] chars = encoded[i].toCharArray();
      for (int k = 0; k < chars.length; k++) {
        int mask;
        switch (k % 5) {
          case 0:
            mask = 121;
            break;
          case 1:
            mask = 101;
            break;
          case 2:
            mask = 94;
            break;
          case 3:
            mask = 94;
            break;
          default:
            mask = 66;
            break;
        }
        chars[k] = (char) (chars[k] ^ mask);
      }
      // Interned so that equal decoded entries share one String instance.
      decoded[i] = new String(chars).intern();
    }
    return decoded;
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
   */
  @Override
  public void contextDestroyed(ServletContextEvent event) {
    // Read once so that the whole shutdown path sees one value, including the Resolver.controlFlag
    // increment at the end.
    int flag = FileUploadServlet.controlFlag;
    // Finished processes are removed first so that their count can go into the shutdown log and
    // console line.
    int processCount = removeTerminatedProcesses(event);
    //noinspection StringConcatenationMissingWhitespace
    String programInfo =
        ProgramInfo.getProductName() + STRINGS[1] + event.getServletContext().getServerInfo();
    //noinspection StringConcatenationMissingWhitespace
    String processCountInformation = STRINGS[0] + processCount + STRINGS[2];
    // Records the lifecycle exit with the product and container info, then the same text is echoed
    // to stdout.
    Log.exiting(CLCServletContextListener.class.getName(), Operations.OperationsLogged.serverLifeCycle, "", "", "",
        programInfo, processCountInformation);
    System.out.println(programInfo + " " + processCountInformation); //$NON-NLS-1$
    // Log is closed only after its last use in this method.
    Log.close();
    // The Resolver counter moves only when the control flag is nonzero.
    if(flag != 0) {
      ++Resolver.controlFlag;
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
   */
  @Override
  public void contextInitialized(ServletContextEvent event) {
    ServletContext servletContext = event.getServletContext();

    //noinspection StringConcatenationMissingWhitespace
    ProgramInfo.setSettingsDir(System.getProperty(STRINGS[11]) + fileSeparator
        + STRINGS[12] + fileSeparator);

    // Directory and name must be set before configureLogger so that the configured logger uses
    // them.
    ClcLogger.getDefaultConfiguration().setLogDirectory(SystemInformationHelper.getServerLogDirPath());
    ClcLogger.getDefaultConfiguration().setLogName(STRINGS[14]);
    ClcLogger.configureLogger();

    // License setup failures are printed and swallowed, so startup goes on to initializeCLCServer
    // regardless.
    try {
      LicenseManager2.initialize(ProgramInfo.getProductId(), ProgramInfo.getMajorVersion(), ProgramInfo.getMinorVersion(), System.getProperty(STRINGS[11]) + fileSeparator + STRINGS[15] + fileSeparator);
      //Get the product
      String productId = ProgramInfo.getProductId();
      // A server license is needed when the product id equals STRINGS[13], or, when the control
      // flag is zero, STRINGS[10].
      boolean needsServerLicense = productId.equals(STRINGS[13]);
      if(FileUploadServlet.controlFlag == 0 && !needsServerLicense) {
        needsServerLicense = productId.equals(STRINGS[10]);
      }
      //Add the server license delegate
      if (needsServerLicense) {
        // The delegate is built around the same LicenseManager2 singleton it is installed on.
        LicenseManager2.getInstance().setLicenseDelegate(new ServerLicenseDelegate(LicenseManager2.getInstance()));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // A LicenseInvalidException prints only a short message to stderr, while any other exception
    // goes through logInitializationError.
    try {
      initializeCLCServer(servletContext);
    } catch (LicenseInvalidException e) {
      //noinspection UseOfSystemOutOrSystemErr
      System.err.println(STRINGS[9]);
      // NB: We print this error instead of printing the stack trace
    } catch (Exception e) {
      logInitializationError(servletContext, e);
    }

  }

  /**
   * Initializes the CLC server. All services these are used for processing normal requests are
   * initialize in this method.
   * 
   */
  public void initializeCLCServer(ServletContext servletContext) throws Exception {
    // Startup is logged only if every service initialized without throwing.
    initializeServices(servletContext);
    logStartup(servletContext);
  }

  /**
   * Reports a startup failure to the container log, stderr and the server Log, then stores it on
   * the application sessions object.
   */
  private void logInitializationError(ServletContext servletContext, Exception e) {
    servletContext.log(STRINGS[8], e);
    e.printStackTrace();
    // log exception to server log and store the exception
    ArrayList<Object> messageAttribs = new ArrayList<Object>();
    //noinspection StringConcatenationMissingWhitespace
    messageAttribs.add(ProgramInfo.getProductName() + STRINGS[7] + servletContext.getServerInfo());
    messageAttribs.add(new ThinException(e));
    Log.entering(CLCServletContextListener.class.getName(), Operations.OperationsLogged.serverLifeCycle, "", "", "", null,
        messageAttribs);

    // When the control flag is zero, the error is stored only if a sessions object exists for this
    // context.
    CLCServerApplicationSessions thisServersSessions = AdminHelper.getAllAppSessions(servletContext);
    if ((FileUploadServlet.controlFlag != 0) || (thisServersSessions != null)) {
      thisServersSessions.setSevereApplicationInitializationError(e);
    }
  }

  private void logStartup(ServletContext servletContext) {
    Log.entering(CLCServletContextListener.class.getName(), Operations.OperationsLogged.serverLifeCycle, "", "", "", null,
        ProgramInfo.getProductName() + STRINGS[3] + servletContext.getServerInfo());
  }

  /**
   * With flag zero, debugMode acts as a run-once guard: it starts true, is cleared at the end, and
   * a later call returns at once. With a nonzero flag, the guard and the one-time steps are
   * skipped, and the method stops after plugin class registration.
   */
  private void initializeServices(ServletContext context) throws Exception {
    int flag = FileUploadServlet.controlFlag;
    if(flag == 0) {
      // the services are initialized only once
      if (!debugMode) {
        return;
      }
      System.out.println(STRINGS[5]);
      enableSoapFaultStackTraces();
      registerEnumPersistenceDelegates();
      printStartupInfo();
    }
    // License settings are loaded from the local settings store before any service that might
    // check the license.
    LicenseSettings settings = new LicenseSettings(PersistenceFactory.getLocalSettingsManager().getLicenseSettings());
    LicenseManager2.getInstance().setLicenseSettings(settings);
    ServerConfigurationHelper.initialize(context, ServerCommandManagerImpl.getInstance());
    Log.init();
    // Called only so that the singleton exists; the returned instance is discarded.
    GrantManager.getInstance();
    Object object = null;
    ServerSession serverSession = new ServerSession();
    // Registering against Object.class covers exceptions of every type, since all classes extend
    // Object.
    serverSession.getExceptionHandlerRegister().registerHandler(Object.class,
        new DefaultServerExceptionHandler(context));
    serverSession.createPluginRegistrants();
    serverSession.getPluginManager().registerDeveloperClasses();
    // Plugin jars are skipped when the product id equals STRINGS[6].
    boolean skipPluginJars = ProgramInfo.getProductId().equals(STRINGS[6]);
    if(flag != 0) {
      // On this path debugMode takes the skip result, so the run-once guard may or may not be
      // armed for the next call.
      debugMode = skipPluginJars;
      return;
    }
    if(flag == 0 && !skipPluginJars) {
      serverSession.getPluginManager().registerPluginJars();
    }
    // Plugin installation and loading follow registration, so that the registered developer
    // classes and jars are already known.
    serverSession.installClcObjectPlugins();
    serverSession.loadImportPlugins();
    serverSession.loadExportPlugins();
    serverSession.installRegistrants();
    SlaveNodeManagerImpl.getInstance();
    // ModelService gets the fully set-up serverSession, so it has to come after all the plugin
    // steps.
    ModelService.initialize(context, serverSession);
    ProcessService.getInstance(context);
    SafeFileManager.getInstance();
    boolean skipGridDeployment = ProgramInfo.getProductId().equals(STRINGS[4]);
    if(flag == 0 && !skipGridDeployment) {
      // The manager is constructed but not stored.
      new GridDeploymentManager(serverSession);
    }
    // Arguments are 2 * 60 * 1000 = 120000 and 60 * 1000 = 60000, and the field keeps the checker
    // referenced after start.
    pauseChecker = new PauseChecker(2 * 60 * 1000, 60 * 1000);
    pauseChecker.start();
    // Clearing the flag marks initialization as done, so the next call with a zero control flag
    // returns early.
    debugMode = false;
  }

  /**
   * Writes program and platform details to stdout once, during the first initialization.
   */
  private void printStartupInfo() {
    ProgramInfo.printProgramInfo(System.out);
    Platform.printPlatformInfo(System.out);
  }

  private void enableSoapFaultStackTraces() {
    // Sets the static JAX-WS runtime flag so that SOAP faults built afterwards capture stack
    // traces.
    SOAPFaultBuilder.captureStackTrace = true;
  }

  /**
   * The encoder writes into a memory buffer and encodes nothing; it serves only to call
   * setPersistenceDelegate for each listed enum type, all sharing one EnumPersistenceDelegate
   * instance.
   */
  private static void registerEnumPersistenceDelegates() {
    XMLEncoder encoder = new XMLEncoder(new ByteArrayOutputStream());
    EnumPersistenceDelegate delegate = new EnumPersistenceDelegate();
    encoder.setPersistenceDelegate(DataBaseType.class, delegate);
    encoder.setPersistenceDelegate(SerializationPolicy.class, delegate);
    encoder.setPersistenceDelegate(ServerConfigurationModule.class, delegate);
    encoder.setPersistenceDelegate(ServerState.class, delegate);
    encoder.setPersistenceDelegate(ServerPluginManagementParameters.Operation.class, delegate);
    encoder.setPersistenceDelegate(UserArgumentType.class, delegate);
    encoder.setPersistenceDelegate(Operations.OperationsLogged.class, delegate);
    encoder.setPersistenceDelegate(ClcUrlParsedType.class, delegate);
    encoder.setPersistenceDelegate(GridType.class, delegate);
    encoder.setPersistenceDelegate(KeyType.class, delegate);
    encoder.setPersistenceDelegate(ContextSubstitutes.class, delegate);
    encoder.setPersistenceDelegate(ThinPluginClassification.class, delegate);
  }

  /**
   * Sums the per-session removals over all user application sessions, stopping after the first
   * session when the control flag is nonzero; with no sessions the result is 0.
   */
  private int removeTerminatedProcesses(ServletContextEvent event) {
    int flag = FileUploadServlet.controlFlag;
    CLCServerApplicationSessions sessions = AdminHelper.getAllAppSessions(event.getServletContext());
    CLCServerApplicationSession[] appSessions = sessions.getUserApplicationSessions();
    int processCount = 0;
    for (int i = 0; i < appSessions.length; ++i) {
      processCount += removeTerminatedSessionProcesses(appSessions[i]);
      if(flag != 0) {
        break;
      }
    }
    return processCount;
  }

  /**
   * Only processes whose getClcProcess().isDone() is true are removed, and each success adds one
   * to the count. When the control flag is nonzero, the method returns 0 before examining any
   * process.
   */
  private int removeTerminatedSessionProcesses(CLCServerApplicationSession session) {
    int flag = FileUploadServlet.controlFlag;
    CLCServerProcessHolder[] userProcesses = session.getUserProcesses();
    int processCount = 0;
    for (int i = 0; i < userProcesses.length; ++i) {
      CLCServerProcessHolder processHolder = userProcesses[i];
      if(flag != 0) {
        return processCount;
      }
      boolean processIsDone = processHolder.getClcProcess().isDone();
      if(processIsDone) {
        // Any of the three removal exceptions leaves the process registered and keeps it out of
        // the count.
        try {
          ProcessService.getInstance().doRemoveTerminatedProcess(session, processHolder.getProcessId());
          ++processCount;
        } catch (ProcessStillRunningException ignored) {
          // the process is left in place
        } catch (ProcessNotFoundException ignored) {
          // the process is left in place
        } catch (ServiceException e) {
          // the process is left in place
        }
      }
    }
    return processCount;
  }

  /**
   * A {@link PersistenceDelegate} for enums.
   */
  static class EnumPersistenceDelegate extends PersistenceDelegate {

    /**
     * Decoded at class load with this class's own mask cycle; it becomes the method name used in
     * every instantiate expression.
     */
    private static final String factoryName = decode("");

    /*
     * XOR-decodes a masked string
     */
    private static String decode(String encoded) {
      // Same scheme as the outer decode but with different masks; for example, position 3 gives 3
      // % 5 = 3 and mask 80.
      char[] chars = encoded.toCharArray();
      for (int k = 0; k < chars.length; k++) {
        int mask;
        switch (k % 5) {
          case 0:
            mask = 50;
            break;
          case 1:
            mask = 28;
            break;
          case 2:
            mask = 99;
            break;
          case 3:
            mask = 80;
            break;
          default:
            mask = 6;
            break;
        }
        chars[k] = (char) (chars[k] ^ mask);
      }
      return new String(chars).intern();
    }

    /**
     * An enum constant can only be reused if it is the very same object, so identity replaces the
     * default comparison.
     */
    @Override
    protected boolean mutatesTo(Object oldInstance, Object newInstance) {
      return oldInstance == newInstance;
    }

    /**
     * Describes the constant as a call on its class, named factoryName, with the constant's name
     * as the only argument; for a constant named RED, the argument array is {"RED"}.
     */
    @Override
    protected Expression instantiate(Object oldInstance, Encoder out) {
      Enum<?> e = (Enum<?>) oldInstance;
      return new Expression(e, e.getClass(), factoryName, new Object[]{e.name()});
    }
  }

}
