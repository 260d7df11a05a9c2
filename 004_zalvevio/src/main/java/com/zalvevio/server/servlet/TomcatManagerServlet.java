/*
 * On servlet initialization, registers an engine manager in the servlet context under
 * ServletEngineManager.ATTRIBUTE_KEY. Its reload first checks that a restart is possible, then
 * runs the platform's maintenance restart script as a separate process. The script receives the
 * launcher and suffix system properties as arguments.
 */
package com.zalvevio.server.servlet;

import com.zalvevio.api.base.tools.Platform;

import java.io.File;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

	/**
	 * Manager servlet that registers a {@link ServletEngineManager} able to
	 * restart the server through the maintenance restart script.
	 * 
	 */

	public class TomcatManagerServlet extends HttpServlet {
	    private static final long serialVersionUID = -2194265014220914944L;

	    private static final class TomcatManager implements ServletEngineManager {
	        public void reload() {
	            // A refusal reaches the caller of reload as an IllegalArgumentException before any
	            // process starts; a failure to start the process is only printed.
	            checkRestartAllowed();
	            String[] cmdArray = buildCommand();
	            try {
	                // inheritIO gives the script the server's standard streams, and reload returns
	                // without waiting for the script to finish.
	                new ProcessBuilder(cmdArray).inheritIO().start();
	            } catch (Throwable t) {
	                t.printStackTrace();
	            }
	        }

	        private String[] buildCommand() {
	            if (Platform.isWindows()) {
	                return new String[] { getRestartScript(), System.getProperty("zalvevio.launcher", "unknown"), System.getProperty("zalvevio.suffix", "") };
	            }
	            // Outside Windows the script runs through /bin/sh, so it needs no execute
	            // permission.
	            return new String[] { "/bin/sh", getRestartScript(), System.getProperty("zalvevio.launcher", "unknown"), System.getProperty("zalvevio.suffix", "") };
	        }

	        private String getRestartScript() {
	            String script;
	            if (Platform.isWindows()) {
	                script="maintenance/restart.bat";
	            } else { 
	                script="maintenance/restart.sh";
	            }
	            return script;
	        }

	        private void checkRestartAllowed() {
	            // The relative path resolves against the working directory, so the check passes
	            // only when the server runs from the folder that holds maintenance.
	            File script = new File(getRestartScript());
	            if ("eclipse".equals(System.getProperty("zalvevio.launcher"))) {
	                throw new IllegalArgumentException("Automated restart not possible in eclipse, please restart the master server and all job nodes manually");
	            }
	            // Restart needs zalvevio.launcher to be set and the script to exist.
	            if ((System.getProperty("zalvevio.launcher") == null) || !script.exists()) {
	                throw new IllegalArgumentException("Automated restart not possible, please restart the master server and all job nodes manually");
	            }
	        }
	    }

	    @Override
	    public void init(ServletConfig config) throws ServletException {
	        super.init(config);
	        TomcatManager t = new TomcatManager();
	        getServletContext().setAttribute(ServletEngineManager.ATTRIBUTE_KEY, t);
	        log("Tomcat servlet engine manager added");
	    }
	}
