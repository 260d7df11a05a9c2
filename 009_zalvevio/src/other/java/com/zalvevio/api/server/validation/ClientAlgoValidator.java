/*
 * Validates client algorithm parameters by building a server command from them and asking the
 * server facade to qualify it. validate rejects parameters that contain any binary upload, then
 * builds a ServerCommandReference from the parameter map and the command id. It qualifies that
 * reference and returns the parameter validation beans of the resulting algo report; any other
 * report type raises CommandNotFoundException. The constructor and validate also adjust the shared
 * static counters validationCount and Resolver.flowFlag.
 */
package com.zalvevio.api.server.validation;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.server.command.CommandHelper;
import com.zalvevio.api.server.command.ServerAlgoCommandFactory;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.model.exception.CommandNotFoundException;
import com.zalvevio.api.server.facade.model.exception.ServerException;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.QualificationReportAlgo;

public class ClientAlgoValidator {
    /**
     * Shared by every instance. The constructor increments it whenever Resolver.flowFlag is
     * nonzero, and validate reads it once on entry.
     */
    public static int validationCount;
    private AlgoParameters internalPresentParameters;
    private String serverAlgoCommandId;
    private static final String[] stringTable;

    public AlgoParameterValidationBeans validate() throws ServerException {
        int block = validationCount;
        // A non-empty result from doesAnyBinaryUpload stops validation with a ServerException
        // before anything is sent to the facade.
        if (!CommandHelper.doesAnyBinaryUpload(this.internalPresentParameters).isEmpty())
            throw new ServerException(stringTable[0]);
        // The command is built from the map view of the stored parameters together with the
        // command id.
        ServerCommandReference commandReference = ServerAlgoCommandFactory.createServerAlgoFrom(this.internalPresentParameters.asMap(), this.serverAlgoCommandId, false);
        QualificationReport qualificationReport = ServerFacadeImpl.getFacade().qualify(commandReference);
        if (block == 0) {
            // The report type is checked only when validationCount was 0 on entry. The message
            // joins stringTable[1] with the command id.
            if (!(qualificationReport instanceof QualificationReportAlgo))
                throw new CommandNotFoundException(
                        stringTable[1] +
                                this.serverAlgoCommandId +
                                ""
                );
        }
        QualificationReportAlgo qualificationReportAlgo = (QualificationReportAlgo)qualificationReport;
        AlgoParameterValidationBeans parameterValidationBeans = qualificationReportAlgo.getParameterValidationResult();
        // When validationCount was nonzero on entry, Resolver.flowFlag is raised by one before the
        // beans are returned.
        if (block != 0)
            Resolver.flowFlag++;
        return parameterValidationBeans;
    }

    public ClientAlgoValidator(AlgoParameters internalPresentParameters, String serverAlgoCommandId) {
        this.internalPresentParameters = internalPresentParameters;
        this.serverAlgoCommandId = serverAlgoCommandId;
        // For example, while Resolver.flowFlag is 1, each new validator raises validationCount by
        // one.
        if (Resolver.flowFlag != 0)
            validationCount++;
    }

    static  {
        // Decodes the string constants with a repeating five-value XOR key.
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            do {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 70;
                        break;
                    case 1:
                        key = 43;
                        break;
                    case 2:
                        key = 94;
                        break;
                    case 3:
                        key = 60;
                        break;
                    default:
                        key = 64;
                        break;
                }
                chars[position] = (char)(chars[position] ^ key);
                position++;
            } while (position < chars.length);
            decoded[index] = new String(chars).intern();
        }
        stringTable = decoded;
    }
}
