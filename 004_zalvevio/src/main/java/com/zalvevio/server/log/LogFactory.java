/*
 * Static front for audit logging: initHsqldb or initNull must run first to place a backend in the
 * shared implementation field, and every logging, query, delete and close call is then forwarded
 * to that backend. Both backends are loaded by class name and created through their no-argument
 * constructors by reflection. The convenience overloads wrap single objects into one-element lists
 * and fill in an empty comment and a null server name or holder before delegating.
 */
package com.zalvevio.server.log;

import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.log.LogEntry;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.client.thin.model.log.LogQueryResult;
import com.zalvevio.client.thin.model.log.Operations;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The class should be used for all audit log access statically.
 * The inner auditing is handled by an implementation class derived from the Log interface.
 */
public class LogFactory
{

	/**
	 * Shared by all static methods; it stays null until an init method succeeds, so a forwarding
	 * call made before that throws NullPointerException.
	 */
	private static Log implementation;

	/**
	 * Creates the database backed backend and runs its protected init method with the flag; the
	 * field is assigned only after init returns, so a failed init leaves any earlier backend in
	 * place and surfaces as a RuntimeException.
	 */
	public static void initHsqldb( boolean useFrameDatabase )
	{
		try
		{
			Class<?> aLogClass = Class.forName( "com.zalvevio.server.log.LogHsqldbImpl" );
			Constructor<?> someConstructor = aLogClass.getDeclaredConstructor();
			Log someLog = (Log) someConstructor.newInstance();
			// The init parameter is a primitive boolean, so the lookup has to use boolean.class;
			// Boolean.class would not match it.
			Method anInitMethod = aLogClass.getDeclaredMethod( "init", boolean.class );
			anInitMethod.invoke( someLog, useFrameDatabase );
			implementation = someLog;
		}
		catch( ReflectiveOperationException | SecurityException | IllegalArgumentException exception )
		{
			throw new RuntimeException( "Internal server error. Failed to instantiate hsqldb audit log.", exception );
		}
	}

	/**
	 * Installs the backend whose methods record nothing, return an empty result from select and
	 * report zero deletions.
	 */
	public static void initNull()
	{
		try
		{
			implementation = (Log) Class.forName( "com.zalvevio.server.log.LogNull" ).getDeclaredConstructor().newInstance();
		}
		catch( ReflectiveOperationException | SecurityException | IllegalArgumentException exception )
		{
			throw new RuntimeException( "Internal server error. Failed to instantiate hsqldb audit log.", exception );
		}
	}

	/**
	 * The null application server name makes the database backend keep commandName as the entry's
	 * command name.
	 */
	public static void entering( String commandName, Operations.OperationsLogged operation, String use, String server, String client, List<Object> objectsIn, List<Object> objectsOut )
	{
		entering( commandName, operation, use, server, client, "", objectsIn, objectsOut, null) ;
	}

	public static void entering( String commandName, Operations.OperationsLogged operation, String use, String server, String client, String comment, List<Object> objectsIn, List<Object> objectsOut, String applicationServerName )
	{
		implementation.entering( commandName, operation, use, server, client, comment, objectsIn, objectsOut, applicationServerName );
	}

	/**
	 * Chosen over the list overload only when the static argument types are not List; it goes
	 * straight to the backend's single-object form, without a comment.
	 */
	public static void entering( String commandName, Operations.OperationsLogged operation, String use, String server, String client, Object objectsIn, Object objectsOut )
	{
		implementation.entering( commandName, operation, use, server, client, objectsIn, objectsOut );
	}

	/**
	 * Wraps each object into a one-element list. When objectsIn is a ServerCommandReference, its
	 * name becomes the application server name; otherwise an empty string is passed on.
	 */
	public static void entering( String commandName, Operations.OperationsLogged operation, String use, String server, String client, String comment, Object objectsIn, Object objectsOut )
	{
		List<Object> objectsInList = new ArrayList<Object>();
		List<Object> objectsOutList = new ArrayList<Object>();

		String applicationServerName = "";

		if( objectsIn instanceof ServerCommandReference )
		{
			applicationServerName = ( (ServerCommandReference) objectsIn ).getName();
		}

		objectsInList.add( objectsIn );
		objectsOutList.add( objectsOut );
		entering( commandName, operation, use, server, client, comment, objectsInList, objectsOutList, applicationServerName );
	}


	/**
	 * The empty comment and null holder make the database backend keep commandName.
	 */
	public static void exiting( String commandName, Operations.OperationsLogged operation, String use, String server, String client, List<Object> objectsIn, List<Object> objectsOut )
	{
		exiting( commandName, operation, use, server, client, "", objectsIn, objectsOut, null );
	}

	public static void exiting( String commandName, Operations.OperationsLogged operation, String use, String server, String client, String comment, List<Object> objectsIn, List<Object> objectsOut, CLCServerProcessHolder holder )
	{
		implementation.exiting( commandName, operation, use, server, client, comment, objectsIn, objectsOut, holder );
	}

	/**
	 * Unlike the matching entering overload, this one wraps the objects itself and reaches the
	 * nine-argument exiting with an empty comment and a null holder.
	 */
	public static void exiting( String commandName, Operations.OperationsLogged operation, String use, String server, String client, Object objectsIn, Object objectsOut )
	{
		List<Object> objectsInList = new ArrayList<Object>();
		List<Object> objectsOutList = new ArrayList<Object>();
		objectsInList.add( objectsIn );
		objectsOutList.add( objectsOut );
		exiting( commandName, operation, use, server, client, "", objectsInList, objectsOutList, null );
	}


	/**
	 * Query, insert, delete and close are forwarded unchanged, so their results and exceptions
	 * come from whichever backend init installed.
	 */
	public static LogQueryResult select( LogQuery query, CLCServerApplicationSession session ) throws ParseException
	{
		return implementation.select( query, session );
	}

	public static void addLog( LogEntry logentry )
	{
		implementation.addLog( logentry );
	}

	public static int delete( LogQuery query )
	{
		return implementation.delete( query );
	}

	public static void close()
	{
		implementation.close();

	}

}
