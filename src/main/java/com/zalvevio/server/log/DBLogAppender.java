/*
 * Logback appender that writes audit entries as rows of one database table over a single JDBC
 * connection. The constructor opens the connection and creates the table when it is missing.
 * select and delete share the WHERE clause built by where, whose parameter list setParameters
 * binds in order. Every use of the connection is synchronized on it, so inserts from logging
 * threads never interleave with queries or deletes. closeDBLoghandler stops the appender, then
 * shuts down and closes the connection, after which any other call fails.
 */
package com.zalvevio.server.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.client.thin.model.log.LogDBTable;
import com.zalvevio.client.thin.model.log.LogEntry;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.client.thin.model.log.LogQueryResult;
import com.zalvevio.client.thin.model.log.Operations;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;

/**
 * Writes the audit log entries to a table of a database, and reads and deletes them by a query.
 * The entry is the first LogEntry among the arguments of the logging event; the event's message
 * tells whether an operation is entered ("ENTRY") or returns ("RETURN").
 */
public class DBLogAppender extends AppenderBase<ILoggingEvent> {

	/**
	 * Used for failures in select, delete and shutdown; append reports through Logback's addError
	 * instead.
	 */
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.LifeCycle, DBLogAppender.class);
	/**
	 * Event messages that mark an entry as entered or returned when the entry's own flags are not
	 * set.
	 */
	private static final String ENTRY = "ENTRY";
	private static final String RETURN = "RETURN";
	/**
	 * Shared by the INSERT and the SELECT. Its order must match parameter indexes 1 to 11 in
	 * append, while toEntry reads columns by name.
	 */
	private static final String COLUMNS = "TIMESTAMP, ENTERING, OPERATION, USERNAME, IP_ADDRESS, CLIENT_VERSION, COMMAND_NAME, SERVER_PROCESS_ID, SOURCE_CLASS, STATUS, COMMENT";

	/**
	 * One connection for all threads; each use locks on it.
	 */
	private final Connection connection;

	/**
	 * Loads the driver, connects to the database and creates the log table if it is missing.
	 */
	public DBLogAppender(String driverClassName, String connectionUrl) throws ClassNotFoundException, SQLException {
		// Loading the class lets an older JDBC driver register itself with DriverManager.
		Class.forName(driverClassName);
		// The user name and password are fixed in code.
		connection = DriverManager.getConnection(connectionUrl, "SA", "");
		// Any SQLException here propagates, and no appender is built.
		createTableIfMissing();
		setName("AUDIT LOG DATABASE");
	}

	/**
	 * The offset of the server's time zone from UTC at the given time, in milliseconds.
	 */
	public static int getUtcOffset(long timestamp) {
		// Includes any daylight saving shift in force at that instant; a zone one hour ahead of
		// UTC gives 3600000.
		return TimeZone.getDefault().getOffset(timestamp);
	}

	@Override
	protected void append(ILoggingEvent event) {
		// Events without a LogEntry argument are dropped.
		LogEntry entry = findEntry(event.getArgumentArray());
		if (entry == null) {
			return;
		}
		// An entry counts as entered or returned by its own flags or by the event message. One
		// that is both is stored with ENTERING true; one that is neither is dropped.
		boolean entering = entry.isEntering() || ENTRY.equals(event.getMessage());
		boolean returning = entry.isExiting() || RETURN.equals(event.getMessage());
		if (!entering && !returning) {
			return;
		}
		// An entry time of 0 or less falls back to the event time.
		long timestamp = entry.getTimeStamp() > 0 ? entry.getTimeStamp() : event.getTimeStamp();
		synchronized (connection) {
			try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + LogDBTable.getTableName() + " (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
				statement.setLong(1, timestamp);
				statement.setBoolean(2, entering);
				statement.setString(3, entry.getOperation() != null ? entry.getOperation().name() : null);
				statement.setString(4, entry.getUsername());
				statement.setString(5, entry.getIPAddress());
				statement.setString(6, entry.getClientVersion());
				statement.setString(7, entry.getCommandName());
				statement.setString(8, entry.getServerProcessId());
				statement.setString(9, entry.getSourceClass());
				// A null status is stored as 0.
				statement.setInt(10, entry.getStatus() != null ? entry.getStatus() : 0);
				statement.setString(11, entry.getComment());
				statement.executeUpdate();
			} catch (SQLException e) {
				// The failure goes to Logback's status system and the entry is lost; nothing is
				// thrown to the logging caller.
				addError("Could not write the audit log entry to the database", e);
			}
		}
	}

	/**
	 * The entries within the query's period and of its processes, newest first, at most the
	 * query's window of them. A user who is not an administrator gets only his own entries.
	 */
	public LogQueryResult select(LogQuery query, CLCServerApplicationSession session) throws ParseException {
		List<Object> parameters = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT " + COLUMNS + " FROM " + LogDBTable.getTableName());
		sql.append(where(query, parameters));
		// A null session adds no user filter. An empty parameter list means where added no clause,
		// because it adds a parameter with every condition, so the user filter has to open the
		// WHERE itself.
		if (session != null && !session.isAdmin()) {
			sql.append(parameters.isEmpty() ? " WHERE" : " AND").append(" USERNAME = ?");
			parameters.add(session.getUsername());
		}
		sql.append(" ORDER BY TIMESTAMP DESC");
		List<LogEntry> entries = new ArrayList<LogEntry>();
		synchronized (connection) {
			try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
				setParameters(statement, parameters);
				// Only the window's upper end limits the rows. Because rows come newest first, a
				// window end of 50 keeps the newest 50; 0 or less means no limit.
				if (query.getWindowTo() > 0) {
					statement.setMaxRows(query.getWindowTo());
				}
				try (ResultSet rows = statement.executeQuery()) {
					while (rows.next()) {
						entries.add(toEntry(rows));
					}
				}
			} catch (SQLException e) {
				// On failure the result holds whatever rows were read before it, possibly none,
				// rather than an exception.
				LOGGER.error("Could not read the audit log from the database", e);
			}
		}
		LogQueryResult result = new LogQueryResult();
		result.setLogEntries(entries);
		return result;
	}

	/**
	 * Deletes the entries within the query's period and of its processes, and tells how many there
	 * were, or -1 when they could not be deleted.
	 */
	public int delete(LogQuery query) {
		List<Object> parameters = new ArrayList<Object>();
		// A query with no dates and no process ids gives no WHERE clause, so every row is deleted.
		String sql = "DELETE FROM " + LogDBTable.getTableName() + where(query, parameters);
		synchronized (connection) {
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				setParameters(statement, parameters);
				return statement.executeUpdate();
			} catch (SQLException e) {
				LOGGER.error("Could not delete from the audit log in the database", e);
				return -1;
			}
		}
	}

	/**
	 * Stops the appender and closes the database.
	 */
	public void closeDBLoghandler() {
		// Once stopped, Logback's doAppend no longer calls append, so no insert races the
		// shutdown.
		stop();
		synchronized (connection) {
			try {
				try (Statement statement = connection.createStatement()) {
					statement.execute("SHUTDOWN");
				}
			} catch (SQLException e) {
				LOGGER.warn("Could not shut down the audit log database", e);
			} finally {
				try {
					// Runs in finally, so the connection is closed even when SHUTDOWN fails.
					connection.close();
				} catch (SQLException e) {
					LOGGER.warn("Could not close the audit log database", e);
				}
			}
		}
	}

	private void createTableIfMissing() throws SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		try (ResultSet tables = metaData.getTables(null, null, LogDBTable.getTableName(), null)) {
			if (tables.next()) {
				return;
			}
		}
		try (Statement statement = connection.createStatement()) {
			// ID is not among COLUMNS; the database numbers rows itself.
			statement.execute("CREATE TABLE " + LogDBTable.getTableName() + " (ID BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, TIMESTAMP BIGINT NOT NULL, ENTERING BOOLEAN, OPERATION VARCHAR(256), USERNAME VARCHAR(256), IP_ADDRESS VARCHAR(256), CLIENT_VERSION VARCHAR(256), COMMAND_NAME VARCHAR(1024), SERVER_PROCESS_ID VARCHAR(256), SOURCE_CLASS VARCHAR(1024), STATUS INTEGER, COMMENT LONGVARCHAR)");
		}
	}

	/**
	 * Adds one parameter per placeholder, in clause order. For example, after 1000, before 2000
	 * and ids [a, b] give " WHERE TIMESTAMP >= ? AND TIMESTAMP < ? AND SERVER_PROCESS_ID IN (?,
	 * ?)" with [1000, 2000, a, b]. A date of 0 or less leaves that side unbounded.
	 */
	private static String where(LogQuery query, List<Object> parameters) {
		List<String> conditions = new ArrayList<String>();
		if (query.getOnOrAfterThisDate() > 0) {
			conditions.add("TIMESTAMP >= ?");
			parameters.add(query.getOnOrAfterThisDate());
		}
		if (query.getBeforeThisDate() > 0) {
			conditions.add("TIMESTAMP < ?");
			parameters.add(query.getBeforeThisDate());
		}
		if (query.getProcessIds() != null && !query.getProcessIds().isEmpty()) {
			StringBuilder in = new StringBuilder("SERVER_PROCESS_ID IN (");
			for (int i = 0; i < query.getProcessIds().size(); i++) {
				in.append(i > 0 ? ", ?" : "?");
				parameters.add(query.getProcessIds().get(i));
			}
			conditions.add(in.append(")").toString());
		}
		return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
	}

	private static void setParameters(PreparedStatement statement, List<Object> parameters) throws SQLException {
		for (int i = 0; i < parameters.size(); i++) {
			// JDBC parameter indexes start at 1.
			statement.setObject(i + 1, parameters.get(i));
		}
	}

	private static LogEntry toEntry(ResultSet rows) throws SQLException {
		LogEntry entry = new LogEntry();
		entry.setTimeStamp(rows.getLong("TIMESTAMP"));
		boolean entering = rows.getBoolean("ENTERING");
		entry.setEntering(entering);
		// Only one direction is stored, so an entry written as both reads back as entering only,
		// and a NULL ENTERING reads as exiting.
		entry.setExiting(!entering);
		String operation = rows.getString("OPERATION");
		if (operation != null) {
			try {
				entry.setOperation(Operations.OperationsLogged.valueOf(operation));
			} catch (IllegalArgumentException e) {
				// An unknown operation name leaves the operation null instead of failing the
				// query.
				LOGGER.debug("Unknown operation in the audit log: " + operation);
			}
		}
		entry.setUsername(rows.getString("USERNAME"));
		entry.setIPAddress(rows.getString("IP_ADDRESS"));
		entry.setClientVersion(rows.getString("CLIENT_VERSION"));
		entry.setCommandName(rows.getString("COMMAND_NAME"));
		entry.setServerProcessId(rows.getString("SERVER_PROCESS_ID"));
		entry.setSourceClass(rows.getString("SOURCE_CLASS"));
		// getInt reads a NULL status as 0.
		entry.setStatus(rows.getInt("STATUS"));
		entry.setComment(rows.getString("COMMENT"));
		return entry;
	}

	/**
	 * The first LogEntry argument wins; a null array or no match gives null.
	 */
	private static LogEntry findEntry(Object[] arguments) {
		if (arguments != null) {
			for (Object argument : arguments) {
				if (argument instanceof LogEntry) {
					return (LogEntry) argument;
				}
			}
		}
		return null;
	}
}
