/*
 * Defers ending an event block on a child object until the task is run, so it can be queued or
 * handed to an executor.
 */
package com.zalvevio.sql_db_api;

import com.zalvevio.api.free.datatypes.ClcObject;

class AbstractSqlPersistenceContainer$2 implements Runnable {

	final ClcObject childObject;
	final AbstractSqlPersistenceContainer container;

	AbstractSqlPersistenceContainer$2(AbstractSqlPersistenceContainer abstractsqlpersistencecontainer, ClcObject clcobject) {
		super();
		container = abstractsqlpersistencecontainer;
		childObject = clcobject;
	}
	
	/**
	 * Each run calls endEventBlock again, so the task should be run once per matching block start.
	 */
	public void run() {
		childObject.endEventBlock();
	}
}
