/*
 * Backend that discards every event: the logging methods and addLog do nothing, select returns a
 * new empty LogQueryResult, delete reports 0 entries removed, and close has nothing to release.
 * LogFactory.initNull creates it by reflection through its no-argument constructor.
 */
package com.zalvevio.server.log;

import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.client.thin.model.log.LogEntry;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.client.thin.model.log.LogQueryResult;
import com.zalvevio.client.thin.model.log.Operations;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;

import java.text.ParseException;
import java.util.List;

@ClcObfuscationExclude
final class LogNull implements Log
{

	@Override
	public void entering( String methodname, Operations.OperationsLogged operation, String user, String clientComputer, String clientUser, String comment, List<Object> objectsIn, List<Object> objectsout, String applicationServerName )
	{
//		this is nonoperation
	}

	@Override
	public void entering( String methodname, Operations.OperationsLogged operation, String user, String clientComputer, String clientUser, Object objectsIn, Object objectsout )
	{
//		this is nonoperation
	}

	@Override
	public void exiting( String methodname, Operations.OperationsLogged operation, String user, String clientComputer, String clientUser, String comment, List<Object> objectsIn, List<Object> objectsout, CLCServerProcessHolder holder )
	{
//		this is nonoperation
	}

	/**
	 * Built with the no-argument constructor; no entries are set on it.
	 */
	@Override
	public LogQueryResult select( LogQuery query, CLCServerApplicationSession session ) throws ParseException
	{
		return new LogQueryResult();
	}

	@Override
	public void addLog( LogEntry entry )
	{
//		this is nonoperation
	}

	/**
	 * Reports 0 rather than the -1 that the database backend returns when it has no database.
	 */
	@Override
	public int delete( LogQuery query )
	{
		return 0;
	}

	@Override
	public void close()
	{
//		this is nonoperation
	}

}
