/*
 * Checks a set of algorithm parameters against a server command by asking the server facade to
 * qualify the command built from them. The result is the parameter validation beans carried by the
 * qualification report. Validation is refused with a ServiceException when any parameter involves
 * a binary upload. A report that is not an algo report is treated as the command not being found.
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

public class ClientAlgoValidator {

    private AlgoParameters internalPresentParameters;
    private String serverAlgoCommandId;

    public ClientAlgoValidator(AlgoParameters internalPresentParameters, String serverAlgoCommandId) {
        this.internalPresentParameters = internalPresentParameters;
        this.serverAlgoCommandId = serverAlgoCommandId;
    }


    public AlgoParameterValidationBeans validate() throws ServiceException, CommandNotFoundException {

        // Only when CommandHelper finds no binary-upload parameters is the command built and
        // qualified. Otherwise the else branch throws before anything is sent.
        if (CommandHelper.doesAnyBinaryUpload(internalPresentParameters).isEmpty()) {
            // qualify -> report covers all validation matters
            ServerCommandReference serverAlgo = ServerAlgoCommandFactory.createServerAlgoFrom(internalPresentParameters.asMap(), serverAlgoCommandId, false);
            QualificationReport qualificationReport = ServerFacadeImpl.getFacade().qualify(serverAlgo);

            // The facade returns a general QualificationReport, and only its algo subtype carries
            // parameter validation results. Any other report type ends in CommandNotFoundException
            // naming the command id.
            if (qualificationReport instanceof QualificationReportAlgo) {
                QualificationReportAlgo qualificationReportAlgo = (QualificationReportAlgo) qualificationReport;
                return qualificationReportAlgo.getParameterValidationResult();
            } else {
                throw new CommandNotFoundException("Unable to validate this Server Command as an Algo (serverCommandId=" + serverAlgoCommandId + ")");
            }
        } else {
            // Parameters with file attachments are not validated here at all. Callers get a
            // ServiceException instead of a partial result.
            throw new ServiceException("Validation skipped due to file attachments");
        }
    }


}
