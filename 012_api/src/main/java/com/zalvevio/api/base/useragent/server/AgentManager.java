/*
 * Creates and caches user agent facades, and starts commands as other operating system users. The
 * agent classes are loaded by reflection from fixed class names. A single local agent is created
 * once and then kept. One shared remote agent is rebuilt whenever it is destroyed. Per-user remote
 * agents live in a map keyed by user name. On Linux, the launch step talks to an external helper
 * through numbered files in the temp directory: it waits for the output file and then writes the
 * password to the input file.
 */
package com.zalvevio.api.base.useragent.server;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.useragent.UserAgentException;
import com.zalvevio.api.base.util.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;

public class AgentManager {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, AgentManager.class);

	/**
	 * Entries for destroyed agents stay in the map until addUserAgent overwrites them for the same
	 * user.
	 */
	static private Map<String, AgentFacade> userJVM = new HashMap<String, AgentFacade>(); 

	static private AgentFacade localAgent = null; 
	static private AgentFacade remoteAgent = null; 

	public static AgentFacade getAgent() throws UserAgentException {

		// A live shared agent is reused; otherwise a new one is built with empty user and password
		// and replaces the cached one.
		if (remoteAgent != null && !remoteAgent.isDestroyed())
			return remoteAgent; 

		remoteAgent = createRemoteUserAgent("",""); 
		return remoteAgent; 
	}

	public static AgentFacade getAgent(String user) {
		// Returns null both for unknown users and for users whose agent is destroyed; it never
		// creates an agent.
		if (userJVM.containsKey(user) && !userJVM.get(user).isDestroyed())
			return userJVM.get(user); 
		else 
			return null; 
	}

	public static AgentFacade getLocalAgent() throws UserAgentException
	{
		// The local agent is never checked for destruction, so the first instance is returned on
		// every later call.
		if (localAgent != null)
			return localAgent; 

		Class clazz;
		try {
			clazz = Class.forName("com.zalvevio.api.base.useragent.server.AgentFacadeLocalImpl");
			AgentFacade impl; 
			// Needs a no-argument constructor; a missing constructor, denied access or a
			// constructor that throws all end in the ReflectiveOperationException branch below.
			impl = (AgentFacade)clazz.getDeclaredConstructor().newInstance();

			if (impl == null)
				throw new UserAgentException("Error in casting to right class"); 
			else 
			{				
				localAgent = impl; 
				return impl;
			}
		} catch (ClassNotFoundException e) {
			throw new UserAgentException("Could not find class that should be in useragent project", e); 
		} catch (ReflectiveOperationException e) {
			throw new UserAgentException(e.getMessage(), e); 
		}
	}

	public static AgentFacade addUserAgent(String user, String pass) throws UserAgentException {
		// A live agent is returned without comparing the password, so a later call with a
		// different password still gets the existing agent.
		if (userJVM.containsKey(user) && !userJVM.get(user).isDestroyed())
			return userJVM.get(user); 

		AgentFacade impl = createRemoteUserAgent(user,pass); 
		userJVM.put(user, impl); 
		return impl;
	}

	public static AgentFacade createRemoteUserAgent(String user, String pass) throws UserAgentException
	{
		Class clazz;
		try {
			clazz = Class.forName("com.zalvevio.api.base.useragent.server.AgentFacadeRemoteImpl");

			// Selects the public constructor taking two strings and passes user then password in
			// that order.
			Class[] partypes = new Class[2];
			partypes[0] = String.class; 
			partypes[1] = String.class; 
			Constructor ct = clazz
			.getConstructor(partypes);
			Object[] arglist = new Object[2];
			arglist[0] = user;
			arglist[1] = pass;
			Object retobj = ct.newInstance(arglist);
			AgentFacade impl = (AgentFacade)retobj;

			if (impl == null)
				throw new UserAgentException("Error in casting to right class"); 
			else 
				return impl;
		} catch (ClassNotFoundException e) {
			throw new UserAgentException("Could not find class that should be in useragent project", e); 
		} catch (InstantiationException e) {
			throw new UserAgentException(e.getMessage(), e); 
		} catch (IllegalAccessException e) {
			throw new UserAgentException(e.getMessage(), e); 
		} catch (SecurityException e) {
			throw new UserAgentException(e.getMessage(), e); 
		} catch (NoSuchMethodException e) {
			throw new UserAgentException(e.getMessage(), e); 
		} catch (IllegalArgumentException e) {
			throw new UserAgentException(e.getMessage(), e);
		} catch (InvocationTargetException e) {
			throw new UserAgentException(e.getMessage(), e);
		} 
	}

	/**
	 * Logs a warning and returns null instead of throwing when the temp directory cannot be
	 * determined.
	 */
	public static String getTempDir(){
		try {
			File tmp = FileUtil.getTempDir();
			return tmp.getAbsolutePath(); 
		} catch (Exception e1) {
			LOGGER.warn("Problem identifying temporary directory", e1); 
		}
		return null; 
	}

	public static File findExec(String executable)
	{
		// Checks paths relative to the working directory in this order, and the first that exists
		// wins: if both exec/x and x exist, exec/x is returned.
		File loc1 = new File("exec/" + executable);
		File loc2 = new File("../useragent/exec/" + executable);
		File loc3 = new File(executable);

		if (loc1.exists())
			return loc1;
		else if (loc2.exists())
			return loc2;
		else if (loc3.exists())
			return loc3; 

		return null; 
	}

	/**
	 * Runs the command in background as the given user using the program CPAU.
	 * 
	 * @param username
	 * @param password
	 * @param cmd
	 * @throws Exception
	 */
	public static void launchCommandAsUserWindows(String username, String password, String cmd) throws Exception
	{
		// Assume useragent is on same level as this project
		String  cpau = ".." + File.separator + "useragent" +  File.separator + "exec" + File.separator + "CPAU.exe"
		+ "  -u " + username + " -p " +  password + " -hide -lwp  -ex \"" + cmd + "\"";

		// Masks the password only where it appears between " -p " and a space, which is how the
		// command line above builds it.
		System.out.println(cpau.replace(" -p " + password + " ", " -p **** ")); 

		Process p;
		p = Runtime.getRuntime().exec(cpau);
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = br.readLine(); 
		// Blocks until the helper closes its standard output, echoing each line to the console.
		while (line != null) {
			System.out.println(line); 
			line = br.readLine(); 
		}

	}
	
	private static Random rand = new Random(); 

	/**
	 * Same as above but using the empty program to log in through su. The command
	 * gets an id, used to name the files that the command reads input from and
	 * writes output to. The password is then sent as input to the command.
	 * 	 
	 * @param user
	 * @param pass
	 * @param cmd
	 * @throws Exception
	 */
	public static void launchCommandAsUserLinux(String user, String pass, String cmd) throws Exception
	{
		File tmp = FileUtil.getTempDir(); 
		
		// The input and output files share this id: id 42 gives out42 and in42.
		int fileID= rand.nextInt(9999999);

		String fileOut = tmp.getAbsolutePath() + File.separator + "out" + fileID;
		String fileIn = tmp.getAbsolutePath() + File.separator + "in" + fileID;

		Process p;
		// Commands are typed into a running bash process, so the shell expands the quoted
		// arguments written below.
		p = Runtime.getRuntime().exec("bash");
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));

		String emptyStart = "./exec/empty-ia32-linux -f -i " +  fileIn +
		" -o " + fileOut + " su " + shellQuote(user) + " -c " + shellQuote(cmd) + "\n";

		out.write(emptyStart);
		out.flush();

		int tries = 40; 

		//Wait until outfile created
		while (!new File(fileOut).exists())
		{
			// Polls every 500 ms for 40 tries, so it gives up after about 20 seconds.
			Thread.sleep(500); 
			if (tries == 0)
				throw new Exception("Error launching process. No outfile"); 
			tries--; 
		}
		// Runs concurrently with the rest of this method, reading the same output file.
		new OutputForwarder(new BufferedReader(new FileReader(fileOut)), user).start();

		//Wait for the command to be set up
		tries = 20; 
		InputStream tempIs = new FileInputStream(fileOut);

		try {
			// Waits until the output file holds at least 3 bytes, polling every 100 ms for up to
			// 20 tries, about 2 seconds.
			while (tries > 0 && tempIs.available() < 3)
			{				
				Thread.sleep(100); 
				tries--;			
			}
			if (tries == 0)
			{
				throw new Exception("Error launching process. No infile"); 
			}
		} finally {
			tempIs.close(); 
		}

		//Send in password, with single quotes escaped for the shell
		String quotedPass = pass == null ? null : pass.replace("'", "'\\''");
		// The helper reads this input file and passes its contents on as the reply to su.
		String emptyPass = "echo '" + quotedPass + "' > " + fileIn + "\n";
		out.write(emptyPass);
		out.flush();

	}

	private static String shellQuote(String value) {
		// Turns it's into 'it'\''s'; String.valueOf turns null into the text null, so the result
		// is 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Logs each line of the helper's output file as a warning tagged with the user. It stops at
	 * end of file or on any exception, which is logged.
	 */
	public static class OutputForwarder extends Thread {
		BufferedReader br; 
		String username; 
		public OutputForwarder(BufferedReader br, String username) {
			this.br = br; 
			this.username = username; 
		}
		public void run()
		{
			try
			{
				//Skip the command line
				br.readLine(); 
				String line = br.readLine();
				while (line != null) {
					LOGGER.warn("From agent with user '{}': {}", username, line); 
					line = br.readLine(); 
				}
			} catch (Exception e) {
				LOGGER.warn("Problem checking output", e); 
			}
		}

	}



}
