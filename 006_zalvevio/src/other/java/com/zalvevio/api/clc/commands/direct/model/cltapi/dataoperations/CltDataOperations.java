/*
 * Declares three data operations that the command-line tool runs against the server: reading
 * history, listing files and adding a history entry. Each method takes a list of ClcUrlParameter
 * values and a DirectControllable, and returns one of the result wrappers.
 */
package com.zalvevio.api.clc.commands.direct.model.cltapi.dataoperations;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.List;

/**
 * Interface for interaction with CLC server using CLT (Command Line Tool) DataOperations parameters.
 * 
 */
public interface CltDataOperations extends DirectServerCommand
{
	/**
	 * Returns every history entry in one CltResultDataOperationsHistories wrapper.
	 */
	CltResultDataOperationsHistories cltOpsDataHistory(List<ClcUrlParameter> urlParameters, DirectControllable xResponseId) throws ServiceException;
	
	/**
	 * parents and includeHidden are boxed Boolean values, so callers can pass null. How null is
	 * handled is left to the implementation.
	 */
	CltResultDataOperationsListFiles cltOpsDataListFiles(List<ClcUrlParameter> urlParameters, Boolean parents, Boolean includeHidden, DirectControllable xResponseId) throws ServiceException;
	
	/**
	 * Here the parameter list describes the history entry, and the CltHistoryEntry argument
	 * carries the entry's parameters.
	 */
	CltResultDataOperationsHistoryAdd cltOpsDataHistoryAdd(List<ClcUrlParameter> historyEntryInformation, CltHistoryEntry parameters, DirectControllable xResponseId) throws ServiceException;

	
}
