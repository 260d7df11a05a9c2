/*
 * Filters directory listings so that entries whose name begins with a dot are skipped. The filter
 * keeps a reference to the container that created it.
 */
package com.zalvevio.sql_db_api;

import java.io.File;
import java.io.FilenameFilter;

class AbstractSqlPersistenceContainer$1 implements FilenameFilter {

	final AbstractSqlPersistenceContainer container;

	AbstractSqlPersistenceContainer$1(AbstractSqlPersistenceContainer abstractsqlpersistencecontainer) {
		super();
		container = abstractsqlpersistencecontainer;
	}
	
	public boolean accept(File dir, String name) {
		// indexOf returns 0 only when the first character is a dot, so ".cache" is rejected while
		// "a.txt" (index 1) and "readme" (-1, no dot) are accepted.
		boolean result = name.indexOf('.')!=0;
		return result;
	}
}
