package com.zalvevio.api.clientserver.transformation;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.containerization.ContainerizationType;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;

import java.util.Optional;

/**
 * Some common value definitions for external app handling.
 */
public class ExternalAppDefinitions {

    /**
     * The base class for ExternalApplication algorithm.
     */
    public static final String EXTERNAL_APP_ALGO_BASE_ID = "com.zalvevio.plugins.actions.extapp.ExternalAppWfAlgo";
    /**
     * This is the character that is used to split the base id from separator id.
     */
    public static final char EXTERNAL_APP_ALGO_BASE_ID_SEPARATION_CHAR = '$';

    /**
     * Does the given {@link ExternalApplicationProvider#getExternalApplication()} require containerization to execute?
     *
     * @return {@link ContainerizationType} if the {@link ExternalApplicationProvider#getExternalApplication()} requires containerization. Empty if not.
     */
    public static Optional<ContainerizationType> requiresContainerization(ExternalApplicationProvider externalApplicationProvider) {
        // Throws ClassCastException if the template command's parameters are not
        // CommandLineExecuterParameters.
        CommandLineExecuterParameters extAppParams = (CommandLineExecuterParameters) externalApplicationProvider.getExternalApplication().getNewTemplateCommand().getCommandParameters();
        // A null containerization type means the app runs uncontainerized and yields an empty
        // Optional.
        return Optional.ofNullable(extAppParams.getExecuteAsContainerizedCommand());

    }

}
