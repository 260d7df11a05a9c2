/*
 * Defines the contract that each audit log backend fulfils: recording entry and return events for
 * logged operations, storing an already built entry, querying and deleting stored entries, and
 * shutting down. LogFactory holds one implementation and forwards every static call to it.
 */
package com.zalvevio.server.log;

import com.zalvevio.client.thin.model.log.LogEntry;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.client.thin.model.log.LogQueryResult;
import com.zalvevio.client.thin.model.log.Operations;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;

import java.text.ParseException;
import java.util.List;

interface Log
{
	void entering( String commandName, Operations.OperationsLogged operation, String user, String clientHost, String clientVersion, String comment, List<Object> objectsIn, List<Object> objectsOut, String applicationServerName );

	/**
	 * Single-object variant; unlike the list form, it carries no comment and no application server
	 * name.
	 */
	void entering( String commandName, Operations.OperationsLogged operation, String user, String clientHost, String clientVersion, Object objectsInto, Object objectsOut );

	void exiting( String sourceClass, Operations.OperationsLogged operation, String user, String clientHost, String clientVersion, String comment, List<Object> objectsIn, List<Object> objectsOut, CLCServerProcessHolder holder );

	LogQueryResult select( LogQuery query, CLCServerApplicationSession session ) throws ParseException;

	void addLog( LogEntry entry );

	int delete( LogQuery query );

	void close();
}
