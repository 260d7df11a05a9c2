/*
 * Starts and stops the server inside the servlet container. On start it points the settings and
 * license folders at the process working directory, initializes licensing, boots the server
 * through ServerBootstrap and writes a startup audit entry. An exception in these steps is logged,
 * flagged through AdminHelper and audited instead of propagating. The manager servlet is then
 * added by class name whether or not startup succeeded. On shutdown it logs the exit, stops the
 * shared thread factory and closes the log last.
 */
package com.zalvevio.server.servlet;

import com.zalvevio.api.base.framework.FeatureSet;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.clc.base.util.AlreadyStoppedException;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.base.util.ClcThreadFactorySingleton;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.log.Operations;
import com.zalvevio.server.ServerBootstrap;
import com.zalvevio.server.log.LogFactory;
import com.zalvevio.server.model.license.ServerLicenseDelegate;
import com.zalvevio.server.services.AdminHelper;
import com.zalvevio.server.services.InformationService;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRegistration;

	public class CLCServletContextListener implements ServletContextListener {

	    private final char fileSeparator = File.separatorChar;

	    @Override
	    public void contextDestroyed(ServletContextEvent servletContextEvent) {
	        String message = ProgramInfo.getProductName() + " shut down by " + servletContextEvent.getServletContext().getServerInfo();
	        String filler = "";
	        // The exit entry is written before the thread factory stops and the log closes, so it
	        // is recorded while logging is still open.
	        LogFactory.exiting(CLCServletContextListener.class.getName(), Operations.OperationsLogged.serverLifeCycle, "", "", "", message, filler);
	        System.out.println(message + " " + filler);
	        try {
	            ClcThreadFactorySingleton.instance().shutdown();

	        } catch (AlreadyStoppedException e) {
	            // A factory that is already stopped is only reported, so LogFactory.close still
	            // runs.
	            System.err.println("ClcThreadFactorySingleton had already been shut down");
	            e.printStackTrace();
	        }
	        LogFactory.close();
	    }

	    @Override
	    public void contextInitialized(ServletContextEvent servletContextEvent) {
	        ServletContext context = servletContextEvent.getServletContext();
	        // The settings path ends with a separator, for example /opt/app/settings/ when the
	        // working directory is /opt/app.
	        ProgramInfo.setSettingsDir(System.getProperty("user.dir") + fileSeparator + "settings" + fileSeparator);
	        try {
	            LmxCenter.initInstance(ProgramInfo.getFeatureSet(), ProgramInfo.getMajorVersion(), ProgramInfo.getMinorVersion(), System.getProperty("user.dir") + fileSeparator + "licenses" + fileSeparator);
	            // Only the GENOMICS_SERVER feature set gets the server license delegate as
	            // resolver; other feature sets keep whatever resolver initInstance installed.
	            if (ProgramInfo.getFeatureSet().equals(FeatureSet.GENOMICS_SERVER)) {
	                LmxCenter.getInstance().replaceResolver(new ServerLicenseDelegate(LmxCenter.getInstance()));
	            }
	            initializeCLCServer(context);
	        } catch (Exception e) {
	            reportInitFailure(context, e);
	        }
	        // Runs after the try block, so the manager servlet is registered even when
	        // initialization failed.
	        addManagerServlet(context);
	    }

	    private void addManagerServlet(ServletContext context) {
	        try {
	            // Loaded by name so that a missing or incompatible class is only logged
	            Class<? extends Servlet> clazz = Class.forName(getClass().getPackage().getName() + ".TomcatManagerServlet").asSubclass(Servlet.class);
	            try {
	                ServletRegistration.Dynamic dynamic = context.addServlet("managerServlet", clazz);
	                // Load-on-startup makes the container call the servlet's init, and that is
	                // where the engine manager attribute is registered.
	                dynamic.setLoadOnStartup(1);
	                context.log("Manager servlet added");
	            } catch (Exception e) {
	                context.log("Manager servlet addition error", e);
	            }
	        } catch (ClassCastException e) {
	            context.log("Manager servlet class not loadable", e);
	        } catch (ClassNotFoundException e) {
	            context.log("Manager servlet class not loadable", e);
	        } catch (NoClassDefFoundError e) {
	            context.log("Manager servlet class not loadable", e);
	        } catch (UnsupportedClassVersionError e) {
	            context.log("Manager servlet class not loadable", e);
	        } catch (Exception e) {
	            context.log("Manager servlet exception", e);
	        }
	    }

	    public void initializeCLCServer(ServletContext servletContext) throws Exception {
	        initializeServer(servletContext);
	        // Startup is logged only if startServer returns normally; an exception skips the log
	        // entry and reaches reportInitFailure through contextInitialized.
	        logStartup(servletContext);
	    }

	    private void reportInitFailure(ServletContext context, Exception e) {
	        context.log("Initialization of CLCServer failed", e);
	        AdminHelper.setSevereApplicationInitializationError(context, e);
	        // The audit list carries the failure message and a serializable form of the exception.
	        List<Serializable> list = new ArrayList<Serializable>();
	        list.add(ProgramInfo.getProductName() + " failed to start up inside " + context.getServerInfo());
	        ExceptionSerializer exceptionSerializer = new ExceptionSerializer(BaseImplementationProvider.getInstance());
	        list.add(exceptionSerializer.createSerializableException(e));
	        try {
	            // A NullPointerException on the first audit attempt triggers initHsqldb(false) and
	            // one retry. If the retry also fails, only the container log records the original
	            // exception.
	            LogFactory.entering(CLCServletContextListener.class.getName(), Operations.OperationsLogged.serverLifeCycle, "", "", "", null, list);
	        } catch (NullPointerException e1) {
	            try {
	                LogFactory.initHsqldb(false);
	                LogFactory.entering(CLCServletContextListener.class.getName(), Operations.OperationsLogged.serverLifeCycle, "", "", "", null, list);
	            } catch (Exception e2) {
	                context.log("Unable to Audit log Initialization exception", e);

	            }
	        }
	    }

	    private void logStartup(ServletContext context) {
	        List<Object> list = new ArrayList<Object>();
	        list.add(ProgramInfo.getProductName() + " starting up inside " + context.getServerInfo());
	        try {
	            // If server information cannot be read, the exception's text is logged in its
	            // place, so the startup entry is still written.
	            list.add(InformationService.getServerInformation());
	        } catch (ServiceException e) {
	            list.add("" + e);
	        }
	        LogFactory.entering(CLCServletContextListener.class.getName(), Operations.OperationsLogged.serverLifeCycle, "", "", "", null, list);
	    }

	    private void initializeServer(ServletContext context) throws Exception {
	        ServerBootstrap.startServer(context);
	    }
	}
