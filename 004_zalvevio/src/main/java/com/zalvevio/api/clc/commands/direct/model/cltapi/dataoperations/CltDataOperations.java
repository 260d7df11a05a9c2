/*
 * Declares a direct server command with two data operations, each taking a list of CLC URL
 * parameters and a DirectControllable. One returns operation histories. The other returns file
 * listings, with two Boolean flags for file sizes and MD5 sums. Both report failure as
 * ServiceException.
 */
package com.zalvevio.api.clc.commands.direct.model.cltapi.dataoperations;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.List;

public interface CltDataOperations extends DirectServerCommand {

    public CltResultDataOperationsHistories cltOpsDataHistory(List<ClcUrlParameter> clcUrlParameters, DirectControllable directControllable) throws ServiceException;

    public CltResultDataOperationsListFiles cltOpsDataListFiles(List<ClcUrlParameter> clcUrlParameters, Boolean computeSizeOfFiles, Boolean computeMD5sOfFiles, DirectControllable directControllable) throws ServiceException;

}
