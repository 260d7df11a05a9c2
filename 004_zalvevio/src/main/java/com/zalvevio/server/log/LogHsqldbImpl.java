/*
 * Audit log backend that writes each event through a dedicated logback logger to a daily rolling
 * file and, when it can be set up, to an HSQLDB file database appender that also serves queries
 * and deletions. init must run once before use: it builds the rolling file appender, then tries
 * the database, and if that throws ClassNotFoundException, SQLException or SecurityException it
 * adds a plain file appender instead; it can also start a background framing thread. Entry and
 * return methods build a LogEntry, set an error status when a returned object is a ThinException,
 * and emit it at debug level with an ENTRY or RETURN message. Without a database appender, select
 * returns one placeholder entry and delete returns -1.
 */
package com.zalvevio.server.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.AlreadyStoppedException;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.log.LogDBTable;
import com.zalvevio.client.thin.model.log.LogEntry;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.client.thin.model.log.LogQueryPeriod;
import com.zalvevio.client.thin.model.log.LogQueryResult;
import com.zalvevio.client.thin.model.log.Operations;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.log.framing.LogFramerBackgroundThread;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.tools.ThreadTool;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ClcObfuscationExclude
final class LogHsqldbImpl implements Log
{

	/**
	 * Status set on an entry when a ThinException is found among its returned objects; any other
	 * entry gets 0.
	 */
	private static final int ERROR_STATUS_CODE = 1000;
	/**
	 * Logger for the audit category, configured in init; every entry goes to its appenders only.
	 */
	private ch.qos.logback.classic.Logger auditLog;
	private static final String ENTRY = "ENTRY";
	private static final String RETURN = "RETURN";
	private static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.LifeCycle, Log.class );
	/**
	 * Stays null when the database could not be set up; select, delete and close test it to choose
	 * their fallback.
	 */
	private DBLogAppender dbAppender;
	private static final String IN_PROCESS_DB_DRIVER = "org.hsqldb.jdbcDriver";
	/**
	 * Appended to the database path with its dot replaced, so 1.2 gives the suffix 1-2.
	 */
	private static final double VERSION = 1.2;


	@SuppressWarnings("resource")
	protected void init( boolean useFrameDatabase )
	{
		auditLog = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger( "com.zalvevio.server.log.audit" );
	    LOGGER.info( "Initializing Audit log" );
	    LoggerContext lc = (LoggerContext) auditLog.getLoggerContext();
	    SimpleAuditlogLayout simpleLayout = new SimpleAuditlogLayout();
	    simpleLayout.setContext(lc);
	    simpleLayout.setPattern( "%d\t%l\t%o\t%u\t%i\t%pn\t%pi\t%s" );
	    simpleLayout.setElementNotFound( "-" );

	    RollingFileAppender rfAppender = new RollingFileAppender();
	    TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy();

	    rollingPolicy.setContext( lc );
	    // The %d{yyyy-MM-dd} token makes the rollover period one day, so the active audit.log is
	    // moved to a file named with its day at each date change, and at most 31 such files are
	    // kept.
	    rollingPolicy.setFileNamePattern( ServerConfigurationHelper.getCLCServerHomeConfFilePath() + "/audit.%d{yyyy-MM-dd}.log" );
	    // keep 31 days' worth of history
	    rollingPolicy.setMaxHistory( 31 );
	    rollingPolicy.setParent( rfAppender );
	    LayoutWrappingEncoder lwe = new LayoutWrappingEncoder();
	    lwe.setLayout( simpleLayout );
	    lwe.setContext( lc );
	    rfAppender.setName( "AUDIT LOG FILE" );
	    rfAppender.setContext( lc );
	    rfAppender.setLayout( simpleLayout );
	    rfAppender.setFile( ServerConfigurationHelper.getCLCServerHomeConfFilePath() + "/audit.log" );
	    rfAppender.setEncoder( lwe );
	    rfAppender.setRollingPolicy( rollingPolicy );
	    rfAppender.setTriggeringPolicy( rollingPolicy );
	    LOGGER.info( "Audit log is " + ServerConfigurationHelper.getCLCServerHomeConfFilePath() + "/audit.log" );
	    // this will start the recent appender file as per the rolling policy
	    simpleLayout.start();
	    rollingPolicy.start();
	    lwe.start();
	    rfAppender.start();
	    // Attached only after all four components have started; logback ignores events sent to an
	    // appender that has not been started.
	    auditLog.addAppender( rfAppender );

	    // ALL lets the debug-level ENTRY and RETURN events pass the level check.
	    auditLog.setLevel( Level.ALL );
	    // With additivity off, audit events are not also written by the appenders of parent
	    // loggers.
	    auditLog.setAdditive( false );
	    // Written before the database appender is attached, so this Startup line reaches only the
	    // rolling file.
	    auditLog.error( "Startup" );

		try
		{
			// A SQLException from creating or starting the database appender is turned into an
			// IllegalStateException inside initDbAppender; it escapes init instead of reaching the
			// backup handler below.
			initDbAppender();
		}
		catch( ClassNotFoundException exception )
		{
			appendFileBackup( exception );
		}
		catch( SQLException exception )
		{
			appendFileBackup( exception );
		}
		catch( SecurityException exception )
		{
			appendFileBackup( exception );
		}

		try
		{
			auditLog.setLevel( Level.ALL );
		}
		catch( SecurityException exception )
		{
			throw exception;
		}
		// The framing thread starts only on request, after the appenders are in place.
		if( useFrameDatabase )
		{
			startFramingThread();
		}
		LOGGER.info( "Initializing Audit log finished" );
	}

	/**
	 * A non-null applicationServerName replaces commandName as the entry's command name; null
	 * keeps commandName.
	 */
	@Override
	public void entering( String commandName, Operations.OperationsLogged operation, String user, String clientHost, String clientVersion, String comment, List<Object> objectsIn, List<Object> objectsOut, String applicationServerName )
	{
		final LogEntry entry = new LogEntry( user, clientHost, clientVersion, comment, objectsIn, objectsOut, operation, commandName );
		try
		{
			if( applicationServerName != null )
			{
				entry.setCommandName( applicationServerName );
			}
		}
		catch( SecurityException exception )
		{
			throw exception;
		}
		// flag the entry as an error if one of the objects out is an exception
		setStatusFromObjects( entry );
		// The array is taken as the varargs argument array, not wrapped again, so the event gets
		// the entry as its only argument, just as in the direct call in exiting.
		auditLog.debug( ENTRY, new Object[]{ entry } );
	}

	/**
	 * Single-object form: it wraps each object into a one-element list, leaves the comment empty
	 * and never replaces the command name.
	 */
	@Override
	public void entering( String methodname, Operations.OperationsLogged operation, String user, String clientComputer, String clientUser, Object objectsIn, Object objectsOut )
	{
		final List<Object> objectsInList = new ArrayList<>();
		final List<Object> objectsOutList = new ArrayList<>();
		objectsInList.add( objectsIn );
		objectsOutList.add( objectsOut );
		final LogEntry entry = new LogEntry( user, clientComputer, clientUser, "", objectsInList, objectsOutList, operation, methodname );
		// flag the entry as an error if one of the objects out is an exception
		setStatusFromObjects( entry );
		auditLog.debug( ENTRY, new Object[]{ entry } );
	}

	/**
	 * When a holder is given, its command name replaces commandName on the entry.
	 */
	@Override
	public void exiting( String commandName, Operations.OperationsLogged operation, String user, String clientHost, String clientVersion, String comment, List<Object> objectsIn, List<Object> objectsOut, CLCServerProcessHolder holder )
	{
		final LogEntry entry = new LogEntry( user, clientHost, clientVersion, comment, objectsIn, objectsOut, operation, commandName );
		try
		{
			if( holder != null )
			{
				entry.setCommandName( holder.getCommandName() );
			}
		}
		catch( SecurityException exception )
		{
			throw exception;
		}
		// flag the entry as an error if one of the objects out is an exception
		setStatusFromObjects( entry );
		auditLog.debug( RETURN, entry );
	}

	/**
	 * Delegates to the database appender. Without one, it returns a single synthetic entering
	 * entry of operation serverLifeCycle, stamped with the current time, whose client host text
	 * points to the server log.
	 */
	@Override
	public LogQueryResult select( LogQuery query, CLCServerApplicationSession session ) throws ParseException
	{
		try
		{
			if( dbAppender != null )
			{
				return dbAppender.select( query, session );
			}
		}
		catch( ParseException exception )
		{
			throw exception;
		}
		// here is the case where the Database Auditlogging has been disabled somehow, i.e. Server loggin should be consulted
		final LogQueryResult result = new LogQueryResult();
		final List<LogEntry> logEntries = new ArrayList<>();
		final LogEntry entry = new LogEntry( "", " No Database Audit Log is present. Please check server log for errors and backup Audit Log statements ", "", "", null, null, null, null );
		entry.setTimeStamp( System.currentTimeMillis() );
		entry.setEntering( true );
		entry.setOperation( Operations.OperationsLogged.serverLifeCycle );
		logEntries.add( entry );
		result.setLogEntries( logEntries );
		return result;

	}

	/**
	 * Marks the entry as imported, then emits it as ENTRY if isEntering holds, otherwise as RETURN
	 * if isExiting holds; an entry that is neither is not logged.
	 */
	@Override
	public void addLog( LogEntry entry )
	{
		try
		{
			entry.setSourceClass( "direct import" );
			if( entry.isEntering() )
			{
				auditLog.debug( ENTRY, entry );
				return;
			}
		}
		catch( SecurityException exception )
		{
			throw exception;
		}
		try
		{
			if( entry.isExiting() )
			{
				auditLog.debug( RETURN, entry );
			}
		}
		catch( SecurityException exception )
		{
			throw exception;
		}
	}

	/**
	 * Returns the appender's count of deleted entries, or -1 when there is no database appender,
	 * which differs from the 0 that LogNull reports.
	 */
	@Override
	public int delete( LogQuery query )
	{
		try
		{
			if( dbAppender != null )
			{
				int deletedEntries = dbAppender.delete( query );
				return deletedEntries;
			}
			return -1;
		}
		catch( SecurityException exception )
		{
			throw exception;
		}
	}

	/**
	 * Only the database appender is closed; the file appenders stay attached to the logger.
	 */
	@Override
	public void close()
	{
		try
		{
			if( dbAppender != null )
			{
				dbAppender.closeDBLoghandler();
			}
		}
		catch( SecurityException exception )
		{
			throw exception;
		}
	}

	/**
	 * The error is logged before the backup appender is attached, so it lands only in the rolling
	 * file. The backup target is the conf folder path built from the table name, or
	 * %h/CLCServerAudit.log when that path is null.
	 */
	private void appendFileBackup( Exception other )
	{
		try
		{
			LOGGER.warn( "LOG - Registering backup file handler", other );
			auditLog.error( "Inintialization of Audit log for a Database failed. File system will be used.", other );
			FileAppender fileAppender = new FileAppender();
			final String path = getAuditLogFilePath();
			try
			{
				if( path != null )
				{
					fileAppender.setFile( path );
				}
				else
				{
					fileAppender.setFile( "%h/CLCServerAudit.log" );
				}
			}
			catch( SecurityException securityException )
			{
				throw securityException;
			}
			LOGGER.info( "LOG - Backup file handler location " + fileAppender.getFile() );
			auditLog.addAppender( fileAppender );
		}
		catch( SecurityException exception )
		{
			auditLog.error( "Inintialization of Audit log for the File System failed.", exception );
		}
	}

	/**
	 * Passes three months as the keep period and one month as the time between runs. If the thread
	 * factory has already stopped, the thread is skipped and an info message is logged.
	 */
	private static void startFramingThread()
	{
		final String serverConfFolder = ServerConfigurationHelper.getCLCServerHomeConfFilePath();
		final long keepLogPeriod = LogQueryPeriod.ThreeMonths.getPeriodMiliSeconds();
		final long periodBetweenRuns = LogQueryPeriod.OneMonth.getPeriodMiliSeconds();
		try
		{
			ThreadTool.createWatchedThread( new LogFramerBackgroundThread( serverConfFolder, keepLogPeriod, periodBetweenRuns ), "AuditLog background framing", false ).start();
		}
		catch( AlreadyStoppedException exception )
		{
			LOGGER.info( "ClcThreadFactorySingleton has already been stopped, will not start 'AuditLog background framing' thread", exception );
		}
	}

	/**
	 * Builds a jdbc:hsqldb:file: URL from the versioned path, attaches the database appender to
	 * the audit logger, and then starts it.
	 */
	private void initDbAppender() throws ClassNotFoundException, SQLException
	{
		final String databaseFilePath = getDbFilePath();
		LogDBTable.setTableNameSuffix( "" );
		StringBuilder builder = new StringBuilder();
		builder.append( "jdbc:hsqldb:file:" ).append( databaseFilePath );
		final String connectionURL = builder.toString();
		// Set before the driver opens the database; false stops HSQLDB from reconfiguring the
		// logging framework itself.
		System.setProperty( "hsqldb.reconfig_logging", "false" );
		try
		{
			dbAppender = new DBLogAppender( IN_PROCESS_DB_DRIVER, connectionURL );
			auditLog.addAppender( dbAppender );
			dbAppender.start();
		}
		catch( SQLException exception )
		{
			final IllegalStateException error = new IllegalStateException( "Audit log database files starting with " + databaseFilePath + " are damaged, please remove them and restart server", exception );
			throw error;
		}
	}

	/**
	 * Joins the conf folder, the platform separator and the table name; it is also the backup file
	 * appender's target.
	 */
	private static String getAuditLogFilePath()
	{
		return ServerConfigurationHelper.getCLCServerHomeConfFilePath() + Platform.getFileSeparator() + LogDBTable.getTableName();
	}

	private static String getDbFilePath()
	{
		return getAuditLogFilePath() + Double.toString( VERSION ).replace( ".", "-" );
	}

	/**
	 * Scans objectsOut one level deep: a ThinException in the list itself or inside a nested List
	 * sets ERROR_STATUS_CODE, and deeper nesting is not searched. For example, objectsOut
	 * [[result, ThinException]] yields 1000, while a null or empty list yields 0, and the status
	 * is always overwritten.
	 */
	private static void setStatusFromObjects( LogEntry entry )
	{
		int statusCode = 0;
		if( entry.getObjectsOut() != null && !entry.getObjectsOut().isEmpty() )
		{
			for( final Object someObject : entry.getObjectsOut() )
			{
				if( someObject instanceof List )
				{
					for( final Object anotherObject : (List<?>) someObject )
					{
						if( anotherObject instanceof ThinException )
						{
							statusCode = ERROR_STATUS_CODE;
						}
					}
				}
				if( someObject instanceof ThinException )
				{
					statusCode = ERROR_STATUS_CODE;
				}
			}
		}
		entry.setStatus( statusCode );
	}
}
