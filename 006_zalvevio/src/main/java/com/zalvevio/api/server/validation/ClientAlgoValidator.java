/*
 * Validates a set of algorithm parameters against a server command. It builds a server command
 * reference from the parameter map and asks the server facade to qualify it. It then returns the
 * parameter validation beans taken from the resulting algo qualification report. The constructor
 * only stores its two arguments, so all the work happens in each validate call.
 */
package com.zalvevio.api.server.validation;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.server.command.CommandHelper;
import com.zalvevio.api.server.command.ServerAlgoCommandFactory;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.QualificationReportAlgo;

import java.util.List;

public class ClientAlgoValidator {
    private AlgoParameters internalPresentParameters;
    private String serverAlgoCommandId;

    public ClientAlgoValidator(AlgoParameters internalPresentParameters, String serverAlgoCommandId) {

        this.internalPresentParameters = internalPresentParameters;
        this.serverAlgoCommandId = serverAlgoCommandId;
    }

    public AlgoParameterValidationBeans validate() throws ServiceException, CommandNotFoundException {
        // A non-empty list of upload names skips the server call entirely and ends in the
        // ServiceException below.
        List<String> uploadNames = CommandHelper.doesAnyBinaryUpload(internalPresentParameters);
        if (uploadNames.isEmpty()) {
            ServerCommandReference cmdRef = ServerAlgoCommandFactory.createServerAlgoFrom(internalPresentParameters.asMap(), serverAlgoCommandId, false);
            QualificationReport qualificationResult = ServerFacadeImpl.getFacade().qualify(cmdRef);
            // A report of any other type means the command id did not qualify as an algo, which is
            // reported as CommandNotFoundException instead of a null result.
            if (qualificationResult instanceof QualificationReportAlgo) {
                QualificationReportAlgo qra = (QualificationReportAlgo) qualificationResult;
                AlgoParameterValidationBeans algoParameterValidationResult = qra.getParameterValidationResult();
                return algoParameterValidationResult;
            } else {
                throw new CommandNotFoundException("Unable to validate this Server Command as an Algo (serverCommandId=" + serverAlgoCommandId + ")");
            }
        } else {
            throw new ServiceException("Validation skipped due to file attachments");
        }
    }
}
