/*
 * Runs one grid job on a worker node. It polls the folder named by the first argument for the
 * serialized job requests, then boots a server environment under a file lock shared with other
 * workers in the working directory. It runs each request, waits for the processes and writes their
 * outputs and status back to that folder. Any throwable becomes a process reflection that carries
 * the serialized exception, so the caller still gets a status file. The JVM exits with 64 on a
 * missing argument, 70 on any failure or process exception, else 0.
 */
package com.zalvevio.server.grid;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.license.LicenseInvalidException;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.pipeline.AssignedResources;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.installer.FontConfigTester;
import com.zalvevio.server.ServerBootstrap;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.command.execution.CommandExecutionRequest;
import com.zalvevio.server.model.command.request.BareCommandExecutionRequest;
import com.zalvevio.server.services.AdminHelper;
import com.zalvevio.server.services.InformationService;
import com.zalvevio.server.services.ProcessService;
import com.zalvevio.server.services.remote.LocalServletRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CLCGridworker {
	
	public static void main(String[] args) {
		int exitCode = 0;
		String serverConfHomeDir = null;
		// The working directory holds the startup lock file and, below it, the licenses folder
		// read by the license center.
		final File grid = new File(System.getProperty("user.dir"));
		List<ClcProcessReflection> reflections = null;
		UserSessionHelper usHelper = null;
		// Handed to UserSessionHelper and counted down in the finally block just before the forced
		// exit.
		final CountDownLatch serverShutdownWaitLatch = new CountDownLatch(1);
		try {
			if (args.length < 1) { // forgot the conf home...
				System.out.println("This application is an integrated part of a CLC bio server product");
				// System.exit does not return, so the finally block is skipped and no status file
				// is written for usage errors.
				System.exit(64); // command line usage error
			}
			
			String confHomePath = args[0];
			if (confHomePath == null || confHomePath.length() <= 0) {
				System.err.println("Missing path argument. Please specify path to folder containing current job parameters");
				System.exit(64); // command line usage error
			} else {
				serverConfHomeDir = confHomePath;
			}
			
			// Only the exact value "true" enables redirection; output.log and error.log are
			// created in the job folder, and a failure here is printed but does not stop the job.
			if (System.getProperty("redirectlog", "false").equals("true")) {
				try {
					System.out.println("Redirecting logs to: " + serverConfHomeDir);
					PrintStream stdout = new PrintStream(new FileOutputStream(serverConfHomeDir + File.separatorChar + "output.log"));
					System.setOut(stdout);
					
					PrintStream stderr = new PrintStream(new FileOutputStream(serverConfHomeDir + File.separatorChar + "error.log"));
					System.setErr(stderr);
				} catch (Exception ex) {
					System.err.println("Unable to redirect stdout/stderr");
					ex.printStackTrace();
				}
			}
			
			// Check that fontconfig is present
			if (FontConfigTester.isFontConfigMissing()) {
				throw new ServiceException("Required package 'fontconfig' not found. Please make sure fontconfig is installed together with at least one font package (for example dejavu-sans-font)");
			}
			
			// try to get hold of the job request
			long start = System.currentTimeMillis();
			List<BareCommandExecutionRequest> bareCommandExecutionRequests = null;
			// Any deserialization failure counts as "not there yet": it retries every 3 seconds,
			// and once more than one hour has passed since start the ServiceException reaches the
			// outer catch, which records it in the status file.
			while (true) {
				try {
					bareCommandExecutionRequests = JobRequestPersister.deserializeRequest(serverConfHomeDir);
					break; // Success!
				} catch (Exception ex) {
					System.err.println("Job request not retry, retrying in a bit");
					final long maxWaitTime = TimeUnit.HOURS.toMillis(1);
					if (System.currentTimeMillis() > start + maxWaitTime) {
						throw new ServiceException("GridWorker has waited for more than 1 hour for job request to arrive, giving up");
					}
				}
				//or else wait a bit
				Thread.sleep(3000);
			}
			List<UserSession> userSessions = null;

			LocalServletRequest request = null;
			ServletContextStub context = null;
			// Try-with-resources closes the lock file even when bootstrap throws, so a failed
			// start cannot leave other workers waiting on this lock.
			try (StartupLock lock = new StartupLock(grid)) {
				lock.lock();
				// Set the location of the server configuration to the location used by the grid job files.
				ServerConfigurationHelper.setServerConfHomePathRuntimeOverride(serverConfHomeDir);
				// Optional system property; it is applied after the configuration home override so
				// the cluster configuration being changed is the one read from the job folder.
				if( null != Integer.getInteger("max.concurrent.jobs.on.node")) {
					Integer jobProcesses = Integer.getInteger("max.concurrent.jobs.on.node");
					SlaveNodeManagerConfiguration conf = (SlaveNodeManagerConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_CLUSTER);
					conf.getThisNode().setMaxConcurrentJobsOnNode(jobProcesses);
				}
				System.out.println(ProgramInfo.getProductName() + " " + ProgramInfo.getVersionString());
				if (ProgramInfo.isBeta()) {
					// An expired beta aborts with a plain Exception, which ends in exit code 70
					// with the message in the status file.
					if (ProgramInfo.isBetaExpired()) {
						String beta = "Beta period expired on: " + ProgramInfo.getBetaExpireDate();
						System.out.println(beta);
						throw new Exception(beta);
					} else {
						System.out.println("Beta period will expire on: " + ProgramInfo.getBetaExpireDate());
					}
				}

				// Initialize licensing
				LmxCenter.initInstance(ProgramInfo.getFeatureSet(), ProgramInfo.getMajorVersion(), ProgramInfo.getMinorVersion(), System.getProperty("user.dir") + File.separator + "licenses" + File.separator);

				userSessions = new ArrayList<>(bareCommandExecutionRequests.size());
				
				String confPath = System.getProperty("user.dir");
				context = new ServletContextStub(confPath);
				request = new LocalServletRequest();
				
				List pluginSummaries = PluginListPersister.deserializePluginList(serverConfHomeDir);
				ServerBootstrap.startGridWorker(context, pluginSummaries, lock);
				
				// The first request's credentials create the application session while still under
				// the lock; an empty request list throws here and is reported like any other
				// failure.
				BareCommandExecutionRequest anyReq = bareCommandExecutionRequests.get(0);
				AdminHelper.getCreateUserAppSession(context, anyReq.getPassword(), anyReq.getUsername());
				
				// Released explicitly so other workers can begin their startup while this one runs
				// its jobs; close afterwards only closes the file.
				lock.release();
			}
			ProcessService processService = ProcessService.getInstance();
			// Every request is version-checked before it runs; a mismatch aborts this and all
			// later requests, although earlier ones have already been submitted.
			for (BareCommandExecutionRequest commandExecutionRequest : bareCommandExecutionRequests) {
				checkServerFacadeCompatibility(commandExecutionRequest);
				UserSession ret = executeCommand(processService, context, request, commandExecutionRequest);
				userSessions.add(ret);
			}
			usHelper = new UserSessionHelper(userSessions, context, serverShutdownWaitLatch);
			Thread.sleep(1000);
			usHelper.waitForProcessesTermination(false, true, serverConfHomeDir);
			reflections = usHelper.getProcessReflections();
			List<ServerCommandOutput> commandOutputList = usHelper.getProcessOutputs();
			JobResultPersister.serializeProcessOutput(commandOutputList, serverConfHomeDir);
			// Outputs are already persisted at this point; a single process exception is enough to
			// make the exit code 70.
			for (ServerCommandOutput commandOutput : commandOutputList) {
				List<?> exceptions = commandOutput.getProcessStatus().getProcessExceptions();
				if (!exceptions.isEmpty()) {
					exitCode = 70;
					break;
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			// When no reflections exist yet, a placeholder marked done at 100% progress with an
			// empty exception list is created, so the exception below always has a first
			// reflection to attach to.
			if (reflections == null || reflections.size() <= 0) {
				reflections = new ArrayList<>(1);
				ClcProcessReflection reflection = new ClcProcessReflection();
				reflection.setCreationTime(System.currentTimeMillis());
				reflection.setDone(true);
				reflection.setExecutingServerDescription("Grid Worker");
				reflection.setJobStartTime(System.currentTimeMillis());
				reflection.setProgress(100);
				List creationException = new ArrayList<>(1);
				reflection.setProcessExceptions(creationException);
				reflections.add(reflection);
			}
			List exceptions = reflections.get(0).getProcessExceptions();
			ExceptionSerializer converter = new ExceptionSerializer(BaseImplementationProvider.getInstance());
			exceptions.add(converter.createSerializableException(ex));
			// License failures additionally get a readable status description for the client.
			if (ex instanceof LicenseInvalidException) {
				reflections.get(0).setStatusDescription("No valid license found. Contact your license administrator.");
			}
			
			exitCode = 70; // internal software error
			List<ServerCommandOutput> commandOutputList = new ArrayList<>();

			// If exception thrown outside of actual job execution, we may
			// have not set the command outputs. It is therefore necessary to
			// make sure the output file is still written, so exceptions can
			// be conveyed to the client.
			try {
				JobResultPersister.serializeProcessOutput(commandOutputList, serverConfHomeDir);
			} catch (IOException serializationError) {
				serializationError.printStackTrace();
			}
		} finally {

			// Runs on success and failure alike; the status is written after terminated processes
			// are removed, and errors here are only printed so the exit still happens.
			try {
				if (usHelper != null) {
					usHelper.removeTerminatedProcesses();
				}
				JobResultPersister.serializeProcessStatus(reflections, serverConfHomeDir);
			} catch (Exception reflectionError) {
				reflectionError.printStackTrace();
			}
			serverShutdownWaitLatch.countDown();
			// Shut down the JVM forcefully
			System.exit(exitCode);

		}
	}
	
	/**
	 * Equal facade versions pass silently; otherwise the message names which side is older, for
	 * example worker 5 with request 6 reports an older worker, worker 7 with request 6 a newer
	 * one.
	 */
	private static void checkServerFacadeCompatibility(BareCommandExecutionRequest commandExecutionRequest) throws ServiceException {
		long serverFacadeVersion = InformationService.getServerInformation().getServerFacadeVersion();
		long requestOriginServerFacadeVersion = commandExecutionRequest.getRequestOriginServerFacadeVersion();
		if (serverFacadeVersion == requestOriginServerFacadeVersion) {
			return;
		}
		if (serverFacadeVersion < requestOriginServerFacadeVersion) {
			throw new ServiceException("The Grid Worker is older than the CLC Server; The grid worker set up for this Grid Job, has version " + serverFacadeVersion + " but the server from which the Job request originated has version " + requestOriginServerFacadeVersion + ". Please redeploy the Grid Worker from the current CLC Server.");
		} else {
			throw new ServiceException("The Grid Worker is newer than the CLC Server; The grid worker set up for this Grid Job, has version " + serverFacadeVersion + " but the server from which the Job request originated has version " + requestOriginServerFacadeVersion + ". Please redeploy the Grid Worker from the current CLC Server.");
		}
	}

	/**
	 * Gets or creates the application session for the request's credentials, wraps the bare
	 * request with the local request's session id and remote address, assigns the machine's
	 * processor count, submits it and pairs the returned command id with the session.
	 */
	private static UserSession executeCommand(ProcessService processService, ServletContextStub context, LocalServletRequest request, BareCommandExecutionRequest commandExecutionRequest) throws ServiceException {

		CLCServerApplicationSession appSession = AdminHelper.getCreateUserAppSession(context, commandExecutionRequest.getPassword(), commandExecutionRequest.getUsername());

		CommandExecutionRequest commandExecutionRequest2 = new CommandExecutionRequest(request.getSession(false).getId(), request.getRemoteAddr(), appSession, context, commandExecutionRequest.getCommandExecutionRequest(), null);

		commandExecutionRequest2.getCommandReference().getCommandParameters().getExecutionEnvironment()
				.setAssignedResources(new AssignedResources(false, Platform.getMaxProcessorCount()));

		String commandID = processService.execute(commandExecutionRequest2);
		return new UserSession(commandID, appSession);
	}

    /**
     * Prevents multiple processes from starting the grid worker environment at the same time.
     */
	private static class StartupLock implements AutoCloseable  {

        /**
         * Opened on construction in "rws" mode, which creates the lock file if it does not exist.
         */
        private RandomAccessFile randomAccessFile;

        /**
         * Non-null exactly while this instance holds the lock; lock and release test it to stay
         * idempotent.
         */
        private FileLock fileLock;
        private File lockFile;

        public StartupLock(File rootDir) throws FileNotFoundException {
            lockFile = new File(rootDir, "lock");
            randomAccessFile = new RandomAccessFile(lockFile, "rws");
        }

        /**
         * Polls a non-blocking tryLock every 500 ms until the lock is acquired, so it can wait
         * indefinitely; an interrupt is ignored and polling continues, and calling it while
         * already locked returns at once.
         */
        public void lock() throws IOException {
            while (true) {
                if(fileLock != null) {
                    return;
                }
                try {
                    fileLock = randomAccessFile.getChannel().tryLock();
                    if(fileLock != null) {
                        return;
                    }
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }
        }

        /**
         * Clearing the field after releasing lets a second call do nothing and lets lock acquire
         * again later.
         */
        public synchronized void release() throws IOException {
            if(fileLock == null) return;
            fileLock.release();
            fileLock = null;
        }

        /**
         * Releases the lock, then closes the file, ignoring IOExceptions from both; nulling the
         * file makes a repeated close a no-op.
         */
        @Override public synchronized void close() throws Exception {
            try {
                release();
            } catch (IOException e) {
                // Do nothing
            }
            if(randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    // Do nothing
                } finally {
                    randomAccessFile = null;
                }
            }
        }

    }

}
