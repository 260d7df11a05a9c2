package com.zalvevio.client.thin.model.command.clexe;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.containerization.ContainerizationType;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectory;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.clexe.types.TypeImportCommandInput;
import com.zalvevio.client.thin.model.command.clexe.types.UserClArg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandLineExecuterParameters extends ServerCommandAlgoParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private String command;
    private Object environmentVariables;
    private ContainerizationType executeAsContainerizedCommand;
    private String extAppDescription;
    private String postProcessAlgoCommandId;
    private ServerCommandReference postProcessCommandDefaultParameters;
    private TypeImportCommandInput standardErrorImporter;
    private TypeImportCommandInput standardOutImporter;
    private Map<String,String> userArgIdToPostProcessAlgoParamIdMap = new HashMap<>();
    private List<UserClArg> userArguments = new ArrayList<>();
    private List<UserClArg> userArgumentsForPostProcessingOnly = new ArrayList<>();
    private SafeFileDirectory userSetSharedWorkDir;
    private boolean standardErrorCausesException;

    public CommandLineExecuterParameters() {
    }

    public String getCommand() {
        return command;
    }

    public Object getEnvironmentVariables() {
        return environmentVariables;
    }

    public ContainerizationType getExecuteAsContainerizedCommand() {
        return executeAsContainerizedCommand;
    }

    public String getExtAppDescription() {
        return extAppDescription;
    }

    public String getPostProcessAlgoCommandId() {
        return postProcessAlgoCommandId;
    }

    public ServerCommandReference getPostProcessCommandDefaultParameters() {
        return postProcessCommandDefaultParameters;
    }

    public TypeImportCommandInput getStandardErrorImporter() {
        return standardErrorImporter;
    }

    public TypeImportCommandInput getStandardOutImporter() {
        return standardOutImporter;
    }

    public Map<String,String> getUserArgIdToPostProcessAlgoParamIdMap() {
        return userArgIdToPostProcessAlgoParamIdMap;
    }

    public List<UserClArg> getUserArguments() {
        return userArguments;
    }

    public List<UserClArg> getUserArgumentsForPostProcessingOnly() {
        return userArgumentsForPostProcessingOnly;
    }

    public SafeFileDirectory getUserSetSharedWorkDir() {
        return userSetSharedWorkDir;
    }

    public boolean isStandardErrorCausesException() {
        return standardErrorCausesException;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setEnvironmentVariables(Object environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    public void setExecuteAsContainerizedCommand(ContainerizationType executeAsContainerizedCommand) {
        this.executeAsContainerizedCommand = executeAsContainerizedCommand;
    }

    public void setExtAppDescription(String extAppDescription) {
        this.extAppDescription = extAppDescription;
    }

    public void setPostProcessAlgoCommandId(String postProcessAlgoCommandId) {
        this.postProcessAlgoCommandId = postProcessAlgoCommandId;
    }

    public void setPostProcessCommandDefaultParameters(ServerCommandReference postProcessCommandDefaultParameters) {
        this.postProcessCommandDefaultParameters = postProcessCommandDefaultParameters;
    }

    public void setStandardErrorCausesException(boolean standardErrorCausesException) {
        this.standardErrorCausesException = standardErrorCausesException;
    }

    public void setStandardErrorImporter(TypeImportCommandInput standardErrorImporter) {
        this.standardErrorImporter = standardErrorImporter;
    }

    public void setStandardOutImporter(TypeImportCommandInput standardOutImporter) {
        this.standardOutImporter = standardOutImporter;
    }

    public void setUserArgIdToPostProcessAlgoParamIdMap(Map<String,String> userArgIdToPostProcessAlgoParamIdMap) {
        this.userArgIdToPostProcessAlgoParamIdMap = userArgIdToPostProcessAlgoParamIdMap;
    }

    public void setUserArguments(List<UserClArg> userArguments) {
        this.userArguments = userArguments;
    }

    public void setUserArgumentsForPostProcessingOnly(List<UserClArg> userArgumentsForPostProcessingOnly) {
        this.userArgumentsForPostProcessingOnly = userArgumentsForPostProcessingOnly;
    }

    public void setUserSetSharedWorkDir(SafeFileDirectory userSetSharedWorkDir) {
        this.userSetSharedWorkDir = userSetSharedWorkDir;
    }
}
